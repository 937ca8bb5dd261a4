/*
 * Shows the power-lottery draw history as a filterable list, with a custom number keypad, a
 * scanner launcher and refresh controls. onCreateView loads the results file once per process into
 * the shared PowerResults store, builds the adapter over PowerResults.getResults() and wires every
 * control. Text typed or tapped into searchInput flows through searchWatcher and the keypad
 * handlers into the adapter's filter, which also re-renders rows after sort, detail or text-size
 * changes. The refreshing flag is shared by the swipe gesture, the refresh button and the first
 * load, and gates the start of each PowerResultTask. The scanner and list-item taps both start
 * CaptureActivity with request code 3, and onActivityResult handles that code.
 */
package app.lottery.power;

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

import app.lottery.power.PowerResult;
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
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class PowerFragment extends Fragment
{
    /**
     * Static handle to the most recently created instance; onCreateView overwrites it each time a
     * view is built.
     */
    public static PowerFragment fragmentInstance = null;
    public ListView listView;
    public PowerResultAdapter drawAdapter;
    public LinearLayout keyboardLayout;
    public EditText searchInput;
    public TextWatcher searchWatcher = null;
    public SwipeRefreshLayout swipeContainer = null;
    public CheckBox sortAdditionalBox, showDetailsBox;
    /**
     * Instance flag: true only until the first onCreateView, so rebuilding the view of the same
     * fragment does not start another automatic load.
     */
    public boolean firstLoad = true;
    /**
     * Set to true just before a PowerResultTask starts; while it is true, the swipe gesture, the
     * refresh button and the first-load path start no new task.
     */
    public boolean refreshing = false;
    /**
     * True while the toolbar shows the zoom buttons instead of the checkboxes and refresh button;
     * flipped by the format-size button.
     */
    public boolean sizeMode = false;

    /**
     * Handles the return from CaptureActivity, which both the list and the scanner button start
     * with request code 3; other request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 3)
        {
            try
            {
                // The ad lookup sits inside the try, so a null result intent here is caught and
                // only logged.
                if (data.getStringExtra("SHOW_AD") != null)
                {
                    AdsHelper.loadAd(getActivity(), "ca-app-pub-0000000000000000/0000000000");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // On success, the recognised text replaces the search field and the cursor moves to
            // its end; setText fires searchWatcher, which recolours the keypad and filters the
            // list.
            if (resultCode == Activity.RESULT_OK)
            {
                String recoResult = data.getStringExtra("result");
                if (recoResult != null)
                {
                    searchInput.setText(recoResult);
                    searchInput.setSelection(recoResult.length());
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Published before any other setup so code reaching the fragment through the static field
        // sees this instance.
        fragmentInstance = this;
        View rootView = inflater.inflate(R.layout.fragment_power, container, false);

        // Lookup the swipe container view
        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);

        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Unlike the refresh button and the first load, the swipe path leaves the
                // container enabled, because the gesture already shows the spinner.
                if (!refreshing)
                {
                    refreshing = true;
                    new PowerResultTask(PowerFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

        listView = (ListView)rootView.findViewById(R.id.list_view);
        // Divider height follows the shared detail setting: 3 px when details are shown, 0
        // otherwise; the details checkbox below keeps the two in step.
        if (PowerResult.showDetails)
        {
            listView.setDividerHeight(3);
        }
        else
        {
            listView.setDividerHeight(0);
        }
        listView.setChoiceMode(listView.CHOICE_MODE_SINGLE);
        listView.setDrawSelectorOnTop(true);

        // load all results from power_3.7.dat, falling back to the bundled asset
        File filesDirectory = MainActivity.filesDirectory;
        // With no files directory, nothing is parsed and the adapter is built over whatever
        // PowerResults.getResults() already returns.
        if (filesDirectory != null)
        {
            String absoluteFilePath = filesDirectory.getAbsolutePath();
            Context context = getActivity().getBaseContext();
            // Parsing runs only while the shared list is null, so the data is read once per
            // process and later views reuse it.
            if (PowerResults.results == null)
            {
                PowerResults.results = new ArrayList<PowerResult>();
                BufferedReader br = null;
                try
                {
                    // A downloaded copy in the app's files directory takes precedence; any failure
                    // opening it falls through to the copy bundled in assets.
                    br = new BufferedReader(new FileReader(absoluteFilePath + "/power_3.7.dat"));
                }
                catch (Exception e)
                {
                    try
                    {
                        // If the asset cannot be opened either, br stays null and only the
                        // aggregation step below runs.
                        br = new BufferedReader(new InputStreamReader(context.getAssets().open("power_3.7.dat")));
                    }
                    catch (IOException e1)
                    {
                        e1.printStackTrace();
                    }
                }

                if (br != null)
                {
                    try
                    {
                        String line;
                        String data[], prizeData;
                        String dateString, displayDate;
                        Vector<String> numbers;
                        String omega;

                        SimpleDateFormat dateKeyFormat = new SimpleDateFormat("yyyyMMdd");
                        SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd/MM/yyyy");

                        // Any exception, such as a date that does not parse, ends the whole loop;
                        // entries already stored stay, and the reader is still closed in finally.
                        while ((line = br.readLine()) != null)
                        {
                            prizeData = "";
                            // A tab splits a line into the draw fields and an optional prize
                            // column; lines without a tab get an empty prize string.
                            data = line.split("\t");
                            if (data.length >= 2) prizeData = data[1];

                            data = data[0].split(",");
                            // Lines with fewer than eight comma fields are skipped, which also
                            // guarantees that indices 0 to 7 used below exist.
                            if (data.length >= 8)
                            {
                                // Field 0 is a yyyyMMdd key, kept as is for map keys and
                                // reformatted as weekday plus dd/MM/yyyy for display.
                                dateString = data[0];
                                Date drawDate = dateKeyFormat.parse(dateString);
                                displayDate = AppUtils.dayOfWeekName(drawDate) + " " + displayDateFormat.format(drawDate);

                                int i = 1;
                                numbers = new Vector<String>();

                                // Fields 1 to 6 are the main numbers, with empty fields dropped;
                                // for fields KEY,05,12,19,,33,40,07 the numbers become 05 12 19 33
                                // 40 and i ends at 7.
                                for (int ii = 0; ii < 6; ii++)
                                {
                                    if (data[i].length() > 0)
                                    {
                                        numbers.add(data[i]);
                                    }
                                    i++;
                                }
                                // After the loop i is 7, so the eighth field is the extra number.
                                omega = data[i];

                                // Keyed by date, so a repeated date in the file replaces the
                                // earlier entry instead of adding a second one.
                                PowerResults.resultsByDate.put(dateString, new PowerResult(numbers, omega, displayDate, dateString, prizeData));
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        try
                        {
                            br.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                // Copies whatever the date map holds, including entries stored before this parse,
                // into the list the adapter will use.
                PowerResults.results.addAll(PowerResults.resultsByDate.values());

                // The first entry of the copied list becomes the latest draw date, which later
                // marks the latest draw when opening the scanner.
                if (PowerResults.results.size() > 0)
                {
                    PowerResults.lastDrawDate = PowerResults.results.get(0).drawDate;
                }
            }
        }

        // The adapter receives the shared list from PowerResults.getResults() directly.
        List<PowerResult> listData = PowerResults.getResults();
        drawAdapter = new PowerResultAdapter(PowerFragment.this, listData);
        listView.setAdapter(drawAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // When the keypad is open, a tap on a row only closes it and opens nothing.
                if (hideKeyboard()) return;
                PowerResult draw = drawAdapter.getItem(position);
                if (draw != null)
                {
                    Intent intent = new Intent(getActivity(), CaptureActivity.class);
                    // Only the draw whose date equals PowerResults.lastDrawDate is flagged as the
                    // latest to CaptureActivity.
                    if (draw.drawDate.equals(PowerResults.lastDrawDate))
                    {
                        intent.putExtra("IS_LATEST_DATE", "YES");
                    }
                    intent.putExtra("DATE", draw.drawDate);
                    intent.putExtra("DATE_KEY", draw.drawLabel);
                    intent.putExtra("WINNING_NUMBERS", AppUtils.joinCsv(draw.numbers));
                    intent.putExtra("ADDITIONAL_NUMBER", draw.specialNumber);
                    intent.putExtra("WINNING_SHARES", draw.prizeRows);
                    intent.putExtra("CAPTURE_TYPE", "POWER");
                    startActivityForResult(intent, 3);
                }
            }
        });

        keyboardLayout = (LinearLayout)rootView.findViewById(R.id.layout_PowerKeyboard);
        searchInput = (EditText)rootView.findViewById(R.id.inputSearch);
        // Keeps the keypad and the list in step with the search text whenever it changes, whether
        // typed, set from a scan result or restored.
        searchWatcher = new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Each keypad cell is highlighted exactly when its two-digit label is one of the
                // words in the text; cells outside the set get the default colours back.
                Set<String> numbers = AppUtils.splitWords(s.toString());
                TextView tv;
                LinearLayout numpad_line;
                for (int i = 0; i < keyboardLayout.getChildCount(); i++)
                {
                    numpad_line = (LinearLayout)keyboardLayout.getChildAt(i);
                    for (int j = 0; j < numpad_line.getChildCount(); j++)
                    {
                        tv = (TextView) numpad_line.getChildAt(j);
                        String n = tv.getText().toString();
                        if (numbers.contains(n))
                        {
                            tv.setTextColor(Color.RED);
                            tv.setBackgroundColor(Color.YELLOW);
                        }
                        else
                        {
                            tv.setTextColor(Color.WHITE);
                            tv.setBackgroundColor(Color.DKGRAY);
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}

            @Override
            public void afterTextChanged(Editable s)
            {
                // The filter runs after the text is final, using the untrimmed text, unlike the
                // button handlers, which trim it.
                drawAdapter.getFilter().filter(s.toString());
            }
        };
        searchInput.addTextChangedListener(searchWatcher);

        sortAdditionalBox = (CheckBox)rootView.findViewById(R.id.chk_sort_additional);
        sortAdditionalBox.setChecked(PowerResult.sortAdditional);
        sortAdditionalBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity();
                File filesDirectory = MainActivity.filesDirectory;
                // The filter is re-run with the current text so the adapter re-renders the rows
                // under the new sort setting.
                PowerResult.sortAdditional = ((CheckBox)v).isChecked();
                String filter = searchInput.getText().toString().trim();
                drawAdapter.getFilter().filter(filter);
            }
        });

        showDetailsBox = (CheckBox)rootView.findViewById(R.id.chk_show_details);
        showDetailsBox.setChecked(PowerResult.showDetails);
        showDetailsBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity();
                File filesDirectory = MainActivity.filesDirectory;
                // Stores the checkbox state in the shared setting and uses that value to choose
                // the divider height, 3 px or 0.
                if (PowerResult.showDetails = ((CheckBox)v).isChecked())
                {
                    listView.setDividerHeight(3);
                }
                else
                {
                    listView.setDividerHeight(0);
                }
                String filter = searchInput.getText().toString().trim();
                drawAdapter.getFilter().filter(filter);
            }
        });

        ImageButton btnScanner = (ImageButton)rootView.findViewById(R.id.btn_scan);
        btnScanner.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Closes the keypad before the scanner screen opens.
                keyboardLayout.setVisibility(View.GONE);
                Intent intent = new Intent(getActivity(), CaptureActivity.class);

                // The draw passed as latest is the first entry of the shared list, not looked up
                // by lastDrawDate; with an empty list only the capture type is sent.
                if (PowerResults.getResults().size() > 0)
                {
                    PowerResult draw = PowerResults.getResults().get(0);
                    if (draw != null)
                    {
                        intent.putExtra("IS_LATEST_DATE", "YES");
                        intent.putExtra("DATE", draw.drawDate);
                        intent.putExtra("DATE_KEY", draw.drawLabel);
                        intent.putExtra("WINNING_NUMBERS", AppUtils.joinCsv(draw.numbers));
                        intent.putExtra("ADDITIONAL_NUMBER", draw.specialNumber);
                        intent.putExtra("WINNING_SHARES", draw.prizeRows);
                    }
                }
                intent.putExtra("CAPTURE_TYPE", "POWER");
                startActivityForResult(intent, 3);
            }
        });

        final ImageButton btnZoomIn = (ImageButton)rootView.findViewById(R.id.btn_zoom_in);
        btnZoomIn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Both sizes grow together while the large size is below 70, so it stops at 70;
                // re-running the filter re-renders rows at the new size.
                if (PowerResult.largeTextSize < 70)
                {
                    PowerResult.largeTextSize += 1;
                    PowerResult.smallTextSize += 1;
                    String filter = searchInput.getText().toString().trim();
                    drawAdapter.getFilter().filter(filter);
                }
            }
        });
        final ImageButton btnZoomOut = (ImageButton)rootView.findViewById(R.id.btn_zoom_out);
        btnZoomOut.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Shrinking stops once the large size reaches 15, so the size stays within 15 to
                // 70 when changed from these buttons.
                if (PowerResult.largeTextSize > 15)
                {
                    PowerResult.largeTextSize -= 1;
                    PowerResult.smallTextSize -= 1;
                    String filter = searchInput.getText().toString().trim();
                    drawAdapter.getFilter().filter(filter);
                }
            }
        });
        final ImageButton btnRefresh = (ImageButton)rootView.findViewById(R.id.btn_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Disables swipe and shows the spinner by hand so a swipe cannot start a second
                // task while this one runs.
                if (!refreshing)
                {
                    refreshing = true;
                    swipeContainer.setEnabled(false);
                    swipeContainer.setRefreshing(true);
                    new PowerResultTask(PowerFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        final ImageButton btnSetFormatSize = (ImageButton)rootView.findViewById(R.id.btn_format_size);
        btnSetFormatSize.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Toggles between the normal toolbar (checkboxes and refresh) and the size toolbar
                // (zoom buttons), swapping the icon to match.
                if (sizeMode)
                {
                    sortAdditionalBox.setVisibility(View.VISIBLE);
                    showDetailsBox.setVisibility(View.VISIBLE);
                    btnRefresh.setVisibility(View.VISIBLE);
                    btnZoomIn.setVisibility(View.GONE);
                    btnZoomOut.setVisibility(View.GONE);
                    btnSetFormatSize.setImageResource(R.drawable.ic_format_size);
                }
                else
                {
                    sortAdditionalBox.setVisibility(View.GONE);
                    showDetailsBox.setVisibility(View.GONE);
                    btnRefresh.setVisibility(View.GONE);
                    btnZoomIn.setVisibility(View.VISIBLE);
                    btnZoomOut.setVisibility(View.VISIBLE);
                    btnSetFormatSize.setImageResource(R.drawable.ic_done);
                }
                sizeMode = !sizeMode;
            }
        });

        int whiteColor = Color.WHITE;
        int largeFontSize = 24;
        int bigFontSize = 28;
        int margin = 1;
        int padding = 10;

        // Wide screens of 600 dp or more get larger text, and the zoom buttons stay visible with
        // no format-size toggle, so size mode is never entered there.
        if (AppUtils.screenWidthDp >= 600)
        {
            searchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            sortAdditionalBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
            showDetailsBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
            btnZoomIn.setVisibility(View.VISIBLE);
            btnZoomOut.setVisibility(View.VISIBLE);
            btnSetFormatSize.setVisibility(View.GONE);
        }

        // No input type means the system soft keyboard is not used; tapping the field toggles the
        // built-in keypad.
        searchInput.setInputType(InputType.TYPE_NULL);
        searchInput.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity();
                File filesDirectory = MainActivity.filesDirectory;
                keyboardLayout.setVisibility(keyboardLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        int count = 0;
        LinearLayout.LayoutParams params;
        LinearLayout newRow;
        // Builds a 6 by 10 grid of 60 cells; the counter runs 1 to 60, so cells 1 to 55 carry
        // labels 01 to 55 and cells 56 to 60 stay blank.
        for (int i = 0; i < 6; i++)
        {
            newRow = new LinearLayout(getActivity());
            newRow.setOrientation(LinearLayout.HORIZONTAL);
            newRow.setGravity(Gravity.CENTER);
            newRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            newRow.setBackgroundColor(Color.BLACK);
            keyboardLayout.addView(newRow);

            for (int j = 0; j < 10; j++)
            {
                final TextView tv = new TextView(getActivity());
                params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                params.topMargin = margin;
                params.bottomMargin = margin;
                params.leftMargin = margin;
                params.rightMargin = margin;
                tv.setLayoutParams(params);
                tv.setTextColor(whiteColor);
                tv.setBackgroundColor(Color.DKGRAY);
                tv.setPadding(0, padding, 0, padding);
                tv.setGravity(Gravity.CENTER);
                // Cell text is 28 sp on screens of 600 dp or wider and 24 sp otherwise.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppUtils.screenWidthDp >= 600 ? bigFontSize : largeFontSize);
                newRow.addView(tv);

                if (++count > 55) // the remaining cells hide the keyboard
                {
                    tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            hideKeyboard();
                        }
                    });
                }
                else
                {
                    // Zero-padded labels match the two-digit words searchWatcher compares against,
                    // so 7 becomes 07.
                    tv.setText(String.format("%02d", count));
                    tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            String n = tv.getText().toString();

                            Set<String> numbers = AppUtils.splitWords(searchInput.getText().toString());

                            // A tap toggles this number in the set parsed from the search text and
                            // recolours only this cell.
                            if (numbers.contains(n))
                            {
                                numbers.remove(n);
                                tv.setTextColor(Color.WHITE);
                                tv.setBackgroundColor(Color.DKGRAY);
                            }
                            else
                            {
                                numbers.add(n);
                                tv.setTextColor(Color.RED);
                                tv.setBackgroundColor(Color.YELLOW);
                            }

                            String filter = AppUtils.joinWords(numbers);

                            // The watcher is detached while the text is replaced so its keypad
                            // recolouring and filter do not run; the filter is applied once,
                            // directly below.
                            searchInput.removeTextChangedListener(searchWatcher);
                            searchInput.setText(filter);
                            searchInput.addTextChangedListener(searchWatcher);
                            drawAdapter.getFilter().filter(filter);
                        }
                    });
                }
            }
        }

        // Only the first view built by this instance starts an automatic load, and only if no
        // refresh is already running.
        if (firstLoad)
        {
            firstLoad = false;
            if (!refreshing)
            {
                refreshing = true;
                swipeContainer.setEnabled(false);
                swipeContainer.setRefreshing(true);
                new PowerResultTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        return rootView;
    }

    /**
     * Closes the custom keypad if it is open; returns true only when it was visible, so callers
     * such as the row tap can treat the tap as consumed.
     */
    public boolean hideKeyboard()
    {
        getActivity();
        File filesDirectory = MainActivity.filesDirectory;
        if (keyboardLayout.getVisibility() == View.VISIBLE)
        {
            keyboardLayout.setVisibility(View.GONE);
            return true;
        }
        return false;
    }
}
