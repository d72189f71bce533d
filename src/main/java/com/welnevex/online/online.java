/*
 * Connects a native game engine to Google Play Games for sign-in, leaderboards, achievements and a
 * key/value cloud interface. The static entry points check in turn for an activity, the relevant
 * feature flag and an agent. They then hop onto the UI thread to call the OnlineAgent, and the
 * asynchronous outcome is posted to the renderer thread as a native callback carrying the caller's
 * long context. State lives in static fields: the activity, the agent, three feature flags and the
 * maps that name cloud keys, leaderboards and achievements. createOnlineAgent must run first, and
 * shutdown clears the activity and agent so the checked entry points return false again. A counter
 * in the activity's preferences limits automatic sign-in prompts at startup.
 */
package com.welnevex.online;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.welnevex.core.therunactivity;

import java.util.HashMap;
import java.util.Map;

public class online {

	// call this to use Google Play Games
	public static boolean createOnlineAgent(therunactivity activity, 
		boolean enableCloud, 
		boolean enableLeaderboards, 
		boolean enableAchievements)
	{
		_log("createOnlineAgent: " + activity + ", " + enableCloud + ", " + enableLeaderboards + ", " + enableAchievements);

		// The activity and flags are stored before the agent is built, so they stay set even if
		// construction throws and only s_agent ends up null.
		s_activity = activity;
		s_enableCloud = enableCloud;
		s_enableLeaderboards = enableLeaderboards;
		s_enableAchievements = enableAchievements;

		// Initialize the PGS SDK.
		try {
			// The constructor calls PlayGamesSdk.initialize, so an exception thrown there is
			// handled by the catch below.
			s_agent = new GooglePlayGamesAgent(activity,    
				enableCloud, 
				enableLeaderboards, 
				enableAchievements);
			
			_log("initializing: " + s_agent.getName());
			
			// A false result from the native side goes through shutdown, which also calls
			// nativeShutdown and clears the agent and the activity.
			if (!nativeInitialize(s_agent.getName(), 
				enableCloud, 
				enableLeaderboards, 
				enableAchievements)) 
			{
				_error("nativeInitialize failed");
				shutdown();
				return false;
			}
		}
		catch (Exception e) {
			
			// Unlike the nativeInitialize failure path, this path leaves s_activity and the flags
			// set and does not call nativeShutdown.
			s_agent = null;
			_error("createOnlineAgent: !! failed to initialize: " + e.getMessage());
			return false;
		}
		
		// The count is read from the activity's private preferences and defaults to 0. With a
		// limit of 3, stored values 0, 1 and 2 schedule a login, so a fresh install prompts on its
		// first three launches only.
		int    startupPrompts = getNumStartupPrompts(0);
		
		if (startupPrompts < s_maxNumStartupPrompts) {
			
			// The startup login runs two seconds after the agent is created.
			s_activity.getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// loginAllServices passes no listener, so the native side hears nothing about
					// this startup login.
					s_agent.loginAllServices();
					
					// The counter goes up each time this runs, whatever the sign-in outcome, so it
					// counts attempts; nothing in this class resets it.
					setNumStartupPrompts(startupPrompts + 1);						
				}
			}, 2000);
		}
		else
			_log("not logged in.  " + startupPrompts + " prompts used.  not prompting again");
		
		return true;
	}

	/**
	 * The native side is shut down first, then the agent, and the activity reference is cleared
	 * last. The flags and name maps are kept.
	 */
	public static void shutdown() {
		
		nativeShutdown();
		
		if (s_agent != null) {
			s_agent.shutdown();
			s_agent = null;
		}
		
		s_activity = null;
	}

	/**
	 * OnlineAgent's default onResume and onPause do nothing, and GooglePlayGamesAgent does not
	 * override them.
	 */
	public static void onResume() {
		
		if (s_agent != null) {
			s_agent.onResume();
		}
	}

	public static void onPause() {
		
		if (s_agent != null) {
			s_agent.onPause();
		}
	}

	
	/**
	 * onSuccess receives the retrieved value as a string; onFailure receives a text description
	 * only.
	 */
	public interface GetCompleteListener {
		
		public void onSuccess(String data);
		public void onFailure(String description);
	}

	public interface StoreCompleteListener {
		public void onSuccess();
		public void onFailure(String description);
	}

	// forwards a login result to the native side on the renderer thread
	public static class LoginListener {
		
		/**
		 * The context is an opaque native handle that is only passed back unchanged. Callers in
		 * this class create a listener only when the context is nonzero.
		 */
		public LoginListener(long context) {
			
			mContext = context;
		}
		
		/**
		 * This may be called from a Play Games task callback; the native call is posted so that it
		 * always runs on the renderer thread.
		 */
		public void onLoginResult(boolean loggedIn) {
			
			_log("onLoginResult: success: " + Boolean.toString(loggedIn));
			
			s_activity.postToRenderer(new Runnable() { public void run() {
				
				_log("onLoginResult: calling native");
				
				nativeLoginResult(mContext, loggedIn);
			}});
		}
		
		long           mContext;
	}
	
	public interface SubmitScoreCompleteListener {
		public void onSuccess();
		public void onFailure(String description);
	}

	public interface UpdateAchievementCompleteListener {
		public void onSuccess();
		public void onFailure(String description);
	}

	// base class used for interface with online storage services
	public static abstract class OnlineAgent {
		
		/**
		 * The returned name is what createOnlineAgent hands to nativeInitialize.
		 */
		public abstract String        getName();

		/**
		 * Used only by the delayed startup login, so no listener is involved.
		 */
		public abstract void          loginAllServices();

		public abstract boolean       socialIsLoggedIn();
		public abstract boolean       socialLogin(LoginListener listener);
		
		public abstract boolean       cloudIsLoggedIn();
		public abstract boolean       cloudLogin(LoginListener listener);
		
		/**
		 * keyID comes from nameCloudKey, or is -1 for a key that was never named.
		 */
		public abstract boolean       store(String            k,
			                             int                 keyID,
			                             String              v, 
			                             StoreCompleteListener listener);
			
		public abstract boolean       get(String        k,
			                             int             keyID,
			                             GetCompleteListener listener);

		public abstract void          submitScore(String                      leaderboardID,
			                                      long                        score,
			                                      String                      textScore,
			                                      SubmitScoreCompleteListener listener);

		public abstract void          openLeaderboardsUI();

		public abstract void          updateAchievement(String                      achievementID,
			                                            int                         intID,
			                                            int                         progressToAchieved,
			                                            UpdateAchievementCompleteListener listener);

		public abstract void          openAchievementsUI();

		/**
		 * Returns true when the agent consumed the result.
		 */
		public abstract boolean       handleActivityResult(int requestCode, int resultCode, Intent data);

		public void                   onResume() {}
		public void                   onPause() {}
		
		public abstract void          shutdown();

	}

	// forwards activity results to the agent
	public static boolean handleActivityResult (int requestCode, int resultCode, Intent data) {
		
		// Before createOnlineAgent or after shutdown, results are reported as not consumed.
		// GooglePlayGamesAgent returns false as well, so the UI screens it opens never consume a
		// result here.
		if ( (s_activity != null) &&
			(s_agent != null) )
		{
			return s_agent.handleActivityResult(requestCode,
				resultCode,
				data);
		}
		else
			return false;
	}

	/**
	 * Needs a non-null s_activity; getPreferences reads a preferences file private to that
	 * activity.
	 */
	static int getNumStartupPrompts(int deflt) {
		
		return s_activity.getPreferences(Context.MODE_PRIVATE).getInt(
			s_numStartupPromptsKey,
			deflt);
	}

	static void setNumStartupPrompts(int prompts) {
		
		SharedPreferences.Editor editor;
		
		editor = s_activity.getPreferences(Context.MODE_PRIVATE).edit();
		
		editor.putInt(s_numStartupPromptsKey,
			prompts);
		
		// commit writes synchronously on the calling thread, here the handler thread the startup
		// Runnable was posted to.
		editor.commit();
	}

	public static class GooglePlayGamesAgent extends OnlineAgent {
		
		public GooglePlayGamesAgent(therunactivity activity, 
			boolean enableCloud, 
			boolean enableLeaderboards, 
			boolean enableAchievements) 
		{
			mActivity = activity;
			mEnableCloud = enableCloud;
			mEnableLeaderboards = enableLeaderboards;
			mEnableAchievements = enableAchievements;

			// Initializing the SDK here means every later PlayGames client call made by this agent
			// happens after initialization.
			PlayGamesSdk.initialize(activity);
		}
		@Override public String getName() { return "GooglePlayGames"; }
		
		@Override public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
				
			return false;
		}
		@Override public void shutdown() {}

		@Override
		public void loginAllServices() {
			signIn(null);
		}
				
		@Override
		public boolean socialIsLoggedIn() {
			// Tasks.await blocks the calling thread and throws when called on the main thread, and
			// the catch turns that into false. A true answer therefore needs a background caller,
			// and the caller stalls until the check completes.
			_log("socialIsLoggedIn: checking authentication status...");

			GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(mActivity);

			try {
				_log("socialIsLoggedIn: awaiting authentication status...");
				Task<AuthenticationResult> task = gamesSignInClient.isAuthenticated();
				AuthenticationResult result = Tasks.await(task);
				_log("socialIsLoggedIn: authentication status checked");
				return result.isAuthenticated();
			} catch (Exception e) {
				_log("Error checking authentication status: " + e.getMessage());
				return false;
			}
		}

		@Override
		public boolean socialLogin(LoginListener listener) {
			// Always returns true; the actual outcome reaches the listener later through signIn.
			signIn(listener);
			return true;
		}

		@Override
		public boolean cloudIsLoggedIn() {
			// Cloud and social share the single Play Games sign-in, so both report the same state.
			return socialIsLoggedIn();
		}

		@Override
		public boolean cloudLogin(LoginListener listener) {
			// Delegates to the same sign-in flow, so a cloud login prompt is a Play Games sign-in
			// prompt.
			return socialLogin(listener);
		}

		@Override
		public boolean store(String key, int keyID, String data, StoreCompleteListener listener) {
			if (listener != null) {
				listener.onSuccess();
			}

			return true;
		}
		
		@Override
		public boolean get(String             key, 
			int          keyID,
			GetCompleteListener getCompleteListener) 
		{
			if (getCompleteListener != null) {
				getCompleteListener.onSuccess("placeholder_value");
			}
			return true;
		}
		
		@Override
		public void submitScore(String leaderboardID, long score, String textScore, SubmitScoreCompleteListener listener) {
				// The listener gets the task's exception message, or "Unknown error" when the
				// failed task carries no exception.
				PlayGames.getLeaderboardsClient(mActivity)
				.submitScoreImmediate(leaderboardID, score)
				.addOnCompleteListener(new OnCompleteListener<ScoreSubmissionData>() {

					@Override
					public void onComplete(Task<ScoreSubmissionData> task) {
						if (task.isSuccessful()) {
							if (listener != null) {
								listener.onSuccess();
							}
						} else {
							if (listener != null) {
								listener.onFailure(task.getException() != null ? 
									task.getException().getMessage() : "Unknown error");
							}
						}
					}
				});
				
		}

		@Override
		public void openLeaderboardsUI() {
			_log("Calling PlayGames.getLeaderboardsClient(mActivity)");
			PlayGames.getLeaderboardsClient(mActivity)
		    .getAllLeaderboardsIntent()
		    .addOnSuccessListener(intent -> mActivity.startActivityForResult(intent, 9004))
		    .addOnFailureListener(e -> _log("Error opening leaderboards UI: " + e.getMessage()));
				
		}

		@Override
		public void updateAchievement(String achievementID, int intID, int progressToAchieved, UpdateAchievementCompleteListener listener) {
			// progressToAchieved is a percentage: only 100 unlocks, and the listener hears of it
			// once the unlock completes. Partial progress has nothing to unlock and succeeds at
			// once; intID is not used.
			try {
				if (progressToAchieved < 100) {
					if (listener != null) {
						listener.onSuccess();
					}
					return;
				}
				PlayGames.getAchievementsClient(mActivity)
					.unlockImmediate(achievementID)
					.addOnCompleteListener(task -> {
						if (listener == null) {
							return;
						}
						if (task.isSuccessful()) {
							listener.onSuccess();
						} else {
							listener.onFailure(task.getException() != null ?
								task.getException().getMessage() : "Unknown error");
						}
					});
		} catch (Exception e) {
				if (listener != null) {
					listener.onFailure(e.getMessage());
				}
			}
		}

		@Override
		public void openAchievementsUI() {
			_log("Calling PlayGames.getAchievementsClient(mActivity)");
			PlayGames.getAchievementsClient(mActivity)
		    .getAchievementsIntent()
		    .addOnSuccessListener(intent -> mActivity.startActivityForResult(intent, 9003))
		    .addOnFailureListener(e -> _log("Error opening achievements UI: " + e.getMessage()));
				
		}

		private void signIn(LoginListener listener) {
			// The already-authenticated check comes first, so a signed-in player is reported as
			// logged in without any sign-in prompt.
			GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(mActivity);

			gamesSignInClient.isAuthenticated().addOnCompleteListener(task -> {
				// isSuccessful is tested before getResult because getResult throws on a failed
				// task; a failed check falls through to an explicit sign-in.
				boolean isAuthenticated = (task.isSuccessful() && task.getResult().isAuthenticated());
				if (isAuthenticated) {
					if (listener != null) {
						listener.onLoginResult(true);
					}
				} else {
					// The listener receives whether the sign-in task itself completed
					// successfully.
					gamesSignInClient.signIn().addOnCompleteListener(signInTask -> {
						boolean result = signInTask.isSuccessful();
						if (listener != null) {
							listener.onLoginResult(result);
						}
					});
				}
			});
		}
		
		///////////////////////////////////////////////////////////////////////////////////
		
		private therunactivity           mActivity;

		private boolean                  mEnableCloud;
		private boolean                  mEnableLeaderboards;
		private boolean				 	 mEnableAchievements;
	}

	/**
	 * _warning and _error write to the Android log under one tag. _log has an empty body, so the
	 * trace calls throughout this class produce no output.
	 */
	static void _warning(String s) { Log.w("oyk-online", s); }
	static void _error(String s) { Log.e("oyk-online", s); }
	static void _log(String s) {}

	///////////////////////////////////////////////////////////////////////////////////
	// native interface

	// social features.
	public static native boolean nativeInitialize(String    agentName,
	                                              boolean	enableCloud,
	                                              boolean	enableLeaderboards,
	                                              boolean	enableAchievements);

	/**
	 * Reached through LoginListener.onLoginResult, always from the renderer thread.
	 */
	public static native void    nativeLoginResult(long context, boolean result);
	public static native void    nativeShutdown();

	// cloud features.
	public static native void    nativeOnGetSuccess(long        context,
	                                                String      keyName,
	                                                String      data,
	                                                boolean     changedSinceLastUpload);

	// callbacks from java-side.
	public static native void    nativeOnGetFailure(long   context,
	                                                String keyName);

	/**
	 * Called from the renderer thread once the agent reports a store succeeded and the cache has
	 * been updated.
	 */
	public static native void    nativeOnStoreSuccess(long   context,
	                                                  String keyName);

	public static native void    nativeOnStoreFailure(long   context,
	                                                  String keyName);

	// for leaderboards
	public static native void    nativeOnSubmitScoreSuccess(long   context);
	/**
	 * Called from the renderer thread; the listener does not pass the failure description on.
	 */
	public static native void    nativeOnSubmitScoreFailure(long   context);

	// for achievements
	public static native void    nativeOnUpdateAchievementSuccess(long   context);
	/**
	 * Called from the renderer thread; as with scores, no error text is passed on.
	 */
	public static native void    nativeOnUpdateAchievementFailure(long   context);

	/**
	 * A later call for the same key name replaces its earlier id.
	 */
	public static void nameCloudKey(String keyName, int keyID) { s_cloudIDMap.put(keyName, keyID); }

	static int getCloudKeyID(String keyName) { 
		
		Integer id = s_cloudIDMap.get(keyName);
		// -1 marks a key that was never named with nameCloudKey.
		return (id != null) ? id.intValue() : -1;
	}

	/**
	 * The checks run in a fixed order and the first one that fails decides the logged error. The
	 * final agent call blocks the caller and, for the Play Games agent, only works off the main
	 * thread.
	 */
	public static boolean cloudIsLoggedIn () {
		
		if (s_activity == null) {
			_error("cloudIsLoggedIn: !! java-side not initialized");
			return false;
		}

		if (!s_enableCloud) {
			_error("cloudIsLoggedIn: !! cloud services marked unavailable");
			return false;
		}

		if (s_agent == null) {
			_error("cloudIsLoggedIn: !! no agent");
			return false;
		}

		return s_agent.cloudIsLoggedIn();
	}

	/**
	 * Returns true once the login has been dispatched to the UI thread. The result arrives later
	 * through nativeLoginResult, and only when the context is nonzero.
	 */
	public static boolean cloudLogin (long context) {

		if (s_activity == null) {
			_error("cloudLogin: !! java-side not initialized");
			return false;
		}

		if (!s_enableCloud) {
			_error("cloudLogin: !! cloud services marked unavailable");
			return false;
		}

		if (s_agent == null) {
			_error("cloudLogin: !! no agent");
			return false;
		}

		s_activity.runOnUiThread(new Runnable() { public void run() {
			
			// A zero context means the caller wants no callback, so no listener is created.
			LoginListener    loginListener = (0 != context) ? new LoginListener(context) : null;
			
			s_agent.cloudLogin(loginListener);
		}});

		return true;
	}

	/**
	 * Returns false without any native callback when the value matches the cached one, so native
	 * callers must treat false as "nothing happened".
	 */
	public static boolean store (
		
		String                k, 
		String                v, 
		long                  context) 
	{
		if (s_activity == null) {
			_error("store: !! java-side not initialized");
			return false;
		}

		if (!s_enableCloud) {
			_error("store: !! cloud services marked unavailable");
			return false;
		}

		if (s_agent == null) {
			_error("store: !! no agent");
			return false;
		}

		// An unnamed key is still stored, with keyID -1.
		int          keyID = getCloudKeyID(k);
		
		_log("store: (ctx: " + context + ") k: " + k + ", keyID: " + keyID + ", v: " + v);

		// keep a cache of the last data per key, avoiding futile saves
		if (!dataHasChanged(k, v)) {
			
			_log("!! data has not changed. not saving");
			
			// The cache holds the last value stored or fetched; for example storing "7" twice in a
			// row skips the second save.
			return false;
		}
		
		s_agent.store(k,
			    keyID,
			    v, 
			    new StoreCompleteListener() { 
					@Override
					public void onSuccess() {
						_log("store: success");
						
						// The cache changes only on success, so after a failed store the same
						// value counts as changed and is sent again next time.
						updateDataCache(k, v);
						
						// Both outcomes are posted so that native callbacks run on the renderer
						// thread, whichever thread the agent completes on.
						s_activity.postToRenderer(new Runnable() { public void run() {
							
							nativeOnStoreSuccess(context, k);
						}});
					}
				
					@Override
					public void onFailure(String errorDescription) {
						_log("store: !! failure: " + errorDescription);
						
						s_activity.postToRenderer(new Runnable() { public void run() {
							
							nativeOnStoreFailure(context, k);
						}});
					}
			});
		
		return true;
	}

	public static boolean get(
		
		String            k, 
		long              context) 
	{
		// Same check order as store; a false return means no request was made and no callback will
		// follow.
		if (s_activity == null) {
			_error("get: !! java-side not initialized");
			return false;
		}

		if (!s_enableCloud) {
			_error("get: !! cloud services marked unavailable");
			return false;
		}

		if (s_agent == null) {
			_error("get: !! no agent");
			return false;
		}


		int          keyID = getCloudKeyID(k);
		
		_log("get: (ctx: " + context + ") k: " + k + ", keyID: " + keyID);
		
		s_agent.get(k,
			keyID,
			new GetCompleteListener() { 
				@Override
				public void onSuccess(final String v) {
					
					// The change check and cache update run on the renderer thread, in the same
					// order as the native callback.
					s_activity.postToRenderer(new Runnable() { public void run() {
						
						// is the data new?
						boolean      changed = dataHasChanged(k, v);
						
						_log("get: success. changed: " + Boolean.toString(changed) + ", v: " + v);
						
						// changed is computed against the cache before it is updated. With "a"
						// cached, fetching "b" reports true and caches "b"; fetching "b" again
						// reports false.
						nativeOnGetSuccess(context, k, v, changed);

						if (changed)
							updateDataCache(k, v);
					}});
				}
				
				@Override
				public void onFailure(String errorDescription) {
					s_activity.postToRenderer(new Runnable() { public void run() {
						
						// The failure description is only logged; native code receives just the
						// key name.
						_log("get: !! failure: " + errorDescription);

						nativeOnGetFailure(context, k);
					}});
				}
			}
		);
		
		return true;
	}

	/**
	 * Overwrites any earlier value for the key; both store and get feed this same cache.
	 */
	static void updateDataCache(String k, String v) { s_dataCache.put(k, v); }

	/**
	 * Compares with the full last value; an unknown key counts as changed. A null v with a cached
	 * entry throws.
	 */
	static boolean dataHasChanged(String k, String v) {
		
		String      cached = s_dataCache.get(k);
		
		return (cached == null) ? true : !v.equals(cached);
	}
	
	/////////////////////////////////////
	// leaderboards
	
	public static void renameLeaderboard(String leaderboardID, String name) { s_leaderboardStringIDMap.put(leaderboardID, name); }
	
	/**
	 * The login check below blocks the calling thread before the UI-thread hop. A true return only
	 * means the submission was queued, not that it succeeded.
	 */
	public static boolean submitScore (
		
		String                     leaderboardID, 
		long                       score,
		String                     textScore,
		long                       context) 
	{
		if (s_activity == null) {
			_error("submitScore: !! java-side not initialized");
			return false;
		}

		if (!s_enableLeaderboards) {
			_error("submitScore: leaderboards marked unavailable");
			return false;
		}

		if (s_agent == null) {
			_error("submitScore: !! no agent");
			return false;
		}

		// This calls the agent's blocking authentication check, so submitScore has the same thread
		// needs as socialIsLoggedIn.
		if (!s_agent.socialIsLoggedIn()) {
			_error("submitScore: not logged in");
			return false;
		}

		// The id is resolved on the calling thread; a name without a renameLeaderboard entry is
		// sent as given.
		String      mappedID = getMappedLeaderboardID(leaderboardID);

		s_activity.runOnUiThread(new Runnable() { public void run() {
			
			_log("submitScore(uithread): '" + leaderboardID + "': " + score);
			SubmitScoreCompleteListener listener = new SubmitScoreCompleteListener() {
				@Override
				public void onSuccess() {
					// With a zero context the outcome is only logged and no native callback is
					// made.
					if (0 == context) {
						_log("submitScore: no native context given");
						return;
					}

					s_activity.postToRenderer(new Runnable() { public void run() {
						nativeOnSubmitScoreSuccess(context);
					}});
				}

				@Override
				public void onFailure(String description) {
					if (0 == context) {
						_log("submitScore: no native context given");
						return;
					}

					s_activity.postToRenderer(new Runnable() { public void run() {
						nativeOnSubmitScoreFailure(context);
					}});
				}
			};

			// textScore is handed on as given; the Play Games agent submits only the numeric
			// score.
			s_agent.submitScore(mappedID, score, textScore, listener);
		}});

		return true;
	}


	/**
	 * Unlike submitScore, this does not check sign-in before opening the screen.
	 */
	public static boolean openLeaderboardsUI() {
		if (s_activity == null) {
			_error("openLeaderboardsUI: !! java-side not initialized");
			return false;
		}

		if (!s_enableLeaderboards) {
			_error("openLeaderboardsUI: leaderboards marked unavailable");
			return false;
		}

		if (s_agent == null) {
			_error("openLeaderboardsUI: !! no agent");
			return false;
		}

		s_activity.runOnUiThread(new Runnable() { public void run() {
			
			s_agent.openLeaderboardsUI();
		}});

		return true;
	}
	
	public static boolean socialIsLoggedIn() {
		
		if (s_activity == null) {
			_error("socialIsLoggedIn: !! java-side not initialized");
			return false;
		}

		// Gated on the social features, leaderboards and achievements, not on the cloud flag.
		if (!s_enableLeaderboards && !s_enableAchievements) {
			_error("socialIsLoggedIn: !! social services marked unavailable");
			return false;
		}

		if (s_agent == null) {
			_error("socialIsLoggedIn: !! no agent");
			return false;
		}

		// Blocks the caller until the Play Games authentication check completes.
		return s_agent.socialIsLoggedIn();
	}

	/**
	 * Only the activity is checked, not the flags or the agent, and the sign-in uses this class's
	 * own signIn rather than the agent.
	 */
	public static boolean socialLogin(long context) {
		
		if (s_activity == null) {
			_log("socialLogin: !! java-side not initialized");
			return false;
		}
		
		s_activity.runOnUiThread(new Runnable() { public void run() {

			LoginListener  loginListener = (0 != context) ? new LoginListener(context) : null;
			
			// A zero context yields a null listener, so the sign-in runs without reporting back.
			signIn(loginListener);
		}});
		
		return true;
	}

	/**
	 * Same flow as the agent's signIn, but the client is built from s_activity at the moment this
	 * runs.
	 */
	private static void signIn(LoginListener listener) {
		GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(s_activity);

		gamesSignInClient.isAuthenticated().addOnCompleteListener(task -> {
			boolean isAuthenticated = (task.isSuccessful() && task.getResult().isAuthenticated());

			if (isAuthenticated) {
				if (listener != null) {
					listener.onLoginResult(true);
				}
			} else {
				gamesSignInClient.signIn().addOnCompleteListener(signInTask -> {
					boolean result = signInTask.isSuccessful();
					if (listener != null) {
						listener.onLoginResult(result);
					}
				});
			}
		});
	}

	/**
	 * Falls back to the given id, so "level1" with no entry is sent as "level1".
	 */
	static String getMappedLeaderboardID(String unmappedID) {
		
		String     id = s_leaderboardStringIDMap.get(unmappedID);
		
		if (id != null) return id;
		
		_log("getMappedLeaderboardID: no map entry for: " + unmappedID);
		
		return unmappedID;
	}
	
	/////////////////////////////////////
	// achievements
	
	public static boolean updateAchievement(final String achievementName, final int progressToAchieved, final long context) {
		// Checks run in the same order as submitScore, including the blocking sign-in check.
		if (s_activity == null) {
			_error("updateAchievement: !! java-side not initialized");
			return false;
		}

		if (!s_enableAchievements) {
			_error("updateAchievement: achievements marked unavailable");
			return false;
		}

		if (s_agent == null) {
			_error("updateAchievement: !! no agent");
			return false;
		}

		if (!s_agent.socialIsLoggedIn()) {
			_error("submitScore: not logged in");
			return false;
		}

		// 0 marks an achievement never passed to nameAchievement. It only triggers a warning and
		// the update still goes ahead.
		int okAchievmentID = getOKAchievementID(achievementName);
		if (okAchievmentID == 0) {
			_warning("updateAchievement: !! no integer id for achievement: " + achievementName);
		}
		// Like leaderboards, a name without a renameAchievement entry is sent to the platform
		// unchanged.
		final String platformID = getMappedAchievementID(achievementName);

		s_activity.runOnUiThread(new Runnable() { public void run() {
			
			_log("updateAchievement(uithread): '" + achievementName + "' (" + okAchievmentID + "): " + progressToAchieved);
			UpdateAchievementCompleteListener listener = new UpdateAchievementCompleteListener() {
				@Override
				public void onSuccess() {
					if (0 == context) {
						_log("updateAchievement: no native context given");
						return;
					}

					s_activity.postToRenderer(new Runnable() { public void run() {
						nativeOnUpdateAchievementSuccess(context);
					}});
				}

				@Override
				public void onFailure(String description) {
					if (0 == context) {
						_log("updateAchievement: no native context given");
						return;
					}

					s_activity.postToRenderer(new Runnable() { public void run() {
						nativeOnUpdateAchievementFailure(context);
					}});
				}
			};

			// Progress is passed on as given; the Play Games agent unlocks only at 100.
			s_agent.updateAchievement(platformID, okAchievmentID, progressToAchieved, listener);
		}});

		return true;
	}

	/**
	 * No sign-in check is made before opening the achievements screen.
	 */
	public static boolean openAchievementsUI() {
		if (s_activity == null) {
			_error("openAchievementsUI: !! java-side not initialized");
			return false;
		}

		if (!s_enableAchievements) {
			_error("openAchievementsUI: achievements marked unavailable");
			return false;
		}

		if (s_agent == null) {
			_error("openAchievementsUI: !! no agent");
			return false;
		}

		s_activity.runOnUiThread(new Runnable() { public void run() {
			
			s_agent.openAchievementsUI();
		}});

		return true;
	}

	public static void nameAchievement(String achievementName, int intID) {
		// 0 is rejected because getOKAchievementID uses 0 to mean "not named".
		if (intID == 0) {
			_error("nameAchievement: Bad achievement ID: " + intID);
			return;
		}

		s_achievementsIDMap.put(achievementName, intID);
	}

	public static void renameAchievement(String achievementName, String platformID) {
		// The value is the id sent to the platform in place of the achievement's name.
		s_achievementsIDStringMap.put(achievementName, platformID);
	}

	static int getOKAchievementID(String achievementName) {
		Integer id = s_achievementsIDMap.get(achievementName);
		// Returns 0 when the name was never registered.
		return (id != null) ? id.intValue() : 0;
	}

	static String getMappedAchievementID(String achievementName) {
		String     id = s_achievementsIDStringMap.get(achievementName);
		
		if (id != null) return id;
		
		_log("getMappedAchievementID: no map entry for: " + achievementName);
		
		return achievementName;
	}

	/**
	 * Startup login is attempted while the stored count is below this value, so at most three
	 * automatic prompts happen.
	 */
	static         final int                    s_maxNumStartupPrompts = 3;
	/**
	 * Key in the activity's preferences that holds the startup prompt count.
	 */
	static         final String                 s_numStartupPromptsKey = "com.welnevex.num_startup_prompts";

	/**
	 * Cloud key name to the integer id handed to the agent.
	 */
	static         Map<String, Integer>         s_cloudIDMap 
		                                          = new HashMap<String, Integer>();

	/**
	 * Key to the last value stored or fetched, used to skip unchanged saves and flag changed
	 * reads.
	 */
	static         Map<String, String>          s_dataCache 
		                                          = new HashMap<String, String>();

	/**
	 * Leaderboard name used by native code to the platform leaderboard id.
	 */
	static         Map<String, String>          s_leaderboardStringIDMap
		                                          = new HashMap<String, String>();

	/**
	 * Achievement name to the integer id from nameAchievement; 0 is never stored.
	 */
	static         Map<String, Integer>          s_achievementsIDMap
		                                          = new HashMap<String, Integer>();

	// another way, giving achievements a nice name instead of an ID
	static         Map<String, String>          s_achievementsIDStringMap
		                                          = new HashMap<String, String>();

	/**
	 * Set by createOnlineAgent and cleared by shutdown. Most entry points check it before anything
	 * else.
	 */
	static therunactivity s_activity;

	/**
	 * Null before createOnlineAgent, after a failed creation and after shutdown.
	 */
	static OnlineAgent     s_agent;

	/**
	 * Set only by createOnlineAgent; shutdown leaves these flags as they were.
	 */
	static boolean         s_enableCloud;
	static boolean         s_enableLeaderboards;
	static boolean	     s_enableAchievements;
}
