package com.kwai.chat.components.db.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.kwai.chat.components.db.model.Index;
import com.kwai.chat.components.db.model.Table;
import com.kwai.chat.components.tracer.Tracer;

/**
 * sqlite3数据库助手
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private DatabaseSpec spec;

    public DatabaseHelper(final DatabaseSpec spec, final Context context) {
        super(context, spec.getDatabaseName(), null, spec.getVersion());
        this.spec = spec;
        if (this.spec == null) {
            throw new IllegalArgumentException("DatabaseHelper is null");
        }
    }

    /**
     * 创建数据库表，无版本检查
     *
     * @see SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // All tables and indexes are created in one transaction. Each statement goes through
        // executeSafely, which swallows errors, so one failed statement does not roll back the
        // others and the transaction is still marked successful.
        int traceId = Tracer.begin(" db onCreate " + spec.getClass().getName());
        synchronized (this) {
            try {
                db.beginTransaction();
                if (spec.getTables() != null) {
                    for (int i = 0; i < spec.getTables().size(); i++) {
                        final Table table = spec.getTables().get(i);
                        if (table != null) {
                            // Each table is created before its indexes, because the index
                            // statements refer to it.
                            SqlUtils.executeSafely(db, table.buildCreateSql());
                            if (table.getIndexes() != null) {
                                for (int j = 0; j < table.getIndexes().size(); j++) {
                                    final Index index = table.getIndexes().get(j);
                                    SqlUtils.executeSafely(db, table.buildIndexSql(index));
                                }
                            }
                        }
                    }
                }
                db.setTransactionSuccessful();
            } catch (final SQLException e) {
                Tracer.errorException(e);
            } finally {
                // The transaction ends in finally even if a runtime exception escapes. It commits
                // only if setTransactionSuccessful was reached.
                db.endTransaction();
            }
        }
        Tracer.end(traceId);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        int traceId = Tracer.begin(" db onUpgrade " + spec.getClass().getName());
        // Locks on this helper, so the create, upgrade and downgrade callbacks never run at the
        // same time.
        synchronized (this) {
            try {
                // Only an SQLException from the spec is logged and swallowed. Other exceptions
                // propagate.
                spec.onUpgrade(db, oldVersion, newVersion);
            } catch (final SQLException e) {
                Tracer.errorException(e);
            }
        }
        Tracer.end(traceId);
    }

    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        int traceId = Tracer.begin(" db onDowngrade " + spec.getClass().getName());
        synchronized (this) {
            try {
                spec.onDowngrade(db, oldVersion, newVersion);
            } catch (final SQLException e) {
                Tracer.errorException(e);
            }
        }
        Tracer.end(traceId);
    }

    /**
     * Runs a query such as "SELECT COUNT(*) FROM t" and returns the int in its first column, or 0
     * when it gives no row.
     */
    public int count(final String sql) {
        final Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
