/*
 * Stand-in for Google Play Games v2 (a sign-in service), which no registry here serves. Each call
 * that would reach the service is written to android.util.Log under the tag "PlayGames".
 */
package com.google.android.gms.games;

import android.content.Context;
import android.util.Log;

public final class PlayGamesSdk {

	// A new session: the player is not signed in until signIn()
	public static void initialize(Context context) {
		Log.i(PlayGames.TAG, "initialize");
		GamesSignInClient.s_signedIn = false;
	}
}
