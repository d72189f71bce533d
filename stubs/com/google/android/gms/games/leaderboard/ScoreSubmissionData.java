/*
 * Stand-in for Google Play Games v2 (a sign-in service): the score that a submission recorded.
 */
package com.google.android.gms.games.leaderboard;

public class ScoreSubmissionData {

	public ScoreSubmissionData(String leaderboardId, long score) {
		mLeaderboardId = leaderboardId;
		mScore = score;
	}

	final String mLeaderboardId;
	final long   mScore;
}
