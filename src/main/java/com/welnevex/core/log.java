package com.welnevex.core;

import android.util.Log;

/**
 * The game's log, written to android.util.Log under one tag.
 */
class log {

	static final String s_tag = "oyk";

	/**
	 * print logs at INFO and info at DEBUG. Every level uses the one tag.
	 */
	static void print(String s)   { Log.i(s_tag, s); }
	static void info(String s)    { Log.d(s_tag, s); }
	static void warning(String s) { Log.w(s_tag, s); }
	static void error(String s)   { Log.e(s_tag, s); }
}
