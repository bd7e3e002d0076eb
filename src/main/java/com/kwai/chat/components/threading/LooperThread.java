/*
 * Starts a named HandlerThread as soon as it is constructed, and delivers each message sent
 * through its handler to the subclass's onMessage on that thread.
 */
package com.kwai.chat.components.threading;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * 封装HandlerThread和Handler的工具类
 */
public abstract class LooperThread {

    private HandlerThread thread;
    protected Handler handler;

    public LooperThread(String name, int priority) {
        thread = new HandlerThread(name, priority);
        thread.start();
        // getLooper blocks until the started thread has prepared its Looper, so start must come
        // first or the Handler could not be built.
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                LooperThread.this.onMessage(msg);
            }
        };
    }

    public Message obtainMessage() {
        return handler.obtainMessage();
    }

    public void sendMessage(Message msg) {
        handler.sendMessage(msg);
    }

    public void sendMessageDelayed(Message msg, long delay) {
        handler.sendMessageDelayed(msg, delay);
    }

    protected abstract void onMessage(Message msg);

}
