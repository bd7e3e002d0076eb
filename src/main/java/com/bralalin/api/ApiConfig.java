package com.bralalin.api;

public class ApiConfig {
    /**
     * Has no trailing slash, because every endpoint path is appended starting with "/".
     * The system property buff.api.baseUrl points the app at another server (e.g. a local one).
     */
    public static String getBaseUrl() {
        return System.getProperty("buff.api.baseUrl", "https://api.service.example/v1");
    }
}
