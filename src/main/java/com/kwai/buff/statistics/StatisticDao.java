/*
 * Singleton data access object for the statistics database that StatisticDatabase defines. It
 * turns cursor rows and ContentValues into ActionLogEntry objects for the inherited BaseDao
 * methods. The instance is built when the class loads, so GlobalContext must already hold the
 * application context by then. StatisticHelper wraps it in static calls. The entityFrom* overrides
 * send BaseDao's generic conversions to the typed fromCursor and fromValues methods.
 */
package com.kwai.buff.statistics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.kwai.buff.actionlog.ActionLogEntry;
import com.kwai.chat.components.context.GlobalContext;
import com.kwai.chat.components.db.BaseDao;
import com.kwai.chat.components.db.BaseEntity;
import com.kwai.chat.components.db.helper.DatabaseSpec;

import java.util.List;

public class StatisticDao extends BaseDao {

    private static StatisticDao instance = new StatisticDao(new StatisticDatabase(), GlobalContext.getAppContext());

    private StatisticDao(DatabaseSpec database, Context context) {
        super(database, context);
    }

    public static StatisticDao getInstance(){
        return instance;
    }

    protected ActionLogEntry fromCursor(Cursor cursor) {
        return new ActionLogEntry(cursor);
    }

    protected ActionLogEntry fromValues(ContentValues contentValues) {
        return new ActionLogEntry(contentValues);
    }

    @Override
    protected List<String> getExtraStatements() {
        return null;
    }

    /**
     * Looks up the column through the inherited spec, so StatisticHelper can read cursor fields by
     * name.
     */
    public int getColumnIndex(String columnName) {
        return spec.getColumnIndex(columnName);
    }

    /**
     * Inserts one entry as one new row through BaseDao.insert.
     */
    public boolean save(ActionLogEntry entry) {
        return insert(entry, false);
    }

    @Override
    protected BaseEntity entityFromValues(ContentValues contentValues) {
        return fromValues(contentValues);
    }

    @Override
    protected BaseEntity entityFromCursor(Cursor cursor) {
        return fromCursor(cursor);
    }
}
