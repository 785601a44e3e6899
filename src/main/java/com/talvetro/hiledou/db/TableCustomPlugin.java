/*
 * Persists CustomPlugin objects, with each row holding pid, urls, name, icon and type as text.
 * insertOrUpdate writes a plugin only when no row already has its name, and a row that matches on
 * name is left unchanged. getAll rebuilds CustomPlugin objects from the rows in ascending _id
 * order, splitting the stored urls text on the pipe character. getNames returns the distinct
 * names. Deletes go either by pid or through a caller-supplied where clause.
 */
package com.talvetro.hiledou.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.talvetro.hiledou.beans.CustomPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TableCustomPlugin extends AbsTable {
    public static final String TABLE_NAME = "custom_plugin";

    public TableCustomPlugin(SQLiteDatabase sQLiteDatabase) {
        super(sQLiteDatabase);
    }

    public static String getTable() {
        final StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
        builder.append(Table._ID).append(" INTEGER PRIMARY KEY,");
        builder.append(Table.PID).append(" TEXT,");
        builder.append(Table.URLS).append(" TEXT,");
        builder.append(Table.NAME).append(" TEXT,");
        builder.append(Table.ICON).append(" TEXT,");
        builder.append(Table.TYPE).append(" TEXT");
        builder.append(");");
        return builder.toString();
    }

    /**
     * A match is decided by name alone, so a plugin whose name is already stored is not written
     * again, even if its id, urls, icon or type differ.
     */
    public void insertOrUpdate(CustomPlugin plugin) {
        Cursor cursor = mDB.query(
                TABLE_NAME, null,
                Table.NAME + "=?", new String[]{plugin.name},
                null, null, Table.DEFAULT_SORT_ORDER);
        if (cursor.getCount() > 0) {
            cursor.close();
        } else {
            // The urls are stored exactly as getUrls returns them.
            final String url = plugin.getUrls();
            final ContentValues values = new ContentValues();
            values.put(Table.PID, plugin.id);
            values.put(Table.URLS, url);
            values.put(Table.NAME, plugin.name);
            values.put(TableCustomPlugin.Table.ICON, plugin.icon);
            values.put(TableCustomPlugin.Table.TYPE, plugin.type);
            this.insert(values);
        }
    }

    /**
     * The GROUP BY on name and the HashSet both collapse duplicate names, and the set keeps no
     * order.
     */
    public Set<String> getNames() {
        Cursor cursor = mDB.query(
                TABLE_NAME, new String[]{Table.NAME},
                null, null, Table.NAME,
                null, Table.DEFAULT_SORT_ORDER);
        Set<String> names = new HashSet<String>();
        while (cursor.moveToNext()) {
            // Only the name column is projected, so it sits at index 0.
            String name = cursor.getString(0);// plugin name
            names.add(name);
        }
        return names;
    }

    public List<CustomPlugin> getAll() {
        Cursor cursor = mDB.query(
                TABLE_NAME, Table.PROJECTION,
                null, null, null, null, Table.DEFAULT_SORT_ORDER);
        List<CustomPlugin> plugins = new ArrayList<CustomPlugin>();
        while (cursor.moveToNext()) {
            // The indices follow PROJECTION: 0 is _id, then pid, urls, name, icon and type. SQLite
            // converts the numeric pid text to a long.
            long pid = cursor.getLong(1);// plugin column 1：id
            String urls = cursor.getString(2);// plugin coulmn 2：urls
            String name = cursor.getString(3);// plugin coulmn3 ：name
            String icon = cursor.getString(4);// plugin coulmn4 ：icon
            String type = cursor.getString(5);// plugin coulmn5 ：type
            // The "\\|" escapes the pipe for the regex, so "a|b" gives [a, b] and an empty string
            // gives [""]. Copying into an ArrayList makes the list resizable, unlike the one from
            // Arrays.asList.
            CustomPlugin plugin = new CustomPlugin(pid, name, icon, type, new ArrayList<String>(Arrays.asList(urls
                    .split("\\|"))));
            plugins.add(plugin);
        }
        cursor.close();
        return plugins;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Returns the new row id, or -1 if the insert fails.
     */
    public long insert(final ContentValues values) {
        return mDB.insert(TABLE_NAME, null, values);
    }

    /**
     * Returns the number of rows changed.
     */
    public int update(final ContentValues values, final String whereClause, final String[] whereArgs) {
        return mDB.update(TABLE_NAME, values, whereClause, whereArgs);
    }

    /**
     * Matches pid as text, with 42 bound as "42". The result is false only when execSQL throws an
     * SQLException, and stays true even when no row matched.
     */
    public boolean deletePlugin(long pid) {
        boolean result = true;
        try {
            final String sql = "delete FROM " + TABLE_NAME + " WHERE " + Table.PID + "=?";
            mDB.execSQL(sql, new String[]{pid + ""});
        } catch (SQLException e) {
            result = false;
        }
        return result;
    }

    /**
     * Returns the number of rows deleted; a null whereClause deletes all rows.
     */
    public int delete(final String whereClause, final String[] whereArgs) {
        return mDB.delete(TABLE_NAME, whereClause, whereArgs);
    }

    public static class Table implements BaseColumns {
        public static final String PID = "pid";
        public static final String URLS = "urls";
        public static final String NAME = "name";
        public static final String ICON = "icon";
        public static final String TYPE = "type";

        /**
         * Insertion order, for the ids SQLite assigns.
         */
        public static final String DEFAULT_SORT_ORDER = "_id ASC";
        public static final String[] PROJECTION = {_ID, PID, URLS, NAME, ICON, TYPE};
    }
}
