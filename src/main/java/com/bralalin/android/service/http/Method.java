package com.bralalin.android.service.http;

/**
 * HTTP methods an HttpRequest can use; OkHttpRequest builds one request form for each.
 */
public enum Method {
    GET, POST, DELETE
}
