/*
 * Stand-in for Google Play Games v2 (a sign-in service): what a score submission completes with.
 * The game reads nothing of it.
 */
package com.google.android.gms.games.leaderboard;

public class ScoreSubmissionData {
}
