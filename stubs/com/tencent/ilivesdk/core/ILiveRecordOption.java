/*
 * Stand-in for the Tencent iLive SDK's record option (com.tencent.ilivesdk.core.ILiveRecordOption):
 * the file name is what the stand-in's stopRecordVideo hands back; class id, record type and the
 * record parameters are accepted.
 */
package com.tencent.ilivesdk.core;

import com.tencent.av.TIMAvManager;

public class ILiveRecordOption {
    String fileName;
    private final TIMAvManager.RecordParam param = new TIMAvManager.RecordParam();

    public ILiveRecordOption classId(int classId) {
        return this;
    }

    public ILiveRecordOption fileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public TIMAvManager.RecordParam getParam() {
        return param;
    }

    public ILiveRecordOption recordType(TIMAvManager.RecordType recordType) {
        return this;
    }
}
