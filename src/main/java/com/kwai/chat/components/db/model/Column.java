/*
 * Holds one column's name, type, constraints and position. Table accepts a column only when
 * isValid holds, assigns its position, and renders its name, type and buildDefinition into CREATE
 * TABLE.
 */
package com.kwai.chat.components.db.model;

import android.text.TextUtils;

import com.kwai.chat.components.db.constraint.ColumnConstraint;

import java.util.ArrayList;

/**
 * 列定义
 */
public class Column {
    /**
     * 列的名称
     */
    private String name;

    private String type;

    /**
     * Stays -1 until Table.addColumn sets a 1-based position.
     */
    private int position = -1;

    private final ArrayList<ColumnConstraint> constraints = new ArrayList<>();

    public Column(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(type);
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Equality and hashing use the name only, so columns with the same name and different types
     * count as the same column.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || (getClass() != o.getClass())) {
            return false;
        }

        final Column column = (Column) o;
        return name.equals(column.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Constraint SQL is concatenated with no separator between pieces; with no constraints this
     * returns "".
     */
    public String buildDefinition() {
        final StringBuilder builder = new StringBuilder(constraints.size() * 10);
        for (int i = 0; i < constraints.size(); i++) {
            builder.append(constraints.get(i).toSql());
        }
        return builder.toString();
    }
}
