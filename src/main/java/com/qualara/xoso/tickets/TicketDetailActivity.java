/*
 * Edits one lottery ticket: the user picks a game type with radio buttons, picks a draw date from
 * a list, and enters numbers through a custom on-screen grid or a scanner. onCreate fills the
 * fields from intent extras or from today's date, builds the three grids and ends by calling
 * updateInputMode. updateInputMode attaches the watcher, grid and date list that match the checked
 * game, so it runs again each time the game changes. saveTicket checks the numbers and the
 * weekday, then writes into TicketStore. onOptionsItemSelected calls saveTicket and then either
 * closes the screen or clears the input for the next ticket.
 */
package com.qualara.xoso.tickets;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.lottery.LotteryUtil;
import app.lottery.power.PowerResults;
import app.lottery.ticket.TicketUtils;
import app.model.StripedAdapter;
import app.model.TicketEntry;
import app.model.TicketStore;
import app.mega.DrawData;
import app.util.AdsHelper;
import app.util.AppUtils;

import com.qualara.xoso.R;

import edu.privenor.cs.orange.ocr.CaptureActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class TicketDetailActivity extends AppCompatActivity {

	/**
	 * Only one of the three watchers is attached to the input at a time; updateInputMode removes
	 * all of them and then adds the one for the checked game.
	 */
	public TextWatcher megaWatcher = null;
	public TextWatcher powerWatcher = null;
	public TextWatcher max3dWatcher = null;

	/**
	 * Date labels shown in dateListView, newest first. updateInputMode refills this list in place
	 * and then notifies dateAdapter.
	 */
	public List<String> dateItems = new ArrayList<>();
	public RadioGroup radioTypeGroup;
	public StripedAdapter dateAdapter;
	public ListView dateListView;
	public EditText input;

	/**
	 * The ticket being edited, kept so that a save which changes its record can delete the old
	 * entry. It stays null for a new ticket or a copy, and is reset to null after an "add".
	 */
	public TicketEntry data = null;
	/**
	 * Record string of the ticket written by the last successful saveTicket. onOptionsItemSelected
	 * compares it with data to tell whether the edit changed the key.
	 */
	public String originalData = "";
	public LinearLayout megaKeyboard;
	public LinearLayout powerKeyboard;
	public LinearLayout max3dKeyboard;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);

		getDelegate().setSupportActionBar(toolbar);

		radioTypeGroup = (RadioGroup) findViewById(R.id.radioType);

		dateListView = (ListView) findViewById(R.id.listview_date);
		dateListView.setDivider(null);
		input = (EditText) findViewById(R.id.inputSearch);
		megaKeyboard = (LinearLayout) findViewById(R.id.layout_MegaKeyboard);
		powerKeyboard = (LinearLayout) findViewById(R.id.layout_PowerKeyboard);
		max3dKeyboard = (LinearLayout) findViewById(R.id.layout_Max3DKeyboard);

		Bundle bundle = getIntent().getExtras();
		// Extras describe an existing ticket: the date as yyyyMMdd, the game type code and the
		// number string. If the date fails to parse, the list stays empty and no date is checked.
		if (bundle != null && bundle.containsKey("EXTRA_DATE_KEY")) {
			String dateValue = bundle.getString("EXTRA_DATE_KEY");
			int type = bundle.getInt("EXTRA_TYPE");
			try {
				Date date = new SimpleDateFormat("yyyyMMdd").parse(dateValue);
				dateItems = this.buildDateList(date, type);
				dateAdapter = new StripedAdapter(this, android.R.layout.simple_list_item_single_choice, dateItems);
				dateListView.setAdapter(dateAdapter);
				
				int i = indexOfDate(AppUtils.formatDateLabel(date), dateItems);

				if (i >= 0) {//Đặt chọn
					dateListView.setItemChecked(i, true);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Codes 0, 2, 3 and 5 select a radio button. Any other code leaves the group as the
			// layout set it.
			if (type == 0) {
				radioTypeGroup.check(R.id.radioMega);
			} else if (type == 2) {
				radioTypeGroup.check(R.id.radioPower);
			} else if (type == 3) {
				radioTypeGroup.check(R.id.radioMax3d);
			} else if(type == 5){
				radioTypeGroup.check(R.id.radioMax3dPro);
			}

			String value = bundle.getString("EXTRA_NUMBERS");
			// The trailing space keeps the number entry ready for the next group.
			input.setText(value + " ");

			// With EXTRA_COPY present, data stays null, so saving creates a new entry and never
			// removes the source ticket.
			if (!bundle.containsKey("EXTRA_COPY"))
				this.data = new TicketEntry(dateValue, type, value);

		} else {

			// No extras: build the mega-day list around today. If today is not a draw day, check
			// tomorrow, then the day after. For example, on a Monday, Tuesday misses and Wednesday
			// is checked.
			Date date = new Date();
			this.dateItems = this.buildDateList(date, 0);
			this.dateAdapter = new StripedAdapter(this, android.R.layout.simple_list_item_single_choice, dateItems);
			this.dateListView.setAdapter(dateAdapter);
			int i = indexOfDate(AppUtils.formatDateLabel(date), dateItems);

			if (i < 0) {//Đặt chọn ngày
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.DATE, 1);
				String strDate = AppUtils.formatDateLabel(calendar.getTime());
				i = indexOfDate(strDate, dateItems);

				if (i < 0) {//Đặt chọn ngày
					calendar.add(Calendar.DATE, 1);
					strDate = AppUtils.formatDateLabel(calendar.getTime());
					i = indexOfDate(strDate, dateItems);
				}
			}

			if (i >= 0) {//Đặt chọn ngày
				this.dateListView.setItemChecked(i, true);
			}

		}

		// Recolours every cell of the mega grid on each text change. A cell whose label is a word
		// of the input turns yellow with red text; every other cell is reset to dark grey with
		// white text.
		megaWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Set<String> set = AppUtils.splitWords(s.toString());
				for (int i = 0; i < megaKeyboard.getChildCount(); i++) {
					LinearLayout linearLayout = (LinearLayout) megaKeyboard.getChildAt(i);
					for (int j = 0; j < linearLayout.getChildCount(); j++) {
						TextView textView = (TextView) linearLayout.getChildAt(j);
						String value = textView.getText().toString();
						int bg = Color.DKGRAY;
						if (set.contains(value)) {
							bg = Color.YELLOW;
							textView.setTextColor(Color.RED);
						} else {
							textView.setTextColor(Color.WHITE);
						}

						textView.setBackgroundColor(bg);
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		};
		// Same recolouring as megaWatcher, applied to the power grid.
		powerWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Set<String> set = AppUtils.splitWords(s.toString());
				for (int i = 0; i < powerKeyboard.getChildCount(); i++) {
					LinearLayout linearLayout = (LinearLayout) powerKeyboard.getChildAt(i);
					for (int j = 0; j < linearLayout.getChildCount(); j++) {
						TextView textView = (TextView) linearLayout.getChildAt(j);
						String value = textView.getText().toString();
						int bg = Color.DKGRAY;
						if (set.contains(value)) {
							bg = Color.YELLOW;
							textView.setTextColor(Color.RED);
						} else {
							textView.setTextColor(Color.WHITE);
						}

						textView.setBackgroundColor(bg);
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		};
		// Reformats max3d input with LotteryUtil.formatNumbers at two moments: when a space is
		// typed, or when a single character appended at the end completes a three-character group.
		// The text is rewritten only if formatting changes it.
		max3dWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String str = s.toString();
				String result = null;
				// The inserted text is exactly one space. On a deletion, count is 0, the substring
				// is empty and the else branch returns.
				if (" ".equals(str.substring(start, start + count))) {//Bấm space
					result = LotteryUtil.formatNumbers(str);
					if (result.equals(str))
						return;
				} else {//Gọi rút gọn
					if (count != 1 || start != s.length() - 1)
						return;

					// Groups are judged by position. For "123 456", the length is 7 and the last
					// space is at index 3 = 7-1-3, so the typed "6" triggers formatting. The whole
					// text being "123" (length 3) also passes.
					if (str.length() != 3
					        && str.lastIndexOf(' ') != str.length() - 1 - 3)
						return;

					result = LotteryUtil.formatNumbers(str);
					if (result.equals(str))
						return;
				}

				// The watcher is detached while the text is replaced; otherwise setText would call
				// onTextChanged again from inside itself. The caret is then moved back to the end.
				input.removeTextChangedListener(max3dWatcher);
				input.setText(result);
				input.addTextChangedListener(max3dWatcher);
				input.setSelection(result.length());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		};

		ImageButton imageButton = (ImageButton) findViewById(R.id.btn_scan);
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Scanning starts only for mega (request 1) or power (request 3); the other games
				// ignore the button. The result arrives in onActivityResult.
				Intent scanner = new Intent(TicketDetailActivity.this, CaptureActivity.class);

				
				switch (radioTypeGroup.getCheckedRadioButtonId()) {
				case R.id.radioMega:
					scanner.putExtra("CAPTURE_TYPE", "MEGA");
					TicketDetailActivity.this.startActivityForResult(scanner, 1);
					break;
				case R.id.radioPower:
					scanner.putExtra("CAPTURE_TYPE", "POWER");
					TicketDetailActivity.this.startActivityForResult(scanner, 3);
					break;
				default:
					break;
				}
				
			}
		});

		// A screenWidthDp of 600 or more gets larger text for the input, the radio buttons and the
		// keyboard cells.
		if (AppUtils.screenWidthDp >= 600) {
			input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
			((RadioButton) findViewById(R.id.radioMega)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			((RadioButton) findViewById(R.id.radioPower)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			((RadioButton) findViewById(R.id.radioMax3d)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			((RadioButton) findViewById(R.id.radioMax3dPro)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}

		// mega keyboard 45 numbers
		int counter = 0;
		for (int i = 0; i < 5; i++) {
			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			linearLayout.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
			linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
			        LinearLayout.LayoutParams.MATCH_PARENT,
			        LinearLayout.LayoutParams.WRAP_CONTENT));
			linearLayout.setBackgroundColor(Color.BLACK);
			megaKeyboard.addView(linearLayout);

			for (int j = 0; j < 10; j++) {
				final TextView textView = new TextView(this);
				LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				lparam.setMargins(1, 1, 1, 1);
				textView.setLayoutParams(lparam);
				textView.setTextColor(Color.WHITE);
				textView.setBackgroundColor(Color.DKGRAY);
				textView.setPadding(0, 10, 0, 10);
				textView.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppUtils.screenWidthDp >= 600 ? 28 : 24);
				linearLayout.addView(textView);

				View.OnClickListener listener = null;

				counter++;
				if (counter > 45) {
					listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							hideKeyboards();
						}
					};
				} else {
					textView.setText(String.format("%02d", counter));
					// A tap toggles this number in the word set parsed from the input and writes
					// the set back with joinWords. megaWatcher is detached for that write because
					// the tapped cell has already been recoloured here.
					listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String value = textView.getText().toString();
							Set<String> set = AppUtils.splitWords(input.getText().toString());
							int bg = Color.DKGRAY;
							if (set.contains(value)) {
								set.remove(value);
								textView.setTextColor(Color.WHITE);
							} else {
								set.add(value);
								bg = Color.YELLOW;
								textView.setTextColor(Color.RED);
							}

							textView.setBackgroundColor(bg);

							String str = AppUtils.joinWords(set);
							input.removeTextChangedListener(megaWatcher);
							input.setText(str);
							input.addTextChangedListener(megaWatcher);
						}
					};
				}

				textView.setOnClickListener(listener);
			}
		}

		// power keyboard
		counter = 0;
		for (int i = 0; i < 6; i++) {
			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			linearLayout.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
			linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
			        LinearLayout.LayoutParams.MATCH_PARENT,
			        LinearLayout.LayoutParams.WRAP_CONTENT));
			linearLayout.setBackgroundColor(Color.BLACK);
			powerKeyboard.addView(linearLayout);

			for (int j = 0; j < 10; j++) {
				final TextView textView = new TextView(this);
				LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				lparam.setMargins(1, 1, 1, 1);
				textView.setLayoutParams(lparam);
				textView.setTextColor(Color.WHITE);
				textView.setBackgroundColor(Color.DKGRAY);
				textView.setPadding(0, 10, 0, 10);
				textView.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppUtils.screenWidthDp >= 600 ? 28 : 24);
				linearLayout.addView(textView);

				View.OnClickListener listener = null;

				counter++;
				if (counter > 55) {
					listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							hideKeyboards();
						}
					};

				} else {

					textView.setText(String.format("%02d", counter));
					// Same toggle as the mega cells, with powerWatcher detached during the write.
					listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String value = textView.getText().toString();
							Set<String> set = AppUtils.splitWords(input.getText().toString());
							int bg = Color.DKGRAY;
							if (set.contains(value)) {
								set.remove(value);
								textView.setTextColor(Color.WHITE);
							} else {
								set.add(value);
								bg = Color.YELLOW;
								textView.setTextColor(Color.RED);
							}

							textView.setBackgroundColor(bg);

							String str = AppUtils.joinWords(set);
							input.removeTextChangedListener(powerWatcher);
							input.setText(str);
							input.addTextChangedListener(powerWatcher);
						}
					};
				}

				textView.setOnClickListener(listener);
			}
		}

		// max3d keyboard
		counter = 0;
		for (int i = 0; i < 4; i++) {
			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			linearLayout.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
			linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
			        LinearLayout.LayoutParams.MATCH_PARENT,
			        LinearLayout.LayoutParams.WRAP_CONTENT));
			linearLayout.setBackgroundColor(Color.BLACK);
			max3dKeyboard.addView(linearLayout);

			for (int j = 0; j < 3; j++) {
				final TextView textView = new TextView(this);
				LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				lparam.setMargins(1, 1, 1, 1);
				textView.setLayoutParams(lparam);
				textView.setTextColor(Color.WHITE);
				textView.setBackgroundColor(Color.DKGRAY);
				textView.setPadding(0, 10, 0, 10);
				textView.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);

				if(AppUtils.screenWidthDp >= 600)
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
				else
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

				linearLayout.addView(textView);

				View.OnClickListener listener = null;

				counter++;
				if (counter == 10) {
					textView.setText("<-");
					listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
						}
					};
				} else if (counter == 11) {
					textView.setText("0");
					listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0));
						}
					};
				} else if (counter == 12) {
					textView.setText("->");

					listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
						}
					};
				} else {
					final int digit = counter;
					textView.setText(String.valueOf(counter));
					listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// KEYCODE_1 to KEYCODE_9 follow KEYCODE_0 in order, so adding the
							// digit gives that digit's key code.
							input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + digit));
						}
					};
				}

				textView.setOnClickListener(listener);
				// Highlights the cell while it is pressed and restores it on release or cancel. It
				// always returns false, so the click listener still runs.
				textView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
							textView.setTextColor(Color.WHITE);
							textView.setBackgroundColor(Color.DKGRAY);
						}

						else if (event.getAction() == MotionEvent.ACTION_DOWN) {
							textView.setTextColor(Color.RED);
							textView.setBackgroundColor(Color.YELLOW);
						} else {
							return false;
						}

						return false;
					}
				});

			}
		}

		// Must run after the grids and watchers exist, because it attaches a watcher and re-sets
		// the text.
		updateInputMode();
	}

	/**
	 * Switches the input to the checked game. All grids are hidden and all watchers removed, then
	 * the matching listeners, colour and grid are attached. Finally the date list is rebuilt for
	 * that game's draw days.
	 */
	public final void updateInputMode() {
		hideKeyboards();

		input.removeTextChangedListener(megaWatcher);
		input.removeTextChangedListener(powerWatcher);
		input.removeTextChangedListener(max3dWatcher);

		switch (this.radioTypeGroup.getCheckedRadioButtonId()) {
		case R.id.radioMax3dPro:
		case R.id.radioMax3d:
			// TYPE_NULL keeps the system keyboard away; tapping the field toggles the game's own
			// grid instead.
			input.setInputType(InputType.TYPE_NULL);
			input.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					max3dKeyboard.setVisibility(max3dKeyboard.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				}
			});
			input.addTextChangedListener(max3dWatcher);
			// Enter runs the same formatting as a typed space. It returns true so the Enter key
			// does not reach the field.
			input.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						String str = input.getText().toString();
						String result = LotteryUtil.formatNumbers(str);
						if (!result.equals(str)) {
							input.removeTextChangedListener(max3dWatcher);
							input.setText(result);
							input.addTextChangedListener(max3dWatcher);
							input.setSelection(result.length());
						}

						return true;
					}
					return false;
				}
			});

			input.setSelection(input.getText().toString().length());
			input.setTextColor(0xff81046a);
			max3dKeyboard.setVisibility(View.VISIBLE);
			break;
		case R.id.radioPower:

			input.setInputType(InputType.TYPE_NULL);
			input.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					powerKeyboard.setVisibility(powerKeyboard.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				}
			});
			input.addTextChangedListener(powerWatcher);
			input.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
					return false;
				}
			});
			// Re-setting the same text fires the newly attached watcher, so the grid colours match
			// numbers already present, such as text from the extras.
			input.setText(input.getText());
			input.setTextColor(0xffcaab26);
			powerKeyboard.setVisibility(View.VISIBLE);
			break;
		case R.id.radioMega:

			input.setInputType(InputType.TYPE_NULL);
			input.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					megaKeyboard.setVisibility(megaKeyboard.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				}
			});
			input.addTextChangedListener(megaWatcher);
			input.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					return false;
				}
			});
			input.setText(input.getText());
			input.setTextColor(0xffd32f2f);
			megaKeyboard.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

		int pos = dateListView.getCheckedItemPosition();

		if (pos >= 0) {
			// Mega maps to 0 and Max3d to 3; power, Max3dPro and anything else map to 1, which
			// buildDateList treats as Tuesday, Thursday and Saturday.
			int type = radioTypeGroup.getCheckedRadioButtonId() == R.id.radioMega ? 0
			        : (radioTypeGroup.getCheckedRadioButtonId() == R.id.radioMax3d ? 3
			                : 1);

			// The list is rebuilt around the currently selected date, and that date is checked
			// again where it now stands; when the new game has no draw that day, none is checked.
			Date date = AppUtils.parseDate((String) dateListView.getAdapter().getItem(pos));
			this.dateItems.clear();
			this.dateItems.addAll(buildDateList(date, type));
			dateAdapter.notifyDataSetChanged();

			pos = indexOfDate(AppUtils.formatDateLabel(date), dateItems);
			if (pos < 0) {
				dateListView.clearChoices();
			} else {
				dateListView.setItemChecked(pos, true);
				dateListView.smoothScrollToPosition(pos);
			}
		}
	}

	/**
	 * Returns null on success or a message to show. The number string is normalised per game, and
	 * a null result from the game's parser counts as invalid. The checked date must also fall on
	 * one of that game's draw weekdays.
	 */
	public final String saveTicket() {
		int type = 0;
		String value = null;
		switch (radioTypeGroup.getCheckedRadioButtonId()) {
		case R.id.radioMax3d:
			type = 3;
			// Spaces are turned into line breaks before parsing the max3d numbers.
			value = LotteryUtil.parseNumbers(input.getText().toString().replace(" ", "\n"));
			break;
			
		case R.id.radioMax3dPro:
			type = 5;
			value = TicketUtils.normalizeThreeDigits(input.getText().toString().replace(" ", "\n"));

			// A Max3dPro value must be exactly seven characters once trimmed.
			if(value != null && value.trim().length() != 7){
				return getResources().getString(R.string.invalid_numbers);
			}
			break;

		case R.id.radioMega:
			type = 0;
			value = DrawData.formatNumbers(input.getText().toString(), false);
			break;
		case R.id.radioPower:
			type = 2;
			value = PowerResults.normalizeNumbers(input.getText().toString(), false);
			break;
		default:
			break;
		}

		if (value == null) {
			return getResources().getString(R.string.invalid_numbers);
		}

		Calendar calendar = Calendar.getInstance();

		int i = dateListView.getCheckedItemPosition();
		// Rejects a missing selection, which is -1 from getCheckedItemPosition, as well as a
		// position past the current list.
		if (i < 0 || i >= this.dateItems.size()) {
			return getResources().getString(R.string.invalid_date);
		}

		String strDate = (String) dateListView.getAdapter().getItem(i);
		calendar.setTime(AppUtils.parseDate(strDate));
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		// Weekday rules: types 2 and 5 need Tuesday, Thursday or Saturday; type 3 needs Monday,
		// Wednesday or Friday; any other type needs Wednesday, Friday or Sunday.
		switch (type) {
		case 2:
			if (dayOfWeek != Calendar.TUESDAY && dayOfWeek != Calendar.THURSDAY && dayOfWeek != Calendar.SATURDAY)
				return getResources().getString(R.string.invalid_date) + ": " + strDate;

			break;
		case 5:
			if (dayOfWeek != Calendar.TUESDAY && dayOfWeek != Calendar.THURSDAY && dayOfWeek != Calendar.SATURDAY)
				return getResources().getString(R.string.invalid_date) + ": " + strDate;
			
			break;
		case 3:
			if (dayOfWeek != Calendar.MONDAY && dayOfWeek != Calendar.WEDNESDAY && dayOfWeek != Calendar.FRIDAY)
				return getResources().getString(R.string.invalid_date) + ": " + strDate;

			break;

		default:
			if (dayOfWeek != Calendar.WEDNESDAY && dayOfWeek != Calendar.FRIDAY && dayOfWeek != Calendar.SUNDAY)
				return getResources().getString(R.string.invalid_date) + ": " + strDate;

			break;
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		strDate = dateFormat.format(calendar.getTime());
		TicketEntry ticket = new TicketEntry(strDate, type, value);
		// The record string is the store key. Saving an identical ticket overwrites its own entry,
		// and the ads counter moves only for a key not seen before.
		originalData = ticket.toRecord();
		List<TicketEntry> tickets = TicketStore.tickets;
		String key = ticket.toRecord();

		boolean exist = TicketStore.ticketsByKey.containsKey(key);//Kiểm tra đã tồn tại rồi hay chưa
		TicketStore.ticketsByKey.put(key, ticket);
		TicketStore.refreshTickets();
		TicketStore.saveTickets();

		if(!exist){//Dữ liệu không bị trùng
			AdsHelper.addAndCheckThreshold(2);
		}

		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The request code is not checked; any OK result carrying "result" replaces the input. The
		// active watcher then reacts to the new text.
		switch (resultCode){
		case RESULT_OK:
	        String contents = intent.getStringExtra("result");
	        if (contents != null) {
	        	input.setText(contents);
				input.setSelection(contents.length());
	        }
	        break;
		default:
	        break;
		}
	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_ticket, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Both actions save first. "ok" also removes the edited ticket's old entry when its record
		// changed, then closes; "add" keeps the screen open with an empty input.
		if (id == R.id.action_ok || id == R.id.action_add) {
			String error = saveTicket();
			if (error == null) {
				if (id == R.id.action_ok) {
					// When the record is unchanged, the put in saveTicket already replaced the
					// entry, so nothing is removed.
					if (data != null && !data.toRecord().equals(originalData)) {
						if (TicketStore.ticketsByKey.remove(data.toRecord()) != null) {
							TicketStore.refreshTickets();
							TicketStore.saveTickets();
						}
					}

					hideKeyboards();
					finish();
				} else {
					// Clearing data stops a later "ok" from deleting the ticket this screen was
					// opened with.
					data = null;
					input.setText("");
				}

				return true;
			}

			// Failed saves stay on screen and show the message as a centred toast. The method
			// returns true in every case.
			Toast toast = Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

		}

		return true;
	}

	/**
	 * Re-applies the input mode once the checked game changes.
	 */
	public void onRadioButtonClicked(View view) {
		updateInputMode();
	}

	/**
	 * Builds date labels for draw days in a 90-day window that ends 13 days after the given date.
	 * The calendar starts at date+14 and steps back one day before each check, so it covers
	 * date+13 down to date-76, newest first. Each label is the weekday name, a space and
	 * dd/MM/yyyy. Today's label gets a suffix.
	 */
	public final List<String> buildDateList(Date date, int type) {
		List<String> list = new ArrayList<String>();
		Calendar calFrom = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		// Formatted before setTime, so this is the current day, not the passed date.
		String today = dateFormat.format(calFrom.getTime());
		calFrom.setTime(date);
		calFrom.add(Calendar.DAY_OF_MONTH, 14);
		int dw;
		Vector<Integer> allowedDays = new Vector<Integer>();
		if (type == 0) {
			allowedDays.add(Calendar.WEDNESDAY);
			allowedDays.add(Calendar.FRIDAY);
			allowedDays.add(Calendar.SUNDAY);
		} else if (type == 3) {
			allowedDays.add(Calendar.MONDAY);
			allowedDays.add(Calendar.WEDNESDAY);
			allowedDays.add(Calendar.FRIDAY);
		} else {
			allowedDays.add(Calendar.TUESDAY);
			allowedDays.add(Calendar.THURSDAY);
			allowedDays.add(Calendar.SATURDAY);
		}

		int step = 90;// 3 months
		while (step > 0) {
			calFrom.add(Calendar.DAY_OF_MONTH, -1);
			--step;
			dw = calFrom.get(Calendar.DAY_OF_WEEK);

			if (allowedDays.contains(dw)) {
				Date d = calFrom.getTime();
				String strDate = AppUtils.dayOfWeekName(d) + " " + dateFormat.format(d);
				// The date part closes the label, so endsWith compares exactly the dd/MM/yyyy
				// text.
				if (strDate.endsWith(today))
					strDate = strDate + " (Hôm nay)";
				list.add(strDate);
			}
		}

		return list;
	}

	/**
	 * Hides all three grids; the caller decides which one, if any, to show again.
	 */
	public void hideKeyboards() {
		megaKeyboard.setVisibility(View.GONE);
		powerKeyboard.setVisibility(View.GONE);
		max3dKeyboard.setVisibility(View.GONE);
	}

	/**
	 * Returns the first label that starts with strDate, or -1, which callers treat as no draw that
	 * day. A prefix match lets the today suffix in a label still match.
	 */
	public final int indexOfDate(String strDate, List<String> list) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).startsWith(strDate)) {
				return i;
			}
		}
		
		return -1;
	}
}
