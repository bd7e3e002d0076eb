/*
 * Declares the statistics database: one statistic_data table with userId, eventId, value and
 * version columns, all TEXT, stored in Statistic.db at schema version 1. StatisticDao is built on
 * an instance of this spec.
 */
package com.kwai.buff.statistics;

import android.database.sqlite.SQLiteDatabase;

import com.kwai.chat.components.db.helper.DatabaseSpec;
import com.kwai.chat.components.db.model.Table;

public class StatisticDatabase extends DatabaseSpec {

    public StatisticDatabase() {
        Table table = new Table("statistic_data");
        table.addColumn("userId", " TEXT ");
        table.addColumn("eventId", " TEXT ");
        table.addColumn("value", " TEXT ");
        table.addColumn("version", " TEXT ");
        addTable(table);
    }

    @Override
    public String getDatabaseName() {
        return "Statistic.db";
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
