/*
 * Covers push handling and the rating prompt. Messages are built as topic data maps and passed
 * straight to the service's onMessageReceived. The test then counts the posted notifications and
 * reads some of them by id. The rating test plants a launch count and a first-launch time in
 * SharedPreferences, relaunches MainActivity, and checks whether the dialog shows and what each
 * button writes back.
 */
package com.qualara.xoso.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.qualara.xoso.ui.MainActivity;

import app.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

/** Push messages reaching MyFirebaseMessagingService, and the rating prompt of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MessagingAndRatingTest {
    /**
     * Application context shared by both tests, used for preferences and system services.
     */
    final Context app = RuntimeEnvironment.getApplication();

    /**
     * With a null title the key is left out of the data map instead of being stored as null.
     */
    static RemoteMessage message(String title, String text) {
        Map<String, String> data = new HashMap<>();
        if (title != null) {
            data.put("title", title);
        }
        data.put("message", text);
        return new RemoteMessage("/topics/xosoa", "app", data);
    }

    @Test
    public void eachGamePostsItsNotificationUnlessSwitchedOff() {
        // Once the activity has run through stop, it has subscribed to the topic checked on the
        // next line.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        assertTrue(FirebaseMessaging.getInstance().topics.contains("/topics/xosoa"));
        // The path is overwritten here so the assertion after the messages shows that the service
        // sets it itself.
        AppUtils.filesDirPath = "";
        // Switches off the Power notification preference before the messages arrive.
        app.getSharedPreferences("QualaraXoSo", Context.MODE_PRIVATE).edit().putBoolean("NotifyPower", false).commit();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(message("Mega 6/45 kỳ 1460", "05 12 23 34 40 44"));
        service.onMessageReceived(message("Max 4D kỳ 900", "1234"));
        service.onMessageReceived(message("Power 6/55 kỳ 1100", "off"));
        service.onMessageReceived(message("Max 3D kỳ 800", "123"));
        service.onMessageReceived(message("MAX 3D Pro kỳ 400", "456"));
        service.onMessageReceived(message("#Mega 6/45 silent", "none"));
        service.onMessageReceived(message(null, "no title"));
        assertEquals(app.getFilesDir().getAbsolutePath(), AppUtils.filesDirPath);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Seven messages go in and four notifications come out. Mega is posted under id 1 and Max
        // 3D Pro under id 5, and nothing is posted under id 3.
        assertEquals(4, shadowOf(manager).size());
        Notification mega = shadowOf(manager).getNotification(1);
        assertEquals("Mega 6/45 kỳ 1460", shadowOf(mega).getContentTitle().toString());
        assertEquals("my_channel_01", mega.getChannelId());
        // Tapping the notification opens MainActivity.
        Intent opens = shadowOf(mega.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertNull(shadowOf(manager).getNotification(3));
        assertEquals("MAX 3D Pro kỳ 400", shadowOf(shadowOf(manager).getNotification(5)).getContentTitle().toString());
    }

    SharedPreferences rating() {
        return app.getSharedPreferences("RatingPrompt", Context.MODE_PRIVATE);
    }

    AlertDialog launch() {
        ShadowAlertDialog.reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog that is still showing counts; otherwise the launch reports no prompt.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static void press(AlertDialog dialog, int button) {
        // Idles the main looper so that the button's work has finished before the preferences are
        // read.
        dialog.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void theRatingPromptComesAfterEnoughLaunchesAndDays() {
        // Registers an activity for the store page intent, so the positive button has something to
        // start.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "store";
        browser.activityInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, browser);

        // Starting from a count of 5, one launch raises it to 6 without a dialog. The next launch
        // is still refused because the first launch is too recent. Backdating the first launch by
        // four days lets the prompt show.
        rating().edit().putLong("launch_count", 5).commit();
        assertNull(launch());
        assertEquals(6, rating().getLong("launch_count", 0));
        assertNull("too early", launch());
        rating().edit().putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 86400000L).commit();
        AlertDialog dialog = launch();
        assertEquals("Mong bạn đánh giá 5 sao nếu bạn thích phần mềm này. Xin cảm ơn!!!",
                shadowOf(dialog).getMessage().toString());

        // The neutral button resets the count to 0, so the next launch falls short again. Setting
        // the count to 10 brings the prompt back.
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, rating().getLong("launch_count", -1));
        assertNull("later starts the count over", launch());
        rating().edit().putLong("launch_count", 10).commit();
        dialog = launch();
        // The positive button opens the store page and sets dontshowagain. After that, even a
        // count of 20 shows nothing.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(store.getData(), opened.getData());
        assertTrue(rating().getBoolean("dontshowagain", false));
        rating().edit().putLong("launch_count", 20).commit();
        assertNull(launch());

        rating().edit().putBoolean("dontshowagain", false).commit();
        // The negative button sets dontshowagain as well.
        press(launch(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(rating().getBoolean("dontshowagain", false));
        assertNull(launch());
    }
}
