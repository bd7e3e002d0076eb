/*
 * Lists the columns of one index, with a unique flag and an optional name. Table.buildIndexSql
 * uses buildIndexName for the SQL index name, the column list for the ON clause and the name as a
 * WHERE condition.
 */
package com.kwai.chat.components.db.model;

import com.kwai.chat.components.db.helper.SqlUtils;

import java.util.ArrayList;

/**
 * 数据表的索引抽象
 */
public class Index {
    private String name;

    private boolean unique = false;

    /**
     * 索引里面包含的列的名字
     */
    private final ArrayList<String> columns = new ArrayList<>();

    public boolean isUnique() {
        return unique;
    }

    public String getName() {
        return name;
    }

    /**
     * For example, non-unique columns [a, b] give "multi_index_a_b", and unique [a] gives
     * "unique_single_index_a"; no columns give "".
     */
    public String buildIndexName() {
        if (columns.isEmpty()) {
            return "";
        } else {
            if (columns.size() == 1) {
                if (unique) {
                    return "unique_single_index_" + columns.get(0);
                } else {
                    return "single_index_" + columns.get(0);
                }
            } else {
                if (unique) {
                    return "unique_multi_index_" + SqlUtils.join(columns, "_");
                } else {
                    return "multi_index_" + SqlUtils.join(columns, "_");
                }
            }
        }
    }

    public ArrayList<String> getColumns() {
        return columns;
    }
}
