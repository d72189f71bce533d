package com.welnevex.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.welnevex.online.online;

/**
 * The game's activity: it owns the GL view and hands it the lifecycle, keys and joystick. BACK is
 * left to the engine first; GameRenderer calls onBackPressed when the engine does not take it.
 */
public class therunactivity extends Activity {

	static {
		// Runs on first use of the class, before any native method can be called.
		System.loadLibrary("game");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The no-argument Handler binds to the looper of the thread that builds it, here the main
		// thread.
		m_handler = new Handler();

		// RGB 888, no alpha, 24 bit depth, no native parameters
		m_view = new GameGLSurfaceView(this, 8, 8, 8, 0, 24, "");
		setContentView(m_view);

		// The online agent is made after the view is set, so the view exists when online starts.
		online.createOnlineAgent(this, true, true, true);
	}

	public Handler getHandler() {
		return m_handler;
	}

	// Runs r on the GL thread
	public void postToRenderer(Runnable r) {
		m_view.queueEvent(r);
	}

	public void onSlowdown() {
		m_view.enableSlowdownMode();
	}

	// The view is not focusable, so keys reach the activity and are handed on from here
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only the first down of a held BACK reaches the engine.
			if (event.getRepeatCount() == 0) {
				m_view.backButton();
			}
			// BACK is always consumed here; finishing happens only through GameRenderer's
			// onBackPressed.
			return true;
		}
		// Keys the view declines, such as volume, get the activity's default handling.
		return m_view.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The BACK up is consumed too, so default handling never sees half of the press.
			return true;
		}
		return m_view.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// All SOURCE_JOYSTICK bits must be set; a partial match is passed to super.
		if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
			return m_view.onJoystickMotion(event);
		}
		return super.onGenericMotionEvent(event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The engine gets pauseGame while the GL thread still runs, then pause once the view
		// pauses it.
		m_view.pauseGame();
		m_view.onPause();
		online.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_view.onResume();
		online.onResume();
	}

	@Override
	protected void onDestroy() {
		// The view shuts the engine down before online does.
		m_view.onDestroy();
		online.shutdown();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		online.handleActivityResult(requestCode, resultCode, data);
	}

	Handler           m_handler;
	GameGLSurfaceView m_view;
}
