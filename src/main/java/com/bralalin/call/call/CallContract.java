package com.bralalin.call.call;

import android.app.Activity;

import com.bralalin.call.pojo.ChatInfo;

/**
 * Groups the call screen's contracts: CallPageCallback for call start, stop and volume changes,
 * and Presenter for the call's actions and chat infos.
 */
public interface CallContract {
    interface CallPageCallback {
        void onCallStarted();

        void onCallStopped();

        void onVolumeChanged(int volume, float boostVolume, long timeMs, float db);
    }

    interface Presenter {

        void sendMessage(String exitReason);

        void report(String reason);

        void closeCall(String endAction);

        void sendQq(Activity activity);

        boolean canAddTime();

        int getAddTimeCount();

        void addTime();

        void startCall(int roomId, ChatInfo my, ChatInfo opposite);

        void release();

        ChatInfo getOppositeChatInfo();

        ChatInfo getMyChatInfo();
    }
}
