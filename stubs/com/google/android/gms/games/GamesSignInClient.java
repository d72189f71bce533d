/*
 * Stand-in for Google Play Games v2 (a sign-in service): the player is not signed in until
 * signIn(), which succeeds.
 */
package com.google.android.gms.games;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {

	public Task<AuthenticationResult> isAuthenticated() {
		return Tasks.forResult(new AuthenticationResult(s_signedIn));
	}

	public Task<AuthenticationResult> signIn() {
		Log.i(PlayGames.TAG, "signIn");
		s_signedIn = true;
		return Tasks.forResult(new AuthenticationResult(true));
	}

	static volatile boolean s_signedIn = false;
}
