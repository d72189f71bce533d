/*
 * Stand-in for the PowerA controller SDK (a device): a key event carries the values it is made with.
 */
package com.bda.controller;

public class KeyEvent {

	public KeyEvent(int action, int keyCode) {
		mAction = action;
		mKeyCode = keyCode;
	}

	public int getKeyCode() {
		return mKeyCode;
	}

	public int getAction() {
		return mAction;
	}

	private final int mAction;
	private final int mKeyCode;
}
