/*
 * Stand-in for Google Play Games v2 (a sign-in service): unlocks are logged; the achievements UI
 * is an Intent with an action of this stand-in's own.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {

	public static final String ACTION_ACHIEVEMENTS = "com.google.android.gms.games.stub.ACHIEVEMENTS";

	public void unlock(String achievementId) {
		Log.i(PlayGames.TAG, "unlock " + achievementId);
	}

	public Task<Intent> getAchievementsIntent() {
		return Tasks.forResult(new Intent(ACTION_ACHIEVEMENTS));
	}
}
