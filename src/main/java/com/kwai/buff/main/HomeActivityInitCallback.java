package com.kwai.buff.main;

/**
 * What HomeActivityInitEventsRunnable runs once the home views are built: send the init events.
 */
interface HomeActivityInitCallback {
    void postInitEvents();
}
