/*
 * Checks MainActivity's own behaviour: five tabs with the starting tab chosen from today's
 * weekday, display settings kept across a restart, and two back presses needed to leave.
 */
package com.qualara.xoso.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.material.tabs.TabLayout;
import com.qualara.xoso.R;

import app.lottery.LotteryResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithFiveTabsAndTheTabOfTheDay() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(5, tabs.getTabCount());
        assertEquals("Max 3D Pro", tabs.getTabAt(3).getText().toString());
        int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Tab 1 on Tuesday, Thursday and Saturday, tab 2 on Monday, and tab 0 on other days. The
        // expected tab is computed from the same clock, so the test holds on any day.
        int expected = (dow == Calendar.TUESDAY || dow == Calendar.THURSDAY || dow == Calendar.SATURDAY) ? 1
                : dow == Calendar.MONDAY ? 2 : 0;
        assertEquals(expected, activity.viewPager.getCurrentItem());
    }

    @Test
    public void settingsSurviveARestart() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // Settings changed after setup are restored by the next setup even after being zeroed in
        // memory. That shows they are saved while the first activity pauses and stops.
        LotteryResult.textSize = 41;
        LotteryResult.showDetails = true;
        first.pause().stop();
        LotteryResult.textSize = 0;
        LotteryResult.showDetails = false;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(41f, LotteryResult.textSize, 0f);
        assertTrue(LotteryResult.showDetails);
    }

    @Test
    public void backTwiceLeaves() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first back press only shows the toast. A second press straight after finishes the
        // activity.
        activity.onBackPressed();
        assertEquals("Ấn lần nữa để thoát", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
