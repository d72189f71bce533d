/*
 * Wraps the Facebook SDK session so the game can log in with publish permission and post status
 * updates. The constructor sets up a UiLifecycleHelper whose status callback receives every
 * session state change. Opened sessions go through gotSession, which keeps a session only if it
 * carries publish_actions and then fires any pending login listener once. login and post switch to
 * the UI thread before touching the SDK, and post reports its outcome later through postResult
 * with the caller's context. The host activity must forward its lifecycle and activity-result
 * callbacks to the matching methods here.
 */
package com.welnevex.online;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import java.util.Arrays;
import java.util.List;

/////////////////////////////////////////////////////////////////////////
class FacebookProvider extends social.Provider {

    /////////////////////////////////////////////////////////////////////////
    public FacebookProvider(Activity act, Bundle bundle)
    {
        m_activity = act;

        // Closing, whether normal or after a failed login, drops the kept session; only a failed
        // login also shows a connection-failure message, and the created and opening states are
        // only logged.
        m_lifecycle = new UiLifecycleHelper(act,
                new Session.StatusCallback() {

                    @Override
                    public void call(Session sess, SessionState state, Exception excep) {
                        switch (state)
                        {
                            case CLOSED:
                                _log("state: CLOSED");
                                m_session = null;
                                break;

                            case CLOSED_LOGIN_FAILED:
                                _log("state: CLOSED_LOGIN_FAILED");
                                m_session = null;
                                connectionFailureMessage("Facebook", m_activity);
                                break;

                            case CREATED:
                                _log("state: CREATED");
                                break;

                            case CREATED_TOKEN_LOADED:
                                _log("state: CREATED_TOKEN_LOADED");
                                break;

                            case OPENED:
                                _log("state: OPENED");
                                gotSession(sess);
                                break;

                            // A token update, such as after requestNewPublishPermissions grants
                            // the permission, re-runs gotSession so the upgraded session is kept
                            // and the waiting listener fires.
                            case OPENED_TOKEN_UPDATED:
                                _log("state: OPENED_TOKEN_UPDATED");
                                gotSession(sess);
                                break;

                            case OPENING:
                                _log("state: OPENING");
                                break;
                        }
                    }
                }
                );

        // The helper receives the saved bundle here so that a session stored by
        // onSaveInstanceState can be restored.
        m_lifecycle.onCreate(bundle);
    }

    public void onResume()
    {
        m_lifecycle.onResume();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The login started by openForPublish reports back through this activity result, so the
        // helper must see it for the status callback to learn the outcome.
        m_lifecycle.onActivityResult(requestCode, resultCode, data);
    }

    public void onSaveInstanceState(Bundle b)
    {
        m_lifecycle.onSaveInstanceState(b);
    }

    public void onPause()
    {
        m_lifecycle.onPause();
    }

    public void onDestroy()
    {
        m_lifecycle.onDestroy();
    }

    /////////////////////////////////////////////////////////////////////////
    void gotSession(Session sess)
    {
        if (null != m_session) {
            // Replacement still goes ahead; the log only marks that a second open or token update
            // arrived while a session was already kept.
            _error("!! already have session.  replacing.");
        }

        List<String> perms = sess.getPermissions();
        // An opened session without publish permission is ignored: m_session keeps its old value
        // and the pending listener keeps waiting.
        if (perms.contains("publish_actions"))
        {
            _log("facebook: got session with correct permissions");
            m_session = sess;

            if (null != m_loginListener) {
                _log("facebook: calling login listener");
                m_loginListener.onLogin();
                // Clearing the listener means each login request is notified at most once, even if
                // later token updates call gotSession again.
                m_loginListener = null;
            }
        }
        else {
            _log("facebook: mising publish_actions permission");
        }
    }

    void logout()
    {
        Session sess = Session.getActiveSession();
        if (sess != null) {
            sess.closeAndClearTokenInformation();
            Session.setActiveSession(null);
        }
        // m_session is cleared even when the SDK has no active session, so isLoggedIn is false
        // afterwards either way.
        m_session = null;
    }

