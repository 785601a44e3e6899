/*
 * Stores search keywords, each with the time in milliseconds when it was last searched.
 * insertOrUpdate keeps one row per keyword by refreshing the time of an existing row, or by
 * inserting a new one. getMaxCountHistoryRecords returns the keywords newest first, capped at
 * MAXCOUNT rows.
 */
package com.talvetro.hiledou.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HistorySearchRecordTable extends AbsTable {
    public static final String TABLE_NAME = "historySearchRecords";
    /**
     * Concatenated into the LIMIT clause of the history query.
     */
    private static int MAXCOUNT = 50;

    public HistorySearchRecordTable(SQLiteDatabase sQLiteDatabase) {
        super(sQLiteDatabase);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * 历史记录表格
     */
    public static String getTable() {
        final StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
        builder.append(Table._ID).append(" INTEGER PRIMARY KEY,");
        builder.append(Table.KEYWORD).append(" TEXT,");
        // SQLite gives the LONG type name numeric affinity, so millisecond values are stored as
        // integers.
        builder.append(Table.TIME).append(" LONG ");
        builder.append(");");
        return builder.toString();
    }

    public static class Table implements BaseColumns {
        public static String KEYWORD = "keyWord";
        public static String TIME = "searchTime";
        /**
         * Newest search first.
         */
        public static final String DEFAULT_SORT_ORDER = TIME + " DESC";
        public static final String[] PROJECTION = {_ID, KEYWORD, TIME};
    }

    /**
     * 查询最近的50条搜索历史
     */
    public List<String> getMaxCountHistoryRecords() {
        List<String> recordlist = new ArrayList<String>();
        // Because _id is among the selected columns, DISTINCT never merges rows; keywords stay
        // unique only through insertOrUpdate.
        String sql = "select distinct *  from " + TABLE_NAME +
                " order by " + Table.DEFAULT_SORT_ORDER + " limit " + MAXCOUNT + " ";
        Cursor cursor = mDB.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            // Index 1 is keyWord, following the column order _id, keyWord, searchTime from
            // getTable.
            String word = cursor.getString(1);
            recordlist.add(word);
        }
        cursor.close();
        return recordlist;
    }

    public void deleteAllRecords() {
        String sql = "delete from " + TABLE_NAME + " ";
        mDB.execSQL(sql);
    }

    /**
     * The lookup uses SQLite's default binary comparison, so "Game" and "game" count as different
     * keywords.
     */
    public void insertOrUpdate(String word) {
        Cursor cursor = mDB.query(
                TABLE_NAME,
                null,
                Table.KEYWORD + "=?", new String[]{word},
                null,
                null,
                Table.DEFAULT_SORT_ORDER);
        Calendar cal = Calendar.getInstance();
        long time = cal.getTimeInMillis();
        // The cursor is used only for its row count.
        if (cursor.getCount() > 0) {
            cursor.close();
            updateSameRecordTime(word, time);
        } else {
            final ContentValues values = new ContentValues();
            values.put(Table.KEYWORD, word);
            values.put(Table.TIME, time);
            mDB.insert(TABLE_NAME, null, values);
        }
    }

    public void deleteByKeyword(String word) {
        mDB.delete(TABLE_NAME, Table.KEYWORD + "=?", new String[]{word});
    }

    private void updateSameRecordTime(String word, long time) {
        // 更新
        final ContentValues paras = new ContentValues();
        paras.put(Table.TIME, time);
        // Sets the new time on every row with that keyword.
        mDB.update(TABLE_NAME, paras, Table.KEYWORD + "=?", new String[]{word});
    }
}
