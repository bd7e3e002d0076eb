/*
 * Static front for the StatisticDao singleton, so callers can save, load, count and clear
 * statistic entries without holding the DAO.
 */
package com.kwai.buff.statistics;

import com.kwai.buff.actionlog.ActionLogEntry;

import java.util.List;

public class StatisticHelper {

    /**
     * The SQL string is passed unchanged to the DAO's database helper.
     */
    public static int count(String sql) {
        return StatisticDao.getInstance().getDbHelper().count(sql);
    }

    public static List<ActionLogEntry> loadAll(){
        // The selection _id!=0 matches every row with a nonzero id, with no ordering or limit.
        return StatisticDao.getInstance().query("_id!=0", null, null, null, null, null);
    }

    public static void clear(){
        StatisticDao.getInstance().deleteAll(false);
    }

    public static int getColumnIndex(String columnName) {
        return StatisticDao.getInstance().getColumnIndex(columnName);
    }

    public static void save(ActionLogEntry data) {
        StatisticDao.getInstance().save(data);
    }

}
