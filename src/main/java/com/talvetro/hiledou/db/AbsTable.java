package com.talvetro.hiledou.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the tables in hiledou.db; each table works on the shared database.
 */
public abstract class AbsTable {
    protected SQLiteDatabase mDB;

    public AbsTable(SQLiteDatabase db) {
        mDB = db;
    }

    protected abstract String getTableName();
}
