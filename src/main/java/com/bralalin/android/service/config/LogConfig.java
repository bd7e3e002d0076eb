package com.bralalin.android.service.config;

/**
 * Logger settings: the lowest level printed (1 verbose, 2 debug) and the log tag.
 */
public class LogConfig {

    private final int level;
    private final String tag;

    public LogConfig(int level, String tag) {
        this.level = level;
        this.tag = tag;
    }

    public int getLevel() {
        return level;
    }

    public String getTag() {
        return tag;
    }
}
