/*
 * The log-write hook that Logger calls; setPrinter swaps in implementations.
 */
package jp.co.cyberagent.android.gpuimage.util;

public interface LogPrinter {
    int println(int priority, String tag, String msg);
}
