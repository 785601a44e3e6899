/*
 * Three shared string constants: ts, oldTime and timestamp.
 */
package com.talvetro.hiledou;

public interface Config {
	public static final String TS = "ts";
	public static final String OLDTIME = "oldTime";
	public static final String TIMESTAMP = "timestamp";
}
