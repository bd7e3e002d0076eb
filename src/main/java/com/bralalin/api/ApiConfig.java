package com.bralalin.api;

public class ApiConfig {
    /**
     * Has no trailing slash, because every endpoint path is appended starting with "/".
     */
    public static String getBaseUrl() {
        return "https://api.service.example/v1";
    }
}
