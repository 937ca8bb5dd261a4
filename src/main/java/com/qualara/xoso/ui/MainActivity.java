/*
 * Main screen: loads app-wide settings from the "QualaraXoSo" preferences into static fields of
 * the result, ticket and fetch classes. It then builds the tabbed ViewPager, subscribes to the
 * push topic and may show a rating prompt. onStop writes the same statics back under the same
 * keys, so a new setting needs a read in onCreate and a write in onStop. The files path kept in
 * AppUtils and saved as "DIR_PATH" is what the messaging service restores when it runs without
 * this activity.
 */
package com.qualara.xoso.ui;

import androidx.fragment.app.FragmentActivity;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.lottery.LotteryResult;
import app.lottery.MaxThreeDUpdateTask;
import app.lottery.ticket.ResultFetchTask;
import app.lottery.ticket.TicketChecker;
import app.lottery.prize.LoadTask;
import app.lottery.prize.PrizeCalculator;
import app.mega.DrawData;
import app.mega.MegaFetchTask;
import app.mega.MegaResult;
import app.model.TicketEntry;
import app.lottery.power.PowerResult;
import app.lottery.power.PowerResultTask;
import app.lottery.power.PowerResults;
import app.lottery.analysis.StatsFragment;
import app.util.AdsHelper;
import app.util.AppUtils;
import app.widgets.MenuAdapter;
import app.widgets.RatingPrompt;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.qualara.xoso.R;

import java.io.File;
import java.util.Calendar;

/**
 * Also acts as an ActionBar tab listener whose only effect is moving the pager to the selected
 * tab.
 */
public class MainActivity extends FragmentActivity implements ActionBar.TabListener {
    public ViewPager viewPager;
    public MenuAdapter pagerAdapter;
    /**
     * Set by the first back press and cleared 2000 ms later; a second press while it is true
     * leaves.
     */
    public boolean backPressedOnce = false;

