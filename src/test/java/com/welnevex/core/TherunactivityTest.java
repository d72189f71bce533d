/*
 * Builds the activity with Robolectric and follows Android events through GameGLSurfaceView to the
 * engine. The events covered are touches, keys, joystick, BACK, lifecycle calls and PowerA
 * controller callbacks. Each is handed to the GL thread and shows up as an engine log line read
 * back with GlThread.engine. Work can pass between the GL thread and the main looper in either
 * direction, so most tests call settle before reading, and the BACK test idles the looper on its
 * own to see the finish. Event indices are read from the view's static counter at the start of
 * each test, not assumed.
 */
package com.welnevex.core;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.bda.controller.ControllerListener;
import com.bda.controller.StateEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TherunactivityTest {

	ActivityController<therunactivity> m_controller;
	therunactivity                     m_activity;

	@Before
	public void start() {
		m_controller = Robolectric.buildActivity(therunactivity.class).setup();
		m_activity = m_controller.get();
	}

	/**
	 * Builds a touchscreen event from triples of pointer id, x and y; for example (0, 10, 20, 5,
	 * 30, 40) gives pointers with ids 0 and 5.
	 */
	static MotionEvent touch(int action, int... idsAndCoords) {
		int count = idsAndCoords.length / 3;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = idsAndCoords[3 * i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = idsAndCoords[3 * i + 1];
			coords[i].y = idsAndCoords[3 * i + 2];
		}
		return MotionEvent.obtain(0, 0, action, count, props, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	@Test
	public void startShowsTheGameViewAndMakesTheOnlineAgent() {
		ViewGroup content = m_activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof GameGLSurfaceView);
		// The three true flags passed in onCreate appear in the initialize line.
		assertEquals(asList("online.nativeInitialize GooglePlayGames true true true"), GlThread.engine("online."));
	}

	@Test
	public void touchesReachInputWithOneIndexPerEventAndThePointerIds() throws Exception {
		GameGLSurfaceView view = m_activity.m_view;
		// Expected indices are counted from the static counter's value read here.
		int idx = GameGLSurfaceView.s_touchEventIdx;
		// Puts pointer index 1 in the action's index bits, so POINTER_DOWN and POINTER_UP act on
		// the second pointer, id 5.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10, 20));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 0, 10, 20, 5, 30, 40));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 11, 21, 5, 31, 41));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 0, 11, 21, 5, 32, 42));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 12, 22));
		GlThread.settle(m_activity);

		// Each event takes the next index. POINTER_DOWN and POINTER_UP report only the pointer
		// acted on, id 5, while MOVE reports both pointers under the single index idx + 2.
		assertEquals(asList(
				"input.touchBegin " + idx + " 0 10.0 20.0",
				"input.touchBegin " + (idx + 1) + " 5 30.0 40.0",
				"input.touchMove " + (idx + 2) + " 0 11.0 21.0",
				"input.touchMove " + (idx + 2) + " 5 31.0 41.0",
				"input.touchEnd " + (idx + 3) + " 5 32.0 42.0",
				"input.touchEnd " + (idx + 4) + " 0 12.0 22.0"), GlThread.engine("input.touch"));
	}

	@Test
	public void keysButVolumeAndJoystickReachInput() throws Exception {
		m_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		m_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		m_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		m_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		MotionEvent stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0.5f, -0.25f, 0);
		stick.setSource(InputDevice.SOURCE_JOYSTICK);
		m_activity.dispatchGenericMotionEvent(stick);
		GlThread.settle(m_activity);

		// Only KEYCODE_A, code 29, reaches input, because the volume keys are left out. The
		// stick's x and y arrive printed to two decimals.
		assertEquals(asList("input.onKeyDown 29", "input.onKeyUp 29", "input.onJoystickMotion 0.50 -0.25"),
				GlThread.engine("input.on"));
	}

	@Test
	public void backGoesToTheEngineOnceThenToTheActivity() throws Exception {
		GlThread.createSurface(m_activity);
		// BACK down goes to the engine once and the up is swallowed. The engine answers false, but
		// the activity is not finishing yet, because that step is posted to the main looper.
		m_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		m_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		GlThread.run(m_activity, () -> {});
		assertEquals(asList("gamewindow.backButton false"), GlThread.engine("gamewindow.back"));
		assertFalse(m_activity.isFinishing());

		// Running the main looper carries out the posted step, and only then does the activity
		// finish.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(m_activity.isFinishing());
	}

	@Test
	public void pauseAndResumeReachTheEngineOnceEach() throws Exception {
		GlThread.createSurface(m_activity);
		m_controller.pause();
		m_controller.resume();
		GlThread.settle(m_activity);

		// onPause sends pauseGame before the view's pause, and resume sends a single resume.
		assertEquals(asList("gamewindow.init ", "gamewindow.pauseGame", "gamewindow.pause", "gamewindow.resume"),
				GlThread.engine("gamewindow."));
	}

	@Test
	public void controllerKeysSticksAndStateReachInput() throws Exception {
		// mListener is read by reflection so the test can call the controller's listener directly.
		ControllerListener listener = ReflectionHelpers.getField(m_activity.m_view.mPowerAController, "mListener");
		float[] axes = new float[MotionEvent.AXIS_RTRIGGER + 1];
		axes[MotionEvent.AXIS_X] = 0.5f;
		axes[MotionEvent.AXIS_Y] = -0.5f;
		axes[MotionEvent.AXIS_Z] = 0.25f;
		axes[MotionEvent.AXIS_RZ] = -0.25f;
		axes[MotionEvent.AXIS_LTRIGGER] = 1.0f;
		axes[MotionEvent.AXIS_RTRIGGER] = 0.75f;

		// Action 0 is the press and 1 the release here. BUTTON_A is expected as code 0, DPAD_UP as
		// 9 and BUTTON_MODE as -1.
		listener.onKeyEvent(new com.bda.controller.KeyEvent(0, KeyEvent.KEYCODE_BUTTON_A));
		listener.onKeyEvent(new com.bda.controller.KeyEvent(1, KeyEvent.KEYCODE_DPAD_UP));
		listener.onKeyEvent(new com.bda.controller.KeyEvent(0, KeyEvent.KEYCODE_BUTTON_MODE));
		listener.onMotionEvent(new com.bda.controller.MotionEvent(axes));
		listener.onStateEvent(new StateEvent(1, 1));
		listener.onStateEvent(new StateEvent(1, 0));
		GlThread.settle(m_activity);

		// The first six analog values are X, Y, Z, RZ and the two triggers as set above.
		// StateEvent(1, 1) is expected as connection 2 and StateEvent(1, 0) as 0, each with a null
		// name.
		assertEquals(asList("input.onControllerButtonDown 0", "input.onControllerButtonUp 9",
				"input.onControllerButtonDown -1",
				"input.onControllerAnalog 0.50 -0.50 0.25 -0.25 1.00 0.75 0.00 0.00 1.00",
				"input.onControllerState 2 null", "input.onControllerState 0 null"),
				GlThread.engine("input.onController"));
	}
}
