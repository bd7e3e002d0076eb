package com.kwai.chat.components.db.constraint;

/**
 * 列级别的约束
 */
public abstract class ColumnConstraint {
    /**
     * 序列化为sql语句
     */
    public abstract String toSql();
}
