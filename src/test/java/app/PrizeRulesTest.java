/*
 * Checks the number and prize rules directly, with no UI involved. Each normaliser returns an
 * ascending, space-terminated string or null when the input is refused. Each result class is built
 * from vectors of drawn numbers, a date label, a date key and a prize table. Given a ticket line,
 * it returns an HTML prize line looked up from that table, or an empty string when nothing is won.
 * Only the day-label test depends on the clock, because it builds its dates from today.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.lottery.LotteryResult;
import app.lottery.LotteryUtil;
import app.lottery.power.PowerResult;
import app.lottery.power.PowerResults;
import app.lottery.ticket.TicketChecker;
import app.lottery.ticket.TicketUtils;
import app.mega.DrawData;
import app.mega.MegaResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

/** The number rules and prize tables the results tabs, tickets and scans rest on. */
@RunWith(RobolectricTestRunner.class)
public class PrizeRulesTest {
    /**
     * Wraps the varargs in a mutable Vector, which is the list type the result constructors take
     * for drawn numbers.
     */
    static Vector<String> v(String... values) {
        return new Vector<>(Arrays.asList(values));
    }

    @Test
    public void ticketNumbersAreNormalisedAndInvalidOnesRefused() {
        // The parser accepts a newline and a missing separator: "4045" is split into 40 and 45,
        // and every number is followed by a space. Numbers out of order, a number above 45, or the
        // flag set to true each give null.
        assertEquals("01 07 12 33 40 45 ", DrawData.formatNumbers("01 07 12\n33 4045", false));
        assertNull(DrawData.formatNumbers("07 01 12 33 40 45", false));
        assertNull(DrawData.formatNumbers("01 07 12 33 40 46", false));
        assertNull(DrawData.formatNumbers("01 07 12 33 40 45", true));
        // Power allows numbers up to 55, so 55 passes and 56 is refused.
        assertEquals("05 12 33 40 41 55 ", PowerResults.normalizeNumbers("05 12 33 40 41 55", false));
        assertNull(PowerResults.normalizeNumbers("05 12 33 40 41 56", false));
        // In the parsed result, the short 7, the second 123 and the four-digit 0456 are gone; an
        // input with no usable three-digit number gives null.
        assertEquals("123 999 ", LotteryUtil.parseNumbers("7 123 123 0456 999"));
        assertNull(LotteryUtil.parseNumbers("7 1234"));
        // Unlike parseNumbers, formatNumbers zero-pads 7 to 007 and keeps the repeat.
        // normalizeThreeDigits below keeps the input order but drops both the repeated 123 and the
        // short 7.
        assertEquals("007 007 ", LotteryUtil.formatNumbers("7 7"));
        assertEquals("123 045 ", TicketUtils.normalizeThreeDigits("123 045 123 7"));
    }

    @Test
    public void megaAndPowerPrizesFollowTheMatchCount() {
        // Each pipe-separated tier reads name^match text^winner count^prize. The prize text is
        // copied unchanged into the message, with đ appended.
        String megaTable = "JP^6 số^0^15.000.000.000|Nhất^5 số^12^10.000.000|Nhì^4 số^800^300.000|Ba^3 số^14000^30.000";
        MegaResult mega = new MegaResult(v("02", "12", "21", "30", "36", "41"), "Thứ Sáu 11/12/2026", "20261211", megaTable);
        assertEquals("Trúng Giải JP: <b>15.000.000.000đ</b>", mega.prizeHtmlFor("02 12 21 30 36 41"));
        // Only 02, 12 and 21 of the ticket are drawn, so three matches give tier Ba. Two matches
        // give an empty string, and so does a three-number ticket, even though all three of its
        // numbers are drawn.
        assertEquals("Trúng Giải Ba: <b>30.000đ</b>", mega.prizeHtmlFor("02 12 21 31 37 42"));
        assertEquals("", mega.prizeHtmlFor("02 12 22 31 37 42"));
        assertEquals("", mega.prizeHtmlFor("02 12 21"));

        String powerTable = "Jackpot 1^6 số^0^30|Jackpot 2^5 số + SĐB^1^3|Nhất^5 số^10^40|Nhì^4 số^500^0,5|Ba^3 số^9000^0,05";
        PowerResult power = new PowerResult(v("06", "13", "28", "34", "49", "55"), "21", "Thứ Ba 08/12/2026", "20261208", powerTable);
        assertEquals("Trúng Giải Jackpot 1: <b>30đ</b>", power.buildMatchMessage("06 13 28 34 49 55"));
        assertEquals("Trúng Giải Jackpot 2: <b>3đ</b>", power.buildMatchMessage("06 13 21 28 34 49"));
        assertEquals("Trúng Giải Nhất: <b>40đ</b>", power.buildMatchMessage("06 13 20 28 34 49"));
        assertEquals("Trúng Giải Ba: <b>0,05đ</b>", power.buildMatchMessage("06 13 21 28 40 41"));
        // isWinner accepts the lone bonus number, but rejects a line with two drawn numbers (06,
        // 13) among undrawn ones.
        assertTrue(power.isWinner("21"));
        assertFalse(power.isWinner("01 02 03 06 13 20"));
    }

