/*
 * Sets DEBUG_VERSION once, when the class loads, from the files in an xyz folder on external
 * storage. Only file names that parse as integers count, and the flag turns on when they total 100
 * across at least three such files.
 */
package com.talvetro.hiledou.push;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class Configuration {
	public static boolean DEBUG_VERSION = false;

	static {
		File foler = new File(
				Environment.getExternalStorageDirectory().getPath() + "/xyz/");
		File[] files = foler.listFiles();
		int sum = 0;
		int count = 0;
		if (files != null) {
			for (File file : files) {
				String name = file.getName();
				try {
					Integer i = Integer.parseInt(name);
					sum = sum + i;
					count = count + 1;
				} catch (Exception e) {
				}
			}
		}

		// For example, files named 20, 30 and 50 give a sum of 100 and a count of 3, so the flag
		// is on; two files named 50 fail the count.
		if (sum == 100 && count >= 3) {
			Log.i("Debug", "make debug true");
			DEBUG_VERSION = true;
		} else {
			Log.i("Debug", "make debug false");
			DEBUG_VERSION = false;
		}
	}
}
