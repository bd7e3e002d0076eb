/*
 * Generic envelope that pairs a Meta block (a numeric code and a desc text) with a typed data
 * payload. Both toString methods print their fields inline, and the outer one embeds the Meta's
 * own text form.
 */
package com.bralalin.api.dto;

public class BuffDTO<T> {

    public Meta meta;
    public T data;

    public static class Meta {
        public int code;
        public String desc;

        @Override
        public String toString() {
            return "{ code=" + code + ", desc=" + desc + " }";
        }
    }

    @Override
    public String toString() {
        return "BuffDTO{" +
                "meta=" + meta +
                ", data=" + data +
                '}';
    }
}