    @Test
    public void powerDrawDatesGetTodayYesterdayAndTheDayBeforeLabels() {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        Calendar day = Calendar.getInstance();
        // Today, one day back and two days back get the three labels; the fourth day back gets
        // none. The weekday word stays fixed while the date varies.
        String[] labels = {" (Hôm nay)", " (Hôm qua)", " (Hôm kia)", ""};
        for (String label : labels) {
            PowerResult power = new PowerResult(v("06", "13", "28", "34", "49", "55"), "21",
                    "Thứ Bảy " + format.format(day.getTime()), "", "");
            assertEquals(label, power.dayLabel());
            // Stepping back one day per loop keeps each built date in line with the next expected
            // label.
            day.add(Calendar.DATE, -1);
        }
    }

    @Test
    public void max3dTiersAndPairPrizes() {
        // Two tables are given: the first holds the 3D tier prizes (name^count^prize), the second
        // the 3D+ pair prizes. When several prizes apply, they are joined with <br>.
        LotteryResult result = new LotteryResult(v("246", "903"), v("117", "580", "342", "765"),
                v("028", "691", "454", "873", "135", "317"), v("689", "902", "046", "571", "238", "760", "415", "884"),
                "Thứ Tư 09/12/2026", "Đặc Biệt^2^1.000.000|Nhất^4^350.000|Nhì^6^210.000|Ba^8^100.000",
                "Đặc Biệt^0^1tỷ|Nhất^1^40tr|Nhì^3^10tr|Ba^5^5tr|Tư^21^1tr|Năm^180^150k|Sáu^1620^40k");
        // 580 and 117 both sit in the Nhất tier, though in reverse order. That gives one Nhất 3D
        // line and the Nhất 3D+ pair prize.
        assertEquals("Trúng Giải Nhất 3D: <b>350.000đ</b><br>Trúng Giải Nhất 3D+: <b>40trđ</b>", result.describePrizes("580 117"));
        // 246 is a Đặc Biệt number and 689 a Ba number, so two 3D lines appear. The pair of these
        // two tiers earns Tư 3D+.
        assertEquals("Trúng Giải Đặc Biệt 3D: <b>1.000.000đ</b><br>Trúng Giải Ba 3D: <b>100.000đ</b><br>Trúng Giải Tư 3D+: <b>1trđ</b>",
                result.describePrizes("246 689"));
        assertEquals("Trúng Giải Năm 3D+: <b>150kđ</b>", result.describePrizes("246 000").replaceAll("^.*<br>", ""));
        assertEquals("Trúng Giải Sáu 3D+: <b>40kđ</b>", result.describePrizes("111 765").replaceAll("^.*<br>", ""));
        assertEquals("", result.describePrizes("111 222"));
        assertTrue(result.isWinningNumber("7 1873"));
    }

    @Test
    public void max3dProPairsInOrderReversedPerTierAnywhereAndSingle() {
        // A single prize table. Both top prizes hinge on the two special numbers 415 and 238.
        TicketChecker checker = new TicketChecker(v("415", "238"), v("607", "951", "174", "386"),
                v("820", "043", "569", "712", "295", "638"), v("157", "904", "381", "726", "049", "563", "890", "212"),
                "Thứ Ba 08/12/2026", "ĐB^0^2tỷ|Phụ ĐB^1^400tr|Nhất^2^30tr|Nhì^5^10tr|Ba^9^4tr|Tư^33^1tr|Năm^260^100k|Sáu^2150^40k");
        // In draw order the pair gives ĐB, and reversed it gives Phụ ĐB. 386 607 comes from the
        // Nhất tier in reverse and still gives Nhất. 415 with the fourth-tier 157 gives Tư. One
        // special number alone gives Năm, any other drawn number alone gives Sáu, and a
        // three-number ticket gives an empty string.
        assertEquals("Trúng Giải ĐB: <b>2tỷđ</b>", checker.checkTicket("415 238"));
        assertEquals("Trúng Giải Phụ ĐB: <b>400trđ</b>", checker.checkTicket("238 415"));
        assertEquals("Trúng Giải Nhất: <b>30trđ</b>", checker.checkTicket("386 607"));
        assertEquals("Trúng Giải Tư: <b>1trđ</b>", checker.checkTicket("415 157"));
        assertEquals("Trúng Giải Năm: <b>100kđ</b>", checker.checkTicket("238 000"));
        assertEquals("Trúng Giải Sáu: <b>40kđ</b>", checker.checkTicket("000 157"));
        assertEquals("", checker.checkTicket("415 238 607"));
    }
}
