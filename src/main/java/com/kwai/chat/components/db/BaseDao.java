package com.kwai.chat.components.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kwai.chat.components.db.helper.DatabaseHelper;
import com.kwai.chat.components.db.helper.DatabaseSpec;
import com.kwai.chat.components.db.helper.SqlUtils;
import com.kwai.chat.components.db.model.Table;
import com.kwai.chat.components.tracer.Tracer;

import java.util.ArrayList;
import java.util.List;

/**
 * 主表的读写。查询总是按表定义的顺序取出全部列（_id 在前），所以游标的列号与
 * DatabaseSpec.getColumnIndex 一致。
 */
public abstract class BaseDao<E extends BaseEntity> {

    protected final DatabaseSpec spec;
    private final DatabaseHelper dbHelper;
    private boolean extraStatementsRun = false;

    public BaseDao(DatabaseSpec spec, Context context) {
        this.spec = spec;
        this.dbHelper = new DatabaseHelper(spec, context);
    }

    protected abstract E entityFromValues(ContentValues values);

    protected abstract E entityFromCursor(Cursor cursor);

    /**
     * Statements such as triggers, run once on the first write of this DAO. May be null.
     */
    protected abstract List<String> getExtraStatements();

    public DatabaseHelper getDbHelper() {
        return dbHelper;
    }

    private SQLiteDatabase writableDatabase() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (!extraStatementsRun) {
            extraStatementsRun = true;
            List<String> statements = getExtraStatements();
            if (statements != null) {
                for (String sql : statements) {
                    SqlUtils.executeSafely(db, sql);
                }
            }
        }
        return db;
    }

    private Table table() {
        return spec.getPrimaryTable();
    }

    /**
     * Inserts the entity's values into the primary table; with replace a row that breaks a unique
     * constraint is replaced. Returns false when the insert fails.
     */
    protected boolean insert(ContentValuesEntity entity, boolean replace) {
        spec.lockWrite();
        try {
            long rowId = writableDatabase().insertWithOnConflict(table().getName(), null, entity.toContentValues(),
                    replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_NONE);
            return rowId != -1;
        } catch (RuntimeException e) {
            Tracer.errorException(e);
            return false;
        } finally {
            spec.unlockWrite();
        }
    }

    /**
     * Rows of the primary table matching the where clause, each turned into an entity.
     */
    public List<E> query(String where, String[] args, String groupBy, String having, String orderBy, String limit) {
        List<E> result = new ArrayList<>();
        spec.lockRead();
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().query(table().getName(), table().getColumnNames(), where, args,
                    groupBy, having, orderBy, limit);
            while (cursor.moveToNext()) {
                result.add(entityFromCursor(cursor));
            }
        } catch (RuntimeException e) {
            Tracer.errorException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            spec.unlockRead();
        }
        return result;
    }

    /**
     * Deletes every row of the primary table; with vacuum the file is compacted afterwards.
     */
    public void deleteAll(boolean vacuum) {
        spec.lockWrite();
        try {
            SQLiteDatabase db = writableDatabase();
            db.delete(table().getName(), null, null);
            if (vacuum) {
                SqlUtils.executeSafely(db, "VACUUM");
            }
        } catch (RuntimeException e) {
            Tracer.errorException(e);
        } finally {
            spec.unlockWrite();
        }
    }
}
