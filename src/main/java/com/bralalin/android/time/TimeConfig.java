/*
 * Shared TimeUnit constant for timeouts, set to seconds.
 */
package com.bralalin.android.time;

import java.util.concurrent.TimeUnit;

public class TimeConfig {
    public static final TimeUnit TIMEOUT_UNIT = TimeUnit.SECONDS;
}
