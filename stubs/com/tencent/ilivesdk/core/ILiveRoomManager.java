/*
 * Stand-in for the Tencent iLive SDK's room manager (com.tencent.ilivesdk.core.ILiveRoomManager),
 * written from the app's calls. It keeps this side's root view, on which first video frames are
 * shown, and answers record start/stop through their callbacks: stop hands back the file name given
 * at start. The camera switch is accepted; video comes from external capture (AVVideoCtrl).
 */
package com.tencent.ilivesdk.core;

import android.os.Handler;
import android.os.Looper;

import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.ILiveSDK;
import com.tencent.ilivesdk.view.AVRootView;

import java.util.ArrayList;
import java.util.List;

public abstract class ILiveRoomManager {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile AVRootView avRootView;
    private ILiveRecordOption recording;

    protected ILiveRoomManager() {
    }

    public static ILiveRoomManager getInstance() {
        return ILiveSDK.getInstance().getRoomManager();
    }

    public void initAvRootView(AVRootView rootView) {
        avRootView = rootView;
    }

    /**
     * The root view given to initAvRootView, or null (read by the stand-in's ContextEngine).
     */
    public AVRootView getAvRootView() {
        return avRootView;
    }

    public void enableCamera(int cameraId, boolean enable) {
    }

    public void onDestory() {
        avRootView = null;
    }

    public synchronized void startRecordVideo(ILiveRecordOption option, final ILiveCallBack callBack) {
        if (recording != null) {
            answer(callBack, false, "already recording " + recording.fileName);
            return;
        }
        recording = option;
        answer(callBack, true, null);
    }

    public synchronized void stopRecordVideo(final ILiveCallBack callBack) {
        if (recording == null) {
            answer(callBack, false, "not recording");
            return;
        }
        List<String> files = new ArrayList<>();
        files.add(recording.fileName);
        recording = null;
        answer(callBack, true, files);
    }

    private void answer(final ILiveCallBack callBack, final boolean success, final Object data) {
        if (callBack == null) {
            return;
        }
        mainHandler.post(() -> {
            if (success) {
                callBack.onSuccess(data);
            } else {
                callBack.onError("ILiveSDK", 1, (String) data);
            }
        });
    }
}
