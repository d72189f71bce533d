/*
 * Drives the activity's own GameRenderer on its GL thread and reads back, through GlThread.engine,
 * which engine calls it made and in what order. The first surface inits the subsystems, a later
 * surface gives a new context and resize, each frame asks the licence gate, pause and resume act
 * on state, and destroy shuts everything down.
 */
package com.welnevex.core;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameRendererTest {

	ActivityController<therunactivity> m_controller;
	therunactivity                     m_activity;
	GameRenderer                       m_renderer;

	@Before
	public void start() {
		m_controller = Robolectric.buildActivity(therunactivity.class).setup();
		m_activity = m_controller.get();
		m_renderer = m_activity.m_view.mRenderer;
	}

	@Test
	public void firstSurfaceInitsTheSubsystemsAndNoFrameIsDrawnWhileUnlicensed() throws Exception {
		GlThread.createSurface(m_activity);
		// Index 0 is skipped because it is a line logged before the surface. The trailing space in
		// "gamewindow.init " is the empty native-parameter string the activity passes to its view.
		assertEquals(asList("fileloading.init", "input.init", "gamewindow.init "),
				GlThread.engine("").subList(1, 4));
		assertSame(m_activity, sounds.s_activity);

		GlThread.run(m_activity, () -> {
			m_renderer.onSurfaceCreated(null, null);
			m_renderer.onSurfaceChanged(null, 800, 480);
			m_renderer.onDrawFrame(null);
		});
		assertEquals(asList("gamewindow.init ", "gamewindow.newContext", "gamewindow.resize 800 480"),
				GlThread.engine("gamewindow."));
		// There is one gate line and no draw line, because the frame stops when isLicensed answers
		// false.
		assertEquals(asList("gate.isLicensed false"), GlThread.engine("gate."));
	}

	@Test
	public void pauseAndResumeActOnceEachAndOnlyAfterTheFirstSurface() throws Exception {
		GlThread.run(m_activity, () -> {
			m_renderer.pause();
			m_renderer.pauseGame();
			m_renderer.resume();
		});
		// Before the first surface, none of the three calls reaches gamewindow.
		assertEquals(asList(), GlThread.engine("gamewindow."));

		GlThread.createSurface(m_activity);
		// After the surface, resume while running and the repeated pause and resume are ignored,
		// so these five calls give exactly one pause and one resume.
		GlThread.run(m_activity, () -> {
			m_renderer.resume();
			m_renderer.pause();
			m_renderer.pause();
			m_renderer.resume();
			m_renderer.resume();
		});
		assertEquals(asList("gamewindow.init ", "gamewindow.pause", "gamewindow.resume"),
				GlThread.engine("gamewindow."));
	}

	@Test
	public void aTouchDetectorThresholdLeavesTheGLThreadRunningWhileNoDetectorIsKept() throws Exception {
		m_activity.m_view.setTouchDetectorThreshold(70.0f);
		// The frame still reaches the gate after the threshold is set, so the GL thread has kept
		// running.
		GlThread.run(m_activity, () -> m_renderer.onDrawFrame(null));
		assertEquals(asList("gate.isLicensed false"), GlThread.engine("gate."));
	}

	@Test
	public void destroyShutsTheSubsystemsDown() throws Exception {
		GlThread.createSurface(m_activity);
		m_controller.pause().stop().destroy();
		List<String> lines = GlThread.engine("");
		// Compares from the gamewindow shutdown line to the end of the log, so this order must
		// also be the last thing logged.
		assertEquals(asList("gamewindow.shutdown", "fileloading.shutdown", "input.shutdown", "online.nativeShutdown"),
				lines.subList(lines.indexOf("gamewindow.shutdown"), lines.size()));
		assertNull(sounds.s_activity);
	}
}
