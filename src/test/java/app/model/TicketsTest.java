/*
 * Exercises the saved-tickets tab and its add and edit screen. Setup empties the static stores,
 * starts the server, waits on the Mega tab until four draws are in memory, and then switches to
 * the tickets tab at index 4. Each test opens TicketDetailActivity from the Intent the tab fired,
 * or from a hand-built one. It picks a date row and numbers, clicks a menu item, and reads the
 * store back as tab-separated records.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qualara.xoso.R;
import com.qualara.xoso.tickets.TicketDetailActivity;
import com.qualara.xoso.ui.ClearableEditText;
import com.qualara.xoso.ui.MainActivity;

import app.ResultsTabsTest;
import app.mega.DrawData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.ResultsServer;

/** The saved-tickets tab and TicketDetailActivity, as MainActivity opens them. */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest {
    ResultsServer server;
    MainActivity main;
    TicketsFragment tab;

    @Before
    public void openTicketsTab() throws Exception {
        // Reuses the cache reset of the results tests through a throwaway instance.
        new ResultsTabsTest().resetStores();
        server = ResultsServer.start(ResultsServer.DEFAULT_DATA);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.viewPager.setCurrentItem(0);
        // Waits until the Mega draws are loaded before the tickets tab is opened, so the draws are
        // in memory when the tab is shown.
        ResultsTabsTest.waitUntil(() -> DrawData.resultMap.size() == 4);
        main.viewPager.setCurrentItem(4);
        tab = ResultsTabsTest.fragment(main, TicketsFragment.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    TicketDetailActivity open(Intent intent) {
        return Robolectric.buildActivity(TicketDetailActivity.class, intent).setup().get();
    }

    /**
     * Checks the row whose text indexOfDate finds, then sets the numbers. Nothing is saved until a
     * menu item is clicked.
     */
    static void choose(TicketDetailActivity screen, String date, String numbers) {
        screen.dateListView.setItemChecked(screen.indexOfDate(date, screen.dateItems), true);
        screen.input.setText(numbers);
    }

    /**
     * Turns every stored ticket into its record, in store order, so the whole contents can be
     * compared.
     */
    List<String> records() {
        List<String> records = new java.util.ArrayList<>();
        for (TicketEntry ticket : TicketStore.getTickets()) {
            records.add(ticket.toRecord());
        }
        return records;
    }

    @Test
    public void addAMegaTicketAndSeeItsPrizeInTheTab() {
        tab.getView().findViewById(R.id.btn_add).performClick();
        TicketDetailActivity screen = open(shadowOf(main).getNextStartedActivity());
        choose(screen, "Thứ Sáu 11/12/2026", "02 12 21 30 36 44");
        shadowOf(screen).clickMenuItem(R.id.action_ok);
        // action_ok saves the ticket and closes the screen.
        assertTrue(screen.isFinishing());

        // Leaving the tab and coming back, with onResume called, brings the new ticket into the
        // list.
        main.viewPager.setCurrentItem(0);
        main.viewPager.setCurrentItem(4);
        tab.onResume();
        ListView list = tab.listView;
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // In this tab the prize line also names the game.
        assertEquals("Trúng Giải Nhất Mega 6/45: 10.000.000đ", ((TextView) row.findViewById(R.id.tv_prize)).getText().toString());
        assertEquals("Thứ Sáu 11/12/2026", ((TextView) row.findViewById(R.id.tv_date)).getText().toString());
    }

    @Test
    public void editReplacesCopyKeepsBothAndTheFileReadsBack() throws Exception {
        tab.getView().findViewById(R.id.btn_add).performClick();
        TicketDetailActivity add = open(shadowOf(main).getNextStartedActivity());
        choose(add, "Thứ Tư 09/12/2026", "01 08 14 29 33 40");
        // action_add saves the ticket but keeps the screen open with the numbers cleared, ready
        // for the next ticket.
        shadowOf(add).clickMenuItem(R.id.action_add);
        assertFalse(add.isFinishing());
        assertEquals("", add.input.getText().toString());
        assertEquals(1, TicketStore.getTickets().size());

        // A tap opens the ticket for editing. Saving replaces it, so one record remains, holding
        // the new last number.
        shadowOf(tab.listView).performItemClick(0);
        TicketDetailActivity edit = open(shadowOf(main).getNextStartedActivity());
        edit.input.setText("01 08 14 29 33 41");
        shadowOf(edit).clickMenuItem(R.id.action_ok);
        assertEquals(java.util.Arrays.asList("20261209\t0\t01 08 14 29 33 41"), records());

        // A long press opens a copy. Saving adds a second record and keeps the edited one.
        tab.listView.getOnItemLongClickListener().onItemLongClick(tab.listView, null, 0, 0);
        TicketDetailActivity copy = open(shadowOf(main).getNextStartedActivity());
        copy.input.setText("01 08 14 29 33 42");
        shadowOf(copy).clickMenuItem(R.id.action_ok);
        assertEquals(2, records().size());

        // A record is appended straight to the file, then the store is emptied and reloaded. The
        // copy comes first, then the edited ticket, then the appended line, with its type 4 and
        // four-digit numbers kept as written.
        java.nio.file.Files.write(java.nio.file.Paths.get(app.util.AppUtils.filesDirPath, "tickets_1.0.dat"),
                "20261208\t4\t1234 5678\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
        TicketStore.tickets = null;
        TicketStore.ticketsByKey.clear();
        TicketStore.loadTickets();
        assertEquals(java.util.Arrays.asList("20261209\t0\t01 08 14 29 33 42", "20261209\t0\t01 08 14 29 33 41",
                "20261208\t4\t1234 5678"), records());
    }

    @Test
    public void changingTheGameKeepsTheChosenDateOrChoosesNone() {
        // Opened with no extras. With Power chosen, row 7 is checked and its text kept.
        TicketDetailActivity screen = open(new Intent(main, TicketDetailActivity.class));
        screen.findViewById(R.id.radioPower).performClick();
        screen.dateListView.setItemChecked(7, true);
        String tuesdayOrThursdayOrSaturday = screen.dateItems.get(7);

        screen.findViewById(R.id.radioMax3dPro).performClick();
        // Switching to Max 3D Pro keeps that date selected, while switching to Mega leaves no row
        // checked.
        assertEquals(tuesdayOrThursdayOrSaturday, screen.dateItems.get(screen.dateListView.getCheckedItemPosition()));
        screen.findViewById(R.id.radioMega).performClick();
        assertEquals(ListView.INVALID_POSITION, screen.dateListView.getCheckedItemPosition());
    }

    @Test
    public void wrongWeekdayAndWrongNumbersAreRefused() {
        // The extras preset the date key, game type 0 and numbers. Saving is refused with a toast
        // for a date that has no draw.
        Intent saturday = new Intent(main, TicketDetailActivity.class)
                .putExtra("EXTRA_DATE_KEY", "20261212").putExtra("EXTRA_TYPE", 0).putExtra("EXTRA_NUMBERS", "01 02 03 04 05 06");
        TicketDetailActivity screen = open(saturday);
        shadowOf(screen).clickMenuItem(R.id.action_ok);
        assertEquals("Ngày không có kỳ quay", ShadowToast.getTextOfLatestToast());

        // A repeated 01 makes the numbers invalid. The toast shows, the screen stays open and
        // nothing is stored.
        choose(screen, "Thứ Tư 09/12/2026", "01 01 02 03 04 05");
        shadowOf(screen).clickMenuItem(R.id.action_ok);
        assertEquals("Dãy số không hợp lệ", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertTrue(TicketStore.getTickets().isEmpty());
    }

    @Test
    public void theClearIconEmptiesAField() {
        // The right-hand clear icon exists only while the field has text. A touch-up one pixel
        // inside the right edge clears the text, and the icon goes with it.
        ClearableEditText field = (ClearableEditText) main.findViewById(R.id.inputSearch);
        field.requestFocus();
        field.setText("123");
        assertNotNull(field.getCompoundDrawables()[2]);
        long now = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, field.getWidth() - 1, 5, 0));
        assertEquals("", field.getText().toString());
        assertNull(field.getCompoundDrawables()[2]);
    }
}
