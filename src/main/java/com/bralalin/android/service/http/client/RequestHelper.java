/*
 * Static helpers that turn maps and files into OkHttp headers, form and multipart bodies, cache
 * tags and query strings for OkHttpRequest. The header and body builders return null for null or
 * empty input, which callers treat as nothing to add.
 */
package com.bralalin.android.service.http.client;

import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class RequestHelper {
    /**
     * Media types for multipart file parts, chosen from the file name suffix in mediaTypeOf.
     */
    private static final MediaType imagePng = MediaType.parse("image/png");
    private static final MediaType videoMp4 = MediaType.parse("video/mp4");
    private static final MediaType textHtml = MediaType.parse("text/html");
    private static final MediaType octetStream = MediaType.parse("application/octet-stream");

    static Headers toHeaders(Map<String, String> map) {
        Headers headers = null;
        // Entries with an empty key or value are skipped; if every entry is skipped, the result is
        // an empty Headers rather than null.
        if (map != null && !map.isEmpty()) {
            Headers.Builder headerBuilder = new Headers.Builder();
            for (String key : map.keySet()) {
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(map.get(key))) {
                    headerBuilder.add(key, map.get(key));
                }
            }
            headers = headerBuilder.build();
        }
        return headers;
    }

    static RequestBody toFormBody(Map<String, String> map) {
        RequestBody body = null;
        // If every entry is skipped, an empty FormBody is returned rather than null, so
        // buildPostRequest's empty-body fallback does not apply.
        if (map != null && !map.isEmpty()) {
            FormBody.Builder builder = new FormBody.Builder();
            for (String key : map.keySet()) {
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(map.get(key))) {
                    builder.add(key, map.get(key));
                }
            }
            body = builder.build();
        }
        return body;
    }

    static RequestBody toMultipartBody(Map<String, File> fileParams, Map<String, String> formParams) {
        RequestBody requestBody = null;
        // Without files this returns null even when form params exist; with files, the form fields
        // are written before the file parts.
        if (fileParams != null && !fileParams.isEmpty()) {
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);
            //添加表单参数
            if (formParams != null && !formParams.isEmpty()) {
                for (String key : formParams.keySet()) {
                    builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + key + "\""),
                            RequestBody.create(null, formParams.get(key)));
                }
            }
            //添加文件参数
            for (String key : fileParams.keySet()) {
                File file = fileParams.get(key);
                final String fileName = file.getName();
                // The file's contents form the part body, with a media type chosen from its name.
                RequestBody body = RequestBody.create(mediaTypeOf(fileName), file);
                builder.addPart(Headers.of("Content-Disposition",
                        "form-data; name=\"" + key + "\"; filename=\"" + fileName + "\""),
                        body);
            }
            requestBody = builder.build();
        }
        return requestBody;
    }

    private static MediaType mediaTypeOf(String fileName) {
        // Suffix checks are case-sensitive and applied in order: photo.jpg and photo.png both get
        // image/png, notes.txt gets text/html, and clip.MP4 falls through to
        // application/octet-stream.
        if (fileName.endsWith(".jpg") || fileName.endsWith(".png")) {
            return imagePng;
        } else if (fileName.endsWith(".txt") || fileName.endsWith(".html")) {
            return textHtml;
        } else if (fileName.endsWith(".mp4")) {
            return videoMp4;
        } else {
            return octetStream;
        }
    }

    /**
     * Values are stored as strings, so useCache false and expire 0 give cache_controller=false and
     * cache_expires_times=0.
     */
    static Map<String, String> cacheParams(boolean useCache, long expire) {
        Map<String, String> tags = new HashMap<>();
        tags.put("cache_controller", String.valueOf(useCache));
        tags.put("cache_expires_times", String.valueOf(expire));
        return tags;
    }

    /**
     * 设置url查询参数
     */
    static HttpUrl addQueryParams(HttpUrl oldUrl, Map<String, String> queryParamsMap) {
        if (queryParamsMap != null && !queryParamsMap.isEmpty()) {
            HttpUrl.Builder urlBuilder = oldUrl.newBuilder();
            for (String key : queryParamsMap.keySet()) {
                // addQueryParameter appends and encodes, so a key already in the URL appears twice
                // rather than being replaced.
                urlBuilder.addQueryParameter(key, queryParamsMap.get(key));
            }
            oldUrl = urlBuilder.build();

        }
        return oldUrl;
    }
}
