/*
 * Signs the game in to Twitter over OAuth and posts status updates through twitter4j. The
 * constructor configures the client with the consumer key and restores an access token kept in
 * private shared preferences, so a returning user counts as logged in without any network call.
 * login fetches a request token on a worker thread, then shows a dialog whose WebView loads the
 * authorisation page and catches the redirect to the callback URL. The verifier from that redirect
 * is exchanged for an access token on another thread, then stored and installed on the client.
 * Posting also runs on its own thread and reports 0 or 1 through postResult.
 */
package com.welnevex.online;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

class TwitterProvider extends social.Provider
{
    
    // Constants
    
    static final String TWITTER_ACCESS_TOKEN_KEY    = "com.oyk.twitter.authkey";
    /**
     * The token and its secret are stored under these two keys in the preferences file named by
     * TWITTER_PREFS_KEY; save, restore and reset all use the same three names.
     */
    static final String TWITTER_ACCESS_SECRET_KEY   = "com.oyk.twitter.authsecret";
    static final String TWITTER_PREFS_KEY           = "_twitter";
    
    /**
     * Twitter redirects here after authorisation, and the login WebView intercepts any URL that
     * starts with this prefix instead of loading it.
     */
    static final String TWITTER_CALLBACK_URL        = "twitterapp://oyk-connect";
    
    /**
     * A failed post whose exception text contains this phrase is treated as a revoked token, and
     * the stored token is then forgotten.
     */
    static final String revokedStr = "No authentication challenges found";

    /////////////////////////////////////////////////////////////////////////
    // login dialog
    //
    
    interface AuthListener 
    {
        public void onLogin(String oauthVerifier);
        /**
         * A null reason marks a denial or a back-press; a non-null reason marks a callback
         * redirect that carried neither a verifier nor a denial.
         */
        public void onLoginFail(String reason);
    }
    
    class LoginDialog extends Dialog 
    {
        String  mUrl;
        AuthListener mListener;
        
        // Constructor
        //
        public LoginDialog(Context context, String authUrl, AuthListener listener) 
        {
            super(context);
            mUrl = authUrl;
            mListener = listener;
        }
        
        @Override
        protected void onCreate(Bundle savedInstanceState) 
        {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            
            FrameLayout.LayoutParams lay = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT, 
                    FrameLayout.LayoutParams.FILL_PARENT);
            
            // Create a webview
            
            WebView webView = new WebView(m_activity);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setLayoutParams(lay);
            webView.setWebViewClient(new WebViewClient()
            {
                ProgressDialog mProg = null;
                
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) 
                {
                    _log("shouldOverrideUrlLoading: "+url);
                    boolean r = false;
                    
                    // Returning true for the callback URL stops the WebView from loading the
                    // custom scheme, and the dialog closes after exactly one listener call. For
                    // example, a redirect with a denied parameter and no oauth_verifier leads to
                    // onLoginFail(null).
                    if (url.startsWith(TWITTER_CALLBACK_URL)) {
                        _log("GOT AUTHORISATION");
                        
                        Uri uri = Uri.parse(url);
                        String oauthVerifier = uri.getQueryParameter("oauth_verifier");
                        
                        _log("got oauthVerifier: "+oauthVerifier);
                        if (null != oauthVerifier)
                        {
                            mListener.onLogin(oauthVerifier);
                        }
                        else
                        {
                            String denied = uri.getQueryParameter("denied");
                            if (denied != null)
                            {
                                mListener.onLoginFail(null);
                            }
                            else
                            {
                                mListener.onLoginFail("failed to get authorisation");
                            }
                        }
                        dismiss();
                        r = true;
                    }
                    else if (url.startsWith("authorize")) {
                        _log("got authorize ...");
                    }
                    else {
                        _log("shouldOverrideUrlLoading: returning false");
                    }
                    return r;
                }

                @Override  
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
                {  
                    _log("WebView.onReceivedError: url: "+failingUrl+", desc: "+description);
                    super.onReceivedError(view, errorCode, description, failingUrl);  
                }
                
                @Override  
                public void onPageStarted(WebView view, String url, Bitmap favicon) 
                {  
                    _log("WebView.onPageStarted: url: "+url);
                    // One progress dialog is created on the first page start and shown again on
                    // later ones, so redirects within the login flow reuse it.
                    if (null == mProg) {
                        mProg = ProgressDialog.show(m_activity, "", "loading...", true, true, null);
                    }
                    else {
                        mProg.show();
                    }
                    super.onPageStarted(view, url, favicon);
                }
                
                @Override  
                public void onPageFinished(WebView view, String url) 
                {  
                    super.onPageFinished(view, url);
                    mProg.dismiss();  
                } 
            });
            
