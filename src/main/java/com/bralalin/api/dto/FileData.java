/*
 * Plain holder with one public url string and no behavior.
 */
package com.bralalin.api.dto;

public class FileData {
    public String url;
}
