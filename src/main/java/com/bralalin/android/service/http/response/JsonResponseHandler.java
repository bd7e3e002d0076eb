/*
 * Decodes the body with the response charset and converts it to the configured Type through the
 * JsonParser returned by BralaLin.create. The one-argument constructor passes false, so callbacks
 * run on the OkHttp callback thread.
 */
package com.bralalin.android.service.http.response;

import com.bralalin.android.service.BralaLin;
import com.bralalin.android.service.json.JsonParser;

import java.lang.reflect.Type;
import java.nio.charset.Charset;

/**
 * json 响应结果的处理器
 */
public abstract class JsonResponseHandler<T> extends ResponseHandler<T> {

    //json数据的类型
    private Type type;

    public JsonResponseHandler(Type type) {
        this(type, false);
    }

    public JsonResponseHandler(Type type, boolean isCallInOriginThread) {
        super(isCallInOriginThread);
        this.type = type;
    }

    @Override
    public T parse(byte[] data, Charset charset) {
        String str = new String(data, charset);
        T result = null;
        try {
            result = (T) BralaLin.create(JsonParser.class).fromJson(str, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
