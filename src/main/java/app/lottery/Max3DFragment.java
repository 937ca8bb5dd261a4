/*
 * Shows Max 3D draw results in a filterable list, reading them once from a tab-separated data file
 * into the static maps of LotteryUtil, and opens a scanner for a tapped draw. The file is read
 * from the app files directory first and from the bundled assets if that fails, and each line
 * becomes one LotteryResult keyed by its draw date. Every list option (sort, details, text size)
 * is a static flag on LotteryResult that the adapter reads, so each change is applied by
 * re-running the adapter filter with the current search text. Search text comes from an on-screen
 * keypad that sends key events to the search field, and a TextWatcher regroups the digits and
 * filters. The refreshing flag lets only one MaxThreeDUpdateTask start at a time; nothing in this
 * class clears it.
 */
package app.lottery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.view.ViewGroup.LayoutParams;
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
import java.util.List;
import java.util.Vector;

public class Max3DFragment extends Fragment {
	
	/**
	 * Points at the most recently created view's fragment, since onCreateView reassigns it each
	 * time.
	 */
	public static Max3DFragment instance;
	
    public ListView resultList;
    public CheckBox sortCheckBox;
    public CheckBox detailsCheckBox;
    public ResultAdapter adapter;
    public EditText searchInput;
    public LinearLayout keyboardLayout;
    
    /**
     * Kept in a field so handlers can detach it while they set the text themselves, and so the
     * watcher does not react to its own edits.
     */
    public TextWatcher searchWatcher = null;
    public SwipeRefreshLayout swipeContainer = null;
    /**
     * True until the first onCreateView of this fragment object, so the automatic update runs once
     * even if the view is rebuilt.
     */
    public boolean firstLoad = true;
    /**
     * Guards the swipe, the refresh button and the first load so that only one of them starts an
     * update task at a time.
     */
    public boolean refreshing = false;
    
