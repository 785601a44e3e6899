/*
 * Keeps a counter per package name in rows of _id, packageName and nameCount. insert starts a name
 * at 1, and update writes whatever count the caller passes, so the class itself never adds to a
 * count. Callers use isExistName or getCount to choose between them. getAllData returns every row
 * in ascending _id order as maps with the keys "name" and "count", where the count is held as a
 * string.
 */
package com.talvetro.hiledou.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PackageNameCountTable extends AbsTable {
    public static final String TABLE_NAME = "t_packageName";

    public PackageNameCountTable(SQLiteDatabase sQLiteDatabase) {
        super(sQLiteDatabase);
    }

    public static String getTable() {
        final StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
        builder.append(Table.ID).append(" INTEGER PRIMARY KEY,");
        builder.append(Table.NAME).append(" TEXT,");
        builder.append(Table.COUNT).append(" INTEGER");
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
        // True when at least one row has this exact package name.
        return cursor.moveToNext();
    }

    //获取包名对应的记录次数
    public int getCount(String packageName) {
        // Stays 0 when no row matches.
        int count = 0;
        Cursor cursor = mDB.query(
                TABLE_NAME,
                Table.PROJECTION,
                Table.NAME + "=?", new String[]{packageName},
                null,
                null,
                null);
        if (cursor.moveToNext()) {
            // Only the first matching row is read if a name appears more than once.
            count = cursor.getInt(cursor.getColumnIndex(Table.COUNT));
        }
        return count;
    }

    public List<HashMap<String, String>> getAllData() {
        Cursor cursor = mDB.query(
                TABLE_NAME,
                Table.PROJECTION,
                null,
                null,
                null,
                null,
                Table.DEFAULT_SORT_ORDER);
        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        while (cursor.moveToNext()) {
            String packageName = cursor.getString(cursor.getColumnIndex(Table.NAME));
            // The integer count becomes decimal text, for example 3 becomes "3".
            String count = String.valueOf(cursor.getInt(cursor.getColumnIndex(Table.COUNT)));
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("name", packageName);
            map.put("count", count);
            list.add(map);
        }
        cursor.close();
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
        final ContentValues values = new ContentValues();
        values.put(Table.NAME, packageName);
        // A new package name starts with a count of 1.
        values.put(Table.COUNT, 1);
        mDB.insert(TABLE_NAME, null, values);
    }

    /**
     * Stores the count as given rather than adding to it. For example, getCount returning 2
     * followed by update(name, 3) leaves 3 in every row with that name.
     */
    public void update(String packageName, int count) {
        // 更新
        final ContentValues paras = new ContentValues();
        paras.put(Table.COUNT, count);
        mDB.update(TABLE_NAME, paras, Table.NAME + "=?", new String[]{packageName});
    }

    public void delete(String packageName) {
        mDB.delete(TABLE_NAME, Table.NAME + "=?", new String[]{packageName});
    }

    private static class Table implements BaseColumns {
        /**
         * Same text as BaseColumns._ID.
         */
        public static final String ID = "_id";
        public static final String NAME = "packageName";
        public static final String COUNT = "nameCount";
        public static final String DEFAULT_SORT_ORDER = ID + " ASC";
        public static final String[] PROJECTION = {ID, NAME, COUNT};
    }
}