    @Override
    public void onBackPressed() {
        if (backPressedOnce) {
            // Second press within the window: hand off to the dispatcher for the default back
            // behaviour.
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            backPressedOnce = true;
            Toast.makeText(this, "Ấn lần nữa để thoát", Toast.LENGTH_SHORT).show();
            // Handler() binds to the calling thread's looper, here the main thread, so the reset
            // runs on the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read first because the text-size defaults below depend on it.
        AppUtils.screenWidthDp = getResources().getConfiguration().smallestScreenWidthDp;
        SharedPreferences preferences = getSharedPreferences("QualaraXoSo", Context.MODE_PRIVATE);
        // Booleans default to off for details and sorting and on for notify and colour; the notify
        // keys are the same ones the messaging service checks.
        PrizeCalculator.multipleMatch = preferences.getBoolean("MultipleMatch", false);
        MegaResult.showDetails = preferences.getBoolean("ShowDetailsMega", false);
        MegaResult.notifyEnabled = preferences.getBoolean("NotifyMega", true);
        MegaResult.colorful = preferences.getBoolean("ColorfulMega", true);
        PrizeCalculator.showDetails = preferences.getBoolean("ShowDetailsMax4D", false);
        PrizeCalculator.notifyEnabled = preferences.getBoolean("NotifyMax4D", true);
        PrizeCalculator.colorful = preferences.getBoolean("ColorfulMax4D", true);
        PowerResult.showDetails = preferences.getBoolean("ShowDetailsPower", false);
        PowerResult.notifyEnabled = preferences.getBoolean("NotifyPower", true);
        PowerResult.colorful = preferences.getBoolean("ColorfulPower", true);
        PowerResult.sortAdditional = preferences.getBoolean("SortAdditional", false);
        LotteryResult.showDetails = preferences.getBoolean("ShowDetailsMax3D", false);
        LotteryResult.notifyEnabled = preferences.getBoolean("NotifyMax3D", true);
        LotteryResult.colorful = preferences.getBoolean("ColorfulMax3D", true);
        LotteryResult.sortEnabled = preferences.getBoolean("SortMax3D", false);
        TicketChecker.showDetails = preferences.getBoolean("ShowDetailsMax3DPro", false);
        TicketChecker.notifyEnabled = preferences.getBoolean("NotifyMax3DPro", true);
        TicketChecker.colorful = preferences.getBoolean("ColorfulMax3DPro", true);
        TicketChecker.sortedMode = preferences.getBoolean("SortMax3DPro", false);
        StatsFragment.selectedCount = preferences.getString("NumOfDraws", "10");
        DrawData.jackpotDate = preferences.getString("MegaNextDrawDate", "");
        DrawData.jackpotValue = preferences.getString("MegaNextDrawPrize", "");
        // Loaded only while the in-memory count is still zero, so a count already running in this
        // process is not overwritten by the saved one.
        if (AdsHelper.adCount == 0) {
            AdsHelper.adCount = preferences.getInt("AdsCounter", 0);
        }
        // Defaults scale with screen size: a smallestScreenWidthDp of 600 or more picks larger
        // values. A 360 dp phone gets Mega sizes 17 and 33; a 600 dp tablet gets 20 and 48. A
        // saved value wins over both.
        MegaResult.smallTextSize = preferences.getFloat("MegaTextSizeDate", AppUtils.screenWidthDp >= 600 ? 20 : 17);
        MegaResult.bigTextSize = preferences.getFloat("MegaTextSize", AppUtils.screenWidthDp >= 600 ? 48 : 33);
        PrizeCalculator.textSizeDate = preferences.getFloat("Max4DTextSizeDate", AppUtils.screenWidthDp >= 600 ? 20 : 17);
        PrizeCalculator.textSize = preferences.getFloat("Max4DTextSize", AppUtils.screenWidthDp >= 600 ? 45 : 33);
        PowerResult.smallTextSize = preferences.getFloat("PowerTextSizeDate", AppUtils.screenWidthDp >= 600 ? 20 : 17);
        PowerResult.largeTextSize = preferences.getFloat("PowerTextSize", AppUtils.screenWidthDp >= 600 ? 48 : 31);
        LotteryResult.textSizeDate = preferences.getFloat("Max3DTextSizeDate", AppUtils.screenWidthDp >= 600 ? 20 : 17);
        LotteryResult.textSize = preferences.getFloat("Max3DTextSize", AppUtils.screenWidthDp >= 600 ? 45 : 33);
        TicketChecker.textSizeDate = preferences.getFloat("Max3DProTextSizeDate", AppUtils.screenWidthDp >= 600 ? 20 : 17);
        TicketChecker.textSize = preferences.getFloat("Max3DProTextSize", AppUtils.screenWidthDp >= 600 ? 45 : 33);
        TicketEntry.smallTextSize = preferences.getFloat("TicketTextSizeDate", AppUtils.screenWidthDp >= 600 ? 20 : 17);
        TicketEntry.largeTextSize = preferences.getFloat("TicketTextSize", AppUtils.screenWidthDp >= 600 ? 48 : 31);
        PowerResults.nextDrawPrize1 = preferences.getString("PowerNextDrawPrize1", "");
        PowerResults.nextDrawPrize2 = preferences.getString("PowerNextDrawPrize2", "");
        // Zero means no fetch has been recorded yet.
        MegaFetchTask.lastFetchTime = preferences.getLong("LastRefreshTimeMega", 0);
        LoadTask.lastFetchTime = preferences.getLong("LastRefreshTimeMax4D", 0);
        PowerResultTask.lastFetchTime = preferences.getLong("LastRefreshTimePower", 0);
        MaxThreeDUpdateTask.lastFetchTime = preferences.getLong("LastRefreshTimeMax3D", 0);
        ResultFetchTask.lastFetchTime = preferences.getLong("LastRefreshTimeMax3DPro", 0);

        // Preferences are loaded before this, so the statics already hold saved values when the
        // pager's pages are created.
        setContentView(R.layout.activity_main);
        // Kept in a static field, with its path in AppUtils, which onStop saves as "DIR_PATH".
        filesDirectory = getFilesDir();
        if (filesDirectory != null) {
            AppUtils.filesDirPath = filesDirectory.getAbsolutePath();
        }

        viewPager = findViewById(R.id.pager);
        pagerAdapter = new MenuAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // Calendar numbers days from Sunday = 1, so Tuesday, Thursday and Saturday (3, 5, 7) open
        // tab 1, Monday (2) opens tab 2, and any other day opens tab 0. On a Thursday DAY_OF_WEEK
        // is 5, so p becomes 1.
        int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        int p = 0;
        if (dow == 3 || dow == 5 || dow == 7) {
            p = 1;
        } else if (dow == 2) {
            p = 2;
        }

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setBackgroundColor(Color.parseColor("#1c1c1c"));
        // Must follow setupWithViewPager, which creates the tabs, and needs the adapter to supply
        // at least p + 1 pages, since getTabAt returns null past the end.
        tabLayout.getTabAt(p).select();

        // Messages sent to this topic reach onMessageReceived in the messaging service.
        FirebaseMessaging.getInstance().subscribeToTopic("/topics/xosoa");

        final RatingPrompt ratingDialog = new RatingPrompt(this);
        ratingDialog.message = "Mong bạn đánh giá 5 sao nếu bạn thích phần mềm này. Xin cảm ơn!!!";
        ratingDialog.rateText = "Đánh giá";
        ratingDialog.laterText = "Nhắc lại sau";
        ratingDialog.neverText = "Không hiện nữa";
        ratingDialog.storeUrl = "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
        // storeUrl has no format specifiers, so String.format returns it unchanged and urlArg is
        // ignored.
        ratingDialog.storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(ratingDialog.storeUrl, ratingDialog.urlArg)));
        // only prompt when something can open the store page
        if (ratingDialog.context.getPackageManager().queryIntentActivities(ratingDialog.storeIntent, 0).size() > 0) {
            SharedPreferences ratingPreferences = ratingDialog.context.getSharedPreferences(ratingDialog.prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor ratingEditor = ratingPreferences.edit();
            // Once the user opts out, launches stop being counted as well as prompted.
            if (!ratingPreferences.getBoolean(ratingDialog.keyDontShowAgain, false)) {
                // onCreate also runs when the activity is recreated, such as on rotation, so each
                // recreation counts as a launch.
                long launchCount = ratingPreferences.getLong(ratingDialog.keyLaunchCount, 0) + 1;
                ratingEditor.putLong(ratingDialog.keyLaunchCount, launchCount);
                long firstLaunch = ratingPreferences.getLong(ratingDialog.keyFirstLaunch, 0);
                // Zero marks no recorded first launch; the current time is stored once and kept
                // afterwards.
                if (firstLaunch == 0) {
                    firstLaunch = System.currentTimeMillis();
                    ratingEditor.putLong(ratingDialog.keyFirstLaunch, firstLaunch);
                }
                // apply writes asynchronously; the same editor is then handed to showDialog.
                ratingEditor.apply();
                // show once enough launches and days have passed since the first launch
                if (launchCount >= ratingDialog.minLaunches && System.currentTimeMillis() >= ratingDialog.minDays * 86400000L + firstLaunch) {
                    try {
                        // Any exception from the dialog is caught and dropped, so a failure here
                        // does not abort onCreate.
                        ratingDialog.showDialog(ratingDialog.context, ratingEditor, firstLaunch);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Same file and keys that onCreate reads.
        SharedPreferences.Editor editor = getSharedPreferences("QualaraXoSo", Context.MODE_PRIVATE).edit();
        editor.putBoolean("MultipleMatch", PrizeCalculator.multipleMatch);
        editor.putBoolean("ShowDetailsMega", MegaResult.showDetails);
        editor.putBoolean("NotifyMega", MegaResult.notifyEnabled);
        editor.putBoolean("ColorfulMega", MegaResult.colorful);
        editor.putBoolean("ShowDetailsMax4D", PrizeCalculator.showDetails);
        editor.putBoolean("NotifyMax4D", PrizeCalculator.notifyEnabled);
        editor.putBoolean("ColorfulMax4D", PrizeCalculator.colorful);
        editor.putBoolean("ShowDetailsPower", PowerResult.showDetails);
        editor.putBoolean("NotifyPower", PowerResult.notifyEnabled);
        editor.putBoolean("ColorfulPower", PowerResult.colorful);
        editor.putBoolean("SortAdditional", PowerResult.sortAdditional);
        editor.putBoolean("ShowDetailsMax3D", LotteryResult.showDetails);
        editor.putBoolean("NotifyMax3D", LotteryResult.notifyEnabled);
        editor.putBoolean("ColorfulMax3D", LotteryResult.colorful);
        editor.putBoolean("SortMax3D", LotteryResult.sortEnabled);
        editor.putBoolean("ShowDetailsMax3DPro", TicketChecker.showDetails);
        editor.putBoolean("NotifyMax3DPro", TicketChecker.notifyEnabled);
        editor.putBoolean("ColorfulMax3DPro", TicketChecker.colorful);
        editor.putBoolean("SortMax3DPro", TicketChecker.sortedMode);
        editor.putString("NumOfDraws", StatsFragment.selectedCount);
        editor.putString("MegaNextDrawDate", DrawData.jackpotDate);
        editor.putString("MegaNextDrawPrize", DrawData.jackpotValue);
        editor.putString("PowerNextDrawPrize1", PowerResults.nextDrawPrize1);
        editor.putString("PowerNextDrawPrize2", PowerResults.nextDrawPrize2);
        editor.putInt("AdsCounter", AdsHelper.adCount);
        editor.putFloat("MegaTextSizeDate", MegaResult.smallTextSize);
        editor.putFloat("MegaTextSize", MegaResult.bigTextSize);
        editor.putFloat("Max4DTextSizeDate", PrizeCalculator.textSizeDate);
        editor.putFloat("Max4DTextSize", PrizeCalculator.textSize);
        editor.putFloat("PowerTextSizeDate", PowerResult.smallTextSize);
        editor.putFloat("PowerTextSize", PowerResult.largeTextSize);
        editor.putFloat("Max3DTextSizeDate", LotteryResult.textSizeDate);
        editor.putFloat("Max3DTextSize", LotteryResult.textSize);
        editor.putFloat("Max3DProTextSizeDate", TicketChecker.textSizeDate);
        editor.putFloat("Max3DProTextSize", TicketChecker.textSize);
        editor.putFloat("TicketTextSizeDate", TicketEntry.smallTextSize);
        editor.putFloat("TicketTextSize", TicketEntry.largeTextSize);
        editor.putLong("LastRefreshTimeMega", MegaFetchTask.lastFetchTime);
        editor.putLong("LastRefreshTimeMax4D", LoadTask.lastFetchTime);
        editor.putLong("LastRefreshTimePower", PowerResultTask.lastFetchTime);
        editor.putLong("LastRefreshTimeMax3D", MaxThreeDUpdateTask.lastFetchTime);
        editor.putLong("LastRefreshTimeMax3DPro", ResultFetchTask.lastFetchTime);
        // Saved for the messaging service, which restores AppUtils.filesDirPath from it when that
        // is empty.
        editor.putString("DIR_PATH", AppUtils.filesDirPath);
        // commit writes synchronously, so the values are on disk before onStop returns, unlike
        // apply.
        editor.commit();
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Moves the pager to the selected tab's position; reselect and unselect need no action.
        this.viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    /**
     * Null until onCreate stores getFilesDir there, and it stays null if getFilesDir returns null.
     */
    public static File filesDirectory = null;
}
