/*
 * Drives the online agent through a Robolectric-built therunactivity and checks what it returns
 * and what it passes on to the engine. start() builds a fresh activity before each test.
 * onRenderer runs a call on the renderer thread through GlThread, and signInAtStartup advances the
 * main looper so the delayed sign-in runs. Results come from two logs that GlThread exposes: the
 * calls the Play Games stubs log under the "PlayGames" tag, and the engine callbacks, matched by a
 * name prefix.
 */
package com.welnevex.online;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.welnevex.core.GlThread;
import com.welnevex.core.therunactivity;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * online as therunactivity creates it and the engine calls it: from the renderer thread where it
 * must ask whether the player is signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

	ActivityController<therunactivity> m_controller;
	therunactivity                     m_activity;

	@Before
	public void start() {
		m_controller = Robolectric.buildActivity(therunactivity.class).setup();
		m_activity = m_controller.get();
	}

	/**
	 * The one-element array lets the lambda hand its value back, and settle is called before the
	 * read so that the returned value is the one the renderer wrote.
	 */
	boolean onRenderer(BooleanSupplier call) throws Exception {
		boolean[] result = new boolean[1];
		GlThread.run(m_activity, () -> result[0] = call.getAsBoolean());
		GlThread.settle(m_activity);
		return result[0];
	}

	// Lets the main looper run past the startup sign-in, which online posts two seconds ahead
	static void signInAtStartup() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
	}

	// The UI that the agent opened, on the main looper, for its result
	void assertStarted(int requestCode, String action) {
		// Idling first runs the intent that was posted to the main looper, so that it has been
		// started before it is read back.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadowOf(m_activity).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		assertEquals(action, started.intent.getAction());
	}

	@Test
	public void onlyTheFirstThreeLaunchesSignInAtStartup() {
		// Launches 1 to 4 expect a prompt count of 1, 2, 3 and 3, so the fourth launch adds no
		// sign-in. The count survives destroying the activity and building a new one.
		for (int launch = 1; launch <= 4; launch++) {
			signInAtStartup();
			assertEquals(Math.min(launch, 3), online.getNumStartupPrompts(0));
			m_controller.pause().stop().destroy();
			start();
		}
		assertEquals(3, GlThread.logged("PlayGames", "signIn").size());
	}

	@Test
	public void loginResultsReachTheEngineOnTheRendererThread() throws Exception {
		// The latch keeps the renderer thread busy, so the login results queue behind it, and none
		// may reach the engine until countDown. socialLogin(0) returns true but adds no engine
		// line, so only 7 and 8 arrive, in call order.
		CountDownLatch hold = new CountDownLatch(1);
		m_activity.postToRenderer(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
		});
		try {
			assertTrue(online.socialLogin(7));
			assertTrue(online.cloudLogin(8));
			assertTrue(online.socialLogin(0));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(asList(), GlThread.engine("online.nativeLogin"));
		} finally {
			hold.countDown();
		}
		GlThread.settle(m_activity);
		assertEquals(asList("online.nativeLoginResult 7 true", "online.nativeLoginResult 8 true"),
				GlThread.engine("online.nativeLogin"));
	}

	@Test
	public void cloudStoresOnlyChangesAndGetTellsWhetherTheValueChanged() throws Exception {
		// Storing the same value again returns false and reports nothing. Of the two gets, the
		// first reports the value as changed and the second does not.
		assertTrue(online.store("level", "3", 5));
		GlThread.settle(m_activity);
		assertFalse(online.store("level", "3", 6));
		assertTrue(online.get("level", 7));
		GlThread.settle(m_activity);
		assertTrue(online.get("level", 8));
		GlThread.settle(m_activity);

		assertEquals(asList("online.nativeOnStoreSuccess 5 level",
				"online.nativeOnGetSuccess 7 level placeholder_value true",
				"online.nativeOnGetSuccess 8 level placeholder_value false"), GlThread.engine("online.nativeOn"));
	}

	@Test
	public void scoresGoToTheRenamedLeaderboardAndItsUIOpens() throws Exception {
		online.renameLeaderboard("best", "board_best");
		// A score is refused before sign-in, and also from the test thread after sign-in; only the
		// renderer-thread call succeeds, and it is logged under the renamed id.
		assertFalse(onRenderer(() -> online.submitScore("best", 1200, "1200", 9)));
		signInAtStartup();
		assertFalse(online.submitScore("best", 1200, "1200", 9));
		assertTrue(onRenderer(() -> online.submitScore("best", 1200, "1200", 9)));

		assertEquals(asList("submitScoreImmediate board_best 1200"), GlThread.logged("PlayGames", "submit"));
		assertEquals(asList("online.nativeOnSubmitScoreSuccess 9"), GlThread.engine("online.nativeOnSubmit"));

		assertTrue(online.openLeaderboardsUI());
		assertStarted(9004, LeaderboardsClient.ACTION_LEADERBOARDS);
		// The leaderboards request code 9004 is not claimed as a handled result.
		assertFalse(online.handleActivityResult(9004, Activity.RESULT_OK, null));
	}

	@Test
	public void achievementsUnlockTheRenamedIDAndTheirUIOpens() throws Exception {
		online.renameAchievement("first_win", "ach_first");
		// getOKAchievementID returns the last number given, including 0.
		online.nameAchievement("first_win", 0);
		assertEquals(0, online.getOKAchievementID("first_win"));
		online.nameAchievement("first_win", 12);
		assertEquals(12, online.getOKAchievementID("first_win"));
		signInAtStartup();
		// Progress 50 unlocks nothing and 100 unlocks once, but the engine is told that both
		// updates succeeded.
		assertTrue(onRenderer(() -> online.updateAchievement("first_win", 50, 10)));
		assertTrue(onRenderer(() -> online.updateAchievement("first_win", 100, 11)));

		assertEquals(asList("unlockImmediate ach_first"), GlThread.logged("PlayGames", "unlock"));
		assertEquals(asList("online.nativeOnUpdateAchievementSuccess 10", "online.nativeOnUpdateAchievementSuccess 11"),
				GlThread.engine("online.nativeOnUpdate"));

		assertTrue(online.openAchievementsUI());
		assertStarted(9003, AchievementsClient.ACTION_ACHIEVEMENTS);
	}

	/**
	 * Every entry point must return false; this is checked both with no agent and with all
	 * features off.
	 */
	void assertEntryPointsRefuse() throws Exception {
		assertFalse(online.cloudLogin(1));
		assertFalse(online.cloudIsLoggedIn());
		assertFalse(online.socialIsLoggedIn());
		assertFalse(online.store("k", "v", 1));
		assertFalse(online.get("k", 1));
		assertFalse(online.openLeaderboardsUI());
		assertFalse(online.openAchievementsUI());
		assertFalse(onRenderer(() -> online.submitScore("best", 1, "1", 1)));
		assertFalse(onRenderer(() -> online.updateAchievement("first_win", 1, 1)));
	}

	@Test
	public void entryPointsRefuseBeforeTheAgentAndWithTheirFeatureDisabled() throws Exception {
		// After shutdown there is no agent, so even social login and result handling refuse.
		online.shutdown();
		assertFalse(online.socialLogin(1));
		assertFalse(online.handleActivityResult(9003, Activity.RESULT_OK, null));
		assertEntryPointsRefuse();

		online.createOnlineAgent(m_activity, false, false, false);
		assertEntryPointsRefuse();

		// With only the second flag set, the startup sign-in makes socialIsLoggedIn true on the
		// renderer thread.
		online.createOnlineAgent(m_activity, false, true, false);
		signInAtStartup();
		assertTrue(onRenderer(online::socialIsLoggedIn));
	}
}
