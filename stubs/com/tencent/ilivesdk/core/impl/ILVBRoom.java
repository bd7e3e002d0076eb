/*
 * Stand-in for the Tencent iLive SDK's room manager implementation
 * (com.tencent.ilivesdk.core.impl.ILVBRoom): the object ILiveRoomManager.getInstance() returns. The
 * app writes its private mRoomId by reflection; the stand-in reads nothing from it.
 */
package com.tencent.ilivesdk.core.impl;

import com.tencent.ilivesdk.core.ILiveRoomManager;

public class ILVBRoom extends ILiveRoomManager {
    private int mRoomId = -1;
}
