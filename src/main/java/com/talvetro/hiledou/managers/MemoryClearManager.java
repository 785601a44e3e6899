package com.talvetro.hiledou.managers;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 内存清理: kills the processes of other apps that are neither in the foreground nor visible.
 * This app itself is never killed.
 */
public class MemoryClearManager {

	private ActivityManager mActivityManager;
	private String mPackageName;
	/** 上次清理的包 */
	private final List<String> mKilled = new ArrayList<String>();

	public MemoryClearManager(Context context) {
		mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		mPackageName = context.getPackageName();
	}

	/**
	 * Runs on a worker thread. Remembers the packages it killed for killProcessAfter.
	 */
	public synchronized void killBackgroundProcesses() {
		mKilled.clear();
		List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();
		if (processes == null) {
			return;
		}
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			if (info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
				continue;
			}
			for (String pkg : info.pkgList) {
				if (!pkg.equals(mPackageName) && !mKilled.contains(pkg)) {
					mActivityManager.killBackgroundProcesses(pkg);
					mKilled.add(pkg);
				}
			}
		}
	}

	/**
	 * After a clean-up: kills the cleaned packages once more, for the processes that restarted
	 * themselves at once (sticky services), then forgets them.
	 */
	public synchronized void killProcessAfter() {
		for (String pkg : mKilled) {
			mActivityManager.killBackgroundProcesses(pkg);
		}
		mKilled.clear();
	}
}