    /**
     * Runs on the UI thread and takes one of three paths: open a closed session for publish, ask
     * an opened one for the missing permission, or adopt one that is already ready. The listener
     * is stored first so whichever path reaches gotSession can call it.
     */
    void doLoginUIThread(social.LoginListener l)
    { Session sess = Session.getActiveSession();
        if (null == sess) {
            _log("facebook.login: creating new session");
            sess = new Session(m_activity);
            Session.setActiveSession(sess);
        }

        m_loginListener = l;
        List<String> perms = Arrays.asList("publish_actions");

        if (!sess.isOpened())
        {
            _log("facebook.login: opening session for publish");
            Session.OpenRequest openReq = new Session.OpenRequest(m_activity);
            openReq.setPermissions(perms);
            // SUPPRESS_SSO keeps login in the SDK's web dialog rather than handing off to an
            // installed Facebook app.
            openReq.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);

            try {
                sess.openForPublish(openReq);
            }
            catch (UnsupportedOperationException e)
            {
                _error("facebook.login: open session failed: "+e.toString());
                // logout clears the active session, so the retry takes the first branch and builds
                // a fresh Session to open.
                logout();
                this.doLoginUIThread(l);
            }
        }
        else if (! sess.getPermissions().contains("publish_actions"))
        {
            _error("facebook.login: already opened, but with bad permissions");
            Session.NewPermissionsRequest newPermReq =
                    new Session.NewPermissionsRequest(m_activity, perms);
            sess.requestNewPublishPermissions(newPermReq);
        }
        else {
            _error("facebook.login: session already opened and ready, but not assigned to FacebookProvider ... ?");
            gotSession(sess);
        }
    }

    public boolean login(final social.LoginListener l)
    {
        _log("facebook.login:");
        if (this.isLoggedIn()) {
            _error("facebook.login: already logged in");
            // Success is signalled only through the listener: at once when already logged in,
            // otherwise after the status callback delivers a session with publish_actions.
            l.onLogin();
        }
        else
        {
            m_activity.runOnUiThread(new Runnable() { public void run() {
                doLoginUIThread(l);
            }});
        }

        return true;
    }

    public boolean isLoggedIn()
    {
        // True only when all four hold: a kept session, opened, with a readable permission list,
        // containing publish_actions.
        boolean r = false;
        if (null == m_session) {
            _log("facebook.isLoggedIn: false (m_session not set)");
        }
        else if (!m_session.isOpened()) {
            _log("facebook.isLoggedIn: false (not opened)");
        }
        else
        {
            List<String> perms = m_session.getPermissions();
            if (perms == null) {
                _log("facebook.isLoggedIn: false (failed to get perm list)");
            }
            else if (! perms.contains("publish_actions")) {
                _log("facebook.isLoggedIn: false (bad permissions)");
            }
            else {
                _log("facebook.isLoggedIn: true");
                r = true;
            }
        }
        return r;
    }

    void doPostUIThread(final String msg, final long context)
    { Request req = Request.newStatusUpdateRequest(m_session, msg,
        new Request.Callback() {
            public void onCompleted(Response response)
            {
                FacebookRequestError err = response.getError();
                if (err == null) {
                    postResult(0, context);
                }
                else {
                    // Permission and authentication errors also drop the session, so the next post
                    // fails the isLoggedIn check; every error reports result 1, success reports 0.
                    switch (err.getCategory())
                    {
                        case PERMISSION:
                        case AUTHENTICATION_RETRY:
                        case AUTHENTICATION_REOPEN_SESSION:
                            _log("logging out of this session ...");
                            logout();
                            break;
                    }
                    _error("facebook.post: "+err.getErrorMessage());
                    postResult(1, context);
                }
            }
        });
        req.executeAsync();
    }

    boolean post(final String msg, final long context)
    {
        boolean r = false;
        // Returns false only when not logged in, and then postResult is never called; otherwise
        // the outcome arrives later through postResult.
        if (!this.isLoggedIn()) {
            _error("facebook.post: not logged in");
        }
        else
        {
            m_activity.runOnUiThread(new Runnable() {
                public void run() {
                    doPostUIThread(msg, context);
                }});
            r = true;
        }
        return r;
    }

    /////////////////////////////////////////////////////////////////////////
    Activity m_activity = null;
    UiLifecycleHelper m_lifecycle = null;
    /**
     * Set only by gotSession, and only to a session holding publish_actions; cleared on close or
     * logout.
     */
    Session m_session = null;
    social.LoginListener m_loginListener = null;

}
