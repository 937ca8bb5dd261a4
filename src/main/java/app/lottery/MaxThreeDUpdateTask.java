/*
 * Downloads Max 3D draw results in the background and merges them into the shared
 * LotteryUtil.resultsByDate map. It then rebuilds LotteryUtil.allResults and latestDrawDate from
 * that map and rewrites the on-disk cache file. doInBackground does the network, parsing and file
 * work, and returns true only when it sees a draw date not yet in the map. onPostExecute then
 * shows toasts on the UI thread, checks the saved tickets against the newest draw and refreshes
 * the owning Max3DFragment. The static lastFetchTime is shared by all instances, so a task started
 * within a minute of a good fetch does nothing.
 */
package app.lottery;

import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import com.qualara.xoso.ui.MainActivity;

import app.lottery.analysis.StatsFragment;
import app.model.TicketEntry;
import app.model.TicketStore;
import app.util.AdsHelper;
import app.util.AppUtils;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class MaxThreeDUpdateTask extends AsyncTask<String, Integer, Boolean> {
   /**
    * Set only after a response that does not start with ERROR, so failed fetches never start the
    * one-minute wait.
    */
   public static long lastFetchTime;
   public Max3DFragment screen;
   /**
    * Parses the first field of each result line, e.g. 20240105; that same string is the key in
    * resultsByDate.
    */
   public SimpleDateFormat drawDateFormat = new SimpleDateFormat("yyyyMMdd");
   public SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd/MM/yyyy");
   /**
    * Set when both servers answer with an ERROR text or when parsing throws; while it is non-null,
    * onPostExecute shows the failure toast instead of the success one.
    */
   public String errorMessage = null;
   /**
    * Holds the text of a #MESSAGE line; if several appear, the last one wins.
    */
   public String noticeMessage = null;

   public MaxThreeDUpdateTask(Max3DFragment screen) {
      this.screen = screen;
   }

   @Override
   public Boolean doInBackground(String... params) {
      // Results are fetched at most once a minute
      if (System.currentTimeMillis() - lastFetchTime < 60000L) {
    	  // Returning false here still lets onPostExecute stop the refresh spinner, but it shows
    	  // no result toast.
    	  return false;
      }
      
      HashMap latestResults = new HashMap();
      boolean deletedTicket = false;
      boolean hasNewResult = false;

      try {
         // Only draws from the latest stored date onward are requested; a reply starting with
         // ERROR gets one retry against the backup server.
         String contentStr = AppUtils.fetchUrlText("http://max3d-results.example/a3d?v=a3.8&from=" + LotteryUtil.getLatestDate());
         if(contentStr.startsWith("ERROR")) {
        	 contentStr = AppUtils.fetchUrlText("http://max3d-results-backup.example/a3d?v=a3.8&from=" + LotteryUtil.getLatestDate());
         }
         
         if(contentStr.startsWith("ERROR")) {
        	 this.errorMessage = contentStr;
        	 return hasNewResult;
         }
         
         lastFetchTime = System.currentTimeMillis();

         for(String line : contentStr.split("\n")) {
            if(line.startsWith("#MESSAGE")) {
            	// 8 is the length of "#MESSAGE", so only the text after the tag is kept; likewise
            	// 7 below strips "#DELETE" to leave the date key.
            	this.noticeMessage = line.substring(8).trim();
            	continue;
            } else if(line.startsWith("#DELETE")) {
            	LotteryResult removed = (LotteryResult) LotteryUtil.resultsByDate.remove(line.substring(7).trim());
            	if(removed != null) {
            		// A removal alone is enough to rebuild and save the lists later, even when no
            		// new draw arrives.
            		deletedTicket = true;
            	}
            	continue;
            }
            
            if(line.startsWith("#")) {
            	continue;
            }

            // A result line holds the comma-separated draw fields, then tab-separated 3D and 3D
            // Plus prize texts; a missing tab column leaves that text empty.
            String[] columns = line.split("\t");
            String results3D = "";
            if(columns.length >= 2) {
            	results3D = columns[1].replace("JP", "Đặc Biệt").replace("1st", "Nhất").replace("2nd", "Nhì")
            			.replace("3rd", "Ba").replace("Consolation Prize", "Khuyến khích");
            }
            String results3DPlus = "";
            if(columns.length >= 3) {
            	results3DPlus = columns[2].replace("JP", "Đặc Biệt").replace("1st", "Nhất").replace("2nd", "Nhì")
            			.replace("3rd", "Ba").replace("4th", "Tư").replace("5th", "Năm").replace("6th", "Sáu");
            }

            // Draw date followed by 2 + 4 + 6 + 8 prize numbers; a line without them is skipped
            String[] resultDetail = columns[0].replace("????", ",").split(",");
            // The ParsePosition overload returns null instead of throwing on a bad date, so
            // malformed lines are dropped silently; the length check guarantees that indices 1
            // through 20 exist for the loops below.
            if(resultDetail.length < 21 || this.drawDateFormat.parse(resultDetail[0], new ParsePosition(0)) == null) {
            	continue;
            }

            // Only a date not already held counts as new; a re-sent draw overwrites the stored one
            // but does not trigger the new-result message.
            if(!LotteryUtil.resultsByDate.containsKey(resultDetail[0])) {
            	hasNewResult = true;
            }
            Date date = this.drawDateFormat.parse(resultDetail[0]);
            String dateInDisplayFormat = AppUtils.dayOfWeekName(date) + " " + this.displayDateFormat.format(date);

            // index runs through the four groups in turn: 1-2, 3-6, 7-12 and 13-20. Empty fields
            // are skipped, so a group may hold fewer numbers than its slot count.
            int index = 1;
            Vector pn = new Vector();
            for(int n = 0; n < 2; n++, index++) {
                if(resultDetail[index].length() > 0) {
                   pn.add(resultDetail[index]);
                }
            }

            Vector firstPrizeNumbers = new Vector();
            for(int n = 0; n < 4; n++, index++) {
                if(resultDetail[index].length() > 0) {
                   firstPrizeNumbers.add(resultDetail[index]);
                }
            }

            Vector secondPrizeNumbers = new Vector();
            for(int n = 0; n < 6; n++, index++) {
                if(resultDetail[index].length() > 0) {
                   secondPrizeNumbers.add(resultDetail[index]);
                }
            }

            Vector thirdPrizeNumbers = new Vector();
            for(int n = 0; n < 8; n++, index++) {
                if(resultDetail[index].length() > 0) {
                   thirdPrizeNumbers.add(resultDetail[index]);
                }
            }

            LotteryResult result = new LotteryResult(pn, firstPrizeNumbers, secondPrizeNumbers, thirdPrizeNumbers,
                    dateInDisplayFormat, results3D, results3DPlus);
            latestResults.put(resultDetail[0], result);
         }
      } catch (Exception e) {
         e.fillInStackTrace();
         this.errorMessage = "ERROR: " + e;
      }

      // With nothing to merge and nothing removed, the shared lists and the file are left
      // untouched.
      if(latestResults.size() <= 0 && !deletedTicket) {
    	  return false;
      }

      LotteryUtil.resultsByDate.putAll(latestResults);
      // allResults is rebuilt from the map rather than appended to, so deleted and overwritten
      // draws drop out of it too.
      LotteryUtil.allResults.clear();
      LotteryUtil.allResults.addAll(LotteryUtil.resultsByDate.values());

      if (LotteryUtil.allResults.size() > 0) {
         // Takes the first value in resultsByDate's iteration order as the latest draw.
         LotteryUtil.latestDrawDate = ((LotteryResult) LotteryUtil.allResults.get(0)).drawDate;
      }

      if (MainActivity.filesDirectory != null) {
         String path = MainActivity.filesDirectory.getAbsolutePath();
         List results = LotteryUtil.allResults;
         if (results == null || results.size() <= 0) {
            return hasNewResult;	
         }
    	  
         int count = 0;
         PrintWriter writer = null;

         try {
             // PrintWriter truncates any existing file, so the whole map is written out on each
             // save.
             writer = new PrintWriter(path + "/max3d_3.7.dat");

            for (Iterator<String> keys = LotteryUtil.resultsByDate.keySet().iterator(); keys.hasNext(); ++count) {
               String k = keys.next();
               LotteryResult result = LotteryUtil.resultsByDate.get(k);
               writer.println(new StringBuilder()
               				.append(k)
               				.append(",")
               				.append(AppUtils.joinCsv(result.tier0Numbers))
                            .append(",")
                            .append(AppUtils.joinCsv(result.tier1Numbers))
                            .append(",")
                            .append(AppUtils.joinCsv(result.tier2Numbers))
                            .append(",")
                            .append(AppUtils.joinCsv(result.tier3Numbers))
                            .append("\t")
                            .append(result.results3D)
                            .append("\t")
                            .append(result.results3DPlus)
            			.toString());
               if (count > 1560) {
                  break;
               }
            }
         } catch (FileNotFoundException e) {
            // A failed open is only logged; the method still returns hasNewResult.
            e.printStackTrace();
         } finally {
            if (writer != null) {
               writer.close();
            }
         }
      }

	  return hasNewResult;
   }

   @Override
   public void onPostExecute(Boolean result) {
      super.onPostExecute(result);

      // Stays short unless a winning ticket is found below.
      int t = Toast.LENGTH_SHORT;
      String mymsg = "";
      try {
    	if(this.noticeMessage != null) {
    		Toast toast = Toast.makeText(screen.getActivity().getApplicationContext(), this.noticeMessage, Toast.LENGTH_LONG);
    		toast.setGravity(Gravity.CENTER, 0, 0);
    		toast.show();
    	}  
         if (this.errorMessage != null) {
            Toast toast = Toast.makeText(screen.getActivity().getApplicationContext(), "Không thể lấy kết quả Max 3D mới", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
         } else if (result) {
        	if(StatsFragment.instance != null) {
        		StatsFragment.instance.clearWebView();
        	}
        	
        	mymsg = "Có kết quả Max 3D mới.\nChúc bạn may mắn!!!";
        	
    		String latest = LotteryUtil.getLatestDate();
    		LotteryResult latestResult = (LotteryResult) LotteryUtil.resultsByDate.get(latest);
    		if(latestResult != null) {
    			List<TicketEntry> myTickets = TicketStore.getTickets();
    			for(TicketEntry e : myTickets) {
    				if(e.drawDate.compareTo(latest) >= 0) {
    					// Only Max 3D tickets (gameType 3) for exactly the latest draw are
    					// checked. The first ticket whose prize description is non-empty switches
    					// to the winner message and ends the search.
    					if(e.drawDate.compareTo(latest)==0 && e.gameType==3) {
    						String prizes = latestResult.describePrizes(e.numbers);
    						if(prizes.length()>0) {
    							AdsHelper.loadAd(screen.getActivity(), "YOUR_WINNER_AD_UNIT_ID");
    							mymsg = "Chúc mừng bạn đã trúng thưởng Max 3D!!!";
    							t = Toast.LENGTH_LONG;
        						break;
    						}
    					}
    				} else {
    					// Tickets are ordered newest first, older ones cannot match
    					break;
    				}
    			}
    		}
                    
    		if(AdsHelper.addAndCheckThreshold(2)) {
    			AdsHelper.loadAd(screen.getActivity(), "YOUR_RESULT_AD_UNIT_ID");
    		}
        	Toast toast = Toast.makeText(screen.getActivity().getApplicationContext(), mymsg, t);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            // The adapter is notified only on the success path; after an error or with no new
            // draw, this method does not refresh the list.
            screen.adapter.notifyDataSetChanged();
         }
        } catch (Throwable ex) {
		  ex.printStackTrace();
	  }
		 
	  // Runs on every path, so the user can pull to refresh again.
	  screen.refreshing = false;
	  if(screen.swipeContainer != null) {
		  screen.swipeContainer.setRefreshing(false);
		  screen.swipeContainer.setEnabled(true);
	  }
   }
}
