package com.bralalin.android.service.http;

import com.bralalin.android.service.http.response.FileResponseHandler;
import com.bralalin.android.service.http.response.ResponseHandler;

/**
 * Runs HTTP requests asynchronously and reports each result to its handler.
 */
public interface HttpService {

    <T> void execute(HttpRequest request, ResponseHandler<T> responseHandler);

    /**
     * Sends a plain GET to url and returns the request that was sent.
     */
    <T> HttpRequest get(String url, ResponseHandler<T> responseHandler);

    /**
     * Fetches url uncached into the handler's file, reporting progress through onProgress.
     */
    void download(String url, FileResponseHandler responseHandler);
}
