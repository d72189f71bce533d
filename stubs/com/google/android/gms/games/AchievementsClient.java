/*
 * Stand-in for Google Play Games v2 (a sign-in service): an unlock is logged and completes; the
 * achievements UI is an Intent with an action of this stand-in's own.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {

	public static final String ACTION_ACHIEVEMENTS = "com.google.android.gms.games.stub.ACHIEVEMENTS";

	public Task<Void> unlockImmediate(String achievementId) {
		Log.i(PlayGames.TAG, "unlockImmediate " + achievementId);
		return Tasks.forResult(null);
	}

	public Task<Intent> getAchievementsIntent() {
		return Tasks.forResult(new Intent(ACTION_ACHIEVEMENTS));
	}
}
