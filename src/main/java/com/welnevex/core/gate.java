package com.welnevex.core;

/**
 * The licence check, asked every frame. Its answer comes from the engine.
 */
class gate {

	/**
	 * While this answers false, the renderer draws no frame.
	 */
	static native boolean isLicensed();
}