            webView.loadUrl(mUrl);
            
            this.addContentView(webView, lay);
        }
        
        @Override 
        public void onBackPressed() 
        {
            // Backing out counts as a cancelled login, so the listener clears the request token
            // before the dialog closes.
            mListener.onLoginFail(null);
            super.onBackPressed();
        }
    }
            
    
    Activity    m_activity = null;
    Twitter     m_twitter = null;
    /**
     * Held from fetching the authorisation URL until the verifier exchange; cleared on every
     * exchange, failure or reset, so each attempt after that fetches a new one.
     */
    RequestToken m_reqToken = null;
    /**
     * isLoggedIn is true exactly when this is non-null; it is set by the restore at construction
     * or after a successful exchange.
     */
    AccessToken     m_twitterAccessToken = null;
    
    /////////////////////////////////////////////////////////////////////////
    // constructor
    //

    public TwitterProvider(Activity act, String twitterKey, String twitterSecret)
    {
        m_activity = act;

        ConfigurationBuilder cb = new ConfigurationBuilder()
        .setUseSSL(true);

        m_twitter = new TwitterFactory(cb.build()).getInstance();
        m_twitter.setOAuthConsumer(twitterKey, twitterSecret);

        // check if access token is already available, in which case just log us in
        m_twitterAccessToken = restoreAccessToken();
        // A missing key or secret leaves the token null, so the user stays logged out until login
        // completes.
        if (null != m_twitterAccessToken)
        {
            _log("logging in to twitter");
            m_twitter.setOAuthAccessToken(m_twitterAccessToken);
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // Provider.isLoggedIn()
    //
    
    @Override
    public boolean isLoggedIn() 
    {
        boolean r = false;
        if (m_twitterAccessToken != null) {
            r = true;
        }
        return r;
    }

    /////////////////////////////////////////////////////////////////////////
    // Provider.login()
    //
    
    public boolean login(final social.LoginListener ll)
    {
        // fetch the request token off the UI thread
        
        new Thread(new Runnable() { public void run()
        {
            loginNewUserThread(ll);
        }}).start();
        
        // Always true; the listener fires only after a successful verifier exchange and is not
        // called on any failure path.
        return true; 
    }

    /////////////////////////////////////////////////////////////////////////
    // Provider.post()
    //
    
    public boolean post(final String msg, final long context)
    {
        // Returns true at once; the outcome arrives later through postResult, 0 after updateStatus
        // returns and 1 after a TwitterException.
        new Thread(new Runnable() { public void run()
        {
            _log("post: (thread) message: "+msg);
            try {
                m_twitter.updateStatus(msg);
                _log("post: (thread) success");
                postResult(0, context);
            } catch (TwitterException e)
            {
                String es = e.toString();
                _error("post: (thread) exception: '"+es+"'");
                e.printStackTrace();
                
                // The failure is reported before the revocation check. On revocation,
                // resetAccessToken also clears the saved preferences and the client's token, so
                // isLoggedIn turns false and the next login starts over.
                postResult(1, context);
                
                // if permission was revoked, forget the stored oauth token
                
                if (-1 != es.indexOf(revokedStr))
                {
                    _error("post: (thread) permission revoked.");
                    m_twitterAccessToken = null;
                    resetAccessToken();
                }
            }
        }}).start();
        
        return true;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // twitter-specific
    
    public InputFilter getPostInputFilter(String msg) 
    {
        // The limit is 140 minus the callback URL's length; that URL has 24 characters, so the
        // filter allows 116.
        return new InputFilter.LengthFilter(140 - TWITTER_CALLBACK_URL.length());
    }

    ///////////////////////////////////////////////////////////////////////////
    // private stuff
    //
    
    void loginNewUserThread(final social.LoginListener ll)
    {
        // A request token is used for one login attempt: a denied, cancelled or exchanged one is
        // cleared, so the next attempt fetches a fresh one.
        if (null == m_reqToken)
        {
            try {
                // The callback URL passed here is where Twitter redirects after authorisation,
                // which is how the dialog recognises that the login has finished.
                m_reqToken = m_twitter.getOAuthRequestToken(TWITTER_CALLBACK_URL);
            } catch (TwitterException e) {
                _error("loginNewUser: exception: "+e);
                e.printStackTrace();
                // On failure the user sees a connection message and no dialog is shown; the return
                // leaves m_reqToken null for the next attempt.
                connectionFailureMessage("Twitter", m_activity);
                return;
            } 
        }
        
        if (null == m_reqToken)
        {
            _error("loginNewUser: failed to get request token from twitter");
        }
        else
        {
            // force https for the authentication URL
            String _loginURL = m_reqToken.getAuthenticationURL();
            if (_loginURL.indexOf("https") != 0) 
            {
                _loginURL = "https" + _loginURL.substring(4);
            }
            final String loginURL = _loginURL;
            
            _log("loginNewUser: authURL: "+loginURL);
            
            final AuthListener al = new AuthListener()
            {
                public void onLogin(final String oauthVerifier)
                {
                    _log("onLogin: "+oauthVerifier);

                    // get the actual access token

                    new Thread(new Runnable() { public void run()
                    {
                        try {
                            // The exchange needs the network, so it runs on its own thread. The
                            // token is saved, installed on the client and stored in
                            // m_twitterAccessToken before the login listener is told.
                            AccessToken at = m_twitter.getOAuthAccessToken(m_reqToken, oauthVerifier);
                            m_reqToken = null;
                            saveAccessToken(at);
                            m_twitter.setOAuthAccessToken(at);
                            m_twitterAccessToken = at;
                            if (null != ll) {
                                ll.onLogin();
                            }
                        } catch (TwitterException e) {
                            // A failed exchange clears the request token so a retry fetches a new
                            // one; the login listener is not called.
                            m_reqToken = null;
                            _error("exception: "+e);
                        }
                    }}).start();
                }

                public void onLoginFail(String reason)
                {
                    m_reqToken = null;
                    if (null == reason) {
                        _log("user probably cancelled");
                    }
                    _error("login failed: "+reason);
                }
            };

            // The dialog must be created and shown on the UI thread, while this method runs on the
            // worker thread started by login.
            m_activity.runOnUiThread(new Runnable() { public void run()
            {
                new LoginDialog(m_activity, loginURL, al).show();
            }});
        }
    }

    /////////////////////////////////////////////////////////////////////////

    void saveAccessToken(AccessToken at)
    {
        SharedPreferences settings = m_activity.getSharedPreferences(TWITTER_PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = settings.edit();
        prefEdit.putString(TWITTER_ACCESS_TOKEN_KEY, at.getToken());
        prefEdit.putString(TWITTER_ACCESS_SECRET_KEY, at.getTokenSecret());
        // commit writes synchronously, so the token is on disk before the exchange thread moves
        // on.
        prefEdit.commit();
    }
    
    AccessToken restoreAccessToken()
    {
        AccessToken token = null;
        SharedPreferences settings = m_activity.getSharedPreferences(TWITTER_PREFS_KEY, Context.MODE_PRIVATE);
        String tk = settings.getString(TWITTER_ACCESS_TOKEN_KEY, null);
        String sk = settings.getString(TWITTER_ACCESS_SECRET_KEY, null);
        // Both values must be present; a partial entry is treated as no token.
        if (tk != null && sk != null)
        {
            _log("got stored twitter access token");
            token = new AccessToken(tk, sk);
        }
        else {
            _error("failed to recover stored twitter access token");
        }
        return token;
    }

    void resetAccessToken()
    {
        SharedPreferences settings = m_activity.getSharedPreferences(TWITTER_PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = settings.edit();
        prefEdit.remove(TWITTER_ACCESS_TOKEN_KEY);
        prefEdit.remove(TWITTER_ACCESS_SECRET_KEY);
        prefEdit.commit();

        // Besides deleting the stored pair, the in-memory tokens and the client's access token are
        // dropped, so a later post or login cannot reuse them.
        m_twitterAccessToken = null;
        m_reqToken = null;
        if (null != m_twitter) {
            m_twitter.setOAuthAccessToken(null);
        }
    }

}
