package com.bralalin.android.service.http;

import com.bralalin.android.service.http.client.OkHttpRequest;

import java.io.File;
import java.util.Map;

/**
 * One HTTP request, built once from its builder. The caller's params go into the URL query for
 * GET and DELETE and for a JSON POST (whose body is the JSON string), and into the form body for
 * the other POSTs.
 */
public abstract class HttpRequest {

    protected Method method;
    protected String url;
    protected Map<String, String> headers;
    protected Map<String, String> queryParams;
    protected Map<String, String> formParams;
    protected Map<String, File> multipartFiles;
    protected String jsonBody;
    protected ContentType contentType;
    protected boolean useCache;
    /** 缓存有效期, 毫秒 */
    protected long cacheExpires;

    private final HttpRequestBuilder builder;

    public HttpRequest(HttpRequestBuilder builder) {
        this.builder = builder;
        method = builder.method;
        url = builder.url;
        multipartFiles = builder.files;
        jsonBody = builder.body;
        contentType = builder.contentType;
        useCache = builder.useCache;
        cacheExpires = builder.cacheTime;
        if (method == Method.POST && contentType != ContentType.JSON) {
            formParams = builder.params;
        } else {
            queryParams = builder.params;
        }
        buildRequest();
    }

    /**
     * Turns the fields above into the client's own request; runs at the end of construction.
     */
    protected abstract void buildRequest();

    public boolean isWithCookie() {
        return builder.secure;
    }

    public Map<String, String> getParams() {
        return builder.params;
    }

    /**
     * A builder holding this request's settings, so a changed copy can be built.
     */
    public HttpRequestBuilder newBuilder() {
        return new HttpRequestBuilder()
                .method(builder.method)
                .url(builder.url)
                .params(builder.params)
                .files(builder.files)
                .body(builder.body)
                .contentType(builder.contentType)
                .useCache(builder.useCache)
                .cacheTime(builder.cacheTime)
                .secure(builder.secure);
    }

    public static class HttpRequestBuilder {
        private Method method;
        private String url;
        private Map<String, String> params;
        private Map<String, File> files;
        private String body;
        private ContentType contentType;
        private boolean useCache;
        private long cacheTime;
        private boolean secure;

        public HttpRequestBuilder method(Method method) {
            this.method = method;
            return this;
        }

        public HttpRequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        public HttpRequestBuilder params(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public HttpRequestBuilder files(Map<String, File> files) {
            this.files = files;
            return this;
        }

        /**
         * The JSON body of a POST with ContentType.JSON, sent as given.
         */
        public HttpRequestBuilder body(String body) {
            this.body = body;
            return this;
        }

        public HttpRequestBuilder contentType(ContentType contentType) {
            this.contentType = contentType;
            return this;
        }

        public HttpRequestBuilder useCache(boolean useCache) {
            this.useCache = useCache;
            return this;
        }

        /**
         * How long a cached response stays valid, in milliseconds; 0 or less uses the default.
         */
        public HttpRequestBuilder cacheTime(long cacheTime) {
            this.cacheTime = cacheTime;
            return this;
        }

        /**
         * A secure request goes through the client with the cookie jar, so it carries the
         * session cookies the server set.
         */
        public HttpRequestBuilder secure(boolean secure) {
            this.secure = secure;
            return this;
        }

        public HttpRequest build() {
            return new OkHttpRequest(this);
        }
    }

    /** Another name for HttpRequestBuilder. */
    public static class Builder extends HttpRequestBuilder {
    }
}
