/*
 * Loops a MediaPlayer created in onCreate while the service runs, and stops and releases it on
 * destroy.
 */
package net.lorvirio.player;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class Mp3Service extends Service {

    private MediaPlayer mPlayer = null;

    /**
     * Static, so the flag is shared across service instances; onStart skips a second start while
     * it is set, and onDestroy clears it only after stopping.
     */
    private static boolean isPlaying = false;

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (!isPlaying) {
            mPlayer.setLooping(true);
            mPlayer.start();
            isPlaying = true;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        mPlayer = new MediaPlayer();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isPlaying) {
            mPlayer.stop();
            isPlaying = false;
        }
        mPlayer.release();
    }
}
