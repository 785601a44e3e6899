package com.talvetro.hiledou.managers;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.talvetro.hiledou.beans.Game;

import java.util.HashMap;
import java.util.Map;

/**
 * Downloads through the system DownloadManager (used for this app's own update apk). A game's
 * apk goes to the public Downloads folder as "<packageName>.apk"; the system announces the end
 * with ACTION_DOWNLOAD_COMPLETE, after which the receiver calls dequeue.
 */
public class CLDownloadManager {

	private static CLDownloadManager mInstance;

	private DownloadManager mDownloadManager;
	/** 包名 -> 下载id */
	private final Map<String, Long> mDownloads = new HashMap<String, Long>();

	public static synchronized CLDownloadManager getInstance() {
		if (mInstance == null) {
			mInstance = new CLDownloadManager();
		}
		return mInstance;
	}

	public void initialise(Context context) {
		mDownloadManager = (DownloadManager) context.getApplicationContext().getSystemService(
				Context.DOWNLOAD_SERVICE);
	}

	/**
	 * Queues the game's apk url; the notification shows the game's name while it runs and when
	 * it is done.
	 */
	public void downloadGame(Game game) {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(game.getDownloadUrl()));
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
				game.getPackageName() + ".apk");
		request.setTitle(game.getName());
		request.setMimeType("application/vnd.android.package-archive");
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		synchronized (mDownloads) {
			mDownloads.put(game.getPackageName(), mDownloadManager.enqueue(request));
		}
	}

	/**
	 * The game's download progress now, or null when it is not queued here or the system no
	 * longer knows it.
	 */
	public DownloadEvent findDownloadEvent(Game game) {
		Long id;
		synchronized (mDownloads) {
			id = mDownloads.get(game.getPackageName());
		}
		if (id == null || mDownloadManager == null) {
			return null;
		}
		Cursor c = mDownloadManager.query(new DownloadManager.Query().setFilterById(id));
		if (c == null) {
			return null;
		}
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			long done = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			long total = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
			// The total is -1 until the server has told the size.
			return new DownloadEvent((int) (done / 1024), total < 0 ? -1 : (int) (total / 1024));
		} finally {
			c.close();
		}
	}

	/**
	 * Forgets a finished download. The downloaded file stays.
	 */
	public void dequeue(long downloadId) {
		synchronized (mDownloads) {
			mDownloads.values().remove(downloadId);
		}
	}

	/**
	 * 下载进度
	 */
	public static class DownloadEvent {
		private final int mDownloadingKB;
		private final int mAllKB;

		DownloadEvent(int downloadingKB, int allKB) {
			mDownloadingKB = downloadingKB;
			mAllKB = allKB;
		}

		public int getDownloadingKB() {
			return mDownloadingKB;
		}

		public int getAllKB() {
			return mAllKB;
		}
	}
}
