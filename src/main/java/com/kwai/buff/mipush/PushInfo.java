/*
 * JSON shape of a pass-through push message: a type string and a nested data object holding a qq
 * value. The fields are only filled by parsing; the getters and toString just read them.
 */
package com.kwai.buff.mipush;

public class PushInfo {

    private String type;
    private PushData data;

    public String getType() {
        return type;
    }

    public PushData getData() {
        return data;
    }

    public class PushData {
        private String qq;

        public String getQq() {
            return qq;
        }

        @Override
        public String toString() {
            return "PushData{" + "qq='" + qq + '\'' + '}';
        }
    }

    @Override
    public String toString() {
        return "PushInfo{" + "type='" + type + '\'' + ", data=" + data + '}';
    }
}
