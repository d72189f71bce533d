/*
 * Stand-in for Google Play Games v2 (a sign-in service): a submitted score completes with a
 * ScoreSubmissionData; the leaderboards UI is an Intent with an action of this stand-in's own.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {

	public static final String ACTION_LEADERBOARDS = "com.google.android.gms.games.stub.LEADERBOARDS";

	public Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, long score) {
		Log.i(PlayGames.TAG, "submitScoreImmediate " + leaderboardId + " " + score);
		return Tasks.forResult(new ScoreSubmissionData());
	}

	public Task<Intent> getAllLeaderboardsIntent() {
		return Tasks.forResult(new Intent(ACTION_LEADERBOARDS));
	}
}
