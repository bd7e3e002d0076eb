/*
 * Static SQL string helpers. executeSafely runs one statement and logs instead of throwing on
 * SQLException. makePlaceholders and buildInClause produce bound-parameter lists for IN queries.
 * join concatenates a collection's elements, and Index and Table use it for index names and column
 * lists.
 */
package com.kwai.chat.components.db.helper;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.kwai.chat.components.tracer.Tracer;

import java.util.Collection;
import java.util.Iterator;

public class SqlUtils {
    public static void executeSafely(final SQLiteDatabase db, final String sql) {
        // A null database or null/empty statement is skipped without logging.
        if (db == null || TextUtils.isEmpty(sql)) {
            return;
        }

        try {
            db.execSQL(sql);
        } catch (final SQLException e) {
            Tracer.errorWithException("safeExecuteSQL", e);
        }
    }

    /**
     * Each extra slot adds two characters, so len 3 gives "?,?,?", five characters, which is the
     * exact capacity of 2*len-1; zero or negative gives "".
     */
    public static String makePlaceholders(final int len) {
        if (len > 0) {
            final StringBuilder builder = new StringBuilder(len * 2 - 1);
            builder.append("?");
            for (int i = 1; i < len; i++) {
                builder.append(",?");
            }
            return builder.toString();
        }
        return "";
    }

    /**
     * For example ("id", 3) gives " id IN ( ?,?,? )"; an empty column name or non-positive length
     * gives "".
     */
    public static String buildInClause(String columnName, int len) {
        if (TextUtils.isEmpty(columnName) || len <= 0) {
            return "";
        }

        final StringBuilder builder = new StringBuilder(10 + columnName.length() + len * 2);
        builder.append(" ").append(columnName).append(" IN ( ")
                .append(makePlaceholders(len)).append(" )");
        return builder.toString();
    }

    /**
     * Null elements add nothing, but their separators are still written, so [a, null, b] with ","
     * gives "a,,b".
     */
    private static String joinIterator(final Iterator<?> iterator, final String separator, final int size) {
        if (iterator == null) {
            return null;
        } else if (!iterator.hasNext()) {
            return "";
        }
        final Object first = iterator.next();
        // A single element returns early without a builder; a null single element gives "".
        if (!iterator.hasNext()) {
            return first == null ? "" : first.toString();
        }

        final StringBuilder buf = new StringBuilder(size > 0 ? size * 10 : 32);
        if (first != null) {
            buf.append(first);
        }

        while (iterator.hasNext()) {
            if (separator != null) {
                buf.append(separator);
            }
            final Object obj = iterator.next();
            if (obj != null) {
                buf.append(obj);
            }
        }
        return buf.toString();
    }

    public static String join(final Collection<?> collection, final String separator) {
        if (collection == null) {
            return null;
        }
        return joinIterator(collection.iterator(), separator, collection.size());
    }
}
