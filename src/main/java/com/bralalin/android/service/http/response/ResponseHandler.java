/*
 * Base class for response handlers: CallbackAdapter passes it raw bytes, and a subclass's parse
 * turns them into T. The outcome reaches onSuccess or onFailure, either posted to the main thread
 * or called directly on the calling thread, as the mainThread flag chooses. In the shown code,
 * onProgress is called directly on the calling thread, and its default does nothing.
 */
package com.bralalin.android.service.http.response;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.Charset;

public abstract class ResponseHandler<T> {

    /**
     * Shared by every handler, and bound to the main looper when the class loads.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds the last task posted to the main thread; each dispatch replaces it.
     */
    private Runnable successTask;

    private Runnable errorTask;

    private boolean mainThread = true;

    public ResponseHandler(boolean mainThread) {
        this.mainThread = mainThread;
    }

    public ResponseHandler() {
        this(true);
    }

    /**
     * 响应结果出现预期内的异常
     */
    public abstract void onFailure(String requestUrl , String message , Exception e);

    /**
     * 请求成功，返回的数据
     */
    public abstract void onSuccess(String requestUrl , T data);

    public abstract T parse(byte[] responseData, Charset charset) throws Exception;

    public void onProgress(String requestUrl , long currently, long length, boolean done) {

    }

    public final void dispatchResponse(String requestUrl , byte[] responseData, Charset charset) {
        try {
            T data = parse(responseData, charset);
            // A null result counts as a parse failure and takes the error path with the fixed
            // message.
            if (data == null) {
                throw new Exception("解析服务数据出错");
            }
            if (mainThread) {
                successTask = new SuccessTask(data , requestUrl);
                mainHandler.post(successTask);
            } else {
                onSuccess(requestUrl , data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            String msg;
            // onFailure receives the exception's own message when it has one, otherwise the fixed
            // text.
            if (e.getMessage() == null) {
                msg = "解析服务数据出错";
            } else {
                msg = e.getMessage();
            }
            if (mainThread) {
                errorTask = new ErrorTask(e, msg, requestUrl);
                mainHandler.post(errorTask);
            } else {
                onFailure(requestUrl , msg, e);
            }
        }
    }

    public final void dispatchFailure(String requestUrl, Exception exception) {
        // Failures from this method are posted to the main thread whatever mainThread is set to,
        // with a fixed message; the exception carries the detail.
        errorTask = new ErrorTask(exception, "服务器出错或者网络出错", requestUrl);
        mainHandler.post(errorTask);
    }

    private class ErrorTask implements Runnable{
        private Exception exception;
        private String message;
        private String url;

        ErrorTask(Exception exception, String message, String url) {
            this.exception = exception;
            this.message = message;
            this.url = url;
        }

        @Override
        public void run() {
            onFailure(url, message, exception);
        }
    }

    private class SuccessTask implements Runnable{

        private T result;
        private String url;

        SuccessTask(T result, String url) {
            this.result = result;
            this.url = url;
        }

        @Override
        public void run() {
            onSuccess(url , result);
        }
    }
}
