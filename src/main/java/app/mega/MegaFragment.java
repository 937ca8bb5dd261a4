/*
 * Shows the stored Mega draw results in a filterable list and lets the user open a ticket-scan
 * screen for a chosen draw. On the first view creation in a process it loads draws from a file (or
 * a bundled asset) into the static DrawData lists. It then wires a swipe/refresh fetch, a
 * 45-number on-screen keypad that drives the search text, zoom and detail toggles, and scan
 * launches. The search text is the shared state: keypad taps and typing both feed it, and every
 * change re-runs the adapter filter. Scan screens start with request code 1, which
 * onActivityResult matches to load an ad and copy a returned "result" into the search box.
 */
package app.mega;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.AdsHelper;
import app.util.AppUtils;

import com.qualara.xoso.R;
import com.qualara.xoso.ui.MainActivity;

import edu.privenor.cs.orange.ocr.CaptureActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class MegaFragment extends Fragment {
    /**
     * Static reference set to this fragment each time onCreateView runs, so it points at the
     * fragment whose view was created most recently.
     */
    public static MegaFragment instance = null;
    /**
     * Ad unit passed to AdsHelper.loadAd when the capture screen returns with a SHOW_AD extra.
     */
    private static final String AD_UNIT_ID_CAPTURE = "ca-app-pub-0000000000000000/0000000000";
    public MegaResultAdapter adapter;
    public ListView resultList;
    public EditText searchInput;
    public LinearLayout keyboardLayout;
    public TextWatcher searchWatcher = null;
    public CheckBox showDetailsCheck;

    public SwipeRefreshLayout swipeRefresh = null;
    /**
     * Per instance, so only the first onCreateView of this fragment object starts an automatic
     * fetch; a later view rebuild of the same object does not.
     */
    public boolean initialLoad = true;
    /**
     * Shared guard for the swipe, the refresh button and the initial load: a new MegaFetchTask
     * starts only while this is false, and each trigger sets it to true first.
     */
    public boolean loading = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one every startActivityForResult call in this class uses for
        // CaptureActivity.
        if (requestCode == 1) {
            try {
                // The ad check sits in its own try so a failure there still lets the returned
                // result reach the search box.
                if (data.getStringExtra("SHOW_AD") != null) {
                    AdsHelper.loadAd(getActivity(), AD_UNIT_ID_CAPTURE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getStringExtra("result");
                if (result != null) {
                    // Setting the text fires searchWatcher, so the keypad highlight and the list
                    // filter follow the scanned value; the cursor is then placed at the end.
                    searchInput.setText(result);
                    searchInput.setSelection(result.length());
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        View mainView = inflater.inflate(R.layout.fragment_mega, container, false);

        swipeRefresh = mainView.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe gesture already shows the spinner, so unlike the refresh button this
                // path does not call setRefreshing or disable swiping.
                if (!loading) {
                    loading = true;
                    new MegaFetchTask(MegaFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        resultList = mainView.findViewById(R.id.list_view);
        // A divider of 3 separates rows only when details are shown; the checkbox listener below
        // switches it the same way.
        if (MegaResult.showDetails) {
            resultList.setDividerHeight(3);
        } else {
            resultList.setDividerHeight(0);
        }
        resultList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        resultList.setDrawSelectorOnTop(true);

        File storageDir = MainActivity.filesDirectory;
        if (storageDir != null) {
            String dir = storageDir.getAbsolutePath();
            Context context = getActivity().getBaseContext();
            // The draw file is read only once per process. Later views reuse the static list while
            // resultList is non-null.
            if (DrawData.resultList == null) {
                DrawData.resultList = new ArrayList<>();
                // read the stored draw file, falling back to the bundled asset
                BufferedReader reader = null;
                try {
                    // The stored copy in the app files directory wins; any failure to open it, not
                    // just a missing file, falls back to the asset of the same name.
                    reader = new BufferedReader(new FileReader(dir + "/mega_3.7.dat"));
                } catch (Exception e) {
                    try {
                        reader = new BufferedReader(new InputStreamReader(context.getAssets().open("mega_3.7.dat")));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                // If neither source opens, resultList stays empty and latestDrawDate is left unchanged.
                if (reader != null) {
                    try {
                        String line;
                        SimpleDateFormat drawDateFormat = new SimpleDateFormat("yyyyMMdd");
                        SimpleDateFormat uiDateFormat = new SimpleDateFormat("dd/MM/yyyy");
                        while ((line = reader.readLine()) != null) {
                            String drawResults = "";
                            // Each line is a comma field group, an optional tab, then prize text;
                            // a line with no tab gets empty prize text.
                            String[] columns = line.split("\t");
                            if (columns.length >= 2) {
                                drawResults = columns[1];
                            }
                            String[] drawInfo = columns[0].split(",");
                            // Lines with fewer than seven comma fields (a yyyyMMdd date plus six
                            // number slots) are skipped; fields past the seventh are ignored.
                            if (drawInfo.length >= 7) {
                                String drawDate = drawInfo[0];
                                // A date that fails to parse throws and ends reading at that line.
                                // Draws already put in resultMap are kept.
                                Date datetime = drawDateFormat.parse(drawDate);
                                String drawName = AppUtils.dayOfWeekName(datetime) + " " + uiDateFormat.format(datetime);
                                Vector<String> results = new Vector<>();
                                // j runs one ahead of i so drawInfo[0], the date, is skipped;
                                // empty slots are dropped, so "03,,12,20,33,45" after the date
                                // yields the five numbers 03, 12, 20, 33 and 45.
                                for (int i = 0, j = 1; i < 6; i++, j++) {
                                    if (drawInfo[j].length() > 0) {
                                        results.add(drawInfo[j]);
                                    }
                                }
                                // resultMap is keyed by the raw date string, so a second line with
                                // the same date replaces the first.
                                DrawData.resultMap.put(drawDate, new MegaResult(results, drawName, drawDate, drawResults));
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        try {
                            reader.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                // Built only from the map, so the list holds one entry per distinct date.
                DrawData.resultList.addAll(DrawData.resultMap.values());
                if (DrawData.resultList.size() > 0) {
                    // latestDrawDate is whichever entry resultMap yields first, so it depends on that
                    // map's iteration order.
                    DrawData.latestDrawDate = DrawData.resultList.get(0).drawDate;
                }
            }
        }

        // The adapter wraps whatever DrawData.getDraws() returns; all later redraws go through its
        // Filter with the current search text.
        adapter = new MegaResultAdapter(this, DrawData.getDraws());
        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
                // When the keypad is open, the first tap only closes it and does not open a scan.
                if (hideKeyboard()) {
                    return;
                }
                MegaResult item = MegaFragment.this.adapter.getItem(position);
                if (item != null) {
                    Intent scanIntent = new Intent(getActivity(), CaptureActivity.class);
                    // IS_LATEST_DATE is added only for the draw whose date equals latestDrawDate,
                    // as set during loading.
                    if (item.drawDate.equals(DrawData.latestDrawDate)) {
                        scanIntent.putExtra("IS_LATEST_DATE", "YES");
                    }
                    scanIntent.putExtra("DATE", item.drawDate);
                    scanIntent.putExtra("DATE_KEY", item.dateKey);
                    scanIntent.putExtra("WINNING_NUMBERS", AppUtils.joinCsv(item.numbers));
                    scanIntent.putExtra("WINNING_SHARES", item.prizeData);
                    scanIntent.putExtra("CAPTURE_TYPE", "MEGA");
                    startActivityForResult(scanIntent, 1);
                }
            }
        });

        keyboardLayout = mainView.findViewById(R.id.layout_MegaKeyboard);
        searchInput = mainView.findViewById(R.id.inputSearch);
        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering runs after each edit with the untrimmed text, while the checkbox and
                // zoom handlers pass trimmed text.
                MegaFragment.this.adapter.getFilter().filter(s.toString());
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recolors every keypad cell so that cells whose label is one of the typed words
                // are yellow on red and all others dark grey on white, keeping the keypad in step
                // with typed or scanned text.
                Set<String> keywords = AppUtils.splitWords(s.toString());
                for (int i = 0; i < keyboardLayout.getChildCount(); i++) {
                    // The casts rely on keyboardLayout holding only rows of TextViews, as the loop
                    // near the end of onCreateView adds.
                    LinearLayout row = (LinearLayout) keyboardLayout.getChildAt(i);
                    for (int j = 0; j < row.getChildCount(); j++) {
                        TextView cell = (TextView) row.getChildAt(j);
                        String key = cell.getText().toString();
                        int bg;
                        if (keywords.contains(key)) {
                            bg = Color.YELLOW;
                            cell.setTextColor(Color.RED);
                        } else {
                            bg = Color.DKGRAY;
                            cell.setTextColor(Color.WHITE);
                        }
                        cell.setBackgroundColor(bg);
                    }
                }
            }
        };
        searchInput.addTextChangedListener(searchWatcher);

        showDetailsCheck = mainView.findViewById(R.id.chk_show_details);
        showDetailsCheck.setChecked(MegaResult.showDetails);
        showDetailsCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity();
                File storageDir = MainActivity.filesDirectory;
                // The assignment stores the checkbox state in the static MegaResult.showDetails
                // before the branch reads it, so the setting lasts beyond this view.
                if (MegaResult.showDetails = ((CheckBox) v).isChecked()) {
                    resultList.setDividerHeight(3);
                } else {
                    resultList.setDividerHeight(0);
                }
                String filter = searchInput.getText().toString().trim();
                // Re-running the filter with unchanged text makes the adapter rebuild its rows
                // with the new detail setting.
                adapter.getFilter().filter(filter);
            }
        });

        ImageButton scan = mainView.findViewById(R.id.btn_scan);
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyboardLayout.setVisibility(View.GONE);
                Intent scanIntent = new Intent(getActivity(), CaptureActivity.class);
                // The first entry of getDraws() is sent as the latest draw; with no draws the
                // intent carries only CAPTURE_TYPE.
                if (DrawData.getDraws().size() > 0) {
                    MegaResult draw = DrawData.getDraws().get(0);
                    if (draw != null) {
                        scanIntent.putExtra("IS_LATEST_DATE", "YES");
                        scanIntent.putExtra("DATE", draw.drawDate);
                        scanIntent.putExtra("DATE_KEY", draw.dateKey);
                        scanIntent.putExtra("WINNING_NUMBERS", AppUtils.joinCsv(draw.numbers));
                        scanIntent.putExtra("WINNING_SHARES", draw.prizeData);
                    }
                }
                scanIntent.putExtra("CAPTURE_TYPE", "MEGA");
                startActivityForResult(scanIntent, 1);
            }
        });

        ImageButton zoomIn = mainView.findViewById(R.id.btn_zoom_in);
        zoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // bigTextSize is held between 15 and 70 in steps of 1, and smallTextSize moves
                // with it, so the gap between the two stays fixed; at 70 a press does nothing.
                if (MegaResult.bigTextSize < 70) {
                    MegaResult.bigTextSize += 1;
                    MegaResult.smallTextSize += 1;
                    String filter = searchInput.getText().toString().trim();
                    // Refiltering with the current text redraws the list at the new size.
                    adapter.getFilter().filter(filter);
                }
            }
        });

        ImageButton zoomOut = mainView.findViewById(R.id.btn_zoom_out);
        zoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MegaResult.bigTextSize > 15) {
                    MegaResult.bigTextSize -= 1;
                    MegaResult.smallTextSize -= 1;
                    String filter = searchInput.getText().toString().trim();
                    adapter.getFilter().filter(filter);
                }
            }
        });

        ImageButton refresh = mainView.findViewById(R.id.btn_refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading) {
                    loading = true;
                    // Swiping is disabled while the button-started fetch runs, and the spinner is
                    // shown by hand because no swipe gesture started it.
                    swipeRefresh.setEnabled(false);
                    swipeRefresh.setRefreshing(true);
                    new MegaFetchTask(MegaFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        // Screens with screenWidthDp of 600 or more get larger search and checkbox text.
        if (AppUtils.screenWidthDp >= 600) {
            searchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            showDetailsCheck.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        }

        // TYPE_NULL keeps the system soft keyboard from opening, so text enters through the number
        // grid; a tap only toggles the grid.
        searchInput.setInputType(InputType.TYPE_NULL);
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity();
                File storageDir = MainActivity.filesDirectory;
                if (keyboardLayout.getVisibility() == View.VISIBLE) {
                    keyboardLayout.setVisibility(View.GONE);
                } else {
                    keyboardLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // The grid is 5 rows of 10 cells, 50 in all; index counts 1 to 50 across rows, so row 2
        // starts at 11.
        int textSize = (AppUtils.screenWidthDp >= 600) ? 28 : 24;
        for (int r = 0, index = 0; r < 5; r++) {
            LinearLayout group = new LinearLayout(getActivity());
            group.setOrientation(LinearLayout.HORIZONTAL);
            group.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            group.setLayoutParams(params);
            group.setBackgroundColor(Color.BLACK);
            keyboardLayout.addView(group);
            for (int c = 0; c < 10; c++) {
                final TextView numberView = new TextView(getActivity());
                // Zero width with weight 1 gives the ten cells of a row equal widths.
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                // The 1-unit margins let the black row background show between cells as grid
                // lines.
                params1.topMargin = 1;
                params1.bottomMargin = 1;
                params1.leftMargin = 1;
                params1.rightMargin = 1;
                numberView.setLayoutParams(params1);
                numberView.setTextColor(Color.WHITE);
                numberView.setBackgroundColor(Color.DKGRAY);
                numberView.setPadding(0, 10, 0, 10);
                numberView.setGravity(Gravity.CENTER);
                numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

                group.addView(numberView);

                View.OnClickListener listener;
                index++;
                // cells past 45 carry no number and just close the keyboard
                if (index > 45) {
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideKeyboard();
                        }
                    };
                } else {
                    // Labels are zero-padded to two digits, so index 7 shows "07"; onTextChanged
                    // compares these labels with the typed words.
                    numberView.setText(String.format("%02d", index));

                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String key = numberView.getText().toString();
                            // The cast requires AppUtils.splitWords to return a TreeSet, or the
                            // tap throws ClassCastException.
                            TreeSet<String> keywords = (TreeSet<String>) AppUtils.splitWords(searchInput.getText().toString());
                            int bg;
                            // A tap toggles this number: present in the search words means remove
                            // and grey out, absent means add and highlight.
                            if (keywords.contains(key)) {
                                keywords.remove(key);
                                bg = Color.DKGRAY;
                                numberView.setTextColor(Color.WHITE);
                            } else {
                                keywords.add(key);
                                bg = Color.YELLOW;
                                numberView.setTextColor(Color.RED);
                            }
                            numberView.setBackgroundColor(bg);
                            String filter = AppUtils.joinWords(keywords);
                            // The watcher is detached while the rebuilt text is written, so
                            // onTextChanged does not recolor the whole grid and afterTextChanged
                            // does not filter a second time; the single filter call follows.
                            searchInput.removeTextChangedListener(searchWatcher);
                            searchInput.setText(filter);
                            searchInput.addTextChangedListener(searchWatcher);
                            adapter.getFilter().filter(filter);
                        }
                    };
                }

                numberView.setOnClickListener(listener);

            }
        }

        // The first view of this fragment starts a fetch at once, with the spinner shown and
        // swiping disabled the same way as the refresh button.
        if (initialLoad) {
            initialLoad = false;
            if (!loading) {
                loading = true;
                swipeRefresh.setEnabled(false);
                swipeRefresh.setRefreshing(true);
                new MegaFetchTask(MegaFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        return mainView;
    }

    /**
     * Returns true only when it actually closed a visible keypad, which lets the list click
     * handler treat that tap as used up.
     */
    public boolean hideKeyboard() {
        getActivity();
        File storageDir = MainActivity.filesDirectory;
        if (keyboardLayout.getVisibility() == View.VISIBLE) {
            keyboardLayout.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

}
