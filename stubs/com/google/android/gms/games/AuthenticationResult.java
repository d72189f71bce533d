/*
 * Stand-in for Google Play Games v2 (a sign-in service): the outcome of a sign-in check.
 */
package com.google.android.gms.games;

public class AuthenticationResult {

	AuthenticationResult(boolean authenticated) {
		mAuthenticated = authenticated;
	}

	public boolean isAuthenticated() {
		return mAuthenticated;
	}

	private final boolean mAuthenticated;
}
