/*
 * Fixed long amounts, one per named action: Regist, Login, Share, Daily and Ad.
 */
package com.jalritec.pianolearn.db;

public class Money {
	public static final long Regist = 50000;
	public static final long Login = 8000;
	public static final long Share = 5000;
	public static final long Daily = 5000;
	public static final long Ad = 2000;
}
