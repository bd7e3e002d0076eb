/*
 * Wraps the user endpoints: profile update, image upload, face scoring and a paged list of
 * received QQ entries. Each method builds an uncached HttpRequest and a reflective BuffDTO type
 * for JSON parsing. Its handler turns meta.code 1 into a successful ApiResult, and any other code
 * or a transport failure into an unsuccessful one. Every method goes through APIRequester.request
 * except scoreFace, which uses requestRaw. Only updateUser tolerates a null callback.
 */
package com.bralalin.api;

import android.text.TextUtils;

import com.kwai.buff.qq.QQData;
import com.bralalin.android.service.http.ContentType;
import com.bralalin.android.service.http.HttpRequest;
import com.bralalin.android.service.http.Method;
import com.bralalin.android.service.http.response.JsonResponseHandler;
import com.bralalin.android.service.reflect.TypeBuilder;
import com.bralalin.api.dto.AvatarData;
import com.bralalin.api.dto.BuffDTO;
import com.bralalin.api.dto.FaceScoreData;
import com.bralalin.api.dto.ListData;
import com.bralalin.api.dto.UserData;
import com.bralalin.call.pojo.UserInfo;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class UserApi {

    /**
     * Sends a POST to /user with only the non-null arguments as parameters. For example, passing
     * only name and gender yields the parameters name and gender, plus the common ones and the
     * token.
     */
    public static void updateUser(String imageId,
                                  String name,
                                  Long birth,
                                  Integer score,
                                  String region,
                                  Integer gender,
                                  String qq,
                                  final ResultCallback<UserInfo> callback) {
        String url = ApiConfig.getBaseUrl().concat("/user");

        Map<String, String> params = new HashMap<>();
        if (imageId != null) {
            params.put("imageId", imageId);
        }
        if (name != null) {
            params.put("name", name);
        }
        if (birth != null) {
            params.put("birth", String.valueOf(birth));
        }
        if (score != null) {
            params.put("score", String.valueOf(score));
        }
        if (region != null) {
            params.put("region", region);
        }
        if (gender != null) {
            params.put("gender", String.valueOf(gender));
        }
        // qq alone is also dropped when empty, whereas an empty name or region is still sent as an
        // empty value.
        if (!TextUtils.isEmpty(qq)) {
            params.put("qq", qq);
        }
        HttpRequest request = new HttpRequest.HttpRequestBuilder()
                .method(Method.POST)
                .url(url)
                .params(params)
                .cacheTime(0L)
                .useCache(false)
                .build();

        Type type = TypeBuilder.newInstance(BuffDTO.class).addTypeParam(UserData.class).build();

        APIRequester.<BuffDTO<UserData>>request(request, new JsonResponseHandler<BuffDTO<UserData>>(type) {
            @Override
            public void onSuccess(String path, BuffDTO<UserData> data) {
                ApiResult<UserInfo> result = new ApiResult<>(false);
                if (data.meta.code == 1) {
                    result.setSuccess(true);
                    // The callback receives the nested user object, not the whole UserData.
                    result.setData(data.data.user);
                }

                if (callback != null) {
                    callback.onResult(result);
                }
            }

            @Override
            public void onFailure(String path, String msg, Exception ex) {
                if (callback != null) {
                    callback.onResult(new ApiResult<UserInfo>(false));
                }
            }
        });
    }

    /**
     * Posts a multipart form with width and height as text fields and the image under the part
     * name "file". On meta.code 1 the callback gets the id from the returned AvatarData.
     */
    public static void uploadImage(File file, int width, int height, final ResultCallback<String> callback) {
        String url = ApiConfig.getBaseUrl().concat("/upload/image");

        Map<String, String> params = new HashMap<>();
        params.put("height", String.valueOf(height));
        params.put("width", String.valueOf(width));

        Map<String, File> files = new HashMap<>();
        files.put("file", file);

        HttpRequest request = new HttpRequest.HttpRequestBuilder()
                .method(Method.POST)
                .contentType(ContentType.MULTIPART)
                .url(url)
                .params(params)
                .files(files)
                .cacheTime(0L)
                .useCache(false)
                .build();

        Type type = TypeBuilder.newInstance(BuffDTO.class).addTypeParam(AvatarData.class).build();

        APIRequester.<BuffDTO<AvatarData>>request(request, new JsonResponseHandler<BuffDTO<AvatarData>>(type) {
            @Override
            public void onSuccess(String path, BuffDTO<AvatarData> data) {
                ApiResult<String> result = new ApiResult<>(false);
                if (data.meta.code == 1) {
                    result.setSuccess(true);
                    result.setData(data.data.id);
                }

                // There is no null check here, so callback must be non-null, as it must in
                // scoreFace and listQqReceived.
                callback.onResult(result);
            }

            @Override
            public void onFailure(String path, String msg, Exception ex) {
                callback.onResult(new ApiResult<String>(false));
            }
        });
    }

    /**
     * Posts only the image file as multipart. Success also requires a non-null payload, so code 1
     * with no data is reported as failure.
     */
    public static void scoreFace(File file, final ResultCallback<FaceScoreData> callback) {
        String url = ApiConfig.getBaseUrl().concat("/face/score");

        Map<String, File> files = new HashMap<>();
        files.put("file", file);

        HttpRequest request = new HttpRequest.HttpRequestBuilder()
                .method(Method.POST)
                .contentType(ContentType.MULTIPART)
                .url(url)
                .files(files)
                .cacheTime(0L)
                .useCache(false)
                .build();

        Type type = TypeBuilder.newInstance(BuffDTO.class).addTypeParam(FaceScoreData.class).build();

        // requestRaw adds the common parameters but not the "p" token. A 401 response is not
        // intercepted; it simply fails the code-1 check below.
        APIRequester.<BuffDTO<FaceScoreData>>requestRaw(request, new JsonResponseHandler<BuffDTO<FaceScoreData>>(type) {
            @Override
            public void onSuccess(String path, BuffDTO<FaceScoreData> data) {
                ApiResult<FaceScoreData> result = new ApiResult<>(false);
                if (data.meta.code == 1 && data.data != null) {
                    result.setSuccess(true);
                    result.setData(data.data);
                }

                callback.onResult(result);
            }

            @Override
            public void onFailure(String path, String msg, Exception ex) {
                callback.onResult(new ApiResult<FaceScoreData>(false));
            }
        });
    }

    /**
     * Fetches one page from /qqReceived. count is always sent and cursor only when non-null, and
     * the whole ListData is passed on when meta.code is 1.
     */
    public static void listQqReceived(String cursor, int count, final ResultCallback<ListData<QQData>> callback) {
        String url = ApiConfig.getBaseUrl().concat("/qqReceived");

        Map<String, String> params = new HashMap<>();
        if (cursor != null) {
            params.put("cursor", cursor);
        }
        params.put("count", String.valueOf(count));

        HttpRequest request = new HttpRequest.HttpRequestBuilder()
                .method(Method.GET)
                .url(url)
                .params(params)
                .cacheTime(0L)
                .useCache(false)
                .build();

        // beginSubType and endSubType nest ListData<QQData> inside BuffDTO, giving
        // BuffDTO<ListData<QQData>> for the parser.
        Type type = TypeBuilder.newInstance(BuffDTO.class).beginSubType(ListData.class).addTypeParam(QQData.class).endSubType().build();

        APIRequester.<BuffDTO<ListData<QQData>>>request(request, new JsonResponseHandler<BuffDTO<ListData<QQData>>>(type) {
            @Override
            public void onSuccess(String path, BuffDTO<ListData<QQData>> data) {
                ApiResult<ListData<QQData>> result = new ApiResult<>(false);
                if (data.meta.code == 1) {
                    result.setSuccess(true);
                    result.setData(data.data);
                }

                callback.onResult(result);
            }

            @Override
            public void onFailure(String path, String msg, Exception ex) {
                // Transport errors and 401 responses produce an unsuccessful result with null
                // data.
                callback.onResult(new ApiResult<ListData<QQData>>(false));
            }
        });
    }
}
