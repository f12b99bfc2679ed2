/*
 * Reads the OAuth token pair kept in shared preferences to report, clear or use an authenticated
 * session for posting a status through twitter4j.
 */
package net.lorvirio.twitter;

import android.content.SharedPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;

/**
 * The twitter utils. Mainly intended for sending tweets.
 */
public class TwitterUtils {

	public static boolean isAuthenticated(SharedPreferences prefs) {
		String token = prefs.getString("oauth_token", "");
		String secret = prefs.getString("oauth_token_secret", "");
		// Both values must be non-empty; clearAuthenticatedData writes empty strings, so after it
		// this returns false.
		return (token.length() > 0 && secret.length() > 0);
	}

	public static void clearAuthenticatedData(SharedPreferences prefs) {
		SharedPreferences.Editor e = prefs.edit();
		e.putString("oauth_token", "");
		e.putString("oauth_token_secret", "");
		e.commit();
	}

	/**
	 * Any twitter4j failure propagates to the caller; empty stored values are passed through as
	 * they are, so callers can check isAuthenticated first.
	 */
	public static void sendTweet(SharedPreferences prefs, String msg)
			throws Exception {
		String token = prefs.getString("oauth_token", "");
		String secret = prefs.getString("oauth_token_secret", "");
		AccessToken accessToken = new AccessToken(token, secret);
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
		twitter.setOAuthAccessToken(accessToken);
		twitter.updateStatus(msg);
	}
}
