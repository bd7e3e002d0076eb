/*
 * Holds one action-log record of four strings (user id, event id, value, app version) and converts
 * it to and from ContentValues and database rows. Each field starts as the UNSET sentinel.
 * toContentValues writes only the fields that no longer hold it. updateByContentValues overwrites
 * only the keys present, so a partial update leaves the other fields alone.
 */
package com.kwai.buff.actionlog;

import android.content.ContentValues;
import android.database.Cursor;

import com.kwai.buff.statistics.StatisticHelper;
import com.kwai.buff.version.VersionManager;
import com.kwai.chat.components.db.ContentValuesEntity;

public class ActionLogEntry implements ContentValuesEntity {
    protected String userId = UNSET;
    protected String eventId = UNSET;
    protected String value = UNSET;
    protected String version = UNSET;

    /**
     * A fresh entry takes the app's current version name; the other three fields stay UNSET until
     * the setters fill them.
     */
    public ActionLogEntry() {
        this.version = VersionManager.getInstance().getVersionName();
    }

    /**
     * Starts from all-UNSET fields, so keys missing from values stay UNSET and are later skipped
     * by toContentValues.
     */
    public ActionLogEntry(ContentValues values) {
        updateByContentValues(values);
    }


    /**
     * Reads the four columns of the cursor's current row, with indexes looked up by name through
     * StatisticHelper; the cursor must already be positioned on a row.
     */
    public ActionLogEntry(Cursor cursor) {
        userId = cursor.getString(StatisticHelper.getColumnIndex("userId"));
        eventId = cursor.getString(StatisticHelper.getColumnIndex("eventId"));
        value = cursor.getString(StatisticHelper.getColumnIndex("value"));
        version = cursor.getString(StatisticHelper.getColumnIndex("version"));
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();

        // fields still holding the UNSET sentinel (compared by reference) are left out
        if (userId != UNSET) {
            contentValues.put("userId", userId);
        }
        if (eventId != UNSET) {
            contentValues.put("eventId", eventId);
        }
        if (value != UNSET) {
            contentValues.put("value", value);
        }
        if (version != UNSET) {
            contentValues.put("version", version);
        }
        return contentValues;
    }

    @Override
    public void updateByContentValues(ContentValues data) {
        // A null argument is ignored. A key present with a null value sets the field to null,
        // which no longer matches UNSET and is written back out as null.
        if (data != null) {
            if (data.containsKey("userId")) {
                userId = data.getAsString("userId");
            }
            if (data.containsKey("eventId")) {
                eventId = data.getAsString("eventId");
            }
            if (data.containsKey("value")) {
                value = data.getAsString("value");
            }
            if (data.containsKey("version")) {
                version = data.getAsString("version");
            }
        }
    }

    /**
     * Returns true only when o is this same object; every other argument, including null and
     * another entry of the same class with equal fields, gives false.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (this == o) {
            result = true;
        } else if (o != null && getClass() != o.getClass()) {
            result = false;
        }
        return result;
    }
}
