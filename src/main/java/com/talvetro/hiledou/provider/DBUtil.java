/*
 * Copies download records between the download content provider and Game objects, always through
 * the application's ContentResolver. getGames reads every row into a Game and files it in two
 * caller-supplied maps, one keyed by package name and one by provider row id. insert writes every
 * persisted field and stores the provider-assigned row id on the Game as its download id. update
 * and delete then use that id to address the single row, so a Game must be inserted or loaded
 * before it can be updated or deleted.
 */
package com.talvetro.hiledou.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.talvetro.hiledou.LibApplication;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.provider.Tables.DownloadTable;

import java.util.Map;

public class DBUtil {
	/**
	 * Adds to the maps without clearing them, and a null cursor leaves them untouched. In pool,
	 * rows that share a package name collapse to the last one read, while poolId keeps one entry
	 * per row id.
	 */
	public static void getGames(Map<String, Game> pool,
			Map<Long, Game> poolId) {

		ContentResolver resolver = LibApplication.getInstance()
				.getContentResolver();
		Cursor cur = resolver.query(DownloadTable.CONTENT_URI, null, null,
				null, null);
		if (cur == null)
			return;
		while (cur.moveToNext()) {
			Game game = new Game();
			// getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so
			// every column named here must exist in the provider's cursor.
			game.setDownloadId(cur.getLong(cur
					.getColumnIndexOrThrow(DownloadTable._ID)));
			game.setId(cur.getString(cur
					.getColumnIndexOrThrow(DownloadTable.COLUMN_GAME_ID)));
			game.setName(cur.getString(cur
					.getColumnIndexOrThrow(DownloadTable.COLUMN_NAME)));
			game.setUrls(cur.getString(cur
					.getColumnIndexOrThrow(DownloadTable.COLUMN_DOWNLOAD_URL)));
			game.setIcon(cur.getString(cur
					.getColumnIndexOrThrow(DownloadTable.COLUMN_ICON_URL)));
			game.setPackageName(cur.getString(cur
					.getColumnIndexOrThrow(DownloadTable.COLUMN_PACKAGENAME)));
			game.setFileName(cur.getString(cur
					.getColumnIndexOrThrow(DownloadTable.COLUMN_FILE_NAME)));
			game.setCurrentLength(cur.getLong(cur
					.getColumnIndexOrThrow(DownloadTable.COLUMN_CURRENT_LENGTH)));
			game.setLength(cur.getLong(cur
					.getColumnIndexOrThrow(DownloadTable.COLUMN_LENGTH)));
			game.setLastModify(cur.getLong(cur
					.getColumnIndexOrThrow(DownloadTable.COLUMN_LAST_MODIFY)));
			int status = cur.getInt(cur
					.getColumnIndexOrThrow(DownloadTable.COLUMN_STATUS));
			// downloads that were still active are restored with status 193
			if (status == 192
					|| status == 190) {
				status = 193;
			}
			// The Game gets the possibly rewritten status, but the row keeps its own value: a row
			// read with 190 yields a Game holding 193, and the row holds 190 until update writes
			// the status back.
			game.setStatus(status);
			game.setMimeType(cur.getString(cur
					.getColumnIndexOrThrow(DownloadTable.COLUMN_MIME_TYPE)));
			game.setId(cur.getString(cur
					.getColumnIndexOrThrow(DownloadTable.COLUMN_GAME_ID)));
			pool.put(game.getPackageName(), game);
			poolId.put(game.getDownloadId(), game);
		}
		cur.close();
	}

	public static void insert(Game game) {
		// The new provider row id replaces whatever download id the Game held before.
		game.setDownloadId(insert(DBUtil.getValues(game)));
	}

	private static long insert(ContentValues values) {
		ContentResolver resolver = LibApplication.getInstance()
				.getContentResolver();
		Uri uri = resolver.insert(DownloadTable.CONTENT_URI, values);
		// parseId reads the trailing numeric path segment, so the provider must return a row URI
		// that ends in the new id.
		return ContentUris.parseId(uri);
	}
	
	private static ContentValues getValues(Game game){
		ContentValues values = new ContentValues();
		// _ID is left out so the provider assigns it; the other columns match the set that
		// getGames reads back.
		values.put(DownloadTable.COLUMN_GAME_ID, game.getId());
		values.put(DownloadTable.COLUMN_NAME, game.getName());
		values.put(DownloadTable.COLUMN_DOWNLOAD_URL, game.getUrls());
		values.put(DownloadTable.COLUMN_ICON_URL, game.getIcon());
		values.put(DownloadTable.COLUMN_PACKAGENAME, game.getPackageName());
		values.put(DownloadTable.COLUMN_FILE_NAME, game.getFileName());
		values.put(DownloadTable.COLUMN_CURRENT_LENGTH,
				game.getCurrentLength());
		values.put(DownloadTable.COLUMN_LENGTH, game.getLength());
		values.put(DownloadTable.COLUMN_LAST_MODIFY,
				game.getLastModify());
		values.put(DownloadTable.COLUMN_STATUS, game.getStatus());
		values.put(DownloadTable.COLUMN_MIME_TYPE, game.getMimeType());
		values.put(DownloadTable.COLUMN_GAME_ID, game.getId());
		return values;
	}

	/**
	 * Writes only the file name, both lengths, the status and the MIME type, so the name, URLs,
	 * icon, package name, last-modify time and game id keep their stored values. The row is chosen
	 * only by the download id appended to the URI.
	 */
	public static void update(Game game) {
		ContentValues values = new ContentValues();
		values.put(DownloadTable.COLUMN_FILE_NAME, game.getFileName());
		values.put(DownloadTable.COLUMN_LENGTH, game.getLength());
		values.put(DownloadTable.COLUMN_CURRENT_LENGTH,
				game.getCurrentLength());
		values.put(DownloadTable.COLUMN_STATUS, game.getStatus());
		values.put(DownloadTable.COLUMN_MIME_TYPE, game.getMimeType());
		ContentResolver resolver = LibApplication.getInstance()
				.getContentResolver();
		resolver.update(
				ContentUris.withAppendedId(DownloadTable.CONTENT_URI,
						game.getDownloadId()), values, null, null);
	}

	public static void delete(Game game) {
		ContentResolver resolver = LibApplication.getInstance()
				.getContentResolver();
		resolver.delete(ContentUris.withAppendedId(DownloadTable.CONTENT_URI,
				game.getDownloadId()), null, null);
	}
}
