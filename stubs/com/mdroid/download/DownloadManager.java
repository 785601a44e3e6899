// Stand-in for the in-house com.mdroid.download engine (after AOSP DownloadProvider): downloads files over HTTP on
// its own threads, at most `count` at a time (the rest wait, status 190), and resumes a partial file with Range.
package com.mdroid.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadManager {

	private static final int STATUS_PENDING = 190;
	private static final int STATUS_RUNNING = 192;
	private static final int STATUS_PAUSED = 193;
	private static final int STATUS_WAITING_FOR_NETWORK = 195;
	private static final int STATUS_DELETED = 198;
	private static final int STATUS_SUCCESS = 200;
	private static final int STATUS_BAD_REQUEST = 400;
	private static final int STATUS_FILE_ERROR = 492;
	private static final int STATUS_UNHANDLED_HTTP_CODE = 494;
	private static final int STATUS_HTTP_DATA_ERROR = 495;
	private static final int STATUS_INSUFFICIENT_SPACE = 498;
	private static final int STATUS_DEVICE_NOT_FOUND = 499;

	private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
	private static final Pattern CONTENT_DISPOSITION = Pattern.compile("filename\\s*=\\s*\"?([^\";]+)\"?");
	private static final int TIMEOUT = 20000;
	private static final int UPDATE_INTERVAL = 500;

	private final Context mContext;
	private DownloadListener mListener;
	private int mCount;
	private int mRunning;
	/** 等待和正在下载的任务 */
	private final Map<Long, Task> mTasks = new HashMap<Long, Task>();
	private final LinkedList<Task> mQueue = new LinkedList<Task>();

	public DownloadManager(Context context, int count) {
		mContext = context;
		mCount = count;
	}

	public void setDownloadLinstener(DownloadListener listener) {
		mListener = listener;
	}

	public synchronized void start(DownloadInfo info) {
		if (mTasks.containsKey(info.mId)) {
			return;
		}
		info.mStatus = STATUS_PENDING;
		info.mReason = null;
		Task task = new Task(info);
		mTasks.put(info.mId, task);
		mQueue.add(task);
		schedule();
	}

	/** 暂停, 已下载的部分留着续传 */
	public void stop(long id) {
		cancel(id, STATUS_PAUSED);
	}

	public void stop() {
		Long[] ids;
		synchronized (this) {
			ids = mTasks.keySet().toArray(new Long[mTasks.size()]);
		}
		for (Long id : ids) {
			cancel(id, STATUS_PAUSED);
		}
	}

	/** 取消并删除已下载的部分 */
	public void delete(long id) {
		cancel(id, STATUS_DELETED);
	}

	public synchronized boolean contains(long id) {
		return mTasks.containsKey(id);
	}

	/** 同时下载的个数 */
	public synchronized void setCount(int count) {
		mCount = count;
		schedule();
	}

	private synchronized void schedule() {
		while (mRunning < mCount && !mQueue.isEmpty()) {
			mRunning++;
			mQueue.removeFirst().start();
		}
	}

	private synchronized void finished(Task task) {
		mTasks.remove(task.mInfo.mId);
		mRunning--;
		schedule();
	}

	private void cancel(long id, int status) {
		Task task;
		synchronized (this) {
			task = mTasks.get(id);
			if (task == null) {
				return;
			}
			task.cancel(status);
			if (!mQueue.remove(task)) {
				return; // 正在下载: 由下载线程收尾并回调
			}
			mTasks.remove(id);
		}
		// 回调不在锁内进行, 以免与监听者的锁互相等待
		task.stopped(status, null);
	}

	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static class StopRequest extends Exception {
		final int mStatus;

		StopRequest(int status, String reason) {
			super(reason);
			mStatus = status;
		}
	}

	private class Task extends Thread {
		final DownloadInfo mInfo;
		private volatile int mCancelStatus;
		private volatile HttpURLConnection mConnection;
		private long mStartTime, mStartBytes, mLastTime, mLastBytes;

		Task(DownloadInfo info) {
			super("Download #" + info.mId);
			mInfo = info;
		}

		void cancel(int status) {
			mCancelStatus = status;
			HttpURLConnection conn = mConnection;
			if (conn != null) {
				conn.disconnect();
			}
		}

		@Override
		public void run() {
			mInfo.mStatus = STATUS_RUNNING;
			mListener.onExcute(mInfo);
			int status = STATUS_SUCCESS;
			String reason = null;
			try {
				download();
			} catch (StopRequest e) {
				status = e.mStatus;
				reason = e.getMessage();
			}
			// 下载完成后才到的暂停不算数, 删除总是算数
			if (mCancelStatus == STATUS_DELETED || (mCancelStatus != 0 && status != STATUS_SUCCESS)) {
				status = mCancelStatus;
				reason = null;
			}
			finished(this);
			stopped(status, reason);
		}

		void stopped(int status, String reason) {
			if (status == STATUS_DELETED && !TextUtils.isEmpty(mInfo.mFileName)) {
				new File(mInfo.mFileName).delete();
			}
			if (mStartTime > 0) {
				mInfo.mAverageSpeed = (mInfo.mCurrentBytes - mStartBytes) * 1000
						/ Math.max(1, System.currentTimeMillis() - mStartTime);
			}
			mInfo.mStatus = status;
			mInfo.mReason = reason;
			mListener.onStop(mInfo);
		}

		private void download() throws StopRequest {
			if (mInfo.mUris == null || mInfo.mUris.isEmpty()) {
				throw new StopRequest(STATUS_BAD_REQUEST, "no url");
			}
			File dir = new File(mInfo.mHint);
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new StopRequest(STATUS_DEVICE_NOT_FOUND, "cannot create " + dir);
			}
			StopRequest last = null;
			for (String uri : mInfo.mUris) {
				try {
					fetch(uri, dir);
					return;
				} catch (StopRequest e) {
					last = e;
					// 存储出错时换地址也没用
					if (mCancelStatus != 0 || e.mStatus == STATUS_FILE_ERROR || e.mStatus >= STATUS_INSUFFICIENT_SPACE) {
						break;
					}
				}
			}
			throw last;
		}

		private void fetch(String uri, File dir) throws StopRequest {
			DownloadInfo info = mInfo;
			File file = TextUtils.isEmpty(info.mFileName) ? null : new File(info.mFileName);
			long have = file != null && file.exists() ? file.length() : 0;
			HttpURLConnection conn = null;
			InputStream in = null;
			OutputStream out = null;
			try {
				conn = (HttpURLConnection) new URL(uri).openConnection();
				mConnection = conn;
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				if (have > 0) {
					conn.setRequestProperty("Range", "bytes=" + have + "-");
				}
				int code = conn.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK) {
					have = 0; // 服务器不支持续传, 从头下载
				} else if (code != HttpURLConnection.HTTP_PARTIAL || have == 0) {
					throw new StopRequest(code >= 400 && code < 600 ? code : STATUS_UNHANDLED_HTTP_CODE, "HTTP " + code);
				}
				long length = -1;
				try {
					length = Long.parseLong(conn.getHeaderField("Content-Length"));
				} catch (NumberFormatException e) {
				}
				info.mTotalBytes = length < 0 ? 0 : have + length;
				if (file == null) {
					file = newFile(dir, conn);
					info.mFileName = file.getAbsolutePath();
				}
				if (TextUtils.isEmpty(info.mMimeType)) {
					info.mMimeType = mimeType(file, conn.getContentType());
				}
				if (info.mTotalBytes > 0 && dir.getUsableSpace() < info.mTotalBytes - have) {
					throw new StopRequest(STATUS_INSUFFICIENT_SPACE, "insufficient space");
				}
				try {
					out = new FileOutputStream(file, have > 0);
				} catch (IOException e) {
					throw new StopRequest(STATUS_FILE_ERROR, e.toString());
				}
				info.mCurrentBytes = have;
				info.mStatus = STATUS_RUNNING;
				mStartTime = mLastTime = System.currentTimeMillis();
				mStartBytes = mLastBytes = have;
				mListener.onStart(info);

				in = conn.getInputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					if (mCancelStatus != 0) {
						throw new StopRequest(mCancelStatus, null);
					}
					try {
						out.write(buffer, 0, n);
					} catch (IOException e) {
						throw new StopRequest(dir.getUsableSpace() < buffer.length ? STATUS_INSUFFICIENT_SPACE
								: STATUS_FILE_ERROR, e.toString());
					}
					info.mCurrentBytes += n;
					long now = System.currentTimeMillis();
					if (now - mLastTime >= UPDATE_INTERVAL) {
						info.mSpeed = (info.mCurrentBytes - mLastBytes) * 1000 / (now - mLastTime);
						info.mAverageSpeed = (info.mCurrentBytes - mStartBytes) * 1000 / (now - mStartTime);
						mLastTime = now;
						mLastBytes = info.mCurrentBytes;
						mListener.onUpdate(info);
					}
				}
				if (info.mTotalBytes > 0 && info.mCurrentBytes < info.mTotalBytes) {
					throw new StopRequest(STATUS_HTTP_DATA_ERROR, "connection closed early");
				}
				info.mTotalBytes = info.mCurrentBytes;
			} catch (MalformedURLException e) {
				throw new StopRequest(STATUS_BAD_REQUEST, e.toString());
			} catch (IOException e) {
				throw new StopRequest(isNetworkConnected() ? STATUS_HTTP_DATA_ERROR : STATUS_WAITING_FOR_NETWORK,
						e.toString());
			} finally {
				mConnection = null;
				close(in);
				close(out);
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}

	/** 按 Content-Disposition 或地址的最后一段在 dir 下新建文件, 重名时加 -1, -2 ... */
	private static File newFile(File dir, HttpURLConnection conn) throws StopRequest {
		String name = null;
		String disposition = conn.getHeaderField("Content-Disposition");
		Matcher m = disposition == null ? null : CONTENT_DISPOSITION.matcher(disposition);
		if (m != null && m.find()) {
			name = m.group(1);
		} else {
			name = conn.getURL().getPath();
		}
		name = new File(name.trim()).getName();
		if (name.length() == 0) {
			name = "download";
		}
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		File file = new File(dir, name);
		try {
			for (int i = 1; !file.createNewFile(); i++) {
				file = new File(dir, base + "-" + i + ext);
			}
		} catch (IOException e) {
			throw new StopRequest(STATUS_FILE_ERROR, e.toString());
		}
		return file;
	}

	private static String mimeType(File file, String contentType) {
		if (file.getName().toLowerCase().endsWith(".apk")) {
			return APK_MIME_TYPE;
		}
		if (contentType != null) {
			int semicolon = contentType.indexOf(';');
			String type = (semicolon < 0 ? contentType : contentType.substring(0, semicolon)).trim().toLowerCase();
			if (type.length() > 0) {
				return type;
			}
		}
		return "application/octet-stream";
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
