/*
 * Supplies Glide with an image byte stream fetched through an OkHttp call factory. loadData builds
 * a request from the GlideUrl and its headers, runs it synchronously, and returns the body wrapped
 * so its length is checked. Glide later calls cleanup to close the stream and body. Glide may also
 * call cancel from another thread to abort the running call.
 */
package com.bralalin.android.service.image.glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.util.ContentLengthInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class GlideFetcher implements DataFetcher<InputStream> {

    private final Call.Factory callFactory;
    private final GlideUrl glideUrl;

    private InputStream stream;
    private ResponseBody body;
    /**
     * volatile because cancel() may cancel from another thread. cancel() copies it to a local before the
     * null check.
     */
    private volatile Call call;


    @Override
    public InputStream loadData(Priority priority) throws IOException{
        return openStream(priority);
    }

    public GlideFetcher(Call.Factory callFactory, GlideUrl glideUrl){
        this.callFactory = callFactory;
        this.glideUrl = glideUrl;
    }

    public InputStream openStream(Priority priority) throws IOException {

        Request.Builder builder = new Request.Builder().url(glideUrl.toStringUrl());


        for(Map.Entry<String, String> headerEntry : glideUrl.getHeaders().entrySet()){
            builder.addHeader(headerEntry.getKey(),headerEntry.getValue());
        }
        Request request = builder.build();

        call = callFactory.newCall(request);
        Response response = call.execute();
        // body is kept before the success check so cleanup() can still close it after the IOException.
        body = response.body();
        if (!response.isSuccessful()) {
            throw new IOException("Request failed with code: " + response.code());
        }


        long contentLength = body.contentLength();
        // ContentLengthInputStream compares the bytes read with the declared length, so a
        // truncated body is reported as an error. A length of -1 means the length is unknown.
        stream = ContentLengthInputStream.obtain(body.byteStream(), contentLength);

        return stream;
    }


    @Override
    public void cleanup() {
        // The stream is closed before the body. A failed stream close is ignored so the body still
        // gets closed.
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            // Ignored
        }
        if (body != null) {
            body.close();
        }

    }

    @Override
    public String getId() {
        return glideUrl.getCacheKey();
    }

    @Override
    public void cancel() {
        Call local = call;
        if (local != null) {
            local.cancel();
        }
    }
}
