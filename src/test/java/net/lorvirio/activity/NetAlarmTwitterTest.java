/*
 * Robolectric tests of the Twitter sign-in started from the main screen's button, sign-out when a
 * token pair is already stored, and the status posted when an alarm is dismissed. Each test gets a
 * new TwitterStandIn on port 80, created in @Before and stopped in @After, and the default shared
 * preferences, where tokens are kept under "oauth_token" and "oauth_token_secret". The tweet test
 * uses NetAlarmTest and NetAlarmWakeupTest helpers to store and ring alarms.
 */
package net.lorvirio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import net.lorvirio.AppTestCase;
import net.lorvirio.Host;
import net.lorvirio.database.AlarmDao;
import net.lorvirio.model.Alarm;
import net.lorvirio.twitter.TwitterUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.TwitterStandIn;

/** Sign-in, sign-out and tweets against the Twitter stand-in, which the hosts file puts on this machine. */
public class NetAlarmTwitterTest extends AppTestCase {

	private TwitterStandIn twitter;
	private SharedPreferences prefs;

	@Before
	public void startTwitter() throws Exception {
		// Created fresh for each test, so tokens and statuses never carry over from one test to
		// the next.
		twitter = new TwitterStandIn(80);
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopTwitter() {
		// Stops this test's instance before the next test creates another one on the same port.
		twitter.stop();
	}

	@Test
	public void twitterButtonSignsIn() throws Exception {
		NetAlarm main = Host.launch().get();
		main.findViewById(R.id.twitAuth).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		// Only create() runs, which already starts the browser VIEW intent; the same controller
		// later receives the callback through newIntent.
		ActivityController<NetAlarmTwitter> signIn = Robolectric.buildActivity(NetAlarmTwitter.class, open).create();
		Intent browser = shadowOf(signIn.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());

		// The browser's part: the authorisation page sends it back to the app's callback.
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		// Redirects are not followed, so the Location header holding the app's callback URI can be
		// read instead of loaded.
		page.setInstanceFollowRedirects(false);
		Uri back = Uri.parse(page.getHeaderField("Location"));
		assertEquals("alarm-oauth", back.getScheme());
		signIn.newIntent(new Intent(Intent.ACTION_VIEW, back));

		String token = prefs.getString("oauth_token", "");
		// The secret saved with the token must be the one the server issued for that token.
		assertEquals(twitter.accessTokens.get(token), prefs.getString("oauth_token_secret", ""));
		assertTrue(TwitterUtils.isAuthenticated(prefs));
		assertTrue(signIn.get().isFinishing());
	}

	@Test
	public void signedInButtonOffersSignOut() throws Exception {
		// A stored token pair makes the button offer sign-out; the positive button clears it.
		prefs.edit().putString("oauth_token", "42-token").putString("oauth_token_secret", "secret").commit();
		NetAlarm main = Host.launch().get();
		main.findViewById(R.id.twitAuth).performClick();
		assertEquals(main.getString(R.string.netAlarm_dialog_twitclear_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertFalse(TwitterUtils.isAuthenticated(prefs));
	}

	@Test
	public void dismissTweetsOnlyForTwitterAlarms() throws Exception {
		// The token pair is registered with the server as well as stored, so the post made on
		// dismiss uses credentials the server knows.
		twitter.accessTokens.put("42-token", "secret");
		prefs.edit().putString("oauth_token", "42-token").putString("oauth_token_secret", "secret")
				.putString("twitmsg", "Up and about").putBoolean("twitinfo", true).commit();
		NetAlarmTest.storeLocale();
		Alarm tweeting = NetAlarmTest.alarm("Work", 7, 5, 31, 10);
		tweeting.setTwit(true);
		AlarmDao.getInstance(RuntimeEnvironment.getApplication()).updateAlarm(tweeting.getId(), tweeting);
		NetAlarmWakeupTest.song(tweeting);
		Alarm quiet = NetAlarmTest.alarm("Quiet", 8, 0, 31, 10);

		NetAlarmWakeupTest.ring(tweeting).get().findViewById(R.id.down).performClick();
		// With twitinfo true, the status is twitmsg followed by "(singer - song)" from the alarm's
		// active record.
		assertEquals(Arrays.asList("Up and about (The Early Birds - Rise and Shine)"), twitter.statuses);
		twitter.statuses.clear();
		// The second alarm has twit unset and no song, and dismissing it posts nothing.
		NetAlarmWakeupTest.ring(quiet).get().findViewById(R.id.down).performClick();
		assertEquals(Collections.emptyList(), twitter.statuses);
	}
}
