package com.welnevex.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches the game with Robolectric, the host here, does what a GL surface would,
 * pauses, resumes and ends it, and prints what reached the engine. Run it with
 * mvn test -Dtest=RunGame
 */
@RunWith(RobolectricTestRunner.class)
public class RunGame {

	@Test
	public void run() throws Exception {
		ActivityController<therunactivity> controller = Robolectric.buildActivity(therunactivity.class).setup();
		therunactivity activity = controller.get();

		// All of this runs in one GL event, so no other event falls between the surface and its
		// frames.
		GlThread.run(activity, () -> {
			GameRenderer renderer = activity.m_view.mRenderer;
			renderer.onSurfaceCreated(null, null);
			renderer.onSurfaceChanged(null, 1280, 720);
			for (int frame = 0; frame < 3; frame++) {
				renderer.onDrawFrame(null);
			}
		});

		// past the startup sign-in, which online posts two seconds ahead
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		// Drains what the sign-in handed between the main looper and the GL thread.
		GlThread.settle(activity);

		controller.pause();
		controller.resume();
		// Lets pause and resume reach the engine before destroy tears it down.
		GlThread.settle(activity);
		controller.pause().stop().destroy();

		// An empty prefix prints every engine line.
		for (String line : GlThread.engine("")) {
			System.out.println("engine: " + line);
		}
	}
}
