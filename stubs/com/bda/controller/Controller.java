/*
 * Stand-in for the PowerA controller SDK (a device), which no registry here serves. No controller
 * is attached: the Controller keeps the listener it is given and sends nothing by itself.
 */
package com.bda.controller;

import android.content.Context;
import android.os.Handler;

public class Controller {

	public static Controller getInstance(Context context) {
		return new Controller();
	}

	public void init() {
	}

	public void setListener(ControllerListener listener, Handler handler) {
		mListener = listener;
	}

	public void exit() {
		mListener = null;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	// No controller is attached, so every state reads 0
	public int getState(int state) {
		return 0;
	}

	ControllerListener mListener;
}
