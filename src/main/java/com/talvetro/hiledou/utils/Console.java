/*
 * Wraps android.util.Log and Toast behind one global switch. Every log call ends in log(level,
 * namespace, message), which prints only when the static debug value allows that level. Calls
 * without a namespace take one from the calling class through a stack trace, and poke logs the
 * caller's class, method and line at verbose level.
 */
package com.talvetro.hiledou.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * @name 自定义Log
 * 
 */
public final class Console {
	private static final String TAG = Console.class.getSimpleName();
	/**
	 * 以级别为 e 的形式输出LOG
	 * */
	public static final int ERROR = 53;
	/**
	 * 以级别为 w 的形式输出LOG
	 * */
	public static final int WARNING = 54;
	/**
	 * 以级别为 i 的形式输出LOG
	 * */
	public static final int INFO = 55;
	/**
	 * 以级别为 d 的形式输出LOG
	 * */
	public static final int DEBUG = 52;
	/**
	 * 以级别为 v 的形式输出LOG
	 * */
	public static final int VERBOSE = 51;

	/**
	 * 0 silences everything, 1 allows only ERROR, and 2 or more allows every level; printLog only
	 * ever sets 0 or 2.
	 */
	public static int debug = 0;// 2:all, 1:error, 0:none

	/**
	 * 控制台日志输出开关,给一个布尔类型 来确定log输出是否开启
	 * */
	public static final void printLog(boolean log) {
		if (log) {
			debug = 2;
		} else {
			debug = 0;
		}
	}

	public static final void debug(final Object object) {
		log(DEBUG, object.toString());
	}

	public static final void error(final Object object) {
		log(ERROR, object.toString());
	}

	public static final void info(final Object object) {
		log(INFO, object.toString());
	}

	public static final void warn(final Object object) {
		log(WARNING, object.toString());
	}

	public static final void log(final String message) {
		log(DEBUG, getCallerName(), message);
	}

	public static final void log(final Object object) {
		log(object.toString());
	}

	public static final void log(final String ns, final String message) {
		log(DEBUG, ns, message);
	}

	public static final void log(final int level, final String message) {
		log(level, getCallerName(), message);
	}

	public static final void log(final int level, final String namespace,
			final String message) {
		// A level value that matches none of the five constants falls to default and prints
		// nothing.
		switch (level) {
		case ERROR:
			if (debug > 0) {
				Log.e(namespace, message);
			}
			break;
		case WARNING:
			if (debug > 1) {
				Log.w(namespace, message);
			}
			break;
		case INFO:
			if (debug > 1) {
				Log.i(namespace, message);
			}
			break;
		case DEBUG:
			if (debug > 1) {
				Log.d(namespace, message);
			}
			break;
		case VERBOSE:
			if (debug > 1) {
				Log.v(namespace, message);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 在屏幕上弹出一个tips
	 * 
	 * @param context
	 *            上下文
	 * @param message
	 *            信息
	 * */
	public static final void echo(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	private final static String MASK = "com.talvetro.hiledou";

	public static final void poke() {
		if (debug > 1) {
			// Frame 1 of a new stack trace is the method that called poke; removing MASK turns
			// com.talvetro.hiledou.utils.Foo into .utils.Foo.
			StackTraceElement[] ste = new Throwable().getStackTrace();
			log(Console.VERBOSE, ste[1].getClassName().replace(MASK, ""), ste[1]
					.getMethodName()
					+ ":" + ste[1].getLineNumber());
		}
	}

	public static final void poke(Object obj) {
		if (debug > 1) {
			StackTraceElement[] ste = new Throwable().getStackTrace();
			if (obj == null) {
				log(Console.VERBOSE, ste[1].getClassName().replace(MASK, "")
						+ ":" + ste[1].getMethodName() + ":"
						+ ste[1].getLineNumber(), "(null)");
			} else {
				log(Console.VERBOSE, ste[1].getClassName().replace(MASK, "")
						+ ":" + ste[1].getMethodName() + ":"
						+ ste[1].getLineNumber(), obj.toString());
			}
		}
	}

	public static String getCallerName() {
		// Frame 0 is this method and frame 1 is the log overload that called it, so frame 2 is
		// whatever called that overload. When debug is below 2 the fixed TAG is returned without
		// building a stack trace.
		return debug > 1 ? new Throwable().getStackTrace()[2].getClassName()
				.replace(MASK, "") : TAG;
	}
}
