/*
 * Creates and upgrades the SQLite file behind the four table classes. onCreate checks
 * sqlite_master for each table name and runs that table's CREATE statement only when the table is
 * absent. onUpgrade just reruns onCreate, so a version change adds missing tables but leaves
 * existing tables and their columns as they are.
 */
package com.talvetro.hiledou.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "hiledou.db";
    public static final String AND = " AND ";
    public static final String OR = " OR ";
    public static final String SELECT = " SELECT ";
    public static final String FROM = " FROM ";
    public static final String WHERE = " WHERE ";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on devices holding an older file.
     */
    private static final int DATABASE_VERSION = 103;

    private static final String COLUMN_COUNT = "count";

    /**
     * Expands to SELECT COUNT(*) AS count FROM sqlite_master WHERE (type = 'table' AND name = ?),
     * with the table name bound to the placeholder.
     */
    private static final String IS_EXISTS_TABLE_SQL =
            SELECT + " COUNT(*) AS " + COLUMN_COUNT
                    + FROM + " sqlite_master "
                    + WHERE + " (  type = 'table' "
                    + AND + " name = ? ) ";

    public DatabaseOpenHelper(Context context) {
        // calls the super constructor, requesting the default cursor factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The existence checks make each CREATE statement run at most once, which lets onUpgrade
        // reuse this method.
        if (!isExistsTable(db, TableCustomPlugin.TABLE_NAME)) {
            db.execSQL(TableCustomPlugin.getTable());
        }
        if (!isExistsTable(db, HistorySearchRecordTable.TABLE_NAME)) {
            db.execSQL(HistorySearchRecordTable.getTable());
        }
        if (!isExistsTable(db, PackageNameCountTable.TABLE_NAME)) {
            db.execSQL(PackageNameCountTable.getTable());
        }
        if (!isExistsTable(db, RecentlyLaunchedGameTable.TABLE_NAME)) {
            db.execSQL(RecentlyLaunchedGameTable.getTable());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * COUNT(*) yields exactly one row, holding 1 when a table with that exact name exists and 0
     * otherwise. For example, "custom_plugin" after the first creation gives 1, so this returns
     * true.
     */
    public final boolean isExistsTable(SQLiteDatabase db, String tableName) {
        boolean result = false;
        String[] whrerArray = {tableName};
        Cursor cursor = db.rawQuery(IS_EXISTS_TABLE_SQL, whrerArray);
        // Positions the cursor on the single result row before it is read.
        cursor.moveToFirst();

        if (cursor.getCount() != 0) {
            int colIndex = cursor.getColumnIndex(COLUMN_COUNT);
            if (cursor.getInt(colIndex) != 0) {
                result = true;
            }
        }
        cursor.close();

        return result;
    }
}
