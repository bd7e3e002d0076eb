package com.kwai.chat.components.db;

/**
 * 数据库实体，BaseDao 读出的每一行
 */
public interface BaseEntity {
}
