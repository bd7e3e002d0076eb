package com.bralalin.android.service.http.interceptor;

import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;

/**
 * 公共参数拦截器: adds the configured common parameters to the query of every request. With no
 * common parameters the request passes unchanged.
 */
public class ParamInterceptor implements Interceptor {

    private Map<String, String> commonParams;

    public ParamInterceptor(Map<String, String> commonParams) {
        this.commonParams = commonParams;
    }

    @Override
    public okhttp3.Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (commonParams == null || commonParams.isEmpty()) {
            return chain.proceed(request);
        }
        HttpUrl.Builder urlBuilder = request.url().newBuilder();
        for (Map.Entry<String, String> entry : commonParams.entrySet()) {
            urlBuilder.setQueryParameter(entry.getKey(), entry.getValue());
        }
        return chain.proceed(request.newBuilder().url(urlBuilder.build()).build());
    }
}
