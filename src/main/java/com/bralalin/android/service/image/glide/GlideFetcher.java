package com.bralalin.android.service.image.glide;

import com.bumptech.glide.Priority;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class GlideFetcher implements com.bumptech.glide.load.a.c {

    private final Call.Factory callFactory;
    private final com.bumptech.glide.load.b.d glideUrl;

    private InputStream stream;
    private ResponseBody body;
    /**
     * volatile because c() may cancel from another thread. c() copies it to a local before the
     * null check.
     */
    private volatile Call call;


    @Override
    public Object a(Priority priority) throws IOException{
        return openStream(priority);
    }

    public GlideFetcher(Call.Factory callFactory, com.bumptech.glide.load.b.d glideUrl){
        this.callFactory = callFactory;
        this.glideUrl = glideUrl;
    }

    public InputStream openStream(Priority priority) throws IOException {

        Request.Builder builder = new Request.Builder().url(glideUrl.b());


        for(Map.Entry<String, String> headerEntry : glideUrl.c().entrySet()){
            builder.addHeader(headerEntry.getKey(),headerEntry.getValue());
        }
        Request request = builder.build();

        call = callFactory.newCall(request);
        Response response = call.execute();
        // body is kept before the success check so a() can still close it after the IOException.
        body = response.body();
        if (!response.isSuccessful()) {
            throw new IOException("Request failed with code: " + response.code());
        }


        long contentLength = body.contentLength();
        stream = com.bumptech.glide.g.b.a(body.byteStream(), contentLength);

        return stream;
    }


    @Override
    public void a() {
        // A failed stream close is ignored so the body is still closed.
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
    public String b() {
        return glideUrl.d();
    }

    @Override
    public void c() {
        Call local = call;
        if (local != null) {
            local.cancel();
        }
    }
}
