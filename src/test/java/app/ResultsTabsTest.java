/*
 * Drives MainActivity under Robolectric against a local results server fed from data files, with
 * one results tab per test. Each test waits for its tab's fetch to finish, then checks the toast,
 * the adapter row count and the line count of that game's .dat file in the app files directory. It
 * then types a ticket on the on-screen keypad and checks the single filtered row and its prize
 * text. resetStores empties every static result cache first, so each test starts with no results
 * in memory. waitUntil is the sync point between background fetches and assertions.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualara.xoso.R;
import com.qualara.xoso.ui.MainActivity;

import app.lottery.LotteryUtil;
import app.lottery.power.PowerResults;
import app.lottery.ticket.TicketUtils;
import app.mega.DrawData;
import app.mega.MegaFetchTask;
import app.mega.MegaFragment;
import app.lottery.Max3DFragment;
import app.lottery.power.PowerFragment;
import app.model.TicketStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.ResultsServer;

/** Each results tab inside MainActivity against the stand-in results server. */
@RunWith(RobolectricTestRunner.class)
public class ResultsTabsTest {
    /**
     * Holds whichever server is live, since one test replaces it mid-way, so that stopServer stops
     * the current one.
     */
    ResultsServer server;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void resetStores() throws Exception {
        DrawData.resultList = null;
        DrawData.resultMap.clear();
        PowerResults.results = null;
        PowerResults.resultsByDate.clear();
        LotteryUtil.allResults = null;
        LotteryUtil.resultsByDate.clear();
        // The ticket store is static too, and is cleared so that tickets from an earlier test
        // cannot change prize messages.
        TicketUtils.checkers = null;
        TicketUtils.checkersByKey.clear();
        TicketStore.tickets = null;
        TicketStore.ticketsByKey.clear();
        // Started only after the caches are empty, so the first fetch of each test reports new
        // results.
        server = ResultsServer.start(ResultsServer.DEFAULT_DATA);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Polls about every 20 ms for up to 20 seconds. Each pass idles the main looper so that work
     * posted from background fetches reaches the fragments. If the time runs out it fails with
     * "timed out" instead of hanging.
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * The keypad is a column of row layouts holding TextView keys. The first key whose text equals
     * the label is clicked. If no key matches, the test fails.
     */
    static void tapKey(LinearLayout keypad, String label) {
        for (int r = 0; r < keypad.getChildCount(); r++) {
            LinearLayout row = (LinearLayout) keypad.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                TextView key = (TextView) row.getChildAt(c);
                if (label.equals(key.getText().toString())) {
                    key.performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no key " + label);
    }

    /**
     * Taps one key per character and maps a space to the "->" key, so "246 903" taps 2, 4, 6, ->,
     * 9, 0, 3.
     */
    static void type(LinearLayout keypad, String text) {
        for (char c : text.toCharArray()) {
            tapKey(keypad, c == ' ' ? "->" : String.valueOf(c));
        }
    }

    /**
     * Returns the first attached fragment of the given type, for tabs that expose no static
     * instance.
     */
    public static <T> T fragment(MainActivity activity, Class<T> type) {
        for (Object fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type);
    }

    /**
     * Builds a fresh row view, with no recycled view and no parent, and reads the text of the view
     * with the given id.
     */
    static String rowText(android.widget.ListAdapter adapter, int position, int id) {
        View row = adapter.getView(position, null, null);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void megaTabFetchesStoresListsAndSearches() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.viewPager.setCurrentItem(0);
        MegaFragment mega = MegaFragment.instance;
        // The loading flag clears once the fetch has ended, so every check below sees the finished
        // list.
        waitUntil(() -> !mega.loading);
        assertTrue(ShadowToast.showedToast("Có kết quả Mega 6/45 mới.\nChúc bạn may mắn!!!"));
        // The default data holds four Mega draws, which show as four rows and four stored lines,
        // one line per draw.
        assertEquals(4, mega.adapter.getCount());
        assertEquals(4, Files.readAllLines(new File(activity.getFilesDir(), "mega_3.7.dat").toPath()).size());
        assertTrue(rowText(mega.adapter, 0, R.id.tv_date).contains("Thứ Sáu 11/12/2026"));

        for (String key : new String[] {"01", "08", "14", "29", "33", "40"}) {
            tapKey(mega.keyboardLayout, key);
        }
        assertEquals("01 08 14 29 33 40", mega.searchInput.getText().toString());
        waitUntil(() -> mega.adapter.getCount() == 1);
        assertTrue(rowText(mega.adapter, 0, R.id.tv_date).contains("09/12/2026"));
        assertEquals("Trúng Giải Nhất: 10.000.000đ", rowText(mega.adapter, 0, R.id.tv_prize));
    }

    @Test
    public void powerTabFetchesStoresListsAndSearches() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.viewPager.setCurrentItem(1);
        PowerFragment power = fragment(activity, PowerFragment.class);
        // The Power tab has no static instance, so it is looked up among the attached fragments
        // and waited on through its refreshing flag.
        waitUntil(() -> !power.refreshing);
        assertTrue(ShadowToast.showedToast("Có kết quả Power 6/55 mới.\nChúc bạn may mắn!!!"));
        assertEquals(3, power.drawAdapter.getCount());
        assertEquals(3, Files.readAllLines(new File(activity.getFilesDir(), "power_3.7.dat").toPath()).size());
        String latest = rowText(power.drawAdapter, 0, R.id.tv_date);
        // The newest row's date text also carries the jackpot amount.
        assertTrue(latest, latest.contains("Jackpot 1: 45.210.870.300 đồng"));

        for (String key : new String[] {"06", "13", "21", "28", "34", "49"}) {
            tapKey(power.keyboardLayout, key);
        }
        waitUntil(() -> power.drawAdapter.getCount() == 1);
        // The row shows the amount with dot thousands separators and đ appended.
        assertEquals("Trúng Giải Jackpot 2: 3.369.776.800đ", rowText(power.drawAdapter, 0, R.id.tv_prize));
    }

    @Test
    public void max3dTabFetchesStoresListsAndSearches() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.viewPager.setCurrentItem(2);
        Max3DFragment max3d = Max3DFragment.instance;
        waitUntil(() -> !max3d.refreshing);
        assertTrue(ShadowToast.showedToast("Có kết quả Max 3D mới.\nChúc bạn may mắn!!!"));
        assertEquals(3, max3d.adapter.getCount());
        assertEquals(3, Files.readAllLines(new File(activity.getFilesDir(), "max3d_3.7.dat").toPath()).size());

        // Three-digit tickets are typed as text, with the "->" key separating the two numbers.
        type(max3d.keyboardLayout, "246 903");
        waitUntil(() -> max3d.adapter.getCount() == 1);
        String prize = rowText(max3d.adapter, 0, R.id.tv_prize);
        // Both the 3D line and the 3D+ line appear in the same prize cell.
        assertTrue(prize, prize.contains("Trúng Giải Đặc Biệt 3D: 1.000.000đ"));
        assertTrue(prize, prize.contains("Trúng Giải Đặc Biệt 3D+: 1.000.000.000đ"));
    }

    @Test
    public void max3dProTabFetchesStoresListsAndSearches() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.viewPager.setCurrentItem(3);
        // This tab's fragment class has the same simple name as the Max 3D tab's, so it is written
        // fully qualified.
        app.lottery.ticket.Max3DFragment pro = app.lottery.ticket.Max3DFragment.instance;
        waitUntil(() -> !pro.loading);
        assertTrue(ShadowToast.showedToast("Có kết quả Max 3D Pro mới.\nChúc bạn may mắn!!!"));
        assertEquals(2, pro.resultAdapter.getCount());
        assertEquals(2, Files.readAllLines(new File(activity.getFilesDir(), "max3dpro_3.7.dat").toPath()).size());

        type(pro.layout_keyboard, "415 238");
        waitUntil(() -> pro.resultAdapter.getCount() == 1);
        assertEquals("Trúng Giải Đặc Biệt: 2.000.000.000đ", rowText(pro.resultAdapter, 0, R.id.tv_prize));
    }

