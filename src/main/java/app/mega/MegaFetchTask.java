/*
 * Refreshes the stored Mega 6/45 results off the UI thread, at most once a minute. doInBackground
 * may first refresh the jackpot value and date in DrawData. It then fetches result rows after
 * DrawData.latestDateKey() from a primary host, or a backup host if that fails, parses them into
 * MegaResult objects keyed by yyyyMMdd, merges them into DrawData.resultMap, rebuilds
 * DrawData.resultList and rewrites a cache file. onPostExecute then shows toasts, checks stored
 * tickets against the newest draw, refreshes the fragment's adapter and clears its loading and
 * swipe-refresh state.
 */
package app.mega;

import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import app.lottery.analysis.StatsFragment;
import app.model.TicketEntry;
import app.model.TicketStore;
import app.util.AdsHelper;
import app.util.AppUtils;

import com.qualara.xoso.ui.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public final class MegaFetchTask extends AsyncTask<Object, Object, Boolean>
{
    /**
     * Shared by every task instance. It is set only after a reply without an error, so a failed
     * fetch does not block a retry within the minute.
     */
    public static long lastFetchTime = 0;

    public MegaFragment fragment;
    public SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd");
    public SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    public String errorMessage = null;
    public String message = null;
    /**
     * Snapshot of DrawData.jackpotDate taken before any network call; onPostExecute compares it
     * with the new value to decide whether the list needs a redraw when no new draw arrived.
     */
    public String previousDate;

    public MegaFetchTask(MegaFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public Boolean doInBackground(Object... params)
    {
        boolean isNewDateResult = false;
        // fetch at most once per minute
        if (System.currentTimeMillis() - MegaFetchTask.lastFetchTime < 60000L)
            return false;
        // Taken after the throttle check, so a throttled run leaves this field null.
        this.previousDate = DrawData.jackpotDate;
        try
        {
            // ask for a new jackpot only when the stored jackpot draw is not in the future
            SimpleDateFormat posSDF = new SimpleDateFormat("yyyyMMdd");
            String today = posSDF.format(new Date());
            String posDate = today;
            // When jackpotDate is empty or fails to parse, posDate stays equal to today and the
            // jackpot is fetched.
            if (DrawData.jackpotDate.length() > 0) {
                try {
                    posDate = posSDF.format(new SimpleDateFormat("dd/MM/yyyy").parse(DrawData.jackpotDate));
                } catch (Exception parseException) {
                    parseException.printStackTrace();
                }
            }
            // Both sides are yyyyMMdd strings, so string order is date order; a stored jackpot
            // date later than today skips the request.
            if (posDate.compareTo(today) <= 0) {
                // A reply starting with ERROR counts as a failure, and the backup host is tried
                // once.
                String jackpotData = AppUtils.fetchUrlText("http://lottery-primary.example/amjp?v=a3.8");
                if (jackpotData.startsWith("ERROR"))
                    jackpotData = AppUtils.fetchUrlText("http://lottery-backup.example/amjp?v=a3.8");
                if (!jackpotData.startsWith("ERROR")) {
                    String[] jackpotLines = jackpotData.split("\n");
                    // The reply must hold at least two lines, value then date; a shorter reply
                    // leaves both DrawData fields unchanged.
                    if (jackpotLines.length > 1) {
                        DrawData.jackpotValue = jackpotLines[0].trim();
                        DrawData.jackpotDate = jackpotLines[1].trim();
                    }
                }
            }
        }
        catch (Exception jackpotException)
        {
            jackpotException.printStackTrace();
        }
        HashMap<String, MegaResult> fetchedResults = new HashMap<String, MegaResult>();
        int removed = 0;
        try
        {
            String fetchUrl = "http://lottery-primary.example/amega?v=a3.8&from=" + DrawData.latestDateKey();
            String fetchedData = AppUtils.fetchUrlText(fetchUrl);
            if (fetchedData.startsWith("ERROR"))
                fetchedData = AppUtils.fetchUrlText("http://lottery-backup.example/amega?v=a3.8&from=" + DrawData.latestDateKey());
            // Both hosts failed. No rows are parsed, so fetchedResults stays empty, removed stays
            // 0 and the method returns false below.
            if (fetchedData.startsWith("ERROR")) {
                errorMessage = fetchedData;
                isNewDateResult = false;
            }
            else
            {
                MegaFetchTask.lastFetchTime = System.currentTimeMillis();
                String[] lines = fetchedData.split("\n");
                int fetchedDataLength = lines.length;
                isNewDateResult = false;
                removed = 0;
                // each line is "#MESSAGE text", "#DELETE dateKey" or "dateKey,n1..n6<TAB>prize table"
                for (int j = 0; j < fetchedDataLength; j++)
                {
                    String rStr = lines[j];
                    if (rStr.startsWith("#MESSAGE"))
                    {
                        // substring(8) drops the "#MESSAGE" prefix; if several message lines
                        // arrive, the last one wins.
                        this.message = rStr.substring(8).trim();
                    }
                    else if (rStr.startsWith("#DELETE"))
                    {
                        String dateToDelete = rStr.substring(7).trim();
                        // removed is set only when a stored key was really removed, which lets a
                        // delete-only reply still rebuild and save the lists.
                        if (DrawData.resultMap.remove(dateToDelete) != null)
                            removed = 1;
                    }
                    else if (!rStr.startsWith("#"))
                    {
                        String[] columns = rStr.split("\t");
                        String prizeText = "";
                        // The prize table is the text after the first tab, with its English labels
                        // swapped for Vietnamese words before storage; a row without a tab keeps
                        // an empty prize table.
                        if (columns.length >= 2)
                            prizeText = columns[1].replace("1st Prize", "Nh\u1ea5t").replace("2nd Prize", "Nh\u00EC").replace("3rd Prize", "Ba").replace("Match", "").replace("Numbers", "s\u1ed1");
                        String[] drawFields = columns[0].replace("????", ",").split(",");
                        // A row needs the date key plus six number fields and a first field that
                        // parses as yyyyMMdd; the ParsePosition overload returns null instead of
                        // throwing, so bad rows are skipped quietly.
                        if (drawFields.length >= 7 && this.compactDateFormat.parse(drawFields[0], new ParsePosition(0)) != null)
                        {
                            String currDate = drawFields[0];
                            // One unseen date key is enough to report a new result, even if the
                            // other rows only overwrite known draws.
                            if (!DrawData.resultMap.containsKey(currDate))
                                isNewDateResult = true;
                            Date drawDay = this.compactDateFormat.parse(currDate);
                            // This weekday-plus-dd/MM/yyyy text is what the adapter compares with
                            // DrawData.latestDrawDate to spot the newest row.
                            String strDate = AppUtils.dayOfWeekName(drawDay) + " " + this.displayDateFormat.format(drawDay);
                            Vector<String> drawNumVector = new Vector<String>();
                            int k = 0;
                            // Reads fields 1 to 6, padding single digits so "7" becomes "07",
                            // which matches two-digit ticket numbers and the adapter's first-digit
                            // colour map; empty fields are dropped, so the vector can hold fewer
                            // than six numbers.
                            for (int l = 1; k < 6; l++)
                            {
                                if (drawFields[l].length() == 1)
                                    drawNumVector.add("0" + drawFields[l]);
                                else if (drawFields[l].length() > 0)
                                    drawNumVector.add(drawFields[l]);
                                k++;
                            }
                            fetchedResults.put(currDate, new MegaResult(drawNumVector, strDate, currDate, prizeText));
                        }
                    }
                }
            }
        }
        catch (Exception fetchException)
        {
            // Rows parsed before the exception stay in fetchedResults and are still merged and
            // saved below.
            fetchException.printStackTrace();
            this.errorMessage = "ERROR: " + fetchException;
        }
        // With nothing new and nothing deleted, the in-memory lists and the cache file are left
        // untouched.
        if (fetchedResults.size() <= 0 && removed == 0)
            return false;
        // Fetched rows replace any stored result with the same date key.
        DrawData.resultMap.putAll(fetchedResults);
        DrawData.resultList.clear();
        // latestDrawDate comes from the first element, so it names the newest draw only if
        // resultMap iterates newest first.
        DrawData.resultList.addAll(DrawData.resultMap.values());
        if (DrawData.resultList.size() > 0)
            DrawData.latestDrawDate = DrawData.resultList.get(0).drawDate;
        int writtenCount = 0;
        File dataDir = MainActivity.filesDirectory;
        // Without a files directory the merge stays in memory only.
        if (dataDir != null){
            String dataPath = dataDir.getAbsolutePath();
            if ((DrawData.resultList != null) && (DrawData.resultList.size() > 0)){
                PrintWriter writer = null;
                try
                {
                    // The file is rewritten whole, one line per draw in the same
                    // key,numbers<TAB>prizes layout the server sends, so it can be read back the
                    // same way.
                    writer = new PrintWriter(dataPath + "/mega_3.7.dat");
                    for (String date : DrawData.resultMap.keySet()){
                        MegaResult result = DrawData.resultMap.get(date);
                        writer.println(date + "," + AppUtils.joinCsv(result.numbers) + "\t" + result.prizeData);
                        // The check runs after each println with the old count: it first passes
                        // when writtenCount was 1561, so at most 1562 lines are written.
                        if (writtenCount++ > 1560)
                            break;
                    }
                }
                catch (FileNotFoundException fileNotFoundException)
                {
                    // The results stay merged in memory even when the file cannot be opened.
                    fileNotFoundException.printStackTrace();
                }
                finally
                {
                    if (writer != null)
                        writer.close();
                }
            }
        }
        // True only when a new draw date arrived; onPostExecute uses it to pick the celebration
        // path.
        return isNewDateResult;
    }

    /**
     * Runs on the UI thread. The error toast takes priority over the new-result path, and the
     * fragment's loading and swipe state is reset after the try block, even when it throws.
     */
    @Override
    public void onPostExecute(Boolean isNewDateResult)
    {
        super.onPostExecute(isNewDateResult);
        try
        {
            if (this.message != null)
            {
                Toast msgToast = Toast.makeText(this.fragment.getActivity().getApplicationContext(), this.message, Toast.LENGTH_LONG);
                msgToast.setGravity(Gravity.CENTER, 0, 0);
                msgToast.show();
            }
            if (this.errorMessage != null)
            {
                // When both an error and new rows occur, only this toast is shown and the adapter
                // is not notified in this branch.
                Toast errorMessageToast = Toast.makeText(this.fragment.getActivity().getApplicationContext(), "Kh\u00F4ng th\u1EC3 l\u1EA5y k\u1EBFt qu\u1EA3 Mega 6/45 m\u1EDBi", Toast.LENGTH_SHORT);
                errorMessageToast.setGravity(Gravity.CENTER, 0, 0);
                errorMessageToast.show();
            }
            else if (isNewDateResult)
            {
                // The statistics web view is cleared whenever new results arrive.
                if (StatsFragment.instance != null)
                    StatsFragment.instance.clearWebView();
                String strMegaResult = "C\u00F3 k\u1EBFt qu\u1EA3 Mega 6/45 m\u1EDBi.\nCh\u00FAc b\u1EA1n may m\u1EAFn!!!";
                int toastLength = Toast.LENGTH_SHORT;
                String latestKey = DrawData.latestDateKey();
                // Null when the latest key has no stored result, in which case no ticket is
                // checked and the plain new-result toast is used.
                MegaResult megaResult = DrawData.resultMap.get(latestKey);
                if (megaResult != null)
                {
                    // tickets are walked from the newest draw down to the latest result's draw
                    Iterator<TicketEntry> ticketIterator = TicketStore.getTickets().iterator();
                    while (ticketIterator.hasNext())
                    {
                        TicketEntry ticketEntry = ticketIterator.next();
                        int drawDateCompare = ticketEntry.drawDate.compareTo(latestKey);
                        // Stops at the first ticket dated before the latest draw, so only the
                        // leading run of tickets dated on or after it is examined.
                        if (drawDateCompare < 0)
                            break;
                        // Only game type 0 tickets from exactly the latest draw are checked, and a
                        // ticket wins when prizeHtmlFor returns text, which needs at least three
                        // matching numbers.
                        if (drawDateCompare == 0 && ticketEntry.gameType == 0
                                && megaResult.prizeHtmlFor(ticketEntry.numbers).length() > 0)
                        {
                            AdsHelper.loadAd(this.fragment.getActivity(), "ca-app-pub-0000000000000000/1111111111");
                            strMegaResult = "Ch\u00FAc m\u1EEBng b\u1EA1n \u0111\u00E3 tr\u00FAng th\u01B0\u1EDFng Mega 6/45!!!";
                            toastLength = Toast.LENGTH_LONG;
                            // The first winning ticket is enough to switch to the congratulation
                            // toast.
                            break;
                        }
                    }
                }
                // This ad load depends only on AdsHelper.addAndCheckThreshold(2), not on whether a
                // ticket won.
                if (AdsHelper.addAndCheckThreshold(2))
                    AdsHelper.loadAd(this.fragment.getActivity(), "ca-app-pub-0000000000000000/2222222222");
                Toast finalMegaToast = Toast.makeText(this.fragment.getActivity().getApplicationContext(), strMegaResult, toastLength);
                finalMegaToast.setGravity(Gravity.CENTER, 0, 0);
                finalMegaToast.show();
                this.fragment.adapter.notifyDataSetChanged();
            }
            else if (!this.previousDate.equals(DrawData.jackpotDate))
            {
                this.fragment.adapter.notifyDataSetChanged();
            }
        }
        catch (Throwable throwable)
        {
            throwable.printStackTrace();
        }
        this.fragment.loading = false;
        // Re-enables pull-to-refresh once the fetch has finished.
        if (this.fragment.swipeRefresh != null)
        {
            this.fragment.swipeRefresh.setRefreshing(false);
            this.fragment.swipeRefresh.setEnabled(true);
        }
    }
}
