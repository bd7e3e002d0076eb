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
        // All tables and indexes are created in one transaction. A failed statement throws, so
        // the others are rolled back and the error reaches the caller.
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
                            db.execSQL(table.buildCreateSql());
                            if (table.getIndexes() != null) {
                                for (int j = 0; j < table.getIndexes().size(); j++) {
                                    final Index index = table.getIndexes().get(j);
                                    // A null index gives null SQL, which has nothing to run.
                                    final String indexSql = table.buildIndexSql(index);
                                    if (indexSql != null) {
                                        db.execSQL(indexSql);
                                    }
                                }
                            }
                        }
                    }
                }
                db.setTransactionSuccessful();
            } catch (final SQLException e) {
                Tracer.errorException(e);
                throw e;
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
                // An SQLException from the spec is logged and rethrown. Other exceptions
                // propagate.
                spec.onUpgrade(db, oldVersion, newVersion);
            } catch (final SQLException e) {
                Tracer.errorException(e);
                throw e;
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
