/*
 * Keeps one process-wide database access point that opens a single writable SQLite connection
 * through DatabaseOpenHelper, using the application context. The same connection is then handed to
 * each table wrapper. Each wrapper is built on its first request and cached. If opening throws,
 * the exception is only printed and mSQLiteDatabase stays null, and any wrapper built afterwards
 * receives that null.
 */
package com.talvetro.hiledou.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.talvetro.hiledou.LibApplication;

public class DataBase {
	private DatabaseOpenHelper mDatabaseOpenHelper;
	private SQLiteDatabase mSQLiteDatabase;
	private TableCustomPlugin mCustomPlugin;
	private HistorySearchRecordTable mHistorySearchRecordTable;
	private PackageNameCountTable mPackageNameCountTable;
	private RecentlyLaunchedGameTable mRecentlylaunchedGameTable;

	private DataBase() {
		mSQLiteDatabase = null;
	}

	private static DataBase mInstance;

	/**
	 * Synchronized, so concurrent first calls create and open exactly one instance; later calls
	 * return it without reopening, even after closeDatabase.
	 */
	public synchronized static DataBase getInstance() {
		if (null == mInstance) {
			mInstance = new DataBase();
			mInstance.openDatabase(LibApplication.getInstance());
		}
		return mInstance;
	}

	/**
	 * getWritableDatabase is where SQLiteOpenHelper runs onCreate or onUpgrade when the file is
	 * new or its version differs.
	 */
	private void openDatabase(Context context) {
		try {
			mDatabaseOpenHelper = new DatabaseOpenHelper(context);
			mSQLiteDatabase = mDatabaseOpenHelper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cached table wrappers are not cleared here, so they keep the connection reference they were
	 * built with.
	 */
	public void closeDatabase() {
		if (mSQLiteDatabase.isOpen()) {
			mSQLiteDatabase.close();
			mSQLiteDatabase = null;
		}
		mDatabaseOpenHelper = null;
	}

	public SQLiteDatabase getSQLiteDatabase() {
		return mSQLiteDatabase;
	}

	/**
	 * Each wrapper captures mSQLiteDatabase as it is at first call.
	 */
	public TableCustomPlugin getTablePlugin() {
		if (mCustomPlugin == null) {
			mCustomPlugin = new TableCustomPlugin(mSQLiteDatabase);
		}
		return mCustomPlugin;
	}

	public HistorySearchRecordTable getHistorySearchRecordTable() {
		if (mHistorySearchRecordTable == null) {
			mHistorySearchRecordTable = new HistorySearchRecordTable(mSQLiteDatabase);
		}
		return mHistorySearchRecordTable;
	}

	public PackageNameCountTable getPackageNameCountTable() {
		if (mPackageNameCountTable == null) {
			mPackageNameCountTable = new PackageNameCountTable(mSQLiteDatabase);
		}
		return mPackageNameCountTable;
	}

	public RecentlyLaunchedGameTable getRecentlyLaunchedGameTable() {
		if (mRecentlylaunchedGameTable == null) {
			mRecentlylaunchedGameTable = new RecentlyLaunchedGameTable(mSQLiteDatabase);
		}
		return mRecentlylaunchedGameTable;
	}

}
