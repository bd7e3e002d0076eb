package com.bralalin.call.call;

import android.app.Activity;

import com.bralalin.call.pojo.ChatInfo;

/**
 * Groups the call screen's contracts: CallEventCallback for call start, stop and volume changes,
 * and CallView for showing call state and user info.
 */
public interface CallContract {
    interface CallEventCallback {
        void onCallStarted();

        void onCallStopped();

        void onVolumeChanged(int volume, float boostVolume, long timeMs, float db);
    }

    interface CallView {

        void showStatus(String statusDesc);

        void showUserName(String userName);

        void showOppositeName(String oppositeName);

        void attachActivity(Activity activity);

        boolean isConnected();

        int getStatus();

        void hideLoading();

        void updateCallInfo(int remindTime, ChatInfo oppositeInfo, ChatInfo chatInfo);

        void refresh();

        ChatInfo getOppositeInfo();

        ChatInfo getChatInfo();
    }
}
