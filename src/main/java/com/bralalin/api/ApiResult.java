/*
 * Mutable result handed to ResultCallback. success starts false unless set, data holds the
 * payload, and extra is an untyped slot for anything else.
 */
package com.bralalin.api;

public class ApiResult<T> {

    private boolean success;
    private T data;
    private Object extra;

    public ApiResult() {
    }

    public ApiResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }
}