    @Test
    public void fetchNoticesDeleteAndServerDownKeepTheStoredList() throws Exception {
        // The default data is copied into a temp folder, so appending to amega.txt later leaves
        // the shared default data as it was for other tests.
        File data = temp.newFolder();
        for (File file : ResultsServer.DEFAULT_DATA.listFiles()) {
            Files.copy(file.toPath(), new File(data, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        server.stop();
        server = ResultsServer.start(data);
        File filesDir = org.robolectric.RuntimeEnvironment.getApplication().getFilesDir();
        // A stored ticket record is date key, game type and numbers, separated by tabs. Writing
        // one before launch lets the first fetch raise the congratulation toast checked below.
        Files.write(new File(filesDir, "tickets_1.0.dat").toPath(), Arrays.asList("20261211\t0\t02 12 21 30 36 44"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.viewPager.setCurrentItem(0);
        MegaFragment mega = MegaFragment.instance;
        waitUntil(() -> !mega.loading);
        assertTrue(ShadowToast.showedToast("Chúc mừng bạn đã trúng thưởng Mega 6/45!!!"));

        // Lines starting with # act on the client. #MESSAGE comes back as a toast, and after
        // #DELETE with a date key, the list and the stored file both drop from four to three.
        Files.write(new File(data, "amega.txt").toPath(), Arrays.asList("#MESSAGE Bảo trì máy chủ", "#DELETE 20261204"),
                StandardOpenOption.APPEND);
        // Resets the static time of the last fetch, so the refresh click below starts a new fetch.
        MegaFetchTask.lastFetchTime = 0;
        mega.getView().findViewById(R.id.btn_refresh).performClick();
        waitUntil(() -> !mega.loading);
        assertTrue(ShadowToast.showedToast("Bảo trì máy chủ"));
        assertEquals(3, mega.adapter.getCount());
        File stored = new File(filesDir, "mega_3.7.dat");
        assertEquals(3, Files.readAllLines(stored.toPath()).size());

        // With the server stopped and the in-memory caches empty, the new activity shows three
        // rows at once, read back from the stored file. The count stays at three after the fetch
        // fails and its toast shows.
        server.stop();
        DrawData.resultList = null;
        DrawData.resultMap.clear();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        next.viewPager.setCurrentItem(0);
        MegaFragment restarted = MegaFragment.instance;
        assertEquals(3, restarted.adapter.getCount());
        waitUntil(() -> !restarted.loading);
        assertTrue(ShadowToast.showedToast("Không thể lấy kết quả Mega 6/45 mới"));
        assertEquals(3, restarted.adapter.getCount());
    }

    @Test
    public void max3dControlsActAsTheirCodeSays() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.viewPager.setCurrentItem(2);
        Max3DFragment max3d = Max3DFragment.instance;
        waitUntil(() -> !max3d.refreshing);
        View root = max3d.getView();
        View zoomIn = root.findViewById(R.id.btn_zoom_in);
        // The zoom controls start hidden. btn_format_size shows them and hides refresh meanwhile,
        // and a second click hides them again.
        assertEquals(View.GONE, zoomIn.getVisibility());
        root.findViewById(R.id.btn_format_size).performClick();
        assertEquals(View.VISIBLE, zoomIn.getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.btn_refresh).getVisibility());
        float size = app.lottery.LotteryResult.textSize;
        zoomIn.performClick();
        // Each zoom-in click adds exactly 1 to the static text size.
        assertEquals(size + 1, app.lottery.LotteryResult.textSize, 0f);
        root.findViewById(R.id.btn_format_size).performClick();
        assertEquals(View.GONE, zoomIn.getVisibility());

        // With sorting on, the stored draw's third-tier list starts with 046.
        max3d.sortCheckBox.performClick();
        assertTrue(app.lottery.LotteryResult.sortEnabled);
        assertEquals("046", LotteryUtil.resultsByDate.get("20261209").getTier3Numbers().get(0));
        max3d.detailsCheckBox.performClick();
        assertTrue(app.lottery.LotteryResult.showDetails);
        // Turning details on sets the list divider height to 3.
        assertEquals(3, max3d.resultList.getDividerHeight());

        app.lottery.MaxThreeDUpdateTask.lastFetchTime = 0;
        root.findViewById(R.id.btn_refresh).performClick();
        // Refresh sets the flag and shows the swipe spinner straight away, before the fetch ends.
        // Swiping is enabled again once the fetch has finished.
        assertTrue(max3d.refreshing);
        assertTrue(max3d.swipeContainer.isRefreshing());
        waitUntil(() -> !max3d.refreshing);
        assertTrue(max3d.swipeContainer.isEnabled());
        // These flags are static and are set back by hand so later tests do not inherit them.
        app.lottery.LotteryResult.sortEnabled = false;
        app.lottery.LotteryResult.showDetails = false;
    }
}
