/*
 * Checks BaseDao against the StatisticDatabase spec: RowDao maps Row to and from statistic_data,
 * and the test inserts two rows, queries them back, counts, deletes and queries again. Row uses
 * the UNSET sentinel so a field left unset is left out of ContentValues and comes back as NULL.
 * entityFromCursor reads columns by the spec's positions, and the database file shows up under the
 * app's database path once used.
 */
package com.kwai.chat.components.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.kwai.buff.statistics.StatisticDatabase;
import com.kwai.chat.components.db.helper.DatabaseSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StatisticDatabaseDaoTest {

    /**
     * A row of statistic_data, read back through the spec's column positions as the action log
     * entry does.
     */
    static class Row implements ContentValuesEntity {
        /**
         * UNSET comes from ContentValuesEntity and is checked with !=, so only that exact object
         * counts as unset; an equal string of another identity would be written.
         */
        String eventId = UNSET;
        String value = UNSET;

        Row(String eventId, String value) {
            this.eventId = eventId;
            this.value = value;
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            if (eventId != UNSET) {
                values.put("eventId", eventId);
            }
            if (value != UNSET) {
                values.put("value", value);
            }
            return values;
        }

        @Override
        public void updateByContentValues(ContentValues values) {
            // Only eventId is copied; value keeps whatever the constructor gave it.
            eventId = values.getAsString("eventId");
        }
    }

    static class RowDao extends BaseDao<Row> {
        RowDao(DatabaseSpec spec, Context context) {
            super(spec, context);
        }

        @Override
        protected Row entityFromValues(ContentValues values) {
            // Null is not UNSET, so both fields start as set before eventId is filled in.
            Row row = new Row(null, null);
            row.updateByContentValues(values);
            return row;
        }

        @Override
        protected Row entityFromCursor(Cursor cursor) {
            // Column positions come from the spec rather than from the cursor's own
            // getColumnIndex.
            return new Row(cursor.getString(spec.getColumnIndex("eventId")), cursor.getString(spec.getColumnIndex("value")));
        }

        @Override
        protected List<String> getExtraStatements() {
            return null;
        }
    }

    @Test
    public void createsInsertsQueriesAndCounts() {
        RowDao dao = new RowDao(new StatisticDatabase(), RuntimeEnvironment.getApplication());
        assertTrue(dao.insert(new Row("face_detect", "{\"a\":1}"), false));
        // The value stays UNSET, so no value column is written and the query below reads it as
        // null.
        assertTrue(dao.insert(new Row("match_success", Row.UNSET), false));

        // Ordering by _id returns rows in insert order, so index 0 is face_detect.
        List<Row> rows = dao.query("_id!=0", null, null, null, "_id", null);
        assertEquals(2, rows.size());
        assertEquals("face_detect", rows.get(0).eventId);
        assertEquals("{\"a\":1}", rows.get(0).value);
        assertEquals("match_success", rows.get(1).eventId);
        assertNull(rows.get(1).value);
        // The ? is bound from the args array, so only the one matching row comes back.
        assertEquals(1, dao.query("eventId=?", new String[] {"match_success"}, null, null, null, null).size());

        assertEquals(2, dao.getDbHelper().count("SELECT COUNT(*) FROM statistic_data"));
        // The spec's file Statistic.db now exists under the app's database path.
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("Statistic.db").exists());

        dao.deleteAll(false);
        assertEquals(0, dao.getDbHelper().count("SELECT COUNT(*) FROM statistic_data"));
        // A null selection asks for all rows, and none are left after deleteAll.
        assertTrue(dao.query(null, null, null, null, null, null).isEmpty());
    }
}
