/*
 * Turns incoming Firebase data messages into local notifications, one per lottery game.
 * onMessageReceived reads title and body from the data map and drops titles starting with "#". It
 * then matches the title prefix against each game and posts only when that game's notify flag is
 * on. Those flags are the keys MainActivity writes in onStop, and showNotification posts under a
 * fixed per-game id.
 */
package com.qualara.xoso.fcm;

import androidx.core.app.NotificationCompat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import app.util.AppUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.qualara.xoso.R;
import com.qualara.xoso.ui.MainActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.e("XoSo", "FCM onMessageReceived from " + message.getFrom() + " to " + message.getTo() + " " + message.getData());
        // Only the data map is read, so "title" and "message" drive everything; text may stay
        // null.
        String title = message.getData().get("title");
        String text = message.getData().get("message");
        if (title == null)
            title = getString(R.string.app_name);
        // A "#" prefix suppresses the message before any preference is read.
        if (title.startsWith("#"))
            return;

        SharedPreferences preferences = getSharedPreferences("QualaraXoSo", Context.MODE_PRIVATE);
        String fileName = AppUtils.filesDirPath;
        // The service can run without MainActivity having started in this process, so the path
        // falls back to the value MainActivity saved under "DIR_PATH".
        if (fileName == null || fileName.length() == 0) {
            AppUtils.filesDirPath = preferences.getString("DIR_PATH", "");
        }
        // Each check is a separate if, so a title matching several prefixes posts several
        // notifications. Matching is case-sensitive, and flags default to true.
        if (title.startsWith("Mega 6/45") && preferences.getBoolean("NotifyMega", true)) {
            showNotification(1, title, text);
        }
        if (title.startsWith("Max 4D") && preferences.getBoolean("NotifyMax4D", true)) {
            showNotification(2, title, text);
        }
        if (title.startsWith("Power 6/55") && preferences.getBoolean("NotifyPower", true)) {
            showNotification(3, title, text);
        }
        if (title.startsWith("Max 3D") && preferences.getBoolean("NotifyMax3D", true)) {
            showNotification(4, title, text);
        }
        if (title.startsWith("MAX 3D Pro") && preferences.getBoolean("NotifyMax3DPro", true)) {
            showNotification(5, title, text);
        }
    }

    /**
     * Ids 1 to 5 are fixed per game, and notifying with an id already shown replaces it, so only
     * the latest result per game stays in the tray.
     */
    public final void showNotification(int id, String title, String message) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent intent2 = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "my_channel_01");
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setAutoCancel(true);
        builder.setSound(defaultSoundUri);
        builder.setContentIntent(intent2);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification shows only if its channel exists, so the channel is created
        // before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("my_channel_01", "Xo So Tu Chon", NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
        }

        manager.notify(id, builder.build());
    }

    @Override
    public void onNewToken(String s) {
        Log.e("XoSo", "NewToken: " + s);
    }
}
