/*
 * Sends API requests through the located HttpService after adding shared device parameters.
 * request also adds the account token under "p" and wraps the caller's handler. A response whose
 * meta.code is 401 is then reported to the caller as a failure with UnauthorizedException, and its
 * text is posted on the event bus. requestRaw skips both the token and that check. Parsing is
 * always delegated to the caller's handler.
 */
package com.bralalin.api;

import com.kwai.buff.R;
import com.kwai.buff.account.AccountManager;
import com.kwai.chat.components.context.GlobalContext;
import com.bralalin.android.event.EventBusHelper;
import com.bralalin.android.service.ServiceLocator;
import com.bralalin.android.service.http.HttpRequest;
import com.bralalin.android.service.http.HttpService;
import com.bralalin.android.service.http.response.ResponseHandler;
import com.bralalin.api.dto.BuffDTO;
import com.bralalin.model.StringValue;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class APIRequester {

    public static <T extends BuffDTO> void request(HttpRequest request, ResponseHandler<T> handler) {
        Map<String, String> params = request.getParams();
        if (params == null) {
            params = new HashMap<>();
        }
        // Common parameters are written after the caller's, so a caller key with the same name,
        // such as "platform", is overwritten.
        params.putAll(com.bralalin.api.CommonParams.getCommonParams());

        String token = AccountManager.getInstance().getToken();
        // Added after the common parameters, so it replaces any caller value under "p".
        params.put("p", token);
        request = request.newBuilder().params(params).build();

        getService().<T>execute(request, new ResponseHandler<T>() {

            @Override
            public T parse(byte[] body, Charset charset) throws Exception {
                return this.parseData(body, charset);
            }

            public T parseData(byte[] body, Charset charset) throws Exception {
                return handler.parse(body, charset);
            }

            @Override
            public void onSuccess(String path, T data) {
                // Assumes the parsed DTO and its meta are non-null. A 401 never reaches
                // handler.onSuccess; the caller gets onFailure, and event-bus listeners get the
                // localized invalid-token text.
                if (data.meta.code == 401) {
                    handler.onFailure(path, "鉴权失败，请重新登录", new UnauthorizedException());
                    EventBusHelper.post(new StringValue(GlobalContext.getAppContext().getResources().getString(R.string.invalid_token)));
                } else {
                    handler.onSuccess(path, data);
                }
            }

            @Override
            public void onFailure(String path, String msg, Exception ex) {
                handler.onFailure(path, msg, ex);
            }
        });
    }

    public static <T> void requestRaw(HttpRequest request, ResponseHandler<T> handler) {
        Map<String, String> params = request.getParams();
        if (params == null) {
            params = new HashMap<>();
        }
        params.putAll(com.bralalin.api.CommonParams.getCommonParams());

        request = request.newBuilder().params(params).build();
        getService().execute(request, handler);
    }

    public static HttpService getService() {
        return ServiceLocator.create(HttpService.class);
    }

    public static class UnauthorizedException extends RuntimeException {
        public UnauthorizedException() {
            super("鉴权失败，请重新登录");
        }
    }

}
