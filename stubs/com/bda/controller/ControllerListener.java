/*
 * Stand-in for the PowerA controller SDK (a device): what a controller hands its listener.
 */
package com.bda.controller;

public interface ControllerListener {

	void onKeyEvent(KeyEvent event);

	void onMotionEvent(MotionEvent event);

	void onStateEvent(StateEvent event);
}
