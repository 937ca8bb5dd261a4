/*
 * Shows Max 3D Pro draw results in a filterable list and lets the user check ticket numbers typed
 * on a built-in keypad or read by the scanner. When the view is first built, draw records are read
 * once into the shared TicketUtils tables, from a data file in the app's files directory or else
 * from the bundled asset of the same name. Each record becomes a TicketChecker keyed by its date.
 * Text in the search box is regrouped by TicketUtils.formatNumbers and passed to a ResultFilter
 * over the adapter, and the sort, details and zoom controls change static TicketChecker settings
 * and then filter again with the same text. A scan started from a list tap comes back through
 * onActivityResult, which writes the numbers into the search box and so sets off the same
 * filtering, while fetching newer results runs in ResultFetchTask, guarded by the loading flag.
 */
package app.lottery.ticket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Its view fields are public, and the display settings it changes (sort mode, details, text sizes)
 * are static fields of TicketChecker, so they outlast any one fragment.
 */
public class Max3DFragment extends Fragment {
    public ListView listView;
    public EditText editText;
    /**
     * Backs listView; every ResultFilter created in the handlers below is given this one adapter.
     */
    public ResultAdapter resultAdapter;
    /**
     * Holds the on-screen keypad rows built near the end of onCreateView; taps on the search box
     * toggle it and a tap on the list hides it.
     */
    public LinearLayout layout_keyboard;
    public CheckBox chk_sort;
    public CheckBox chk_details;
    /**
     * Kept in a field so the formatting code can detach it before calling setText and reattach it
     * after; otherwise writing the formatted text would fire the watcher again from inside itself.
     */
    public TextWatcher textWatcher = null;
    
    /**
     * The refresh button and the first load disable it while their fetch runs; the swipe path
     * leaves it enabled and relies on loading alone.
     */
    public SwipeRefreshLayout mSwipeRefreshLayout = null;
    public boolean firstLoad = true;
    
    /**
     * False shows the sort, details and refresh controls; true swaps them for the zoom buttons.
     * Only the format size button flips it.
     */
    public boolean sizeMode = false;

    /**
     * Set to this in onCreateView, so it points at the fragment whose view was created last.
     */
    public static Max3DFragment instance;
    /**
     * Set on the main thread just before each ResultFetchTask is started.
     */
    public boolean loading = false;

