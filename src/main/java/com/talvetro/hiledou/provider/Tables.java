/*
 * Holds contract constants for several content providers: for each table, its SQL name, column
 * names, default sort order and authority. Each table's URIs are built from the content scheme,
 * then the authority, then a path. Callers such as DBUtil pass these URIs to a ContentResolver and
 * use the column constants as ContentValues keys and cursor column names, so each column string
 * must match the provider's schema exactly. The nested classes share no state; each is a separate
 * namespace for one table.
 */
package com.talvetro.hiledou.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contains the tables in the provider.
 */
public final class Tables {

	/**
	 * The content type for this provider
	 */
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/vnd.talvetro.gamecenter";

	/**
	 * The content item type for this provider
	 */
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/vnd.talvetro.gamecenter";

	/**
	 * Default constructor
	 */
	private Tables() {
	}

	/**
	 * Contract for the channel table, which also names the SQLite file that holds it.
	 */
	public static final class ChannelTable implements BaseColumns {
		// channel table dbName
		public static final String CID_DB_NAME = "channel.sqlite";

		// default order: id desc
		public static final String DEFAULT_SORT_ORDER = "_id desc";

		// Table name
		public static final String TABLE_NAME = "channelTable";

		// Indicate table's authority
		public static final String AUTHORITY = "com.talvetro.gc";
		private static final String SCHEME = "content://";
		private static final String PATH_CID = "/channel_id";

		// Column names
		public static final String CHANNEL_ID = "channel_id";

		// content provider URI
		public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY
				+ PATH_CID);

	}

	/**
	 * Contract for the un-played table. It shares the bundle_id column name with PKGTable but has
	 * its own authority, so the two URIs resolve to different providers.
	 */
	public static final class UnplayTable implements BaseColumns
	{	
		//un-played table
		
		public static final String DEFAULT_SORT_ORDER = "_id desc";

		//table name
		public static final String TABLE_NAME = "unplay";
		
		//authority
		public static final String AUTHORITY = "com.talvetro.provider.unplay";
		private static final String SCHEME = "content://";
		private static final String PATH_UNPLAY = "/unplay";

		//column name
		public static final String BUNDLE_ID = "bundle_id";

		//content provider
		public static final Uri CONTENT_URI = Uri
		.parse(SCHEME + AUTHORITY + PATH_UNPLAY);
	
	}
	public static final class PKGTable implements BaseColumns {

		// default order: id desc
		public static final String DEFAULT_SORT_ORDER = "_id desc";

		// Table name
		public static final String TABLE_NAME = "dgc_game_center";

		// Indicate table's authority
		public static final String AUTHORITY = "com.talvetro.provider.pkg";
		private static final String SCHEME = "content://";
		/**
		 * IN_URI reuses this path behind an extra /IN segment, so the two URIs differ only in that
		 * first path segment.
		 */
		private static final String PATH_PKG = "/pkg";

		// Column names
		public static final String BUNDLE_ID = "bundle_id";
		public static final String IS_GAME = "is_game";

		// content provider URI
		public static final Uri CONTENT_URI = Uri
				.parse(SCHEME + AUTHORITY + PATH_PKG);
		
		// content provider URI with flag "IN"
		public static final Uri IN_URI = Uri
		.parse(SCHEME + AUTHORITY + "/IN" + PATH_PKG);

	}

	/**
	 * Contract for the download provider that DBUtil reads and writes. The _ID column from
	 * BaseColumns is the row id that DBUtil stores as a Game's download id.
	 */
	public static final class DownloadTable implements BaseColumns {
		// This class cannot be instantiated
		private DownloadTable() {
		}

		// Table name
		public static final String TABLE_NAME = "download_game";

		// Indicate table's authority
		public static final String AUTHORITY = "com.talvetro.provider.download";
		private static final String SCHEME = "content://";
		private static final String PATH_NOTES = "/download_game";
		private static final String PATH_NOTE_ID = "/download_game/";

		// Column names
		public static final String COLUMN_GAME_ID = "game_id";
		public static final String COLUMN_NAME = "title";
		public static final String COLUMN_DOWNLOAD_URL = "download_url";
		public static final String COLUMN_ICON_URL = "icon_url";
		public static final String COLUMN_PACKAGENAME = "packagename";
		public static final String COLUMN_FILE_NAME = "file_name";
		public static final String COLUMN_LENGTH = "length";
		public static final String COLUMN_CURRENT_LENGTH = "current_length";
		public static final String COLUMN_LAST_MODIFY = "last_modify";
		public static final String COLUMN_STATUS = "status";
		public static final String COLUMN_MIME_TYPE = "mime_type";
		public static final String COLUMN_AUTO_UPDATE = "auto_update";

		// default order: last modify desc
		public static final String DEFAULT_SORT_ORDER = "last_modify DESC";

		// content provider URI
		public static final Uri CONTENT_URI = Uri
				.parse(SCHEME + AUTHORITY + PATH_NOTES);
		/**
		 * Appending an id gives a path such as /download_game/5, whose segments are download_game
		 * and 5. That puts the id at NOTE_ID_PATH_POSITION 1.
		 */
		public static final Uri CONTENT_ID_URI_BASE = Uri
				.parse(SCHEME + AUTHORITY + PATH_NOTE_ID);
		public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME
				+ AUTHORITY + PATH_NOTE_ID + "/#");

		// Position of the note's id in the path segments.
		public static final int NOTE_ID_PATH_POSITION = 1;
	}
}
