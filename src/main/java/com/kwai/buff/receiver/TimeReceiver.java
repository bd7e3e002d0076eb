package com.kwai.buff.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.kwai.buff.model.TimeChangedEvent;
import com.kwai.chat.components.eventbus.EventBusHelper;

/**
 * Registered at run time by the home screen: turns a change of the system time, date or time zone
 * into a TimeChangedEvent, so the call-window timers are set again.
 */
public class TimeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        EventBusHelper.post(new TimeChangedEvent());
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        context.registerReceiver(this, filter);
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }
}
