package com.welnevex.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLog;

/**
 * What a run needs of the host: work on the GL thread, the main looper, and what the engine got.
 */
public class GlThread {

	// Runs r on the activity's GL thread, after all that is queued there, and waits for it
	public static void run(therunactivity activity, Runnable r) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// queueEvent runs events in order, so r runs after everything queued before it.
		activity.postToRenderer(() -> {
			r.run();
			done.countDown();
		});
		// The timeout turns a stopped GL thread into a failure instead of a hang.
		if (!done.await(10, TimeUnit.SECONDS)) {
			throw new AssertionError("the GL thread did not run");
		}
	}

	// Lets the GL thread and the main looper finish what they hand each other
	public static void settle(therunactivity activity) throws InterruptedException {
		// Work the GL thread posts to the main looper runs at idle, and what that posts back runs
		// in the last pass.
		run(activity, () -> {});
		shadowOf(Looper.getMainLooper()).idle();
		run(activity, () -> {});
	}

	// A surface's part: the renderer's first onSurfaceCreated, on the GL thread
	public static void createSurface(therunactivity activity) throws InterruptedException {
		// Only onSurfaceCreated: no size is set and no frame is drawn.
		run(activity, () -> activity.m_view.mRenderer.onSurfaceCreated(null, null));
	}

	// The lines logged under tag that start with prefix
	public static List<String> logged(String tag, String prefix) {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.startsWith(prefix)) {
				lines.add(item.msg);
			}
		}
		return lines;
	}

	// The lines that the engine stand-in logged, those that start with prefix
	public static List<String> engine(String prefix) {
		return logged("engine", prefix);
	}
}
