/*
 * Runs the two-step OAuth sign-in with Twitter using the signpost library. onCreate builds a
 * consumer and provider for the Twitter endpoints and hands them to RequestTokenTask. The browser
 * later returns to this activity with an alarm-oauth callback, which onNewIntent passes to
 * RetrieveAccessTokenTask. The same consumer and provider carry the request token between the two
 * steps, so the callback must reach this instance through onNewIntent. The access token and its
 * secret end up in the default shared preferences.
 */
package net.lorvirio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import net.lorvirio.twitter.RequestTokenTask;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * Class for authorization connection twitter.com
 */
public class NetAlarmTwitter extends Activity {
	
	private String TAG=NetAlarmTwitter.class.getName();
	/**
	 * Holds the request token after the first step and the access token after the second; both
	 * tasks share it.
	 */
	private OAuthConsumer consumer;
	private OAuthProvider provider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            consumer = new CommonsHttpOAuthConsumer(
            		"YOUR_CONSUMER_KEY",
            		"YOUR_CONSUMER_SECRET");
            provider = new CommonsHttpOAuthProvider(
            		"http://api.twitter.com/oauth/request_token",
            		"http://api.twitter.com/oauth/access_token",
            		"http://api.twitter.com/oauth/authorize");
        } catch (Exception e) {
                Log.e(TAG, "Error creating consumer / provider",e);
        }

        new RequestTokenTask(this, consumer, provider).execute();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        final Uri uri = intent.getData();
        // Only the callback scheme is handled; any other intent is ignored and the activity stays
        // open.
        if (uri != null && uri.getScheme().equals("alarm-oauth")) {
            new RetrieveAccessTokenTask(this,consumer,provider, prefs)
            		.execute(uri);
            // The activity closes at once while the task keeps running with its own references.
            finish();
        }
    } 
    
    @Override
    public void onBackPressed() {
        finish();
    } 
	
     /** AsyncTask for authorization on twitter.com
      * 
     */
	public class RetrieveAccessTokenTask extends AsyncTask<Uri, Void, Void>{
        private final Context context;
		private OAuthConsumer consumer;
        private OAuthProvider provider;
        private SharedPreferences prefs;

        public RetrieveAccessTokenTask(Context context, OAuthConsumer consumer,OAuthProvider provider, SharedPreferences prefs) {
                this.context = context;
                this.consumer = consumer;
                this.provider = provider;
                this.prefs = prefs;
        }

        /**
         * Retrieve the oauth_verifier, and store the oauth_token and oauth_token_secret
         * for future API calls.
         */
        @Override
        protected Void doInBackground(Uri...params) {
            final Uri uri = params[0];
            // The verifier from the callback query is exchanged, together with the request token
            // held in the consumer, for an access token.
            final String oauth_verifier = uri.getQueryParameter("oauth_verifier");

            try {
                    // On success the consumer holds the access token and secret, which are written
                    // under oauth_token and oauth_token_secret; commit writes synchronously, which
                    // runs here on the background thread. On any failure the error is logged and
                    // nothing is stored.
                    provider.retrieveAccessToken(consumer, oauth_verifier);
                    final SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("oauth_token", consumer.getToken());
                    edit.putString("oauth_token_secret", consumer.getTokenSecret());
                    edit.commit();
            } catch (Exception e) {
                    Log.e(TAG, "OAuth - Access Token Retrieval Error", e);
            }

            finish();

            return null;
        }
    }
}
