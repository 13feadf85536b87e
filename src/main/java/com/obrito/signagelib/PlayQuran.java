package com.obrito.signagelib;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import com.bravivex.lib.BravivexApplication;

import java.io.File;
import java.io.IOException;

/**
 * Plays the recitation of one surah. A start intent names it with the int extra "sura" (default
 * 1); the audio is the downloaded file uploads/quran/<sura as 3 digits>.mp3 under the external
 * path, e.g. uploads/quran/036.mp3. The extra "stop" ends it and the service, as LayoutCore
 * sends when the Quran mode ends.
 */
public class PlayQuran extends Service {
    private String tag = "playQuran";
    private MediaPlayer mediaPlayer = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent.getBooleanExtra("stop", false)) {
            stop_playing();
            stopSelf();
            return START_NOT_STICKY;
        }
        int sura = intent.getIntExtra("sura", 1);
        // %03d pads to three digits, so 36 gives "036". A value of 1000 or more gives four digits.
        File file = new File(BravivexApplication.get_external_path(), "uploads/quran/" + String.format("%03d", sura) + ".mp3");
        // A new start replaces whatever is playing. The old player is released before the new one
        // is made.
        stop_playing();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                Log.d(tag, "sura done");
                // Each start plays one surah. When it finishes, the player is released and the
                // service stops.
                stop_playing();
                stopSelf();
            }
        });
        try {
            mediaPlayer.setDataSource(file.getAbsolutePath());
            // prepare() blocks the calling thread, here the main thread, until the file is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
            Log.d(tag, "playing sura " + sura + ": " + file.getAbsolutePath());
        } catch (IOException e) {
            Log.d(tag, "cannot play " + file.getAbsolutePath() + ": " + e.getMessage());
            stop_playing();
            stopSelf();
        }
        // If the process is killed, playback is not resumed.
        return START_NOT_STICKY;
    }

    private void stop_playing() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        stop_playing();
        super.onDestroy();
    }
}
