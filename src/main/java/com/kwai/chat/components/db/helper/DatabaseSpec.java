/*
 * Base class for a database description. Subclasses supply the name, the version and the upgrade
 * steps, and register tables with addTable; DatabaseHelper reads that list on create to build each
 * table and its indexes. The first table added serves as the primary table for column lookups. The
 * class also wraps a shared non-fair read-write lock in methods that swallow every exception.
 */
package com.kwai.chat.components.db.helper;

import android.database.sqlite.SQLiteDatabase;

import com.kwai.chat.components.db.model.Table;
import com.kwai.chat.components.tracer.Tracer;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 包含用户子类声明的所有表和索引
 */
public abstract class DatabaseSpec {
    private final ArrayList<Table> tables = new ArrayList<>();
    protected final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock(false);

    public final ArrayList<Table> getTables() {
        return tables;
    }

    public final void addTable(final Table table) {
        // Tables compare by name alone, so a second table with the same name is dropped even if
        // its columns differ.
        if (table != null && !tables.contains(table)) {
            tables.add(table);
        }
    }

    public final Table getPrimaryTable() {
        if (!tables.isEmpty()) {
            return tables.get(0);
        }
        return null;
    }

    /**
     * Gives -1 when no table is registered; otherwise it returns the primary table's lookup, where
     * _id is 0.
     */
    public final int getColumnIndex(final String columnName) {
        return getPrimaryTable() != null ? getPrimaryTable().getColumnIndex(columnName) : -1;
    }

    /**
     * 获取数据库名称
     */
    public abstract String getDatabaseName();

    public abstract int getVersion();

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * By default this only logs and leaves the schema unchanged; DatabaseHelper logs and drops any
     * SQLException thrown here.
     */
    public void onDowngrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
        Tracer.error("try downgrade database " + getDatabaseName()
                + " from " + oldVersion + " to " + newVersion);
    }

    /**
     * 读写锁操作，所有异常都被忽略
     */
    public void unlockRead() {
        // Unlocking a read lock the thread doesn't hold throws IllegalMonitorStateException, so
        // this is a silent no-op in that case.
        try {
            rwLock.readLock().unlock();
        } catch (final Exception e) {
            //ignore
        }
    }

    public void lockRead() {
        // Dropping one read hold before locking means that repeated lockRead calls from one thread
        // keep it at a single hold.
        try {
            // 先释放当前线程可能持有的读锁
            unlockRead();
            rwLock.readLock().lock();
        } catch (final Exception e) {
            //ignore
        }
    }

    public void unlockWrite() {
        try {
            if (rwLock.isWriteLockedByCurrentThread()) {
                rwLock.writeLock().unlock();
            }
        } catch (final Exception e) {
            //ignore
        }
    }

    public void lockWrite() {
        // A thread holding the read lock can't acquire the write lock, so one read hold is
        // released first.
        try {
            // 先释放当前线程可能持有的读锁
            unlockRead();
            // The check keeps the write hold count at one, so a single unlockWrite frees it.
            if (!rwLock.isWriteLockedByCurrentThread()) {
                rwLock.writeLock().lock();
            }
        } catch (final Exception e) {
            //ignore
        }
    }
}
