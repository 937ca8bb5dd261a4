/*
 * Reads the beep preference and creates one MediaPlayer for the default notification sound when
 * the preference is on.
 */
package scanner.ocr.android.capture.core;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;

/**
 * Plays the notification sound when a reading is accepted, if "preferences_play_beep" is on.
 */
public final class BeepManager {
    public final Activity activity;
    public MediaPlayer mediaPlayer;
    public boolean playBeep;

    public BeepManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Call again after the preference changes. Turning it off keeps an existing player, and a
     * second call never creates another player.
     */
    public void updatePrefs() {
        playBeep = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("preferences_play_beep", false);
        if (playBeep && mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
    }
}
