package com.kwai.chat.components.utils;

import android.text.TextUtils;

import com.kwai.chat.components.context.GlobalContext;

/**
 * 按名称查找资源
 */
public class ResourceUtils {

    /**
     * Id of the app's drawable with this name, or defaultId when there is none.
     */
    public static int getResourceId(String name, int defaultId) {
        if (TextUtils.isEmpty(name)) {
            return defaultId;
        }
        int id = GlobalContext.getAppContext().getResources().getIdentifier(name, "drawable",
                GlobalContext.getAppContext().getPackageName());
        return id != 0 ? id : defaultId;
    }
}