    /**
     * True while the zoom buttons are shown in place of the checkboxes and the refresh button.
     */
    public boolean sizeMode = false;
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 4) { 
			try {
				String showAd = data.getStringExtra("SHOW_AD");
				if (showAd != null)
					AdsHelper.loadAd(getActivity(), "ca-app-pub-0000000000000000/0000000000");
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			
			if (resultCode == Activity.RESULT_OK) {
		        String text = data.getStringExtra("result"); 
		        if (text != null) {
		        	// Setting the text fires the search watcher, so the list is refiltered with
		        	// the scanned value and the cursor ends up after it.
		        	searchInput.setText(text);
		        	searchInput.setSelection(text.length());
		        }
			}
		}
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		Max3DFragment.instance = this;
		
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_max3d, container, false);
        
        swipeContainer = rootView.findViewById(R.id.swipe_container);
        // The swipe gesture already shows its own spinner, so unlike the button paths this one
        // only sets the flag and starts the task.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	if (!refreshing) {
            		refreshing = true;
     				new MaxThreeDUpdateTask(Max3DFragment.this).executeOnExecutor(
    						AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
            	}
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
        		android.R.color.holo_red_light);
        
        resultList = (ListView) rootView.findViewById(R.id.list_view);
        // Details mode uses 3 px dividers and compact mode none; the details checkbox applies the
        // same rule again.
        if (LotteryResult.showDetails){
        	resultList.setDividerHeight(3);
        }
        else {
        	resultList.setDividerHeight(0);
        }
        resultList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        resultList.setDrawSelectorOnTop(true);
        
        // Parsing runs only when the files directory is known and allResults is still null.
        // allResults is assigned before reading, so later views skip this block even if the read
        // found nothing.
        if (MainActivity.filesDirectory != null) {
        	String rootDir = MainActivity.filesDirectory.getAbsolutePath();
     	   Context context = getActivity().getBaseContext();
     	   if (LotteryUtil.allResults == null) {
     		  LotteryUtil.allResults = new ArrayList<LotteryResult>();
	 		  BufferedReader reader = null;
	 		  try {
	 			  // If the file cannot be opened from the files directory, the assets copy is
	 			  // used; if both fail, reader stays null and only entries already in
	 			  // resultsByDate are listed.
	 			  reader = new BufferedReader(new FileReader(rootDir + "/max3d_3.7.dat"));
	 		  } catch(Exception e1) {
	 			  try {
	 				  // fall back to the copy bundled in the assets
	 				  reader = new BufferedReader(
	 		                  new InputStreamReader(context.getAssets().open("max3d_3.7.dat")));
	 				  
	 			  } catch(IOException ei) {
	 				  ei.printStackTrace();
	 			  }
	 		  }
		  
	 		  if (reader != null) {
	 				try {
	 			 	// read the results file line by line
						String line;
						SimpleDateFormat regularDataFormat = new SimpleDateFormat("yyyyMMdd");
						SimpleDateFormat simpleDataFormat = new SimpleDateFormat("dd/MM/yyyy");
		      		    while ((line = reader.readLine()) != null) {
		      				// A line has up to three tab fields: the comma list, then an optional
		      				// first-station field and an optional details field, each defaulting
		      				// to an empty string.
		      				String[] strArray = line.split("\t");
		      				String showDetailsString = "";
		      				String firstStationString = strArray.length >= 2 ? strArray[1] : "";
		      				if (strArray.length >= 3)
		      					showDetailsString = strArray[2];
		      				line = strArray[0];
		      				// date followed by 20 prize numbers: 2 first, 4 second, 6 third, 8 fourth
		      				String[] strTokens = line.split(",");
		      				// Lines with fewer than 21 comma tokens are skipped. idx carries on
		      				// across the four loops: tokens 1-2, 3-6, 7-12 and 13-20, ending at
		      				// 21. Empty tokens are dropped, so a tier may hold fewer numbers.
		      				if (strTokens.length >= 21) {
		      					String drawDate = strTokens[0];
		      					// A date that is not yyyyMMdd throws here, which is caught below
		      					// and stops reading the remaining lines while keeping the entries
		      					// already stored.
		      					Date d = regularDataFormat.parse(drawDate);
		      					// The display date is the weekday name, a space and dd/MM/yyyy,
		      					// while the raw yyyyMMdd string stays the key.
		      					String simpleDate = AppUtils.dayOfWeekName(d) + " " + simpleDataFormat.format(d);
		      					Vector<String> stFirst = new Vector<String>();
		      					int idx = 1;
		      					for (int i = 0; i < 2; i++, idx++) {
		      						if (strTokens[idx].length() > 0)
		      							stFirst.add(strTokens[idx]);
		      					}
		      					
		      					Vector<String> stSecond = new Vector<String>();
		      					for (int i = 0; i < 4; i++, idx++) {
		      						if (strTokens[idx].length() > 0)
		      							stSecond.add(strTokens[idx]);
		      					}
		      					
		      					Vector<String> stThird = new Vector<String>();
		      					for (int i = 0; i < 6; i++, idx++) {
		      						if (strTokens[idx].length() > 0)
		      							stThird.add(strTokens[idx]);
		      					}
		      					
		      					Vector<String> stFourth = new Vector<String>();
		      					for (int i = 0; i < 8; i++, idx++) {
		      						if (strTokens[idx].length() > 0)
		      							stFourth.add(strTokens[idx]);
		      					}
		      						// Keyed by the raw date string, so a second line with the same
		      						// date replaces the first.
		      						LotteryUtil.resultsByDate.put(drawDate, 
		      								new LotteryResult(
		      										stFirst, stSecond, stThird, stFourth, simpleDate, firstStationString, showDetailsString));
		      				}
		      		    }		
	
					} catch (Exception e) {
						e.printStackTrace();
					} finally{
						try {
							// Runs whether parsing finished or stopped on an exception, so the
							// file or asset stream is always closed.
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
	 		  }
	 		// allResults follows the iteration order of resultsByDate, and latestDrawDate takes the
	 		// draw date of whichever entry comes first in that order.
	 		LotteryUtil.allResults.addAll(LotteryUtil.resultsByDate.values());
	 		if (LotteryUtil.allResults.size() > 0)
	 			LotteryUtil.latestDrawDate = LotteryUtil.allResults.get(0).drawDate;
     	   }
        }
         List<LotteryResult> all = LotteryUtil.getAllResults();       
		
 		// The adapter works on this list and reads the static LotteryResult flags when it filters.
 		adapter = new ResultAdapter(getActivity(), all);
 		resultList.setAdapter(adapter);
 		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

 			@Override
 			public void onItemClick(AdapterView<?> parent, View arg1, int position,
 					long id) {
 					Context mc = Max3DFragment.this.getActivity();
 					File parentFileRoot = MainActivity.filesDirectory;
 					boolean inputShowing = false;
 			     	   // A tap while the keypad is open only hides the keypad and returns without
 			     	   // opening the scanner.
 			     	   if (keyboardLayout.getVisibility() == View.VISIBLE) {
 			     		   	keyboardLayout.setVisibility(View.GONE);
 		    	        	inputShowing = true;
 			     	   }
 					if (inputShowing)
 						return;
 					
 					LotteryResult item = adapter.getItem(position);
 					if (item != null) {
 						// The tapped draw goes to the scanner as extras: its date, each prize tier
 						// joined as CSV, the two winning-share values and the capture type.
 						// IS_LATEST_DATE is added only when this draw's date matches
 						// latestDrawDate.
 						Intent scanIntent = new Intent(mc, CaptureActivity.class);
 						if (item.drawDate.equals(LotteryUtil.latestDrawDate))
 							scanIntent.putExtra("IS_LATEST_DATE", "YES");
 						scanIntent.putExtra("DATE", item.drawDate);
 						scanIntent.putExtra("FIRST_PRIZES", AppUtils.joinCsv(item.tier0Numbers));
 						scanIntent.putExtra("SECOND_PRIZES", AppUtils.joinCsv(item.tier1Numbers));
 						scanIntent.putExtra("THIRD_PRIZES", AppUtils.joinCsv(item.tier2Numbers));
 						scanIntent.putExtra("CONSOLATION_PRIZES", AppUtils.joinCsv(item.tier3Numbers));
 						scanIntent.putExtra("WINNING_SHARES", item.results3D);
 						scanIntent.putExtra("WINNING_SHARES_PLUS", item.results3DPlus);
 						scanIntent.putExtra("CAPTURE_TYPE", "MAX3D");
 						// Request code 4 routes the reply to onActivityResult above.
 						startActivityForResult(scanIntent, 4);
 					}
 			}

 		});
 		
 		keyboardLayout = (LinearLayout) rootView.findViewById(R.id.layout_Max3DKeyboard);
 		searchInput = (EditText) rootView.findViewById(R.id.inputSearch);
 		
 		sortCheckBox = (CheckBox) rootView.findViewById(R.id.chk_sort);
		sortCheckBox.setChecked(LotteryResult.sortEnabled);
		sortCheckBox.setOnClickListener(new View.OnClickListener() {  
		      public void onClick(View view) {   
		    	  	Context mc = Max3DFragment.this.getActivity();
		    	  	EditText search = searchInput;
		    	  	File parentFileRoot = MainActivity.filesDirectory;
		        	// The flag is stored before refiltering because the adapter reads it while it
		        	// rebuilds the rows.
		        	LotteryResult.sortEnabled = ((CheckBox)view).isChecked(); 
					String filt = searchInput.getText().toString().trim();
					adapter.getFilter().filter(filt);
		      }
		});
		
		detailsCheckBox = (CheckBox) rootView.findViewById(R.id.chk_show_details);
		detailsCheckBox.setChecked(LotteryResult.showDetails);
		detailsCheckBox.setOnClickListener(new View.OnClickListener() {  
		      public void onClick(View view) {   
		        	// The divider height changes at once, and the refilter redraws the rows in the
		        	// new mode.
		        	LotteryResult.showDetails = ((CheckBox)view).isChecked(); 
		        	if (LotteryResult.showDetails)
		        		resultList.setDividerHeight(3);
		        	else
		        		resultList.setDividerHeight(0);
					String filt = searchInput.getText().toString().trim();
					adapter.getFilter().filter(filt);
		      }
		});
		
		final ImageButton btnZoomIn = (ImageButton) rootView.findViewById(R.id.btn_zoom_in);
		btnZoomIn.setOnClickListener(new View.OnClickListener() {  
		      public void onClick(View view) {   
		    	  // Both sizes move together, so their difference stays fixed. textSize stays
		    	  // between 15 and 70 in one-unit steps.
		    	  if (LotteryResult.textSize < 70) {
		    		  LotteryResult.textSize += 1.0f;
		    		  LotteryResult.textSizeDate += 1.0f;
		    		  String filt = searchInput.getText().toString().trim();
			    	  adapter.getFilter().filter(filt);
		    	  }
		      }
		});
		
		final ImageButton btnZoomOut = (ImageButton) rootView.findViewById(R.id.btn_zoom_out);
		btnZoomOut.setOnClickListener(new View.OnClickListener() {  
		      public void onClick(View view) {   
		    	  // Lower bound of the zoom range. For example, at 15 another press does nothing;
		    	  // at 16 it moves both sizes down to 15 and refilters.
		    	  if (LotteryResult.textSize > 15) {
		    		  LotteryResult.textSize -= 1.0f;
		    		  LotteryResult.textSizeDate -= 1.0f;
		    		  String filt = searchInput.getText().toString().trim();
			    	  adapter.getFilter().filter(filt);
		    	  }
		      }
		});
		
		final ImageButton btnRefresh = (ImageButton) rootView.findViewById(R.id.btn_refresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {  
		      public void onClick(View view) {   
		    	  if (!refreshing) {
		    		  refreshing = true;
		    		  // Disabling the swipe stops a pull gesture from showing a second spinner
		    		  // while the button-started update runs.
		    		  swipeContainer.setEnabled(false);
		    		  swipeContainer.setRefreshing(true);
	     				new MaxThreeDUpdateTask(Max3DFragment.this).executeOnExecutor(
	    						AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
		    	  }
		      }
		});
		
		final ImageButton btnFormatSize = (ImageButton) rootView.findViewById(R.id.btn_format_size);
		btnFormatSize.setOnClickListener(new View.OnClickListener() {  
		      public void onClick(View view) {
		    	  if (sizeMode) {
		    		  sortCheckBox.setVisibility(View.VISIBLE);
		    		  detailsCheckBox.setVisibility(View.VISIBLE);
		    		  btnRefresh.setVisibility(View.VISIBLE);
	    			  
	    			  btnZoomIn.setVisibility(View.GONE);
		    		  btnZoomOut.setVisibility(View.GONE);
		    		  btnFormatSize.setImageResource(R.drawable.ic_format_size);
		    	  } else {
		    		  sortCheckBox.setVisibility(View.GONE);
		    		  detailsCheckBox.setVisibility(View.GONE);
		    		  btnRefresh.setVisibility(View.GONE);
		    		  
		    		  btnZoomIn.setVisibility(View.VISIBLE);
		    		  btnZoomOut.setVisibility(View.VISIBLE);
		    		  btnFormatSize.setImageResource(R.drawable.ic_done);
		    	  } 
		    	  
		    	  // sizeMode is true while the zoom buttons are visible. Pressing the button
		    	  // swaps the two control sets and flips the flag.
		    	  sizeMode = !sizeMode;
		      }
		});
		
		// Screens at least 600 dp wide get larger text and always show the zoom buttons, and the
		// format-size toggle is hidden, so sizeMode never changes there.
		if (AppUtils.screenWidthDp >= 600) {
	         searchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f);
	         sortCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25f);
	         detailsCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25f);
	         btnZoomIn.setVisibility(View.VISIBLE);
	         btnZoomOut.setVisibility(View.VISIBLE);
	         btnFormatSize.setVisibility(View.GONE);
		}
		
		// the on-screen keypad below replaces the soft keyboard
		searchInput.setInputType(InputType.TYPE_NULL);
		// With a null input type the field opens no soft keyboard, so tapping it only shows or
		// hides the keypad.
		searchInput.setOnClickListener(new View.OnClickListener() {  
		      public void onClick(View view) {   
		    	  	Context mc = Max3DFragment.this.getActivity();
		    	  	EditText search = searchInput;
		    	  	File parentFileRoot = MainActivity.filesDirectory;
		
		    		if (keyboardLayout.getVisibility() == View.VISIBLE) {
		    			keyboardLayout.setVisibility(View.GONE);
		    		}
		    		else {
		    			keyboardLayout.setVisibility(View.VISIBLE);
		    		}
		      }
		});
		
        // build a 4x3 keypad: digits 1-9, then backspace, 0 and space
        int count = 0;
        // count runs from 1 to 12 across the four rows; counts 10, 11 and 12 are the special keys
        // and the rest show their own value.
        for (int i = 0; i < 4; i++) {
			// add a horizontal row holding three keys
			LinearLayout row = new LinearLayout(getActivity());
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER);
			row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
					LayoutParams.WRAP_CONTENT));
			row.setBackgroundColor(0xFF000000);
			keyboardLayout.addView(row);
			for (int j = 0; j < 3; j++) {
				final TextView keyButton = new TextView(getActivity());       
		        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		                0, LayoutParams.WRAP_CONTENT, 1f);
		        lp.setMargins(1, 1, 1, 1);
		        keyButton.setLayoutParams(lp);
		        keyButton.setTextColor(0xFFFFFFFF); 
		        keyButton.setBackgroundColor(0xFF444444);
		        keyButton.setPadding(0, 15, 0, 15);
	        	keyButton.setGravity(Gravity.CENTER);
	        	keyButton.setTypeface(null, Typeface.BOLD);
		        
		        float pixel = 31f;
		        if (AppUtils.screenWidthDp >= 600) {
		        	pixel = 35f;
		        }
		        keyButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, pixel);	        
		        row.addView(keyButton);
				// Only recolors the key while it is pressed and returns false, so the click
				// listener still receives the tap.
				keyButton.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP ||
	                            event.getAction() == MotionEvent.ACTION_CANCEL) {
	                            keyButton.setTextColor(0xFFFFFFFF);
	                            keyButton.setBackgroundColor(0xFF444444);
	                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
	                        	keyButton.setTextColor(0xFFFF0000);
	                            keyButton.setBackgroundColor(0xFFFFFF00);
	                        } else
	                        	return false;
						
						return false;
					}
				});
				count++;
		        if (count == 10) {
		        	keyButton.setText("<-");
		        	keyButton.setOnClickListener(new View.OnClickListener() {  
					      public void onClick(View view) {   
		    		    	  	searchInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
					      }
					});
		        } else {
					if (count == 11) {
						keyButton.setText("0");
						keyButton.setOnClickListener(new View.OnClickListener() {  
						      public void onClick(View view) {   
									searchInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0));
						      }
						}); 
					}
					else {
						if (count == 12) {
							keyButton.setText("->");
							keyButton.setOnClickListener(new View.OnClickListener() {  
							      public void onClick(View view) {   
							    		    	  	searchInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
							      }
							}); 
						}
						else {
							// count keeps changing in the loop, so each key keeps its own final
							// copy for its listener.
							final int key = count;
							keyButton.setText(String.valueOf(count));
							keyButton.setOnClickListener(new View.OnClickListener() {  
							      public void onClick(View view) {   
							    		 // Relies on the digit key codes following KEYCODE_0 in
							    		 // order; key 5 sends KEYCODE_0 + 5, which is KEYCODE_5.
							    		 searchInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + key));
							      }
							});
						}
					}
		        }
			}
		}

		// reformat the search text when a space is typed or a three-digit number is completed
		searchWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
				// arg1 is where the new text starts and arg3 how many characters were inserted, so
				// text is exactly what was just typed.
				String s = arg0.toString();
				String text = s.substring(arg1, arg1 + arg3);
				// A typed space regroups the whole string; when formatting changes nothing the
				// text is left alone.
				if (" ".equals(text)) {
					String s1 = LotteryUtil.formatNumbers(s);
					if (s1.equals(s))
						return;
					else {
						// The watcher is detached so that its own setText does not trigger it
						// again, then reattached and the cursor moved to the end.
						searchInput.removeTextChangedListener(searchWatcher);
						searchInput.setText(s1);
	 		    		searchInput.addTextChangedListener(searchWatcher);
	 		    		searchInput.setSelection(s1.length());
					}
				} 
				else 
					if (arg3 == 1 && (arg1 == arg0.length() - 1)) {
						// Reformats only when the last group has just reached three digits. For
						// "123 456" the length is 7 and the last space is at 3 = 7 - 1 - 3, so it
						// regroups; for "12" both tests fail and it returns.
						if (s.length() != 3 && s.lastIndexOf(' ') != s.length() - 1 - 3)
							return;
						String s1 = LotteryUtil.formatNumbers(s);
						if (s1.equals(s))
							return;
						else {
							searchInput.removeTextChangedListener(searchWatcher);
							searchInput.setText(s1);
		 		    		searchInput.addTextChangedListener(searchWatcher);
		 		    		searchInput.setSelection(s1.length());
						}
					}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Filters with a formatted copy of the text without changing what the field shows.
				String t = LotteryUtil.formatNumbers(s.toString());
				adapter.getFilter().filter(t);
			}
		};
		searchInput.addTextChangedListener(searchWatcher);
		searchInput.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter applies the same formatting as the watcher, filters with the result and
                // consumes the key; other keys pass through.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {                
                    String s = searchInput.getText().toString();
                    
                    String s1 = LotteryUtil.formatNumbers(s);
					if (!s1.equals(s)) {
						// Detaches the watcher around setText so the new text is not handled a
						// second time.
						searchInput.removeTextChangedListener(searchWatcher);
						searchInput.setText(s1);
	 		    		searchInput.addTextChangedListener(searchWatcher);
	 		    		searchInput.setSelection(s1.length());
	 		    		s = s1;
					}
                    
        			adapter.getFilter().filter(s);
                    return true;
                }
                return false;
            }
		});
		
		// Starts the first update with the spinner shown and the swipe disabled, the same way the
		// refresh button does.
		if (firstLoad) {
			// load the results the first time the view is created
			firstLoad = false;
      		if (!refreshing) {
    			refreshing = true;
    			swipeContainer.setEnabled(false);
    		 	swipeContainer.setRefreshing(true);
    			new MaxThreeDUpdateTask(this).executeOnExecutor(
    					AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
    		}
		}

        return rootView;
    }
}
