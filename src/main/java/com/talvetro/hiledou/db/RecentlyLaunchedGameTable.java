/*
 * Records package names together with a launch timestamp in milliseconds. insert adds a row
 * stamped with the current time, update restamps existing rows for a name, and isExistName lets a
 * caller choose between them. getAllData returns the names newest first as maps holding only the
 * "packageName" key.
 */
package com.talvetro.hiledou.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class RecentlyLaunchedGameTable extends AbsTable {
    public static final String TABLE_NAME = "t_launched_game";

    public RecentlyLaunchedGameTable(SQLiteDatabase sQLiteDatabase) {
        super(sQLiteDatabase);
    }

    public static String getTable() {
        final StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
        builder.append(Table.ID).append(" INTEGER PRIMARY KEY,");
        builder.append(Table.NAME).append(" TEXT,");
        builder.append(Table.RECORD_TIME).append(" LONG");
        builder.append(");");
        return builder.toString();
    }

    @Override
    protected String getTableName() {
        return null;
    }

    //是否存在这个包名
    public boolean isExistName(String packageName) {
        Cursor cursor = mDB.query(
                TABLE_NAME,
                Table.PROJECTION,
                Table.NAME + "=?", new String[]{packageName},
                null,
                null,
                null);
        return cursor.moveToNext();
    }

    /**
     * If any step throws, the stack trace is printed and whatever list exists at that point is
     * returned.
     */
    public List<HashMap<String, String>> getAllData() {
        // Stays null when the query itself throws before the list is created.
        List<HashMap<String, String>> list = null;
        try {
            Cursor cursor = mDB.query(
                    TABLE_NAME,
                    Table.PROJECTION,
                    null,
                    null,
                    null,
                    null,
                    Table.DEFAULT_SORT_ORDER);
            list = new ArrayList<HashMap<String, String>>();
            while (cursor.moveToNext()) {
                String packageName = cursor.getString(cursor.getColumnIndex(Table.NAME));
                String.valueOf(cursor.getLong(cursor.getColumnIndex(Table.RECORD_TIME)));
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("packageName", packageName);
                // Only the package name goes into each map; ordering by time comes from the query.
                list.add(map);
            }
            cursor.close();
            // After the list is created, an exception can still leave a partially filled list to
            // be returned below.
            return list;
        }catch (Exception e){
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Removes every row of the table.
     */
    public void deleteAll(List<HashMap<String, String>> datas) {
        String sql = "delete from " + TABLE_NAME + " ";
        mDB.execSQL(sql);
    }

    public void insert(String packageName) {
        Calendar cal = Calendar.getInstance();
        final ContentValues values = new ContentValues();
        values.put(Table.NAME, packageName);
        // Milliseconds since the epoch, from the default-timezone calendar's current instant.
        values.put(Table.RECORD_TIME, cal.getTimeInMillis());
        mDB.insert(TABLE_NAME, null, values);
    }

    public void update(String packageName) {
        // 更新
        final ContentValues paras = new ContentValues();
        Calendar cal = Calendar.getInstance();
        paras.put(Table.RECORD_TIME, cal.getTimeInMillis());
        // Restamps every row with this package name, which moves it to the front of getAllData.
        mDB.update(TABLE_NAME, paras, Table.NAME + "=?", new String[]{packageName});
    }

    public void delete(String packageName) {
        mDB.delete(TABLE_NAME, Table.NAME + "=?", new String[]{packageName});
    }

    private static class Table implements BaseColumns {
        public static final String ID = "_id";
        public static final String NAME = "packageName";
        public static final String RECORD_TIME = "recordTime";
        /**
         * Most recently launched first.
         */
        public static final String DEFAULT_SORT_ORDER = RECORD_TIME + " DESC";
        public static final String[] PROJECTION = {ID, NAME, RECORD_TIME};
    }
}
