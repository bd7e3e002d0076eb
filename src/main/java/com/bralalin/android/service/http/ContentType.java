package com.bralalin.android.service.http;

/**
 * Body forms of a POST request: url-encoded form, multipart form with files, or a JSON string.
 */
public enum ContentType {
    FORM_URLENCODED, MULTIPART, JSON
}
