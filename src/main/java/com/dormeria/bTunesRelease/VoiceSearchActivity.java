/*
 * Launches the platform speech recognizer after a brief vibration and hands its outcome back to
 * whatever started this screen. The recognizer intent is sent from an AsyncTask, and
 * onActivityResult copies the recognizer's result code and data into this activity's own result
 * before finishing. If no recognizer is installed, a toast says so and the screen closes.
 */
package com.dormeria.bTunesRelease;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.widget.Toast;

public class VoiceSearchActivity extends Activity 
{
	/**
	 * Any value works as long as onActivityResult compares against the same one; results with
	 * other codes are left to the superclass.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 26458;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		setContentView(R.layout.voice_search);
		
		Vibrator phoneVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates for 30 milliseconds as feedback that voice search has started.
		phoneVibrator.vibrate(30);
		
		// A screen made again, as on turning, waits for the recognizer it started before.
		if (savedInstanceState == null)
			(new StartVoiceTask()).execute(new Object());
		
		super.onCreate(savedInstanceState);
	}
	
	private void StartVoiceRecognitionActivity()
	{
		try
		{
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "bTunes Voice Command");
			startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
		}
		catch (ActivityNotFoundException e)
		{
			// Called from a background thread; toasts must be shown on the UI thread
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(VoiceSearchActivity.this, "Voice Recognition software not found", Toast.LENGTH_LONG).show();
				}
			});
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE)
		{
			// Passes the recognizer's result code and data on unchanged, so a cancelled
			// recognition reaches the caller as a cancel.
			setResult(resultCode, data);
			finish();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private class StartVoiceTask extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected Object doInBackground(Object... dataToReturn) 
		{
			VoiceSearchActivity.this.StartVoiceRecognitionActivity();
			
			return null;
		}
	}
}