    /**
     * Handles only request code 4, the scanner started from a list tap. The ad check sits in its
     * own try so a failure there still lets the scanned numbers through; on RESULT_OK the result
     * string replaces the search text with the cursor at its end, and because the text watcher is
     * attached, that setText also filters the list again.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 4) {
            try {
                if (data.getStringExtra("SHOW_AD") != null) {
                    AdsHelper.loadAd(Max3DFragment.this.getActivity(), "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (resultCode == Activity.RESULT_OK) {
                String sNumbersReturn = data.getStringExtra("result");
                if (sNumbersReturn != null) {
                    editText.setText(sNumbersReturn);
                    editText.setSelection(sNumbersReturn.length());
                }
            }
        }
    }
    
    /**
     * Builds the screen in a fixed order: swipe handler, list, one-time load of the draw data,
     * adapter, search box handlers, toolbar buttons, wide-screen sizing, keypad, and last the
     * first automatic fetch. The data load runs before TicketUtils.getCheckers is called for the
     * adapter.
     */
    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        View rootView = inflater.inflate(R.layout.fragment_max3d, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // loading keeps a second fetch from starting while one is running, whether it
                // came from a swipe, the refresh button or the first load.
                if (!loading) {
                    loading = true;
                    // A swipe shows the layout's own spinner, so unlike the button path this one
                    // does not call setRefreshing.
                    new ResultFetchTask(Max3DFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        // Configure the refreshing colors
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

        listView = (ListView) rootView.findViewById(R.id.list_view);
        // Divider height follows the static showDetails setting, 3 pixels when details are shown
        // and none otherwise; the details checkbox applies the same rule when toggled.
        if (TicketChecker.showDetails) {
            listView.setDividerHeight(3);
        } else {
            listView.setDividerHeight(0);
        }

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setDrawSelectorOnTop(true);

        // Without a files directory nothing is read here and the adapter gets whatever TicketUtils
        // already holds.
        if (MainActivity.filesDirectory != null) {
            // luu vi tri mac dinh
            String strDefaultPath = MainActivity.filesDirectory.getAbsolutePath();

            Context cxt = this.getActivity().getBaseContext();

            // doc file du lieu
            BufferedReader buff = null;

            // checkers is static, so the data is parsed once per process; views created later skip
            // straight to the adapter.
            if (TicketUtils.checkers == null) {
                TicketUtils.checkers = new ArrayList<TicketChecker>();
                // doc tu file
                try {
                    // The copy in the files directory is tried first; if it cannot be opened, the
                    // asset of the same name is read. If both fail, buff stays null and the tables
                    // stay empty, yet checkers is no longer null, so later views do not try again.
                    buff = new BufferedReader(new FileReader(strDefaultPath + "/max3dpro_3.7.dat"));
                } catch (Exception ex) {
                    try {
                        buff = new BufferedReader(new InputStreamReader(cxt.getAssets().open("max3dpro_3.7.dat")));
                    } catch (IOException e) {
                        e.printStackTrace();
                        buff = null;
                    }
                }

                if (buff != null) {
                    try {
                        // tao hash quay so data
                        String[] sCompResult;
                        String sRecord;

                        String sDate;
                        String sDateLabel;
                        String sDraw = "";
                        Vector< String > al_1st;
                        Vector< String > al_2nd;
                        Vector< String > al_3rd;
                        Vector< String > al_4th;
                        String[] sItem;

                        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
                        SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");

                        // Each line is a tab-separated record: field 0 holds comma-separated
                        // values, field 1, when present, is the draw label kept as sDraw, and any
                        // further fields are ignored.
                        while ((sRecord = buff.readLine()) != null) {
                            // tach ke bach dang
                            sDraw = "";
                            sCompResult = sRecord.split("\t");

                            if (sCompResult.length >= 2) {
                                sDraw = sCompResult[1];
                            } else {
                                sDraw = "";
                            }

                            sItem = sCompResult[0].split(",");
                            // A record needs the date plus 20 numbers: 2 for the first prize, 4
                            // second, 6 third and 8 for the last group, read in that order through
                            // the shared index i. Lines with fewer than 21 values are skipped;
                            // values past index 20 are ignored.
                            if (sItem.length >= 21) {
                                sDate = sItem[0];
                                int i = 1;
                                // sDate must be yyyyMMdd; the label becomes the weekday name plus
                                // dd/MM/yyyy. A date that fails to parse throws into the catch
                                // below, which ends reading at that line but keeps the records
                                // already stored.
                                Date fd = sdf1.parse(sDate);
                                sDateLabel = AppUtils.dayOfWeekName(fd) + " " + sdf2.format(fd);
                                // 1st
                                al_1st = new Vector< String >();
                                // i covers 1 to 2 here, then 3 to 6, 7 to 12 and 13 to 20 in the
                                // loops below; empty values are skipped, so a group can hold fewer
                                // numbers than its slots.
                                for (int j = 0; j < 2; j++, i++) {
                                    if (sItem[i].length() > 0) {
                                        al_1st.add(sItem[i]);
                                    }
                                }
                                // 2nd
                                al_2nd = new Vector< String >();
                                for (int j = 0; j < 4; j++, i++) {
                                    if (sItem[i].length() > 0) {
                                        al_2nd.add(sItem[i]);
                                    }
                                }
                                // 3rd
                                al_3rd = new Vector< String >();
                                for (int j = 0; j < 6; j++, i++) {
                                    if (sItem[i].length() > 0) {
                                        al_3rd.add(sItem[i]);
                                    }
                                }
                                // 3+ 
                                al_4th = new Vector< String >();
                                for (int j = 0; j < 8; j++, i++) {
                                    if (sItem[i].length() > 0) {
                                        al_4th.add(sItem[i]);
                                    }
                                }
                                TicketChecker chk = new TicketChecker(al_1st, al_2nd, al_3rd, al_4th, sDateLabel, sDraw);
                                // Keyed by the raw date string, so a later line with the same date
                                // replaces the earlier checker.
                                TicketUtils.checkersByKey.put(sDate, chk);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        try {
                            buff.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // checkers takes the map's values in whatever order the map yields them, and
                // latestDrawDate comes from the first of these; with no records it is not set
                // here.
                TicketUtils.checkers.addAll(TicketUtils.checkersByKey.values());
                if (TicketUtils.checkers.size() > 0)
                    TicketUtils.latestDrawDate = TicketUtils.checkers.get(0).drawDate;
            }
        }

        List<TicketChecker> results = TicketUtils.getCheckers();
        resultAdapter = new ResultAdapter(getActivity(), results);
        listView.setAdapter(resultAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // a tap first closes the numeric keypad if it is open
                boolean bKeyboardHided = false;
                if (layout_keyboard.getVisibility() == View.VISIBLE) {
                    layout_keyboard.setVisibility(View.GONE);
                    bKeyboardHided = true;
                }
                if (bKeyboardHided) return;
                // Any non-null row opens the scanner; nothing about the tapped row is passed to
                // it.
                if (resultAdapter.getItem(position) != null) {
                    // The scanner has no Max 3D Pro prizes: started without a draw, it only reads
                    // the numbers, which the search then prices.
                    Intent scanIntent = new Intent(getActivity(), CaptureActivity.class);
                    scanIntent.putExtra("CAPTURE_TYPE", "MAX3D");
                    // Request code 4 routes the scanned result to the branch in onActivityResult.
                    startActivityForResult(scanIntent, 4);
                }
            }
        });

        layout_keyboard = (LinearLayout) rootView.findViewById(R.id.layout_Max3DKeyboard);
        editText = (EditText) rootView.findViewById(R.id.inputSearch);
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // start and count describe the inserted run; on a deletion count is 0, so the
                // substring below is empty and only the second branch is tested.
                String text = s.toString();

                //// cho phep nhieu ky tu
                if (" ".equals(text.substring(start, start + count))) {
                    String sFormattedText = TicketUtils.formatNumbers(text);
                    if (sFormattedText.equals(text))
                        return;

                    // dinh dang
                    editText.removeTextChangedListener(textWatcher);
                    editText.setText(sFormattedText);
                    editText.addTextChangedListener(textWatcher);
                    editText.setSelection(sFormattedText.length());
                } else {
                    //// chi cho phep toi da 3 ky tu
                    if (count == 1 && start == s.length() - 1) {
                        if (text.length() == 3 || (text.lastIndexOf(' ') == (text.length() - 1 - 3))) {
                            String sFormattedText = TicketUtils.formatNumbers(text);
                            if (sFormattedText.equals(text))
                                return;

                            editText.removeTextChangedListener(textWatcher);
                            editText.setText(sFormattedText);
                            editText.addTextChangedListener(textWatcher);
                            editText.setSelection(sFormattedText.length());
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The filter gets the formatted form even when the box still shows unformatted
                // text, so matching works on grouped numbers either way.
                String text = TicketUtils.formatNumbers(s.toString());

                ResultFilter rf = new ResultFilter(resultAdapter);
                rf.filter(text);
            }
        };

        editText.addTextChangedListener(textWatcher);
        editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(
                        View   v,
                        int	   keyCode,
                        KeyEvent  event) {

                    // Only the key code is checked, so both the down and the up event of Enter run
                    // this case; each reformats if needed, filters and consumes the event. Other
                    // keys, including those sent by the keypad, return false and go on to the
                    // editor.
                    switch (keyCode) {
                        // capture hard enter
                        case KeyEvent.KEYCODE_ENTER: {
                            String text = editText.getText().toString();

                            // dinh dang
                            String sFormattedText = TicketUtils.formatNumbers(text);
                            if (!sFormattedText.equals(text)) {
                                editText.removeTextChangedListener(textWatcher);
                                editText.setText(sFormattedText);
                                editText.addTextChangedListener(textWatcher);
                                editText.setSelection(sFormattedText.length());
                                text = sFormattedText;
                            }

                            ResultFilter rf = new ResultFilter(resultAdapter);
                            rf.filter(text);
                            return true;
                        }
                    }

                    return false;
                }
            });

        // only show result of sorted checks
        chk_sort = (CheckBox) rootView.findViewById(R.id.chk_sort);
        // Starts from the static setting, so the box matches the mode left by an earlier fragment.
        chk_sort.setChecked(TicketChecker.sortedMode);
        chk_sort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new mode is stored statically and the current trimmed text is filtered
                    // again, the same path every display control here uses to refresh the list.
                    TicketChecker.sortedMode = ((CheckBox) v).isChecked();
                    String text = editText.getText().toString().trim();
                    ResultFilter rf = new ResultFilter(resultAdapter);
                    rf.filter(text);
                }
            });

        // show/hide details
        chk_details = (CheckBox) rootView.findViewById(R.id.chk_show_details);
        chk_details.setChecked(TicketChecker.showDetails);
        chk_details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Divider height follows the same 3 or 0 pixel rule used when the list is set
                    // up.
                    TicketChecker.showDetails = ((CheckBox) v).isChecked();

                    if (TicketChecker.showDetails) {
                        listView.setDividerHeight(3);
                    } else {
                        listView.setDividerHeight(0);
                    }

                    String text = editText.getText().toString().trim();
                    ResultFilter rf = new ResultFilter(resultAdapter);
                    rf.filter(text);
                }
            });

        // zoom in
        final ImageButton btn_zoom_in = (ImageButton) rootView.findViewById(R.id.btn_zoom_in);
        btn_zoom_in.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Text size moves one step per tap between 15 and 70; textSizeDate moves with
                    // it but has no bounds of its own, so the gap between the two stays fixed.
                    if (TicketChecker.textSize < 70) {
                        TicketChecker.textSize++;
                        TicketChecker.textSizeDate++;

                        String text = editText.getText().toString().trim();
                        ResultFilter rf = new ResultFilter(resultAdapter);
                        rf.filter(text);
                    }
                }
            });

        // zoom out
        final ImageButton btn_zoom_out = (ImageButton) rootView.findViewById(R.id.btn_zoom_out);
        btn_zoom_out.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 15 is the lower bound matching the upper bound of 70 in the zoom in handler.
                    if (TicketChecker.textSize > 15) {
                        TicketChecker.textSize--;
                        TicketChecker.textSizeDate--;

                        String text = editText.getText().toString().trim();
                        ResultFilter rf = new ResultFilter(resultAdapter);
                        rf.filter(text);
                    }
                }
            });

        // reload
        final ImageButton btn_refresh = (ImageButton) rootView.findViewById(R.id.btn_refresh);
        btn_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!loading) {
                        loading = true;
                        // The button has to show the spinner itself, and disabling the layout
                        // stops a swipe gesture while this fetch runs.
                        mSwipeRefreshLayout.setEnabled(false);
                        mSwipeRefreshLayout.setRefreshing(true);
                        new ResultFetchTask(Max3DFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });

        // Font size button
        final ImageButton btn_format_size = (ImageButton) rootView.findViewById(R.id.btn_format_size);
        btn_format_size.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles between two toolbar sets: sort, details and refresh, or the two zoom
                    // buttons with a done icon on this button.
                    if (sizeMode) {
                        // show 
                        chk_sort.setVisibility(View.VISIBLE);
                        chk_details.setVisibility(View.VISIBLE);
                        btn_refresh.setVisibility(View.VISIBLE);

                        btn_zoom_in.setVisibility(View.GONE);
                        btn_zoom_out.setVisibility(View.GONE);

                        btn_format_size.setImageResource(R.drawable.ic_format_size);
                    } else {
                        // hide
                        chk_sort.setVisibility(View.GONE);
                        chk_details.setVisibility(View.GONE);
                        btn_refresh.setVisibility(View.GONE);

                        // show
                        btn_zoom_in.setVisibility(View.VISIBLE);
                        btn_zoom_out.setVisibility(View.VISIBLE);

                        // change icon of button
                        btn_format_size.setImageResource(R.drawable.ic_done);
                    }

                    sizeMode = !sizeMode;
                }
            });

        // Screens at least 600dp wide get larger text and always show the zoom buttons; the format
        // size button is hidden there, so sizeMode never changes.
        if (AppUtils.screenWidthDp >= 600) {
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            chk_sort.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
            chk_details.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);

            btn_zoom_in.setVisibility(View.VISIBLE);
            btn_zoom_out.setVisibility(View.VISIBLE);
            btn_format_size.setVisibility(View.GONE);
        }

        // vo hieu hoa ban phim cua thiet bi
        editText.setInputType(InputType.TYPE_NULL);
        // TYPE_NULL keeps the system keyboard from opening, so input comes only from the keypad
        // built below or from the scanner.
        editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // toggle the numeric keypad
                    if (layout_keyboard.getVisibility() == View.VISIBLE) {
                        layout_keyboard.setVisibility(View.GONE);
                    } else {
                        layout_keyboard.setVisibility(View.VISIBLE);
                    }
                }
            });

        ////// keyboard
        final String sSOFTiKEY[] = {"<-", "0", "->"};

        // The keypad is 4 rows of 3 keys; count counts keys 1 to 12 across rows, so 1-9 are
        // digits, 10 is delete, 11 is zero and 12 is space.
        int count = 0;
        // Row order is top to bottom: each row is added to layout_keyboard before its three keys
        // are added to the row.
        for (int i = 0; i < 4; i++) {
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.setBackgroundColor(Color.BLACK);

            layout_keyboard.addView(layout);
            for (int j = 0; j < 3; j++) {
                final TextView txt = new TextView(getActivity());

                // Zero width with weight 1 makes the three keys share a row equally; the 1-pixel
                // margins let the black row background show as grid lines.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                params.topMargin = 1;
                params.bottomMargin = 1;
                params.leftMargin = 1;
                params.rightMargin = 1;

                txt.setLayoutParams(params);

                txt.setTextColor(Color.WHITE);
                txt.setBackgroundColor(Color.DKGRAY);
                txt.setPadding(0, 15, 0, 15);
                txt.setGravity(Gravity.CENTER);
                txt.setTypeface(null, Typeface.BOLD);

                if (AppUtils.screenWidthDp >= 600) {
                    txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
                } else {
                    txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 31);
                }
                layout.addView(txt);

                txt.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // ACTION_UP and ACTION_CANCEL restore the normal colours; ACTION_DOWN
                            // highlights the key.
                            if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                                txt.setTextColor(Color.WHITE);
                                txt.setBackgroundColor(Color.DKGRAY);
                            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                txt.setTextColor(Color.RED);
                                txt.setBackgroundColor(Color.YELLOW);
                            }

                            // Returning false lets the click listener still receive the tap after
                            // the colour change.
                            return false;
                        }
                    });
                // count rises before it is tested, so the key in row i and column j gets 3 * i + j
                // + 1; row 3, column 0 is key 10.
                count++;
                if (count == 10) {
                    txt.setText(sSOFTiKEY[0]);
                    txt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only a down event is sent, which is the event the editor acts on
                                // to delete or insert; the text watcher then formats and filters
                                // as it does for typed input.
                                editText.dispatchKeyEvent(new KeyEvent(
                                                              KeyEvent.ACTION_DOWN,
                                                              KeyEvent.KEYCODE_DEL));
                            }
                        });
                } else if (count == 11) {
                    txt.setText(sSOFTiKEY[1]);
                    txt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 7 is the platform value of KeyEvent.KEYCODE_0, so this key types
                                // a zero.
                                editText.dispatchKeyEvent(new KeyEvent(
                                                              KeyEvent.ACTION_DOWN,
                                                              7));
                            }
                        });
                } else if (count == 12) {
                    txt.setText(sSOFTiKEY[2]);
                    txt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                editText.dispatchKeyEvent(new KeyEvent(
                                                              KeyEvent.ACTION_DOWN,
                                                              KeyEvent.KEYCODE_SPACE));
                            }
                        });
                } else {
                    txt.setText(String.valueOf(count));
                    // key is copied into a final local because the listener cannot capture the
                    // changing loop counter.
                    final int key = count;
                    txt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Digit key codes are consecutive, so KEYCODE_0 + 5 is KEYCODE_5
                                // and each key types its own label.
                                editText.dispatchKeyEvent(new KeyEvent(
                                                              KeyEvent.ACTION_DOWN,
                                                              KeyEvent.KEYCODE_0 + key));
                            }
                        });
                }

            }
        }
        /// keyboard

        // load with the first time
        if (firstLoad) {
            // firstLoad is per instance, so the automatic fetch runs only the first time this
            // fragment builds its view, not when the view is recreated.
            firstLoad = false;

            if (!loading) {
                loading = true;
                // Like the refresh button, the first load shows the spinner itself and disables
                // swiping while its fetch runs.
                mSwipeRefreshLayout.setEnabled(false);
                mSwipeRefreshLayout.setRefreshing(true);
                new ResultFetchTask(Max3DFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        return rootView;
    }
}
