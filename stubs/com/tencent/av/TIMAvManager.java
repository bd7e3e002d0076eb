/*
 * Stand-in for the Tencent AV SDK's recording types (com.tencent.av.TIMAvManager): the record type
 * and the record parameters the app sets on an ILiveRecordOption. Both are accepted and unused.
 */
package com.tencent.av;

public final class TIMAvManager {
    private TIMAvManager() {
    }

    public enum RecordType {
        VIDEO
    }

    public static class RecordParam {
        public void setTransCode(boolean transCode) {
        }
    }
}
