/*
 * Describes one table and turns it into SQL. Columns added through addColumn get 1-based positions
 * and a name lookup. buildCreateSql and buildIndexSql render the statements that DatabaseHelper
 * runs in its create transaction. When hasIdColumn is set, an implicit _id INTEGER PRIMARY KEY
 * sits at position 0, so getColumnNames puts _id first. Equality and hashing use only the table
 * name.
 */
package com.kwai.chat.components.db.model;

import android.text.TextUtils;

import com.kwai.chat.components.db.constraint.TableConstraint;
import com.kwai.chat.components.db.helper.SqlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 数据表的表现抽象
 */
public class Table {
    /**
     * 表的名称
     */
    private String tableName;

    /**
     * 不包含 _id 列
     */
    private final ArrayList<Column> columns = new ArrayList<>();

    /**
     * Keyed by column name for duplicate checks and getColumnIndex; addColumn keeps it in step
     * with the column list.
     */
    private final HashMap<String, Column> columnMap = new HashMap<>();

    private final ArrayList<Index> indexes = new ArrayList<>();

    /**
     * 是否虚拟表
     */
    private boolean virtual = false;

    /**
     * 是否使用sqlite3的WITHOUT ROWID特性
     */
    private boolean withoutRowId = false;

    /**
     * 是否使用_id作为每个表的主键
     */
    private boolean hasIdColumn = true;

    private final ArrayList<TableConstraint> tableConstraints = new ArrayList<>();

    public Table(final String tableName) {
        if (TextUtils.isEmpty(tableName)) {
            throw new IllegalArgumentException("tableName is empty");
        }
        this.tableName = tableName;
    }

    public String getName() {
        return tableName;
    }

    /**
     * append column to the table, ignoring invalid, "_id" and duplicate columns
     */
    public Table addColumn(final Column column) {
        // "_id" is rejected because buildCreateSql writes the id column itself.
        if (column != null && column.isValid() && !"_id".equals(column.getName())) {
            if (columnMap.get(column.getName()) == null) {
                columns.add(column);
                // The position is set after adding, so it equals the new size: the first column
                // gets 1 and the third gets 3, leaving 0 for _id.
                column.setPosition(columns.size());
                columnMap.put(column.getName(), column);
            }
        }
        return this;
    }

    /**
     * append a column with the given name and type
     */
    public Table addColumn(final String columnName, final String columnType) {
        addColumn(new Column(columnName, columnType));
        return this;
    }

    public String[] getColumnNames() {
        final String[] names;
        // With _id the array is one longer; columns a, b give {"_id", "a", "b"}, and without _id
        // they give {"a", "b"}.
        if (hasIdColumn) {
            names = new String[columns.size() + 1];
        } else {
            names = new String[columns.size()];
        }
        for (int i = 0; i < names.length; i++) {
            if (hasIdColumn) {
                if (i == 0) {
                    names[i] = "_id";
                } else {
                    names[i] = columns.get(i - 1).getName();
                }
            } else {
                names[i] = columns.get(i).getName();
            }
        }
        return names;
    }

    /**
     * For columns a, b this returns 0 for "_id", 2 for "b" and -1 for an unknown name.
     */
    public int getColumnIndex(final String columnName) {
        if ("_id".equals(columnName)) {
            return 0;
        }
        return columnMap.get(columnName) != null ? columnMap.get(columnName).getPosition() : -1;
    }

    public ArrayList<Index> getIndexes() {
        return indexes;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Table table = (Table) o;

        return tableName != null ? tableName.equals(table.tableName) : table.tableName == null;
    }

    @Override
    public int hashCode() {
        return tableName != null ? tableName.hashCode() : 0;
    }

    /**
     * @return 每个索引的第一列组成的集合，没有索引时为null
     */
    @Deprecated
    public HashSet<String> getIndexedColumns() {
        // Returns null when there are no indexes; only each index's first column is collected, so
        // a column used later in a composite index is absent.
        if (indexes != null && !indexes.isEmpty()) {
            final HashSet<String> indexedColumns = new HashSet<>();
            for (int i = 0; i < indexes.size(); i++) {
                final Index index = indexes.get(i);
                if (index != null && !index.getColumns().isEmpty()) {
                    indexedColumns.add(index.getColumns().get(0));
                }
            }
            return indexedColumns;
        }
        return null;
    }

    public String buildCreateSql() {
        // dynamically init a stringbuilder
        final StringBuilder builder = new StringBuilder(getName().length() + 60
                + columns.size() * 20 + tableConstraints.size() * 20);
        // A virtual table uses FTS4 and gets no _id column.
        if (virtual) {
            // create the virtual table part
            builder.append(" CREATE VIRTUAL TABLE ").append(tableName).append(" USING FTS4 ").append("(");
        } else {
            builder.append(" CREATE TABLE ").append(tableName)
                    .append("(");
            if (hasIdColumn) {
                builder.append("_id")
                        .append(" INTEGER PRIMARY KEY ")
                        .append(",");
            }
        }

        // For columns a TEXT and b INTEGER without constraints this yields " CREATE TABLE msg(_id
        // INTEGER PRIMARY KEY ,a TEXT ,b INTEGER );".
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                builder.append(",");
            }
            final Column column = columns.get(i);
            builder.append(column.getName())
                    .append(" ")
                    .append(column.getType())
                    .append(" ")
                    .append(column.buildDefinition());
        }

        for (int i = 0; i < tableConstraints.size(); i++) {
            String sql = tableConstraints.get(i).toSql();
            // Empty constraint SQL is skipped, so no stray comma is emitted.
            if (!TextUtils.isEmpty(sql)) {
                builder.append(",").append(sql);
            }
        }

        builder.append(")");

        // WITHOUT ROWID must follow the closing parenthesis.
        if (withoutRowId) {
            builder.append(" WITHOUT ROWID ");
        }

        builder.append(";");
        return builder.toString();
    }

    /**
     * Returns null for a null index, which DatabaseHelper skips. A unique index on a, b of table
     * msg gives " CREATE UNIQUE INDEX  IF NOT EXISTS unique_multi_index_a_b ON msg(a,b)".
     */
    public String buildIndexSql(Index index) {
        if (index != null) {
            StringBuilder builder = new StringBuilder(index.getColumns().size() * 10 + 128 + (index.getName() != null ? index.getName().length() : 0));
            if (index.isUnique()) {
                builder.append(" CREATE UNIQUE INDEX ")
                        .append(" IF NOT EXISTS ")
                        .append(index.buildIndexName());
            } else {
                builder.append(" CREATE INDEX ")
                        .append(" IF NOT EXISTS ")
                        .append(index.buildIndexName());
            }
            builder.append(" ON ").append(getName());
            builder.append("(");
            builder.append(SqlUtils.join(index.getColumns(), ","));
            builder.append(")");

            // The index name is taken from buildIndexName, while a non-empty getName text becomes
            // the WHERE condition of a partial index.
            if (!TextUtils.isEmpty(index.getName())) {
                builder.append(" WHERE ").append(index.getName());
            }
            return builder.toString();
        }
        return null;
    }
}
