/*
 * On a background thread, asks the OAuth provider for a request token tied to CALLBACK_URL, then
 * opens the authorisation URL it returns in a viewing activity. Any failure is only logged, and
 * the task always returns null.
 */
package net.lorvirio.twitter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;

/**
 * Fetches an OAuth request token and opens the authorisation page in the browser, which returns
 * to NetAlarmTwitter through the alarm-oauth callback.
 */
public class RequestTokenTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = RequestTokenTask.class.getSimpleName();

	/**
	 * Sent with the token request, so the provider redirects here once the user approves.
	 */
	public static final String CALLBACK_URL = "alarm-oauth://callback";

	private final Context context;
	private final OAuthConsumer consumer;
	private final OAuthProvider provider;

	public RequestTokenTask(Context context, OAuthConsumer consumer, OAuthProvider provider) {
		this.context = context;
		this.consumer = consumer;
		this.provider = provider;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			String url = provider.retrieveRequestToken(consumer, CALLBACK_URL);
			// NEW_TASK lets a non-activity context start the page, and NO_HISTORY keeps it off the
			// back stack.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_FROM_BACKGROUND);
			context.startActivity(intent);
		} catch (Exception e) {
			// On failure no page opens, and the caller receives no signal beyond this log entry.
			Log.e(TAG, "OAuth - Request Token Retrieval Error", e);
		}
		return null;
	}
}
