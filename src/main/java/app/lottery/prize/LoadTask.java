/*
 * An Android AsyncTask taking string parameters, yielding a Boolean, with one shared static
 * fetch-time field.
 */
package app.lottery.prize;

import android.os.AsyncTask;

public final class LoadTask extends AsyncTask<String, String, Boolean>
	{
		public static long lastFetchTime;

		@Override
		protected Boolean doInBackground(String... params) {
			throw new AbstractMethodError();
		}
	}
