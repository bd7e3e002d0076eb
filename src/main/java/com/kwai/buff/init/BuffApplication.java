package com.kwai.buff.init;

import android.app.Application;
import android.content.Context;

import com.bralalin.ActivityHook;
import com.bralalin.android.service.BralaLin;
import com.bralalin.android.service.config.ServiceConfig;
import com.bralalin.android.util.AppGlobals;
import com.kwai.buff.actionlog.ActionLogSender;
import com.kwai.buff.app.AppHelper;
import com.kwai.buff.image.FrescoHelper;
import com.kwai.buff.meta.MetaInfoManager;
import com.kwai.buff.mipush.MiPushManager;
import com.kwai.buff.version.VersionManager;
import com.kwai.chat.components.context.GlobalContext;
import com.kwai.chat.components.core.SharedPrefsHelper;
import com.kwai.chat.components.statistics.StatisticsAgent;
import com.kwai.chat.components.tracer.Tracer;
import com.kwai.chat.components.tracer.TracerConfig;
import com.kwai.chat.share.platform.wb.WBProxy;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.tencent.ilivesdk.ILiveSDK;

import java.io.File;

/**
 * The app's Application: makes the init calls that the components need before any screen runs.
 */
public class BuffApplication extends Application {

    // Placeholders: the live-video SDK's app id and account type are configuration.
    private static final int ILIVE_APP_ID = 0;
    private static final int ILIVE_ACCOUNT_TYPE = 0;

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
        // The live-video SDK must be set up before LoginHelper logs in to it.
        ILiveSDK.getInstance().initSdk(this, ILIVE_APP_ID, ILIVE_ACCOUNT_TYPE);
        // Activity tracking, push registration, the action-log agent, the version record (its name
        // goes into every action log) and the server's meta settings (QR image, chat hours).
        registerActivityLifecycleCallbacks(new ActivityHook());
        MiPushManager.init(this);
        StatisticsAgent.register(new ActionLogSender());
        VersionManager.getInstance().checkVersion();
        MetaInfoManager.getInstance().refreshMeta();
    }
}
