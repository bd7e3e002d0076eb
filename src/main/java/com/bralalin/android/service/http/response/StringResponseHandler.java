/*
 * Decodes the body as text in the response charset and passes it to onSuccess, on the main thread
 * by default. An empty decoded string throws, and dispatchResponse turns that into onFailure with
 * the thrown message.
 */
package com.bralalin.android.service.http.response;

import android.text.TextUtils;

import java.nio.charset.Charset;

public abstract class StringResponseHandler extends ResponseHandler<String>{

    public StringResponseHandler() {
        this(true);
    }

    public StringResponseHandler(boolean isMainThread) {
        super(isMainThread);
    }

    @Override
    public String parse(byte[] responseData, Charset charset) throws Exception {
        return parseString(responseData, charset);
    }

    public String parseString(byte[] responseData, Charset charset) throws Exception {
        String result = new String(responseData, charset);
        checkNotEmpty(result);
        return result;
    }

    private void checkNotEmpty(String data) throws Exception {
        if (TextUtils.isEmpty(data)) {
            throw new Exception("返回数据为空");
        }
    }


}
