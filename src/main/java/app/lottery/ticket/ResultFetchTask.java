/*
 * Downloads lottery results in the background and parses each data line into a TicketChecker keyed
 * by its yyyyMMdd date. It merges them, along with deletions, into the shared TicketUtils maps and
 * rewrites the local data file, then reports on the UI thread. doInBackground fills errorMessage
 * and message and returns whether a previously unknown date arrived. onPostExecute reads those to
 * pick toasts, checks saved tickets against the newest draw and refreshes the fragment's adapter.
 * The fragment is passed in the constructor, and its loading flag and swipe refresh are reset at
 * the end of onPostExecute.
 */
package app.lottery.ticket;

import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qualara.xoso.ui.MainActivity;

import app.lottery.analysis.StatsFragment;
import app.model.TicketEntry;
import app.model.TicketStore;
import app.util.AdsHelper;
import app.util.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public final class ResultFetchTask extends android.os.AsyncTask<String, String, Boolean> {

    public SimpleDateFormat keyDateFormat = new SimpleDateFormat("yyyyMMdd");
    public SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    public Max3DFragment fragment;
    public String errorMessage = null;
    public String message = null;

    /**
     * Static, so the throttle spans task instances: a run within 60000 ms of it returns false at
     * once. It is set only after a response that does not start with ERROR.
     */
    public static long lastFetchTime;
    
    @Override
    public Boolean doInBackground(String... params){
        if(System.currentTimeMillis() - lastFetchTime < 60000) return false;

        boolean newRecords = false;
        boolean removedRecord = false;

        Map<String, TicketChecker> resultMap = new HashMap<String, TicketChecker>();

        try {
            String resultText;

            String url = "http://results-primary.example/a3dpro?v=a3.8&from=" + TicketUtils.firstKey();
            resultText = AppUtils.fetchUrlText(url);
            // A response starting with ERROR from the primary endpoint triggers one retry against
            // the backup; if that also starts with ERROR it is kept as errorMessage and nothing
            // changes.
            if(resultText.startsWith("ERROR")){
                url = "http://results-backup.example/a3dpro?v=a3.8&from=" + TicketUtils.firstKey();
                resultText = AppUtils.fetchUrlText(url);
            }

            if(resultText.startsWith("ERROR")){
                errorMessage = resultText;
                return false;
            }

            lastFetchTime = System.currentTimeMillis();
            String[] resultLines = resultText.split("\n");
            for(String line : resultLines){
                // #MESSAGE lines carry toast text, and the last one wins. #DELETE removes a draw
                // by key at once. Other lines starting with # are ignored, and the rest are data
                // lines.
                if(line.startsWith("#MESSAGE")){
                    message = line.substring(8).trim();
                }else if(line.startsWith("#DELETE")){
                    String dateKey = line.substring(7).trim();
                    TicketChecker check = TicketUtils.checkersByKey.remove(dateKey);
                    removedRecord |= check != null;
                }else if(!line.startsWith("#")){
                    // A data line is the result tokens, a tab, then prize text whose rank
                    // abbreviations such as JP1 or 1st are replaced with Vietnamese names.
                    String[] tokens = line.split("\t");

                    String prizeText = "";

                    if(tokens.length >= 2) {
                        prizeText = tokens[1].replace("JP1", "Đặc Biệt").replace("JP2", "Phụ Đặc Biệt").replace("1st", "Nhất").replace("2nd", "Nhì").replace("3rd", "Ba").replace("4th", "Tư").replace("5th", "Năm").replace("6th", "Sáu");
                    }

                    // Occurrences of ???? also act as separators. A line is accepted only with at
                    // least 21 tokens whose first parses as a yyyyMMdd date; the ParsePosition
                    // form returns null instead of throwing.
                    String[] resultTokens = tokens[0].replace("????", ",").split(",");
                    if(resultTokens.length >= 21 && keyDateFormat.parse(resultTokens[0], new ParsePosition(0)) != null){
                        String key = resultTokens[0];
                        if(!TicketUtils.checkersByKey.containsKey(key)) newRecords = true;

                        Date date = keyDateFormat.parse(key);
                        String displayDate = AppUtils.dayOfWeekName(date) + " " + displayDateFormat.format(date);

                        // Token layout after the key: indices 1-2 first prizes, 3-6 second, 7-12
                        // third, 13-20 fourth. Empty tokens are skipped, so a tier can hold fewer
                        // numbers than its slots.
                        Vector<String> firstPrizes = new Vector<String>();
                        int tokenIndex = 1;
                        for(int i = 0; i < 2; ++i, ++tokenIndex){
                            if(resultTokens[tokenIndex].length()>0) firstPrizes.add(resultTokens[tokenIndex]);
                        }

                        Vector<String> secondPrizes = new Vector<String>();
                        for(int i = 0; i < 4; ++i, ++tokenIndex){
                            if(resultTokens[tokenIndex].length()>0) secondPrizes.add(resultTokens[tokenIndex]);
                        }

                        Vector<String> thirdPrizes = new Vector<String>();
                        for(int i = 0; i < 6; ++i, ++tokenIndex){
                            if(resultTokens[tokenIndex].length()>0) thirdPrizes.add(resultTokens[tokenIndex]);
                        }

                        Vector<String> fourthPrizes = new Vector<String>();
                        for(int i = 0; i < 8; ++i, ++tokenIndex){
                            if(resultTokens[tokenIndex].length()>0) fourthPrizes.add(resultTokens[tokenIndex]);
                        }

                        TicketChecker r = new TicketChecker(firstPrizes, secondPrizes, thirdPrizes, fourthPrizes, displayDate, prizeText);
                        resultMap.put(key, r);
                    }
                }

            }
        }catch(Exception ex){
            // An exception stops parsing, but draws already collected in resultMap are still
            // merged below; errorMessage makes onPostExecute show the failure toast.
            ex.fillInStackTrace();
            errorMessage = "ERROR: " + ex;
        }

        // Parsed draws overwrite same-key entries. checkers is rebuilt in the map's value order,
        // and its first entry becomes latestDrawDate.
        if(resultMap.size() > 0 || removedRecord) {
            TicketUtils.checkersByKey.putAll(resultMap);
            TicketUtils.checkers.clear();
            TicketUtils.checkers.addAll(TicketUtils.checkersByKey.values());

            if(TicketUtils.checkers.size() > 0) TicketUtils.latestDrawDate = TicketUtils.checkers.get(0).drawDate;

            File ff = MainActivity.filesDirectory;
            if(ff != null){
                String ffs = ff.getAbsolutePath();
                if(ff != null && TicketUtils.checkers != null && TicketUtils.checkers.size() > 0){
                    PrintWriter pw = null;
                    try {
                        // Rewrites the whole file: one line per key with the four prize lists
                        // comma-joined, a tab, then resultText.
                        pw = new PrintWriter(ffs + "/max3dpro_3.7.dat"); //the file is to be stored on the path

                        int kk = 0;
                        for (String key : TicketUtils.checkersByKey.keySet()) {
                            TicketChecker r = TicketUtils.checkersByKey.get(key);

                            pw.println(key + "," + AppUtils.joinCsv(r.firstPrizes) + "," + AppUtils.joinCsv(r.secondPrizes) + "," + AppUtils.joinCsv(r.thirdPrizes) + "," + AppUtils.joinCsv(r.fourthPrizes) + "\t" + r.resultText);

                            // kk is tested before it is incremented, so the loop stops after the
                            // 1562nd line.
                            if (kk++ > 1560) break;
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        if (pw != null) pw.close();
                    }

                }
            }
            // True only when this run parsed a key that was absent before; deletions alone return
            // false.
            return newRecords;
        }else{
            return false;
        }

    }

    @Override
    public void onPostExecute(Boolean newRecords){
        super.onPostExecute(newRecords);

        // Every toast uses the fragment's activity. If getActivity returns null, the Throwable
        // catch below keeps the reset code reachable.
        try {

            if (message != null) {
                Toast toast = Toast.makeText(fragment.getActivity().getApplicationContext(), message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            if (errorMessage != null) {
                Toast toast = Toast.makeText(fragment.getActivity().getApplicationContext(), "Không thể lấy kết quả Max 3D Pro mới", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else if (newRecords) {
                StatsFragment fr = StatsFragment.instance;
                if (fr != null) {
                    fr.clearWebView();
                }

                String message = "Có kết quả Max 3D Pro mới.\nChúc bạn may mắn!!!";
                int length = Toast.LENGTH_SHORT;
                // Checks saved tickets of gameType 5 against the draw stored under
                // TicketUtils.firstKey(). One winning ticket switches to the congratulation text
                // and a long toast, and loads an ad.
                String drawDate = TicketUtils.firstKey();
                TicketChecker checker = TicketUtils.checkersByKey.get(drawDate);
                if (checker != null) {
                    List<TicketEntry> tickets = TicketStore.getTickets();
                    boolean hasNewWinningTicket = false;
                    // tickets are ordered newest first, so stop at the first older draw
                    for (TicketEntry t : tickets) {
                        int res = t.drawDate.compareTo(drawDate);
                        if (res < 0) break;
                        if (res == 0 && t.gameType==5) {
                            String h = checker.checkTicket(t.numbers);
                            if (h.length()>0) {
                                hasNewWinningTicket = true;
                                break;
                            }
                        }
                    }

                    if (hasNewWinningTicket) {
                        length = Toast.LENGTH_LONG;
                        AdsHelper.loadAd(fragment.getActivity(), "YOUR_AD_UNIT_ID_1");
                        message = "Chúc mừng bạn đã trúng thưởng Max 3D Pro!!!";
                    }
                }

                if(AdsHelper.addAndCheckThreshold(2)) {
                    AdsHelper.loadAd(fragment.getActivity(), "YOUR_AD_UNIT_ID_2");
                }

                Toast toast = Toast.makeText(fragment.getActivity().getApplicationContext(), message, length);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                // The adapter is notified only here, that is, when a new key arrived and no error
                // was recorded.
                fragment.resultAdapter.notifyDataSetChanged();
            }
        }catch (Throwable t){
            t.printStackTrace();
        }

        // Runs after the try block, so loading and swipe refresh are reset even when the toast
        // code throws.
        fragment.loading = false;
        if(fragment.mSwipeRefreshLayout != null) {
            fragment.mSwipeRefreshLayout.setRefreshing(false);
            fragment.mSwipeRefreshLayout.setEnabled(true);
        }
    }

    public ResultFetchTask(Max3DFragment fragment) {

        this.fragment = fragment;
    }
}
