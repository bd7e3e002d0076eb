package com.kwai.buff.init;

import android.app.Application;
import android.content.Context;

import com.bralalin.android.service.BralaLin;
import com.bralalin.android.service.config.ServiceConfig;
import com.bralalin.android.util.AppGlobals;
import com.kwai.buff.app.AppHelper;
import com.kwai.buff.image.FrescoHelper;
import com.kwai.buff.version.VersionManager;
import com.kwai.chat.components.context.GlobalContext;
import com.kwai.chat.components.core.SharedPrefsHelper;
import com.kwai.chat.components.tracer.Tracer;
import com.kwai.chat.components.tracer.TracerConfig;
import com.kwai.chat.share.platform.wb.WBProxy;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import java.io.File;

/**
 * The app's Application: makes the init calls that the components need before any screen runs.
 */
public class BuffApplication extends Application {

    private RefWatcher mRefWatcher;

    public static RefWatcher getRefWatcher(Context context) {
        return ((BuffApplication) context.getApplicationContext()).mRefWatcher;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (LeakCanary.isInAnalyzerProcess(this)) {
            return;
        }
        mRefWatcher = LeakCanary.install(this);
        GlobalContext.init(this);
        Tracer.init2(new TracerConfig(new File(getFilesDir(), "log"), "Buff"));
        SharedPrefsHelper.setFilePrefix("buff");
        // HTTP, JSON and image services, logging, and the app context for toasts and flags.
        BralaLin.init(this, new ServiceConfig());
        // Screen metrics for DensityUtil, version, channel, device id and storage folders.
        AppGlobals.init(this);
        // Weibo sharing needs the SDK installed before WBProxy runs.
        WBProxy.installSdk(this);
        // Fresco must be set up before any layout with a drawee view is inflated.
        FrescoHelper.initFresco(this);
        // Copies the Face++ model out of the assets and posts FaceModelReadyEvent.
        AppHelper.initFaceModel();
        // Stores the version code and name (the debug page and the action log show the name).
        VersionManager.getInstance().checkVersion();
    }
}
