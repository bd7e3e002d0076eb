/*
 * Exposes the HTTP service as a lazily created singleton that runs requests asynchronously on the
 * OkHttp clients. Each request must be an OkHttpRequest. It is turned into a Call on the cookie
 * client or the plain client, depending on isWithCookie, and the Call is stored back on the
 * request. The Call is then enqueued with a CallbackAdapter that routes the outcome to the
 * caller's ResponseHandler.
 */
package com.bralalin.android.service.http.client;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bralalin.android.service.config.HttpConfig;
import com.bralalin.android.service.http.HttpRequest;
import com.bralalin.android.service.http.HttpService;
import com.bralalin.android.service.http.Method;
import com.bralalin.android.service.http.response.FileResponseHandler;
import com.bralalin.android.service.http.response.ResponseHandler;
import com.bralalin.android.util.Logger;

import okhttp3.Call;

public class HttpServiceImpl implements HttpService {

    private static volatile HttpService instance;

    private HttpConfig config;

    /**
     * Double-checked locking on a volatile field: only the first call's context and config are
     * used, and later arguments are ignored.
     */
    public static HttpService getInstance(Context context, HttpConfig config) {
        if (instance == null) {
            synchronized (HttpServiceImpl.class) {
                if (instance == null) {
                    instance = new HttpServiceImpl(context, config);
                }
            }
        }
        return instance;
    }

    /**
     * Initialising the clients here makes every getInstance result usable, since HttpClientManager
     * throws until init has run.
     */
    private HttpServiceImpl(Context context, HttpConfig config) {
        HttpClientManager.init(context, config);
        this.config = config;
        Logger.debug("HttpServiceManager init");
    }

    @Override
    public <T> void execute(HttpRequest request, ResponseHandler<T> responseHandler) {
        OkHttpRequest okRequest = castRequest(request);
        Call call = createCall(request, okRequest);
        // enqueue returns at once; the handler is called later, from an OkHttp worker thread,
        // through the adapter.
        call.enqueue(new CallbackAdapter<T>(responseHandler));

    }

    private Call createCall(HttpRequest request, OkHttpRequest okRequest){
        Call call;
        if (request.isWithCookie()) {
            call = HttpClientManager.getCookieClient().newCall(okRequest.getRequest());
        } else {
            call = HttpClientManager.getClient().newCall(okRequest.getRequest());
        }
        // Storing the Call links it to the request object the caller holds.
        okRequest.setCall(call);
        return call;
    }

    @NonNull
    private OkHttpRequest castRequest(HttpRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("request is null ,please check !");
        }
        OkHttpRequest okRequest = null;
        if (request instanceof OkHttpRequest) {
            okRequest = (OkHttpRequest) request;
        }
        if (okRequest == null) {
            throw new IllegalArgumentException("request not instanceof HttpRequest,please check !");
        }
        return okRequest;
    }

    @Override
    public <T> HttpRequest get(String url, ResponseHandler<T> responseHandler) {

        HttpRequest request =  new HttpRequest.HttpRequestBuilder()
                .url(url)
                .method(Method.GET)
                .build();
        execute(request, responseHandler);
        // The returned request holds the Call set in createCall.
        return request;
    }

    @Override
    public void download(String url, FileResponseHandler responseHandler) {
        // Not answered from the cache policy: the file is written from a fresh response.
        HttpRequest request = new HttpRequest.HttpRequestBuilder()
                .url(url)
                .method(Method.GET)
                .useCache(false)
                .build();
        execute(request, responseHandler);
    }
}
