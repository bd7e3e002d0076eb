/*
 * Keeps the latest meta settings in a process-wide singleton. The constructor restores them from
 * the JSON last saved in preferences. refreshMeta fetches new settings through BuffApi, and
 * MetaInfoCallback routes the result into handleMetaResponse. A good response is saved and turned
 * into a MetaInfo. It then starts the QR image download if the file is missing, and posts the chat
 * start and end times as a sticky StringPair event.
 */
package com.kwai.buff.meta;

import android.text.TextUtils;

import com.kwai.buff.api.BuffApi;
import com.kwai.buff.app.AppHelper;
import com.kwai.buff.model.StringPair;
import com.kwai.chat.components.context.GlobalContext;
import com.kwai.chat.components.eventbus.EventBusHelper;
import com.kwai.chat.components.tracer.Tracer;
import com.kwai.chat.components.utils.PrefsStore;
import com.bralalin.android.service.ServiceManager;
import com.bralalin.android.service.http.HttpRequest;
import com.bralalin.android.service.http.Method;
import com.bralalin.android.service.http.response.FileResponseHandler;
import com.bralalin.android.service.json.JsonHelper;
import com.bralalin.android.service.json.JsonParser;
import com.bralalin.api.APIRequester;
import com.bralalin.api.ApiResult;
import com.bralalin.api.dto.MetaData;

import java.io.File;

public class MetaInfoManager {

    private MetaInfo metaInfo;
    /**
     * Created eagerly when the class loads, so the preference read in the constructor happens
     * before the first getInstance returns.
     */
    private static MetaInfoManager instance = new MetaInfoManager();

    public static MetaInfoManager getInstance() {
        return instance;
    }

    private MetaInfoManager() {
        String metaInfoString = PrefsStore.getString(GlobalContext.getAppContext(), "PREF_KEY_META_INFO", "");
        if (!TextUtils.isEmpty(metaInfoString)) {
            metaInfo = JsonHelper.getInstance().fromJson(metaInfoString, MetaInfo.class);
        } else {
            metaInfo = null;
        }
    }

    public void refreshMeta() {
        BuffApi.fetchMeta(MetaInfoCallback.create(this));
    }

    /**
     * Any null, empty or unsuccessful result clears the in-memory info but leaves the saved JSON
     * in preferences unchanged.
     */
    final void handleMetaResponse(ApiResult result) {
        if (result == null || result.getData() == null || !result.isSuccess()) {
            metaInfo = null;
            return;
        }

        // The raw MetaData is stored as JSON; the constructor later reads that same string back as
        // a MetaInfo through the matching SerializedName keys.
        String metaInfoString = ServiceManager.get(JsonParser.class).toJson(result.getData());
        PrefsStore.putString(GlobalContext.getAppContext(), "PREF_KEY_META_INFO", metaInfoString);

        metaInfo = new MetaInfo(((MetaData) result.getData()).download_qr_url, ((MetaData) result.getData()).record_report);

        ensureQrFile();

        EventBusHelper.postSticky(new StringPair(((MetaData) result.getData()).chat_start_time, ((MetaData) result.getData()).chat_end_time));
    }

    public MetaInfo getMetaInfo() {
        return metaInfo;
    }

    /**
     * Returns true only when a non-empty file already exists. Otherwise it starts an asynchronous
     * download and returns false before that finishes, so false means "not ready yet", not
     * "download failed".
     */
    public boolean ensureQrFile() {
        File qrFile = getQrFile();
        if (qrFile.exists() && qrFile.length() > 0L) {
            return true;
        }

        downloadQrFile(metaInfo.downloadQRUrl, qrFile.getAbsolutePath());
        return false;
    }

    public String getQrPath() {
        return getQrFile().getAbsolutePath();
    }

    public File getQrFile() {
        return new File(AppHelper.getImageDir(), "share_yellow_bg.jpg");
    }

    /**
     * The outcome is only logged and nothing here retries; a later ensureQrFile call is what tries
     * again if the file is still missing or empty.
     */
    private static void downloadQrFile(String url, String filePath) {
        APIRequester.requestRaw(new HttpRequest.Builder().method(Method.GET).url(url).build(), new FileResponseHandler(filePath) {
            @Override
            public void onSuccess(String url, File file) {
                Tracer.warn("downloadQRFile success");
            }

            @Override
            public void onFailure(String url, String reason, Exception e) {
                Tracer.warn("downloadQRFile error reason=" + reason);
            }
        });
    }
}
