/*
 * Starts and cancels matchmaking on the base URL followed by /chat/find. findMatch sends a GET
 * carrying the current location, and cancelMatch sends a DELETE on the same path. Both go through
 * APIRequester.request, so they carry the token and common parameters, and a 401 arrives as
 * onFailure. Each converts the response into an ApiResult before calling back, and neither uses
 * the response cache.
 */
package com.bralalin.api;

import com.kwai.buff.location.LocationProvider;
import com.bralalin.android.service.http.HttpRequest;
import com.bralalin.android.service.http.Method;
import com.bralalin.android.service.http.response.JsonResponseHandler;
import com.bralalin.android.service.reflect.TypeBuilder;
import com.bralalin.api.dto.BuffDTO;
import com.bralalin.api.dto.MatchData;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class MatchApi {
    private static String chatPath = "/chat";

    public static void findMatch(final ResultCallback<MatchData> callback) {
        String url = ApiConfig.getBaseUrl().concat(chatPath).concat("/find");

        Map<String, String> params = new HashMap<>();
        params.put("latitude", String.valueOf(LocationProvider.getInstance().getLatitude()));
        params.put("longitude", String.valueOf(LocationProvider.getInstance().getLongitude()));

        HttpRequest request = new HttpRequest.HttpRequestBuilder()
                .method(Method.GET)
                .url(url)
                .params(params)
                .cacheTime(0L)
                .useCache(false)
                .build();

        // Builds the generic type BuffDTO<MatchData> so the JSON handler can parse the nested
        // payload.
        Type type = TypeBuilder.newInstance(BuffDTO.class).addTypeParam(MatchData.class).build();

        APIRequester.<BuffDTO<MatchData>>request(request, new JsonResponseHandler<BuffDTO<MatchData>>(type) {
            @Override
            public void onSuccess(String path, BuffDTO<MatchData> data) {
                ApiResult<MatchData> result = new ApiResult<>(false);
                // Success needs meta.code 1 and both sides of the match present. For example, code
                // 1 with opposite null gives success false, but the data is still attached below.
                if (data.meta.code == 1 && data.data.opposite != null && data.data.my != null) {
                    result.setSuccess(true);
                }
                result.setData(data.data);

                callback.onResult(result);
            }

            @Override
            public void onFailure(String path, String msg, Exception ex) {
                // Any failure, including a 401, reaches the callback as a bare unsuccessful result
                // with no data.
                callback.onResult(new ApiResult<MatchData>(false));
            }
        });
    }

    public static void cancelMatch(final ResultCallback<Object> callback) {
        String url = ApiConfig.getBaseUrl().concat(chatPath).concat("/find");

        HttpRequest request = new HttpRequest.HttpRequestBuilder()
                .method(Method.DELETE)
                .url(url)
                .cacheTime(0L)
                .useCache(false)
                .build();

        Type type = TypeBuilder.newInstance(BuffDTO.class).addTypeParam(Object.class).build();

        APIRequester.<BuffDTO<Object>>request(request, new JsonResponseHandler<BuffDTO<Object>>(type) {
            @Override
            public void onSuccess(String path, BuffDTO<Object> data) {
                if (callback != null) {
                    callback.onResult(new ApiResult<>(true));
                }
            }

            @Override
            public void onFailure(String path, String msg, Exception ex) {
                if (callback != null) {
                    callback.onResult(new ApiResult<>(false));
                }
            }
        });
    }

}
