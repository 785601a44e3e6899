/*
 * Keeps a private SQLite database with one table of package names, each row having an
 * autoincrementing id. The one-argument constructor opens version 1 of that database. insert,
 * delete and query each get the database from the helper on demand and act only on that table.
 */
package com.talvetro.hiledou.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LotteryDao extends SQLiteOpenHelper {

	private static final String DB_NAME_LOTTERY = "db_lottery";
	public static final String TABLE_NAME_LOTTERY = "table_download_lottery";
	public static final String PKG_COLUMN = "pkg_name";

	public static final String DEFAULT_ORDERBY = "id asc";

	public LotteryDao(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	public LotteryDao(Context context) {
		this(context, DB_NAME_LOTTERY, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "create table if not exists " + TABLE_NAME_LOTTERY
				+ "(id integer primary key autoincrement," + PKG_COLUMN
				+ "  text)";
		db.execSQL(sql);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public long insert(ContentValues values) {
		long ret = 0;
		SQLiteDatabase db = getWritableDatabase();
		// Returns the new row id, or -1 when SQLiteDatabase.insert fails.
		ret = db.insert(TABLE_NAME_LOTTERY, null, values);
		return ret;
	}

	public int delete(String where, String[] whereArgs) {
		int ret = 0;
		SQLiteDatabase db = getWritableDatabase();
		ret = db.delete(TABLE_NAME_LOTTERY, where, whereArgs);
		return ret;
	}

	public Cursor query(String selection, String[] selectionArgs) {

		SQLiteDatabase db = getReadableDatabase();
		// Returns only pkg_name, ordered by the autoincrement id, so rows come back in insertion
		// order. The caller owns the cursor and must close it.
		Cursor cursor = db.query(TABLE_NAME_LOTTERY, new String[] { PKG_COLUMN },
				selection, selectionArgs, null, null, DEFAULT_ORDERBY);
		return cursor;
	}
}
