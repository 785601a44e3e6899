package com.talvetro.hiledou.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.talvetro.hiledou.provider.Tables.ChannelTable;
import com.talvetro.hiledou.provider.Tables.DownloadTable;
import com.talvetro.hiledou.provider.Tables.PKGTable;
import com.talvetro.hiledou.provider.Tables.UnplayTable;

/**
 * 游戏中心的数据提供者：下载列表、游戏包名、未玩游戏和渠道号，见{@link Tables}
 */
public class GameProvider extends ContentProvider {

	private static final String DB_NAME = "gamecenter.db";

	private static final int DOWNLOADS = 1;
	private static final int DOWNLOAD_ID = 2;
	private static final int PKGS = 3;
	private static final int UNPLAYS = 4;
	private static final int CHANNELS = 5;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(DownloadTable.AUTHORITY, "download_game", DOWNLOADS);
		sMatcher.addURI(DownloadTable.AUTHORITY, "download_game/#", DOWNLOAD_ID);
		sMatcher.addURI(PKGTable.AUTHORITY, "pkg", PKGS);
		sMatcher.addURI(UnplayTable.AUTHORITY, "unplay", UNPLAYS);
		sMatcher.addURI(ChannelTable.AUTHORITY, "channel_id", CHANNELS);
	}

	private SQLiteOpenHelper mGameDB;
	private SQLiteOpenHelper mChannelDB;

	@Override
	public boolean onCreate() {
		Context context = getContext();
		mGameDB = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table " + DownloadTable.TABLE_NAME + "(" + DownloadTable._ID
						+ " integer primary key autoincrement," + DownloadTable.COLUMN_GAME_ID + " text,"
						+ DownloadTable.COLUMN_NAME + " text," + DownloadTable.COLUMN_DOWNLOAD_URL + " text,"
						+ DownloadTable.COLUMN_ICON_URL + " text," + DownloadTable.COLUMN_PACKAGENAME + " text,"
						+ DownloadTable.COLUMN_FILE_NAME + " text," + DownloadTable.COLUMN_LENGTH + " integer,"
						+ DownloadTable.COLUMN_CURRENT_LENGTH + " integer," + DownloadTable.COLUMN_LAST_MODIFY
						+ " integer," + DownloadTable.COLUMN_STATUS + " integer," + DownloadTable.COLUMN_MIME_TYPE
						+ " text," + DownloadTable.COLUMN_AUTO_UPDATE + " integer)");
				db.execSQL("create table " + PKGTable.TABLE_NAME + "(" + PKGTable._ID
						+ " integer primary key autoincrement," + PKGTable.BUNDLE_ID + " text,"
						+ PKGTable.IS_GAME + " text)");
				db.execSQL("create table " + UnplayTable.TABLE_NAME + "(" + UnplayTable._ID
						+ " integer primary key autoincrement," + UnplayTable.BUNDLE_ID + " text)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		mChannelDB = new SQLiteOpenHelper(context, ChannelTable.CID_DB_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table " + ChannelTable.TABLE_NAME + "(" + ChannelTable._ID
						+ " integer primary key autoincrement," + ChannelTable.CHANNEL_ID + " text)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private SQLiteDatabase db(int match) {
		return (match == CHANNELS ? mChannelDB : mGameDB).getWritableDatabase();
	}

	private static String table(int match) {
		switch (match) {
		case DOWNLOADS:
		case DOWNLOAD_ID:
			return DownloadTable.TABLE_NAME;
		case PKGS:
			return PKGTable.TABLE_NAME;
		case UNPLAYS:
			return UnplayTable.TABLE_NAME;
		case CHANNELS:
			return ChannelTable.TABLE_NAME;
		default:
			throw new IllegalArgumentException("Unknown URI " + match);
		}
	}

	private static int match(Uri uri) {
		int match = sMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return match;
	}

	/** 单条下载记录的地址只作用于该行 */
	private static String where(int match, String selection) {
		if (match != DOWNLOAD_ID) {
			return selection;
		}
		return selection == null ? DownloadTable._ID + "=?" : DownloadTable._ID + "=? AND (" + selection + ")";
	}

	private static String[] args(int match, Uri uri, String[] selectionArgs) {
		if (match != DOWNLOAD_ID) {
			return selectionArgs;
		}
		int count = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[count + 1];
		args[0] = String.valueOf(ContentUris.parseId(uri));
		if (count > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, count);
		}
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		int match = match(uri);
		Cursor cursor = db(match).query(table(match), projection, where(match, selection),
				args(match, uri, selectionArgs), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return match(uri) == DOWNLOAD_ID ? Tables.CONTENT_ITEM_TYPE : Tables.CONTENT_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = match(uri);
		long id = db(match).insert(table(match), null, values);
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		int count = db(match).delete(table(match), where(match, selection), args(match, uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = match(uri);
		int count = db(match).update(table(match), values, where(match, selection), args(match, uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
