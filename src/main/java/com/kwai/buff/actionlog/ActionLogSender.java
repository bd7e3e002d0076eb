/*
 * Turns statistics events into action-log entries and uploads them together with entries stored
 * earlier. onEvent builds an entry on the calling thread and hands it to an ActionLogTask on the
 * network pool, which calls uploadLog. uploadLog sends the stored entries plus the new one as one
 * JSON batch. A successful send clears the store; a failed one saves the new entry so a later
 * upload includes it.
 */
package com.kwai.buff.actionlog;

import android.content.Context;
import android.text.TextUtils;

import com.kwai.buff.account.AccountManager;
import com.kwai.buff.statistics.StatisticHelper;
import com.kwai.buff.api.BuffApi;
import com.kwai.chat.components.statistics.StatisticsAgent;
import com.kwai.chat.components.tracer.Tracer;
import com.kwai.chat.components.threading.ThreadPools;
import com.bralalin.api.ApiResult;
import com.bralalin.api.ResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionLogSender implements StatisticsAgent.Agent {

    /**
     * Lifecycle callbacks do nothing; only events produce logs.
     */
    @Override
    public void onResume(Context c) {

    }

    @Override
    public void onPause(Context c) {

    }

    @Override
    public void onEvent(String pageName) {
        onEvent(pageName, null);
    }

    @Override
    public void onEvent(String pageName, HashMap map) {

        String value = null;
        if (null != map && !map.isEmpty()) {
            JSONObject jsonObject = new JSONObject(map);
            value = jsonObject.toString();
        }

        ActionLogEntry entry = new ActionLogEntry();
        entry.setUserId(AccountManager.getInstance().getUserId());
        entry.setValue(value);
        entry.setEventId(pageName);

        submitLog(entry);
    }

    private void submitLog(ActionLogEntry entry) {
        ThreadPools.submitNet(ActionLogTask.create(this, entry));
    }

    /**
     * Body shape:
     * {"actionLogInfos":[{"act":eventId,"val":{...},"uid":userId,"appVersion":version}, ...]},
     * with stored entries first and the new entry last.
     */
    void uploadLog(final ActionLogEntry entry) {
        try {
            JSONObject jsonObject = new JSONObject();

            List<ActionLogEntry> dbEntries = StatisticHelper.loadAll();
            if (dbEntries == null) {
                dbEntries = new ArrayList<>();
            }
            dbEntries.add(entry);

            JSONArray jsonArray = new JSONArray();
            JSONObject obj = null;

            for (ActionLogEntry dbEntry : dbEntries) {
                obj = new JSONObject();
                obj.put("act", dbEntry.getEventId());
                if (!TextUtils.isEmpty(dbEntry.getValue())) {
                    // The value is parsed back into a JSONObject so it nests as an object, not a
                    // quoted string; a value that does not parse throws and ends the whole upload
                    // at the catch.
                    obj.put("val", new JSONObject(dbEntry.getValue()));
                }
                obj.put("uid", dbEntry.getUserId());
                obj.put("appVersion", dbEntry.getVersion());
                jsonArray.put(obj);
            }

            jsonObject.put("actionLogInfos", jsonArray);

            BuffApi.sendActionLog(jsonObject.toString(), new ResultCallback<String>() {
                @Override
                public void onResult(ApiResult<String> apiResult) {
                    // A null result counts as failure. On failure only the new entry is saved and
                    // nothing is cleared; on success the whole store is cleared.
                    if (null == apiResult || !apiResult.isSuccess()) {
                        StatisticHelper.save(entry);
                    } else {
                        StatisticHelper.clear();
                    }
                }
            });
        } catch (JSONException e) {
            // On a JSON error nothing is sent and the new entry is not saved.
            Tracer.errorException(e);
        }
    }
}
