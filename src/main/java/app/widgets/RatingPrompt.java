package app.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Asks for a store rating once the app was launched often enough over enough days. MainActivity
 * counts the launches under these keys and calls showDialog.
 */
public class RatingPrompt {
	public final Activity context;
	public String message = "";
	public String rateText = "Rate";
	public String laterText = "Later";
	public String neverText = "Never";
	public String storeUrl = "";
	public String urlArg = "";
	public Intent storeIntent;
	public String prefsName = "RatingPrompt";
	public String keyDontShowAgain = "dontshowagain";
	public String keyLaunchCount = "launch_count";
	public String keyFirstLaunch = "date_firstlaunch";
	/**
	 * The caller compares these with its counts; showDialog itself always shows the prompt.
	 */
	public long minLaunches = 7;
	public long minDays = 3;

	public RatingPrompt(Activity context) {
		this.context = context;
	}

	/**
	 * Rate opens the store page and never asks again; later starts the launch count over; never
	 * stops the prompt.
	 */
	public void showDialog(final Context context, final SharedPreferences.Editor editor, long firstLaunch) {
		// The context parameter shadows the field, so the dialog and the store launch use the one
		// passed in.
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(rateText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// commit writes synchronously, so the flag is stored before the store
						// opens.
						editor.putBoolean(keyDontShowAgain, true).commit();
						// storeIntent is only read here, never built, so it must be set before
						// this tap.
						context.startActivity(storeIntent);
					}
				})
				.setNeutralButton(laterText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only the launch count resets; the first-launch date is kept.
						editor.putLong(keyLaunchCount, 0).commit();
					}
				})
				.setNegativeButton(neverText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						editor.putBoolean(keyDontShowAgain, true).commit();
					}
				})
				.show();
	}
}
