package com.welnevex.core;

import android.app.Activity;

/**
 * The engine's file loading, handed the activity whose assets it reads.
 */
class fileloading {

	/**
	 * The renderer's first surface calls this first, before input.init and gamewindow.init.
	 */
	static native void init(Activity activity);
	static native void shutdown();
}
