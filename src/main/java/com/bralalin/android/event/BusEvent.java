package com.bralalin.android.event;

/**
 * EventBus事件发送的基类.
 * 主要是为了标明哪些事件是通过eventbus发送的.
 * 例如:
 * public class UserLoginEvent implements BusEvent {
 * }
 */

public interface BusEvent {
}
