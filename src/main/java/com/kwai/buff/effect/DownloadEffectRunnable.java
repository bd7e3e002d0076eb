/*
 * Starts one effect's download through EffectManager; the fragment submits it to the network pool
 * once AppHelper.runIfWifiOrConfirm lets it run.
 */
package com.kwai.buff.effect;

final class DownloadEffectRunnable implements Runnable {

    private final EffectInfo info;

    private DownloadEffectRunnable(EffectInfo info) {
        this.info = info;
    }

    public static Runnable create(EffectInfo info) {
        return new DownloadEffectRunnable(info);
    }

    @Override public void run() {
        EffectManager.getInstance().downloadEffect(info);
    }
}
