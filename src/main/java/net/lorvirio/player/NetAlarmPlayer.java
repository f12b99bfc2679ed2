package net.lorvirio.player;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.FileInputStream;

import net.lorvirio.application.Prefs;

/**
 * This service plays the downloaded song of the server id given in the
 * intent. When no server id is given, it plays the ringtone chosen in the
 * preferences.
 */
public class NetAlarmPlayer extends Service {

	private static final String TAG = NetAlarmPlayer.class.getSimpleName();

	private MediaPlayer mPlayer;

	private SharedPreferences prefs;

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int prefsVolume = prefs.getInt("volume", Prefs.DEFAULT_VOLUME);
		// The stored volume is a percentage of the music stream maximum, rounded down, e.g. a
		// maximum of 15 at 80 gives 12.
		int playerVolume = (maxVolume * prefsVolume) / 100;
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, playerVolume,
				AudioManager.FLAG_SHOW_UI);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// The intent is null when the system restarts this sticky service; that, or a missing, zero
		// or negative SERVER_ID, falls back to the ringtone chosen in the preferences.
		int serverId = intent == null ? 0 : intent.getExtras().getInt("SERVER_ID", 0);
		try {
			if (serverId > 0) {
				mPlayer = new MediaPlayer();
				// Reads the file named by the server id, e.g. 42.mp3 under Prefs.FILES_PATH.
				FileInputStream song = new FileInputStream(Prefs.FILES_PATH
						+ serverId + ".mp3");
				mPlayer.setDataSource(song.getFD());
				song.close();
				mPlayer.prepare();
			} else {
				Uri ring = Uri.parse(prefs.getString("ring",
						"content://settings/system/notification_sound"));
				// create returns null when the URI cannot be played. The resulting exception is
				// caught below, so nothing plays.
				mPlayer = MediaPlayer.create(this, ring);
			}
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.reset();
				}
			});
			mPlayer.setLooping(true);
			mPlayer.start();
		} catch (Exception e) {
			Log.e(TAG, "Unnable to open mp3 file: " + e.toString());
		}
	}

	@Override
	public void onDestroy() {
		// mPlayer stays null when onStart never assigned a player.
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
