/*
 * Turns the fields inherited from HttpRequest into an OkHttp Request, picking a builder by method.
 * GET, POST and DELETE each check the URL, copy the headers and append query parameters. Only GET
 * attaches the cache tag map, and POST picks a body encoding from the content type.
 * HttpServiceImpl reads the result through getRequest and stores the created Call through setCall.
 */
package com.bralalin.android.service.http.client;

import android.text.TextUtils;

import com.bralalin.android.service.http.ContentType;
import com.bralalin.android.service.http.HttpRequest;

import java.util.Map;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class OkHttpRequest extends HttpRequest {

    /**
     * Set by HttpServiceImpl.createCall when a Call is made for this request.
     */
    private Call call;

    private Request request;

    public OkHttpRequest(HttpRequestBuilder builder) {
        super(builder);
    }

    @Override
    protected void buildRequest() {
        switch (method) {
            case GET:
                buildGet();
                break;
            case POST:
                buildPost();
                break;
            case DELETE:
                buildDelete();
                break;
        }
    }

    private void buildGet() {
        checkUrl();
        // The tag carries the cache settings as strings; for example, useCache true and
        // cacheExpires 60 give {cache_controller=true, cache_expires_times=60}.
        Map<String, String> cacheTags = RequestHelper.cacheParams(useCache, cacheExpires);
        Request.Builder builder = new Request.Builder()
                .url(url)
                .get()
                .tag(cacheTags);
        Headers headers = RequestHelper.toHeaders(this.headers);
        if (headers != null) {
            builder.headers(headers);
        }
        request = builder.build();
        request = request.newBuilder()
                .url(RequestHelper.addQueryParams(request.url(), queryParams))
                .build();
    }

    private void buildPost() {
        checkUrl();
        // The content type must be set before buildPostBody switches on it, because a switch on a
        // null enum throws NullPointerException.
        ensureContentType();
        buildPostBody();
    }

    private void buildDelete() {
        checkUrl();
        Request.Builder builder = new Request.Builder().url(url).delete();
        Headers headers = RequestHelper.toHeaders(this.headers);
        if (headers != null) {
            builder.headers(headers);
        }
        request = builder.build();
        request = request.newBuilder().url(RequestHelper.addQueryParams(request.url(), queryParams)).build();
    }

    private void ensureContentType() {
        if (contentType == null) {
            // Form encoding is the default when no content type was set.
            contentType = ContentType.FORM_URLENCODED;
        }
    }

    private void checkUrl() {
        // Rejects null as well as empty URLs before OkHttp parses them.
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("http url must not be null , please check");
        }
    }

    private void buildPostBody() {
        switch (contentType) {
            case FORM_URLENCODED:
                buildFormBody();
                break;
            case MULTIPART:
                buildMultipartBody();
                break;
            case JSON:
                buildJsonBody();
                break;
        }
    }

    private void buildFormBody() {
        RequestBody body = RequestHelper.toFormBody(formParams);
        buildPostRequest(body);
    }

    private void buildMultipartBody() {
        // Yields null when there are no files, so form fields alone end up as an empty body here.
        RequestBody body = RequestHelper.toMultipartBody(multipartFiles, formParams);
        buildPostRequest(body);
    }

    private void buildJsonBody() {
        RequestBody body = null;
        if (jsonBody != null) {
            // A null jsonBody leaves body null, and buildPostRequest then supplies an empty body.
            body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                    jsonBody);
        }
        buildPostRequest(body);
    }

    private void buildPostRequest(RequestBody body) {
        if (body == null) {
            // OkHttp requires a non-null body for POST, so an empty body with no media type is
            // used when none was built.
            body = RequestBody.create(null, new byte[0]);
        }
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .post(body);
        Headers headers = RequestHelper.toHeaders(this.headers);
        if (headers != null) {
            requestBuilder.headers(headers);
        }
        request = requestBuilder.build();
        request = request.newBuilder()
                .url(RequestHelper.addQueryParams(request.url(), queryParams))
                .build();
    }

    void setCall(Call call) {
        this.call = call;
    }

    Request getRequest() {
        return request;
    }
}
