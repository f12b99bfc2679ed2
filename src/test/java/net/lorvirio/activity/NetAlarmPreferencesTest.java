/*
 * Robolectric tests of the preferences screen opened from the main menu: which keys it holds, how
 * the refresh interval reschedules NetAlarmService, how shake settings lead into
 * NetAlarmShakeAdjustment, and how the stored volume reaches the music stream. open() keeps the
 * launched NetAlarm in main, which the volume test uses as its context. seek() drives a
 * SeekBarPreference through its own dialog and confirms with the positive button.
 */
package net.lorvirio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

import net.lorvirio.AppTestCase;
import net.lorvirio.Host;
import net.lorvirio.bgtask.NetAlarmService;
import net.lorvirio.layout.SeekBarPreference;
import net.lorvirio.player.NetAlarmPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class NetAlarmPreferencesTest extends AppTestCase {

	/**
	 * Set by open(); read only after open() has run.
	 */
	private NetAlarm main;

	private NetAlarmPreferences open() throws Exception {
		main = Host.launch().get();
		shadowOf(main).clickMenuItem(R.id.net_menu_pref);
		Intent started = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(NetAlarmPreferences.class, started).setup().get();
	}

	/** Moves a seek-bar preference to progress (its value less its minimum) through its dialog. */
	private static void seek(NetAlarmPreferences screen, String key, int progress) {
		SeekBarPreference pref = (SeekBarPreference) screen.findPreference(key);
		// Clicking the preference opens its dialog; getDialog() returns it only after this.
		pref.performClick(screen.getPreferenceScreen());
		AlertDialog dialog = (AlertDialog) pref.getDialog();
		((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(progress);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	@Test
	public void serverPreferenceChangeRestartsServiceSchedule() throws Exception {
		NetAlarmPreferences screen = open();
		for (String key : new String[] { "url", "phoneid", "volume", "deactivationTime", "ring", "message", "refresh",
				"shakeAction", "shakeCount", "shakeForce", "twitmsg", "twitinfo" }) {
			assertNotNull(key, screen.findPreference(key));
		}
		// The default refresh interval is 30 minutes, registered as 1,800,000 ms.
		assertEquals(30 * 60 * 1000, Host.alarm(NetAlarmService.REQUEST_CODE).getIntervalMs());

		((ListPreference) screen.findPreference("refresh")).setValue("60");
		Host.idle();
		// The value "60" is in minutes and gives 60 × 60 × 1000 = 3,600,000 ms.
		assertEquals(60 * 60 * 1000, Host.alarm(NetAlarmService.REQUEST_CODE).getIntervalMs());
		// Changing the refresh interval also closes the preference screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void shakeSettingsApplyInShakeAdjustment() throws Exception {
		Host.addAccelerometer();
		NetAlarmPreferences screen = open();
		((EditTextPreference) screen.findPreference("shakeCount")).setText("3");
		// Progress 1 is the force value less the bar's minimum; confirming it starts
		// NetAlarmShakeAdjustment, read as the next started activity.
		seek(screen, "shakeForce", 1);
		Intent adjust = shadowOf(screen).getNextStartedActivity();
		assertEquals(NetAlarmShakeAdjustment.class.getName(), adjust.getComponent().getClassName());
		NetAlarmShakeAdjustment adjustment = Robolectric.buildActivity(NetAlarmShakeAdjustment.class, adjust).setup().get();

		Host.shake(2, 4);
		// The first shake gives no toast and the second gives the shake toast, under the count of
		// 3 and the force set above.
		assertNull(ShadowToast.getTextOfLatestToast());
		Host.shake(8, 3);
		assertEquals(adjustment.getString(R.string.netAlarmShakeAdjustemnt_toast_shake), ShadowToast.getTextOfLatestToast());
		adjustment.findViewById(R.id.shake_back_button).performClick();
		assertTrue(adjustment.isFinishing());
	}

	@Test
	public void volumeSetInDialogSetsPlayerVolume() throws Exception {
		NetAlarmPreferences screen = open();
		seek(screen, "volume", 40);
		// The seek-bar value is stored as an int under "volume".
		assertEquals(40, PreferenceManager.getDefaultSharedPreferences(main).getInt("volume", 0));

		Robolectric.buildService(NetAlarmPlayer.class).create();
		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		// Creating NetAlarmPlayer sets the music stream to that percentage of its maximum with
		// integer division: a maximum of 15 gives 15 × 40 / 100 = 6.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 40 / 100,
				audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
