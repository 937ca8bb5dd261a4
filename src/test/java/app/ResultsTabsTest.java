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
import app.mega.MegaFragment;
import app.model.TicketStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.ResultsServer;

/** Each results tab inside MainActivity against the stand-in results server. */
@RunWith(RobolectricTestRunner.class)
public class ResultsTabsTest {
    ResultsServer server;

    @Before
    public void resetStores() throws Exception {
        DrawData.resultList = null;
        DrawData.resultMap.clear();
        PowerResults.results = null;
        PowerResults.resultsByDate.clear();
        LotteryUtil.allResults = null;
        LotteryUtil.resultsByDate.clear();
        TicketUtils.checkers = null;
        TicketUtils.checkersByKey.clear();
        TicketStore.tickets = null;
        TicketStore.ticketsByKey.clear();
        server = ResultsServer.start(ResultsServer.DEFAULT_DATA);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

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

    static String rowText(android.widget.ListAdapter adapter, int position, int id) {
        View row = adapter.getView(position, null, null);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void megaTabFetchesStoresListsAndSearches() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.viewPager.setCurrentItem(0);
        MegaFragment mega = MegaFragment.instance;
        waitUntil(() -> !mega.loading);
        assertTrue(ShadowToast.showedToast("Có kết quả Mega 6/45 mới.\nChúc bạn may mắn!!!"));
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
}
