/*
 * Stand-in for Google Play Games v2 (a sign-in service): the clients of an activity.
 */
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {

	static final String TAG = "PlayGames";

	public static GamesSignInClient getGamesSignInClient(Activity activity) {
		return new GamesSignInClient();
	}

	public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
		return new LeaderboardsClient();
	}

	public static AchievementsClient getAchievementsClient(Activity activity) {
		return new AchievementsClient();
	}
}
