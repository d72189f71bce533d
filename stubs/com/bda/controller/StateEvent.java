/*
 * Stand-in for the PowerA controller SDK (a device): a state event carries the values it is made with.
 */
package com.bda.controller;

public class StateEvent {

	public StateEvent(int state, int action) {
		mState = state;
		mAction = action;
	}

	public int getState() {
		return mState;
	}

	public int getAction() {
		return mAction;
	}

	private final int mState;
	private final int mAction;
}
