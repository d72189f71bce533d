/*
 * Declares the engine's input entry points, all native: a lifecycle pair, key and joystick events,
 * per-pointer touches, and the PowerA controller's buttons, axes and connection state.
 */
package com.welnevex.core;

import android.app.Activity;
import android.view.MotionEvent;

/**
 * The engine's input: keys, joystick, touches and the PowerA controller.
 */
class input {

	static native void    init(Activity activity);
	static native void    shutdown();
	static native boolean onKeyDown(int keyCode);
	static native boolean onKeyUp(int keyCode);
	static native void    onJoystickMotion(MotionEvent motionEvent);
	/**
	 * One eventIdx covers every pointer reported from one MotionEvent, so touchMove calls that
	 * share an index belong to a single move.
	 */
	static native void    touchBegin(int eventIdx, int pointerId, float x, float y);
	static native void    touchMove(int eventIdx, int pointerId, float x, float y);
	static native void    touchEnd(int eventIdx, int pointerId, float x, float y);
	static native boolean isTouched();
	static native void    onControllerButtonDown(int controllerCode);
	static native void    onControllerButtonUp(int controllerCode);
	static native void    onControllerAnalog(float leftX, float leftY, float rightX, float rightY,
			float leftTrigger, float rightTrigger, float axis6, float axis7, float axis8);
	static native void    onControllerState(int connection, String name);
}
