package com.kwai.chat.components.db.constraint;

/**
 * 表级别的约束
 */
public abstract class TableConstraint {
    /**
     * 序列化为sql语句
     */
    public abstract String toSql();
}
