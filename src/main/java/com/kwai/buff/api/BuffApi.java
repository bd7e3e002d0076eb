/*
 * Static helpers that call the backend over HTTP and report each outcome asynchronously through a
 * ResultCallback. Each method appends a path to ApiConfig's base URL, builds a request with
 * HttpRequestBuilder, and names the generic BuffDTO<T> reply type for the JSON handler. The reply
 * is then mapped into an ApiResult. Every onFailure handler here answers with a new
 * ApiResult(false) carrying no data. How success is judged differs: some methods require meta.code
 * == 1, while others treat any reply that reaches onSuccess as a success.
 */
package com.kwai.buff.api;

import com.google.gson.Gson;
import com.kwai.buff.account.AccountManager;
import com.kwai.chat.components.toast.AppUtils;
import com.kwai.chat.components.tracer.Tracer;
import com.bralalin.android.service.BralaLin;
import com.bralalin.android.service.http.ContentType;
import com.bralalin.android.service.http.HttpRequest;
import com.bralalin.android.service.http.Method;
import com.bralalin.android.service.http.response.JsonResponseHandler;
import com.bralalin.android.service.http.response.StringResponseHandler;
import com.bralalin.android.service.json.JsonParser;
import com.bralalin.android.service.json.TypeBuilder;
import com.bralalin.android.util.JsonUtil;
import com.bralalin.api.APIRequester;
import com.bralalin.api.ApiConfig;
import com.bralalin.api.ApiResult;
import com.bralalin.api.ResultCallback;
import com.bralalin.api.dto.BuffDTO;
import com.bralalin.api.dto.FileData;
import com.bralalin.api.dto.LoginData;
import com.bralalin.api.dto.MetaData;
import com.bralalin.api.dto.OrderData;
import com.bralalin.api.dto.SignTLSData;
import com.bralalin.api.dto.SmsData;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class BuffApi {

    /**
     * Sends the login credentials as GET query parameters with caching turned off.
     */
    public static void login(String token, String from, int score, String phone, final ResultCallback<LoginData> callback) {
        String url = ApiConfig.getBaseUrl();
        url = url.concat("/login");

        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("from", from);
        params.put("score", String.valueOf(score));
        params.put("phone", phone);

        HttpRequest httpRequest = (new HttpRequest.HttpRequestBuilder())
                .method(Method.GET)
                .url(url)
                .params(params)
                .cacheTime(0L)
                .useCache(false)
                .build();

        // TypeBuilder yields the parameterized type BuffDTO<LoginData>. Generic arguments are
        // erased at runtime, so BuffDTO.class alone would not tell the handler what type the
        // payload is.
        Type type = TypeBuilder.newInstance(BuffDTO.class).addTypeParam(LoginData.class).build();
        APIRequester.requestRaw(httpRequest, new JsonResponseHandler<BuffDTO<LoginData>>(type) {
            @Override
            public void onSuccess(String requestTag, BuffDTO<LoginData> dto) {

                ApiResult result = new ApiResult(false);
                // Only meta.code 1 is a success carrying dto.data. Any other code, e.g. 3, gives
                // success false with 3 placed in extra and no data.
                if (dto.meta.code == 1) {
                    result.setSuccess(true);
                    result.setData(dto.data);
                } else {
                    result.setExtra(dto.meta.code);
                }
                callback.onResult(result);
            }

            @Override
            public void onFailure(String requestTag, String reason, Exception e) {
                callback.onResult(new ApiResult(false));
            }
        });
    }



    /**
     * Asks the server to send a code to the given number, with a fixed type of 26 and the country
     * code "+86". The request is signed and, unlike the other requests here, marked secure.
     */
    public static void requestMobileCode(String number, final ResultCallback<String> callback) {
        String url = ApiConfig.getBaseUrl();
        url = url.concat("/requestMobileCode");

        Map<String, String> params = new HashMap<>();
        params.put("type", String.valueOf(26));
        params.put("mobileCountryCode", "+86");
        params.put("mobile", number);
        // Signs the parameters with the shared secret
        String sign = AppUtils.signParams(params, "YOUR_SIGN_SECRET");
        // sig is added only after signing, because the signature is computed from the map as it
        // stands at that moment. Adding parameters afterwards would leave them outside it.
        params.put("sig", sign);

        HttpRequest httpRequest = (new HttpRequest.HttpRequestBuilder())
                .method(Method.GET)
                .url(url)
                .params(params)
                .cacheTime(0L)
                .useCache(false)
                .secure(true)
                .build();

        Type type = TypeBuilder.newInstance(BuffDTO.class).addTypeParam(SmsData.class).build();
        APIRequester.requestRaw(httpRequest, new JsonResponseHandler<BuffDTO<SmsData>>(type) {
            @Override
            public void onSuccess(String requestTag, BuffDTO<SmsData> dto) {
                ApiResult<String> result = new ApiResult<>();
                // Success mirrors meta.code == 1, but the server's msg is passed on whenever data
                // is present, so a failed result can still carry a message.
                result.setSuccess(dto.meta.code == 1);
                if (dto.data != null) {
                    result.setData(dto.data.msg);
                }

                callback.onResult(result);
            }

            @Override
            public void onFailure(String requestTag, String reason, Exception e) {
                callback.onResult(new ApiResult(false));
            }
        });
    }


    /**
     * Requests a fresh TLS signature with no parameters. Any reply reaching onSuccess is reported
     * as a success with dto.data passed through, without checking meta.code, so the data may be
     * null.
     */
    public static void fetchTlsSign(final ResultCallback<SignTLSData> callback) {
        String url = ApiConfig.getBaseUrl();
        url = url.concat("/sign");

        HttpRequest httpRequest = (new HttpRequest.HttpRequestBuilder())
                .method(Method.GET)
                .url(url)
                .cacheTime(0L)
                .useCache(false)
                .build();

        Type type = TypeBuilder.newInstance(BuffDTO.class).addTypeParam(SignTLSData.class).build();
        APIRequester.request(httpRequest, new JsonResponseHandler<BuffDTO<SignTLSData>>(type) {
            @Override
            public void onSuccess(String requestTag, BuffDTO<SignTLSData> dto) {
                ApiResult result = new ApiResult();
                result.setSuccess(true);
                result.setData(dto.data);
                callback.onResult(result);
            }

            @Override
            public void onFailure(String requestTag, String reason, Exception e) {
                callback.onResult(new ApiResult(false));
            }
        });
    }

    /**
     * Follows the same pattern as fetchTlsSign: any parsed reply is a success and the payload is
     * passed through unchecked.
     */
    public static void fetchMeta(final ResultCallback<MetaData> callback) {
        String url = ApiConfig.getBaseUrl();
        url = url.concat("/meta");

        HttpRequest httpRequest = (new HttpRequest.HttpRequestBuilder())
                .method(Method.GET)
                .url(url)
                .cacheTime(0L)
                .useCache(false)
                .build();

        Type type = TypeBuilder.newInstance(BuffDTO.class).addTypeParam(MetaData.class).build();
        APIRequester.request(httpRequest, new JsonResponseHandler<BuffDTO<MetaData>>(type) {
            @Override
            public void onSuccess(String requestTag, BuffDTO<MetaData> dto) {
                ApiResult<MetaData> result = new ApiResult<>(true);
                result.setData(dto.data);
                callback.onResult(result);
            }

            @Override
            public void onFailure(String requestTag, String reason, Exception e) {
                callback.onResult(new ApiResult(false));
            }
        });
    }


    /**
     * No cache settings are given for this request, so the builder's defaults apply, unlike most
     * requests here.
     */
    public static void fetchOrder(final ResultCallback<OrderData> callback) {
        String url = ApiConfig.getBaseUrl();
        url = url.concat("/chat/order");

        Map<String, String> params = new HashMap<>();
        // When nobody is logged in, getUserId returns "" and the request goes out with an empty
        // userId.
        params.put("userId", AccountManager.getInstance().getUserId());
        HttpRequest httpRequest = (new HttpRequest.HttpRequestBuilder())
                .method(Method.GET)
                .url(url)
                .params(params)
                .build();

        Type type = TypeBuilder.newInstance(BuffDTO.class).addTypeParam(OrderData.class).build();
        APIRequester.request(httpRequest, new JsonResponseHandler<BuffDTO<OrderData>>(type) {
            @Override
            public void onSuccess(String requestTag, BuffDTO<OrderData> dto) {
                ApiResult<OrderData> result = new ApiResult<>(true);
                result.setData(dto.data);
                callback.onResult(result);
            }

            @Override
            public void onFailure(String requestTag, String reason, Exception e) {
                callback.onResult(new ApiResult(false));
            }
        });
    }


    /**
     * Online status is fetched as the resource category "online", with no cursor and the largest
     * int as count, so count is sent as "2147483647".
     */
    public static void fetchOnlineStatus(final ResultCallback<Object> callback) {
        fetchResources("online", null, Integer.MAX_VALUE,  callback);
    }

    /**
     * The raw response text is parsed by JsonUtil into an untyped object instead of a BuffDTO.
     * There is no meta check, so any reply reaching onSuccess is a success holding the whole
     * parsed document.
     */
    public static void fetchResources(String category, String cursor, int count, final ResultCallback<Object> callback) {
        String url = ApiConfig.getBaseUrl();
        url = url.concat("/resource");

        Map<String, String> params = new HashMap<>();
        params.put("category", category);
        params.put("cursor", cursor);
        params.put("count", String.valueOf(count));

        HttpRequest httpRequest = (new HttpRequest.HttpRequestBuilder())
                .method(Method.GET)
                .url(url)
                .params(params)
                .build();
        APIRequester.requestRaw(httpRequest, new StringResponseHandler() {
            @Override
            public void onSuccess(String requestTag, String responseText) {
                Object object = JsonUtil.parse(responseText);
                ApiResult<Object> result = new ApiResult<>(true);
                result.setData(object);
                callback.onResult(result);
            }

            @Override
            public void onFailure(String requestTag, String reason, Exception e) {
                callback.onResult(new ApiResult(false));
            }
        });
    }


    /**
     * Sends the number as "to". Any parsed reply is a success, and both outcomes are logged
     * through Tracer.
     */
    public static void sendQQMessage(String number, final ResultCallback<String> callback) {
        String url = ApiConfig.getBaseUrl();
        url = url.concat("/sendQQ");

        Map<String, String> params = new HashMap<>();
        params.put("to", number);

        HttpRequest httpRequest = (new HttpRequest.HttpRequestBuilder())
                .method(Method.GET)
                .url(url)
                .params(params)
                .cacheTime(0L)
                .useCache(false)
                .build();

        Type type = TypeBuilder.newInstance(BuffDTO.class).addTypeParam(String.class).build();
        APIRequester.request(httpRequest, new JsonResponseHandler<BuffDTO<String>>(type) {
            @Override
            public void onSuccess(String requestTag, BuffDTO<String> dto) {
                Tracer.verbose("sendQQ success buffDTO.data=" + dto.data);
                ApiResult<String> result = new ApiResult<>();
                result.setSuccess(true);
                result.setData(dto.data);
                callback.onResult(result);
            }

            @Override
            public void onFailure(String requestTag, String reason, Exception e) {
                Tracer.verbose("sendQQ error reason=" + reason);
                callback.onResult(new ApiResult(false));
            }
        });
    }

    /**
     * Posts the caller's string unchanged as a JSON body. Nothing here serializes it, so it must
     * already be valid JSON.
     */
    public static void sendActionLog(String postdata, final ResultCallback<String> callback) {
        String url = ApiConfig.getBaseUrl();
        url = url.concat("/actionlog");

        HttpRequest httpRequest = (new HttpRequest.HttpRequestBuilder())
                .method(Method.POST)
                .url(url)
                .cacheTime(0L)
                .useCache(false)
                .body(postdata)
                .contentType(ContentType.JSON)
                .build();

        Type type = TypeBuilder.newInstance(BuffDTO.class).addTypeParam(String.class).build();
        APIRequester.requestRaw(httpRequest, new JsonResponseHandler<BuffDTO<String>>(type) {
            @Override
            public void onSuccess(String requestTag, BuffDTO<String> dto) {
                ApiResult result = new ApiResult();
                result.setSuccess(true);
                result.setData(dto.data);
                callback.onResult(result);
            }

            @Override
            public void onFailure(String requestTag, String reason, Exception e) {
                callback.onResult(new ApiResult(false));
            }
        });
    }


    /**
     * Uploads one file as the multipart part "file", with an empty map of form fields.
     */
    public static void uploadLog(File file, final ResultCallback<String> callback) {
        String url = ApiConfig.getBaseUrl();
        url = url.concat("/upload/log");
        HashMap<String, String> params = new HashMap<>();
        Map<String, File> fileParams = new HashMap<>();
        fileParams.put("file", file);

        HttpRequest httpRequest = (new HttpRequest.HttpRequestBuilder())
                .method(Method.POST)
                .contentType(ContentType.MULTIPART)
                .url(url)
                .params(params)
                .files(fileParams)
                .cacheTime(0L)
                .useCache(false)
                .build();

        Type type = TypeBuilder.newInstance(BuffDTO.class).addTypeParam(FileData.class).build();
        APIRequester.request(httpRequest, new JsonResponseHandler<BuffDTO<FileData>>(type) {
            @Override
            public void onSuccess(String requestTag, BuffDTO<FileData> dto) {
                ApiResult<String> result = new ApiResult<>(false);
                // Success needs meta.code 1. The result then carries only the uploaded file's url
                // string, not the whole FileData.
                if (dto.meta.code == 1) {
                    result.setSuccess(true);
                    result.setData(dto.data.url);
                }
                callback.onResult(result);
            }

            @Override
            public void onFailure(String requestTag, String reason, Exception e) {
                callback.onResult(new ApiResult(false));
            }
        });
    }

    /**
     * type 2 is sent as "suggestion" and every other value as "report". The url and text are
     * packed into one JSON string under "content", e.g. {"url":"…","text":"…"}, with key order
     * following HashMap iteration.
     */
    public static void submitReport(int type, String content, String url, final ResultCallback<String> callback) {
        String api = ApiConfig.getBaseUrl();
        api = api.concat("/report");
        Map<String, String> params = new HashMap<>();
        params.put("type", type == 2 ? "suggestion" : "report");
        Map<String, String> contentMap = new HashMap<>();
        contentMap.put("url", url);
        contentMap.put("text", content);
        // content travels as a form parameter whose value is a JSON string, not as a JSON request
        // body.
        params.put("content", new Gson().toJson(contentMap));

        HttpRequest httpRequest = (new HttpRequest.HttpRequestBuilder())
                .method(Method.POST)
                .url(api)
                .params(params)
                .cacheTime(0L)
                .useCache(false)
                .build();

        Type t = TypeBuilder.newInstance(BuffDTO.class).addTypeParam(String.class).build();
        APIRequester.request(httpRequest, new JsonResponseHandler<BuffDTO<String>>(t) {
            @Override
            public void onSuccess(String requestTag, BuffDTO<String> dto) {
                ApiResult<String> result = new ApiResult<>();
                result.setSuccess(true);
                result.setData(dto.data);
                callback.onResult(result);
            }

            @Override
            public void onFailure(String requestTag, String reason, Exception e) {
                callback.onResult(new ApiResult(false));
            }
        });

    }


    /**
     * Uses the same /report endpoint with type fixed to "report". The peer number is stringified
     * under "room", and the map is serialized through the JsonParser service rather than a new
     * Gson instance.
     */
    public static void reportUser(int peer, String reporter, String suspect, String reason, final ResultCallback<String> callback) {
        String api = ApiConfig.getBaseUrl();
        api = api.concat("/report");
        Map<String, String> params = new HashMap<>();
        params.put("type", "report");
        Map<String, String> contentMap = new HashMap<>();
        contentMap.put("suspect", suspect);
        contentMap.put("reason", reason);
        contentMap.put("room", String.valueOf(peer));
        contentMap.put("reporter", reporter);
        params.put("content", BralaLin.create(JsonParser.class).toJson(contentMap));

        HttpRequest httpRequest = (new HttpRequest.HttpRequestBuilder())
                .method(Method.POST)
                .url(api)
                .params(params)
                .cacheTime(0L)
                .useCache(false)
                .build();

        Type t = TypeBuilder.newInstance(BuffDTO.class).addTypeParam(String.class).build();
        // As in submitReport, any reply reaching onSuccess counts as a success, without checking
        // meta.code.
        APIRequester.request(httpRequest, new JsonResponseHandler<BuffDTO<String>>(t) {
            @Override
            public void onSuccess(String requestTag, BuffDTO<String> dto) {
                ApiResult<String> result = new ApiResult<>();
                result.setSuccess(true);
                result.setData(dto.data);
                callback.onResult(result);
            }

            @Override
            public void onFailure(String requestTag, String reason, Exception e) {
                callback.onResult(new ApiResult(false));
            }
        });
    }

}
