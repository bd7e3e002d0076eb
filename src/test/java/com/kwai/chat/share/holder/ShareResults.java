package com.kwai.chat.share.holder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens on the event bus for share results, as the result screen does, and keeps their codes.
 */
public class ShareResults {

    public final List<Integer> values = new ArrayList<>();

    public ShareResults register() {
        EventBus.getDefault().register(this);
        return this;
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(IntHolder holder) {
        values.add(holder.value);
    }
}
