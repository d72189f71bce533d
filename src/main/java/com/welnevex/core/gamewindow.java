package com.welnevex.core;

import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's game window: it owns the GL drawing, the game's pause state and its options.
 */
class gamewindow {

	/**
	 * therunactivity builds its view with empty native parameters.
	 */
	static native void    init(therunactivity activity, GL10 gl, String nativeParams);
	static native void    newContext(GL10 gl);
	static native void    resize(GL10 gl, int width, int height);
	static native void    draw(GL10 gl);
	static native boolean optionsReady();
	static native void    shutdown();
	/**
	 * The renderer calls these only after the first surface, once per change.
	 */
	static native void    pause();
	static native void    resume();
	/**
	 * onPause sends this before the view pauses its GL thread.
	 */
	static native void    pauseGame();
	// true when the engine took BACK
	static native boolean backButton();
	static native void    setOption(int option, boolean enabled);
	static native float   frameTimeMS();
	static native boolean mainMenuActive();
}
