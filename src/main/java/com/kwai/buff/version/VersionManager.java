/*
 * Compares the app's installed version code with the code stored in preferences at the previous
 * check. It stores the newer code and runs the first-install hook when no code was stored before.
 * checkVersion must run before getVersionName, because versionName is filled only by
 * loadVersionInfo and is null until then. The singleton and its context field are set when the
 * class loads, so GlobalContext must hold the application context by that time.
 */
package com.kwai.buff.version;

import android.content.Context;

import com.kwai.chat.components.context.GlobalContext;
import com.kwai.chat.components.tracer.Tracer;
import com.kwai.chat.components.utils.PreferenceUtils;
import com.kwai.chat.components.utils.PrefsStore;

public class VersionManager {

    private static VersionManager instance = new VersionManager();

    public static VersionManager getInstance() {
        return instance;
    }

    private VersionManager() {

    }

    private Context context = GlobalContext.getAppContext();
    private int oldVersionCode;
    private int currentVersionCode;
    private String versionName;

    public void checkVersion() {
        loadVersionInfo();
        Tracer.info("VersionManager.checkVersion() : oldVersionCode=" + oldVersionCode + ", " +
                "currentVersionCode=" + currentVersionCode);
        onVersionChange(oldVersionCode, currentVersionCode);
    }

    private void loadVersionInfo(){
        currentVersionCode = PreferenceUtils.getVersionCode(context);
        versionName = PreferenceUtils.getVersionName(context);
        // The default of 0 means no code has been stored yet, which onVersionChange reads as a
        // first install.
        oldVersionCode = PrefsStore.getInt(GlobalContext.getAppContext(), "pref_version_key_version_code", 0);
        // Only a higher code is written, so after a downgrade the stored value stays at the higher
        // code. For example, stored 5 with installed 7 stores 7; stored 0 with installed 5 stores
        // 5 and triggers onFirstInstall.
        if (currentVersionCode > oldVersionCode) {
            PrefsStore.putInt(GlobalContext.getAppContext(), "pref_version_key_version_code", currentVersionCode);
        }
    }

    public String getVersionName() {
        return versionName;
    }

    private void onVersionChange(int oldVersionCode, int currentVersionCode) {
        if (oldVersionCode < currentVersionCode) {
            if (oldVersionCode == 0) {
                onFirstInstall();
            }
        }
    }

    private void onFirstInstall() {
    }
}
