/*
 * Keeps the effect list, the current selection and download state in one eagerly created instance.
 * The remote list is fetched, compared with the stored copy and saved to shared preferences.
 * loadEffectList rebuilds items from that copy and derives each status from the in-memory progress
 * map and the files in the resource directory. Downloads save an archive beside the effect path,
 * unzip it there and report start, progress, success and failure as event-bus events. The
 * selection is also persisted, so it survives a restart.
 */
package com.kwai.buff.effect;

import android.text.TextUtils;

import com.kwai.buff.api.BuffApi;
import com.kwai.buff.app.AppHelper;
import com.kwai.buff.effect.model.EffectPlaceholder;
import com.kwai.buff.model.NewMagicResourceEvent;
import com.kwai.chat.components.eventbus.EventBusHelper;
import com.kwai.chat.components.core.SharedPrefsHelper;
import com.kwai.chat.components.tracer.Tracer;
import com.kwai.chat.components.utils.ZipUtils;
import com.bralalin.android.service.http.response.FileResponseHandler;
import com.bralalin.android.service.json.JsonUtils;
import com.bralalin.android.util.FileNameUtils;
import com.bralalin.api.APIRequester;
import com.bralalin.api.ApiResult;
import com.bralalin.api.ResultCallback;
import com.bralalin.prefs.PreferenceFlags;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EffectManager {
    /**
     * Static initializers run in textual order, so this constructor runs before downloadProgress
     * is assigned and must not use it.
     */
    private static EffectManager instance = new EffectManager();

    public static EffectManager getInstance() {
        return instance;
    }

    private EffectManager() {
        // Restores the selection saved by setCurrentEffect; with nothing stored it starts at the
        // "none" entry.
        String currentEffectStr = SharedPrefsHelper.getString2("PREF_KEY_CURRENT_EFFECT_INFO_STR", "");
        if (!TextUtils.isEmpty(currentEffectStr)) {
            currentEffect = JsonUtils.getInstance().fromJson(currentEffectStr, EffectInfo.class);
        } else {
            currentEffect = new EffectInfo("none");
        }
    }

    private EffectInfo currentEffect;

    public EffectInfo getCurrentEffect() {
        return currentEffect;
    }

    public void clearCurrentEffect() {
        setCurrentEffect(null);
    }

    /**
     * Null stands for no effect and is replaced by a fresh "none" entry rather than kept as null.
     */
    public void setCurrentEffect(EffectInfo currentEffect) {
        if (currentEffect != null) {
            this.currentEffect = currentEffect;
        } else {
            this.currentEffect = new EffectInfo("none");
        }
        // The selection is persisted first; the EffectPlaceholder event then makes the fragment
        // redraw its highlight.
        SharedPrefsHelper.putString2("PREF_KEY_CURRENT_EFFECT_INFO_STR", JsonUtils.getInstance().toJson(this.currentEffect));
        EventBusHelper.post(new EffectPlaceholder());
    }

    public void fetchRemoteEffects() {
        BuffApi.fetchOnlineStatus(new ResultCallback<Object>() {

            @Override
            public void onResult(ApiResult<Object> apiResult) {
                // An empty response leaves the stored list and the new-magic flag unchanged.
                if (apiResult == null || apiResult.getData() == null) {
                    return;
                }

                try {
                    // The data is parsed again from its string form; the "list" value inside
                    // "data" is kept as text and stored as it is.
                    JSONObject dataObj = new JSONObject(apiResult.getData().toString());
                    JSONObject obj = dataObj.getJSONObject("data");
                    String json = obj.getString("list");

                    // Must run before the put below; after it, old and new would be the same text.
                    updateDataChanged(json, SharedPrefsHelper.getString2("PREF_KEY_EFFECT_JSON_DATA", ""));

                    SharedPrefsHelper.putString2("PREF_KEY_EFFECT_JSON_DATA", json);

                    loadEffectList();
                } catch (JSONException e) {
                    // A parse error is only logged; the stored list stays as it was.
                    Tracer.errorException(e);
                }
            }

        });
    }

    private boolean dataChanged;

    /**
     * Plain string comparison, so any textual difference in the list sets the new-magic flag and
     * tells Home (NewMagicResourceEvent).
     */
    private void updateDataChanged(String newStr, String oldStr) {
        // Identical text clears the flag again, so it reflects only the latest fetch.
        dataChanged = !oldStr.equals(newStr);
        PreferenceFlags.setNewMagic(dataChanged);
        if (dataChanged) {
            EventBusHelper.post(new NewMagicResourceEvent());
        }
    }

    /**
     * Returns null when no list is stored. Downloading is checked before downloaded, so an item
     * with a progress entry counts as downloading even if its path already exists.
     */
    public List<EffectInfo> loadEffectList() {
        String json = SharedPrefsHelper.getString2("PREF_KEY_EFFECT_JSON_DATA", "");
        List<EffectInfo> items = null;
        if (!TextUtils.isEmpty(json)) {
            items = JsonUtils.getInstance().fromJsonList(json, EffectInfo.class);
            for (EffectInfo info : items) {
                if (isDownloading(info)) {
                    info.status = EffectInfo.STATUS_DOWNLOADING;
                } else if (isDownloaded(info)) {
                    info.status = EffectInfo.STATUS_DOWNLOADED;
                } else {
                    info.status = EffectInfo.STATUS_NOT_DOWNLOAD;
                }
            }
        }
        return items;
    }

    /**
     * Percent done per effect; a key is present only while a download is in progress. The
     * concurrent map allows reads and writes from more than one thread.
     */
    private static final Map<String, Integer> downloadProgress = new ConcurrentHashMap<String, Integer>();

    public boolean isDownloading(EffectInfo info) {
        return info != null && info.zip != null ? downloadProgress.containsKey(info.zip) : false;
    }

    /**
     * 0 when the item has no entry, including before the first progress callback has replaced the
     * initial 0.
     */
    public int getDownloadProgress(EffectInfo info) {
        int progress = 0;
        if (info != null) {
            Integer integer = downloadProgress.get(info.zip);
            if (integer != null) {
                progress = integer;
            }
        }
        return progress;
    }

    public String getCurrentEffectPath() {
        EffectInfo info = currentEffect;
        if (info != null && !TextUtils.isEmpty(info.zip)) {
            // The same path rule as getEffectPath, applied to the current effect; the "none" entry
            // has no zip, so it yields null.
            File file = new File(AppHelper.getResourceDir(), FileNameUtils.toFileName(info.zip));
            return file.getAbsolutePath();
        }
        return null;
    }

    public String getEffectPath(EffectInfo info) {
        if (info != null && !TextUtils.isEmpty(info.zip)) {
            File file = new File(AppHelper.getResourceDir(), FileNameUtils.toFileName(info.zip));
            return file.getAbsolutePath();
        }
        return null;
    }

    public boolean isDownloaded(EffectInfo info) {
        String path = getEffectPath(info);
        // Checks the extracted path, not the archive, so an archive that was saved but not
        // unzipped does not count.
        return path != null && new File(path).exists();
    }

    public void downloadEffect(final EffectInfo info) {
        if (info != null) {
            // Marked in progress before the request, so a list reload during the download shows
            // the item as downloading; the start event uses code 1.
            downloadProgress.put(info.zip, 0);
            EventBusHelper.post(new com.kwai.buff.effect.model.EffectInfo(1, info.zip));
            final String effectPath = getEffectPath(info);
            // The archive is written to effectPath plus ".zip", next to the folder it will be
            // unzipped into.
            APIRequester.getService().download(info.zip, new FileResponseHandler(effectPath + ".zip") {
                @Override
                public void onSuccess(String remoteUrl, File localFile) {
                    // The progress entry is dropped first, so a reload after this point sees the
                    // item by its files. The archive is then unzipped and deleted before code 2 is
                    // posted.
                    downloadProgress.remove(remoteUrl);
                    File zipFile = new File(effectPath + ".zip");
                    File pathFile = new File(effectPath);
                    ZipUtils.unzip(zipFile, pathFile);
                    zipFile.delete();
                    EventBusHelper.post(new com.kwai.buff.effect.model.EffectInfo(2, remoteUrl));
                }

                @Override
                public void onFailure(String remoteUrl, String message, Exception rethrowable) {
                    // The progress entry is cleared so the item reverts to not downloaded on the
                    // next status check.
                    downloadProgress.remove(remoteUrl);
                    EventBusHelper.post(new com.kwai.buff.effect.model.EffectInfo(3, remoteUrl));
                }

                @Override
                public void onProgress(String remoteUrl, long transferred, long total, boolean continuing) {
                    // Truncated percent: 512 of 2048 bytes gives (int) (0.25 * 100) = 25; an
                    // unknown or zero total gives 0.
                    downloadProgress.put(remoteUrl, total > 0 ? (int) ((1.0f * transferred / total) * 100) : 0);
                    EventBusHelper.post(new com.kwai.buff.effect.model.EffectInfo(1, remoteUrl));
                }
            });
        }
    }

}
