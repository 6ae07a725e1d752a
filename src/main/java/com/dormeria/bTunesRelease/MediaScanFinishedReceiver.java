/*
 * Answers a broadcast with a refresh toast and starts an AsyncTask whose background step only
 * hands the context through, so the finishing toast follows on the main thread.
 */
package com.dormeria.bTunesRelease;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

public class MediaScanFinishedReceiver extends BroadcastReceiver
{	
	public void onReceive(final Context context, Intent intent)
	{
		try
		{
			Toast.makeText(context, "Refreshing bTunes Library", Toast.LENGTH_LONG).show();
			// AsyncTask must be created and executed on the main thread, where onReceive runs; the
			// receiver's context is passed along for the second toast.
			new RefreshLibraryTask().execute(context);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private class RefreshLibraryTask extends AsyncTask<Context, Integer, Context>
	{	
		protected void onPreExecute()
		{
			
		}
		
		protected Context doInBackground(Context...params)
		{
			Context context = params[0];
			return context;
		}
		
		protected void onPostExecute(Context context)
		{
			Toast.makeText(context, "Finished refreshing bTunes Library", Toast.LENGTH_LONG).show();
			super.onPostExecute(context);
		}
	}
}
