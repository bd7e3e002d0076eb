package com.kwai.chat.components.db;

import android.content.ContentValues;

/**
 * 可与 ContentValues 互相转换的实体
 */
public interface ContentValuesEntity extends BaseEntity {

    /**
     * Marks a field that was never assigned. Compared by reference, so it is its own instance and
     * never equal by identity to any other string.
     */
    String UNSET = new String("__unset__");

    ContentValues toContentValues();

    void updateByContentValues(ContentValues values);
}
