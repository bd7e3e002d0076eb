/*
 * Bridges OkHttp's asynchronous Callback to a ResponseHandler. Transport errors and non-2xx
 * statuses go to dispatchFailure. A successful body is read fully into memory, with progress
 * reported per chunk, and then passed with its charset to dispatchResponse. Both callbacks run on
 * the OkHttp thread that completes the call, so the handler decides which thread its own callbacks
 * use.
 */
package com.bralalin.android.service.http.client;

import com.bralalin.android.service.http.response.ResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Response;

class CallbackAdapter<T> implements Callback {

    private ResponseHandler<T> handler;

    CallbackAdapter(ResponseHandler<T> handler) {
        this.handler = handler;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        String url = call.request().url().toString();
        // Progress of -1 and -1 with done false marks a call that failed before any body was read.
        handler.onProgress(url, -1, -1, false);
        handler.dispatchFailure(url, e);
    }


    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String url = call.request().url().toString();
        // An HTTP error status (4xx, 5xx, or 504 for a forced-cache miss) is a failure, so its
        // body never reaches parse.
        if (!response.isSuccessful()) {
            response.close();
            handler.dispatchFailure(url, new IOException("HTTP " + response.code() + " " + response.message()));
            return;
        }
        MediaType mediaType = response.body().contentType();
        // UTF-8 is used when the body has no Content-Type, or when its Content-Type names no
        // charset.
        Charset charset = StandardCharsets.UTF_8;
        if (mediaType != null) {
            charset = mediaType.charset(StandardCharsets.UTF_8);
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int length = -1;
        // contentLength is -1 when the length is unknown, so progress listeners then see a total
        // of -1.
        long total = response.body().contentLength();
        InputStream inputStream = null;
        try {
            inputStream = response.body().byteStream();
            handler.onProgress(url, 0, total, true);
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
                // Reported after every read, and a read returns at most 2048 bytes; a 5000-byte
                // body read in full chunks reports 0, 2048, 4096 and 5000.
                handler.onProgress(url, outputStream.size(), total, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            handler.onProgress(url, outputStream.size(), total, false);
            handler.dispatchFailure(url, e instanceof IOException ? (IOException) e : new IOException(e));
            return;
        }  finally {
            if (outputStream != null)
                outputStream.close();
            if (inputStream != null) {
                inputStream.close();
            }
        }
        // Reached only after the whole body was read and the streams closed; parse errors are
        // handled inside dispatchResponse, not here.
        handler.dispatchResponse(url, outputStream.toByteArray(), charset);
    }
}
