/*
 * Runs music playback as an Android service around one MediaPlayer, driven by the shared list
 * Util._nowPlayingList and the index _currentPosition into it. Bound clients control it through
 * the PlayerServiceInterface stub. Broadcast receivers, a phone state listener and the completion
 * listener turn media and camera buttons, headset plugging, screen-on events and calls into calls
 * to the same private Pause, UnPause, nextSongPlay, prevSong and Stop routines. playSong and
 * prepareSong reset the player and seek to any stored bookmark; playSong then starts it and
 * refreshes the notification, home screen widget and scrobble broadcast. Bookmark saves and now
 * playing list saves run in AsyncTasks.
 */
package com.dormeria.bTunesRelease;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class PlayerService extends Service
{
	/**
	 * Read by nextSongPlay. RepeatSong only replays a song when it finishes on its own; a forced
	 * skip still moves on. The service starts in RepeatAll.
	 */
	public enum RepeatMode {NoRepeat, RepeatSong, RepeatAll};
	/**
	 * SendScrobble maps Start, Resume, Pause and Complete to the state extras 0 to 3, in that
	 * order.
	 */
	public enum ScrobbleState {Start, Resume, Pause, Complete};
	/**
	 * A layout resource id used only as a fixed integer, so every notify and cancel call in this
	 * service targets the same single notification.
	 */
	private static final int NOTIFY_ID = R.layout.list_view_row;
	/**
	 * Holds the last error text from Pause or UnPause until getExceptionMessage returns it once
	 * and clears it.
	 */
	private String _exceptionMessage = "";
		
	private static final String SLSBroadcastAction = "com.adam.aslfms.notify.playstatechanged";
	/**
	 * The only player for the whole life of the service. Song changes reset and reload it instead
	 * of creating a new one, and onDestroy releases it.
	 */
	private MediaPlayer _mediaPlayer = new MediaPlayer();
	/**
	 * Index of the current song in Util._nowPlayingList. -1 means no song is selected, and most
	 * entry points check it against the list size before reading the list.
	 */
	private int _currentPosition = -1;
	private RepeatMode _repeatMode = RepeatMode.RepeatAll;
	private NotificationManager _notificationManager;	
	private TelephonyManager _telephonyManager = null;
	private PhoneStateListener _phoneStateListener;
	private BroadcastReceiver _bluetoothReceiver; 
	private BroadcastReceiver _commandReceiver;
	private BroadcastReceiver _screenOnReceiver;
	private BroadcastReceiver _headsetReceiver;	
	private KeyguardManager keyguardManager;
	private KeyguardManager.KeyguardLock keyguardLock;
	private boolean _isInCall = false;
	/**
	 * Tracks pausing apart from _mediaPlayer.isPlaying(). This lets UnPause tell a paused song,
	 * which resumes in place, from a stopped or never started one, which is reloaded through
	 * playSong.
	 */
	private boolean _isPaused = false;
	/**
	 * Stays false until the first headset broadcast arrives, so the first delivery after
	 * registration cannot pause playback.
	 */
	private boolean _headsetStateDetected = false;
	/**
	 * Set when SetNowPlayingListBySongIds loads a new list; cleared when a client reads it through
	 * getNowPlayingListChanged.
	 */
	private boolean _nowPlayingListChanged = false;
	protected boolean _exitMode = false;	
	/**
	 * Maps song id to genre name. SetSongGenreHashTable fills it and RecordBookmarkLocationTask
	 * reads it on a background thread; Hashtable's synchronized methods cover that cross-thread
	 * use.
	 */
	private Hashtable<Long, String> _songGenreHashTable = new Hashtable<Long, String>();
	/**
	 * Milliseconds the wired headset handler waits after the last button press before it acts on
	 * the press count.
	 */
	private long _headsetButtonDelay = 0;
	/**
	 * Presses counted since the runnable last fired; the runnable sets it back to 0.
	 */
	private int _wiredHeadsetButtonCount = 0;
	private Handler _wiredHeadsetHandler = new Handler();
	/**
	 * Set when a call interrupts playback, so that the idle state resumes only what was playing
	 * before the call.
	 */
	private boolean _wasPlayingBeforeCall = false;
	/**
	 * Fires once the press window closes. Each press removes and reposts it, so it runs one delay
	 * after the last press. With a delay of 400, presses at 0 and 300 ms make it run at 700 ms
	 * with a count of 2, which skips forward. One press toggles pause, two go to the next song,
	 * three go back, and any larger count only resets.
	 */
	private Runnable _wiredHeadsetRunnable = new Runnable(){
        public void run(){	        	        	
        	if(_wiredHeadsetButtonCount == 1)
		    {
        		Log.d("bTunes", "Wired Headset Play/Pause");
        		// With no list or no selected song there is nothing to toggle.
        		if(Util._nowPlayingList.size() > 0 && _currentPosition > -1)
        		{
	    			if(_isPaused)
	    				UnPause();
	    			else
	    				Pause();
        		}
		    }
        	else if(_wiredHeadsetButtonCount == 2)
		    {
        		Log.d("bTunes", "Wired Headset Next");
        		if(Util._nowPlayingList.size() > 0 && _currentPosition > -1)
					nextSongPlay(true);
		    }
        	else if(_wiredHeadsetButtonCount == 3)
		    {
        		Log.d("bTunes", "Wired Headset Previous");
        		if(Util._nowPlayingList.size() > 0 && _currentPosition > -1)
					prevSong();
		    }
        	_wiredHeadsetButtonCount = 0;
        }};
	
	    
	/**
	 * Connects every outside input to the playback routines: a command receiver, a media and
	 * camera button receiver, a screen-on receiver, a headset plug receiver, a phone state
	 * listener and the completion listener. onDestroy undoes each registration, so any receiver
	 * added here needs a matching unregister there.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		Log.d("bTunes", "onCreate - service");
		
		_notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock("bTunes");
		// Read once here; setWiredHeadsetDelay can replace it later without a restart.
		_headsetButtonDelay = Util.GetWiredHeadsetDelayPref(this);
        
        //Register the command receiver here instead of in the manifest.
	     _commandReceiver = new BroadcastReceiver()
	     {
	    	    @Override
	    	    public void onReceive(Context context, Intent intent)
	            {    	    	  
	                // The command comes as a string extra; a missing extra or an unknown value is
	                // ignored. Pause only acts while playing, resume only while paused with a
	                // valid index, and next and previous only with a valid index.
	                String command = intent.getStringExtra("command");
	             	if(command != null)
	             	{
	             		if(command.equals("pause"))
	             		{
	             			if(!_isPaused)
	             			{
	             				if(_mediaPlayer.isPlaying())
	             					Pause();
	             			}
	             		}
	             		else if(command.equals("resume"))
	             		{
	             			if(_isPaused)
	             			{
	             				if(_currentPosition > -1 && _currentPosition < Util._nowPlayingList.size())
		              				UnPause();
	             			}
	             		}
	             		else if(command.equals("next"))
	             		{
	             			if(_currentPosition > -1 && _currentPosition < Util._nowPlayingList.size())
	             				nextSongPlay(true);
	             		}
	             		else if(command.equals("previous"))
	             		{
	             			if(_currentPosition > -1 && _currentPosition < Util._nowPlayingList.size())
	             				prevSong();
	             		}
	             	}
	            }
	     };
	     IntentFilter commandFilter = new IntentFilter(); 
	     commandFilter.addAction("com.dormeria.bTunes.commandservice"); 
	     // Registering in code ties the receiver to the life of the service, so commands are only
	     // handled while this service exists.
	     registerReceiver(_commandReceiver, commandFilter);
		
	     //Register the bluetooth receiver here instead of in the manifest.
	     _bluetoothReceiver = new BroadcastReceiver()
	     {
	    	    @Override
	    	    public void onReceive(Context context, Intent intent)
	            {
	    	    	try
	    	    	{
		    	    	// The Bluetooth block and the wired headset block below can both handle
		    	    	// the same ACTION_MEDIA_BUTTON intent, and each checks its own preference.
		    	    	// abortBroadcast runs for both key down and key up, so receivers behind
		    	    	// this one see neither, but only key down acts. Any exception, such as an
		    	    	// intent with no extras, is swallowed by the outer catch.
		    	    	if(intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON))
		    	    	{		    	    		
		    	    		if(Util.GetBluetoothPref(PlayerService.this))
		    	    		{
			    	    		KeyEvent event = (KeyEvent)intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
			    	    		if(event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
			    		        {
			    	    			if(Util._nowPlayingList.size() > 0 && _currentPosition > -1)
			    		        	{
			    		    			abortBroadcast();
			    		        		if(event.getAction() == KeyEvent.ACTION_DOWN)
			    		    			{
			    		    				if(_isPaused)
			    		    					UnPause();
			    		    				else				    	    				
			    		    					Pause();
			    		    			}
			    		        	}
			    		        }
			    		        else if(event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS)
			    		        {
			    		        	if(Util._nowPlayingList.size() > 0 && _currentPosition > -1)
		    		        		{
			    		        		abortBroadcast();				    		        	
				    	    			if(event.getAction() == KeyEvent.ACTION_DOWN)
				    	    				prevSong();
		    		        		}
			    		        }
			    		        else if(event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT)
			    		        {
			    		        	if(Util._nowPlayingList.size() > 0 && _currentPosition > -1)
		    		        		{
			    		        		abortBroadcast();				    		        	
				    	    			if(event.getAction() == KeyEvent.ACTION_DOWN)
				    	    				nextSongPlay(true);
		    		        		}
			    		        }
		    	    		}
		    	    		
		    	    		// Skipped during a call, so the headset hook button stays with the
		    	    		// phone.
		    	    		if(Util.GetWiredHeadsetPref(PlayerService.this) && !_isInCall)
		    	    		{
		    	    			KeyEvent event = (KeyEvent)intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
		    	    			Log.d("bTunes", "Wired Headset Code: " + event.getKeyCode());
		    	    			
		    	    			if(event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK)
		    	    			{
		    	    				if(Util._nowPlayingList.size() > 0 && _currentPosition > -1)
		    	    				{
			    	    				abortBroadcast();			    	    				
			    	    				if(event.getAction() == KeyEvent.ACTION_DOWN)
			    	    				{
			    	    					// Counts the press and restarts the delay window
			    	    					// instead of acting now, so a double or triple press
			    	    					// can be told apart from a single one.
			    	    					_wiredHeadsetButtonCount++;
			    	    					_wiredHeadsetHandler.removeCallbacks(_wiredHeadsetRunnable);
			    	    					_wiredHeadsetHandler.postDelayed(_wiredHeadsetRunnable, _headsetButtonDelay);
			    	    					Log.d("bTunes", "Wired Headset Down: " + _wiredHeadsetButtonCount);
			    	    				}			    	    				
		    	    				}		    	    				
		    	    			}	
		    	    		}
		    	    	}
		    	    	else if(intent.getAction().equals(Intent.ACTION_CAMERA_BUTTON))
		    	    	{
		    	    		KeyEvent event = (KeyEvent)intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
		    	    		// What the camera button does depends on this preference: 2 toggles
		    	    		// pause, 3 skips to the next song, and any other value leaves the
		    	    		// broadcast to other receivers.
		    	    		int cameraPref = Util.GetCameraButtonPref(PlayerService.this);
		    	    		if(cameraPref == 2)
		    	    		{
		    	    			if(Util._nowPlayingList.size() > 0 && _currentPosition > -1)
			    		        {
		    		    			abortBroadcast();
		    		        		if(event.getAction() == KeyEvent.ACTION_DOWN)
		    		    			{
		    		    				if(_isPaused)
		    		    					UnPause();
		    		    				else				    	    				
		    		    					Pause();
		    		    			}
			    		        }
		    	    		}
		    	    		else if(cameraPref == 3)
		    	    		{   	    			
			    	    		if(Util._nowPlayingList.size() > 0 && _currentPosition > -1)
		    		        	{
		    		        		abortBroadcast();
		    		        		if(event.getAction() == KeyEvent.ACTION_DOWN)
		    		        			nextSongPlay(true);
		    		        	}
		    	    		}
		    	    	}
	    	    	}
	    	    	catch(Exception err)
	    	        {
	    	        }
	            }
	     };
	     IntentFilter bluetoothFilter = new IntentFilter(); 
	     bluetoothFilter.addAction(Intent.ACTION_MEDIA_BUTTON); 
	     bluetoothFilter.addAction(Intent.ACTION_CAMERA_BUTTON);
	     // The highest priority puts this receiver first in the ordered button broadcast, which is
	     // why the abortBroadcast calls above can keep events from receivers after it.
	     bluetoothFilter.setPriority(Integer.MAX_VALUE);
	     registerReceiver(_bluetoothReceiver, bluetoothFilter);
		
	     //Register the screen on receiver here instead of in the manifest.
	     _screenOnReceiver = new BroadcastReceiver()
	     {
	    	    @Override
	    	    public void onReceive(Context context, Intent intent)
	            {	    	    	
	    	    	try
	    	    	{	    	    		
	    	    		SharedPreferences privatePrefs = getSharedPreferences(Util._privatePrefsName, MODE_PRIVATE);	    	    		
	    	    		// A missing key reads as 0, so with no recorded pause time only active
	    	    		// playback opens the lock screen activity.
	    	    		long pauseTime = privatePrefs.getLong("lockscreen_pause_time", 0);
	    	    		long timeMinutesInMilis = 600000;
	    	    		// Opens the lock screen controls if music is playing, or if the recorded
	    	    		// pause was less than 600000 ms (ten minutes) ago. A pause 4 minutes
	    	    		// before the screen turns on still shows the controls; a pause 12 minutes
	    	    		// before does not.
	    	    		if((!_isPaused && _mediaPlayer.isPlaying()) || System.currentTimeMillis() - pauseTime < timeMinutesInMilis)
	    	    		{	    	    		
	    	    			if(Util.GetEnableLockscreenControlsPref(PlayerService.this))
	    	    			{
			    	    		Intent lockscreenIntent = new Intent(PlayerService.this, LockscreenActivity.class);  	        		
			    	    		// Needed because startActivity is called from a service context,
			    	    		// which has no task of its own.
			    	    		lockscreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    				startActivity(lockscreenIntent);	
	    	    			}
	    	    		}
	    	    	}
	    	    	catch(Exception err)
	    	        {
	    	        }
	            }
	     };
	     IntentFilter screenOnFilter = new IntentFilter(); 
	     // ACTION_SCREEN_ON is delivered only to receivers registered in code, like this one.
	     screenOnFilter.addAction(Intent.ACTION_SCREEN_ON);
	     registerReceiver(_screenOnReceiver, screenOnFilter);

		//Register the headset unplug receiver here instead of in the manifest.
		_headsetReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
	        {
	    	    try
	    	    {
					// State 0 means unplugged; a missing extra also reads as 0.
					int headsetState = intent.getIntExtra("state", 0);
					if(headsetState == 0)
					{
						if(_mediaPlayer.isPlaying() && _headsetStateDetected)
						{
							//Headphones unplugged.
							Pause();
						}		
					}
					// Set after the check, so the first delivery, which reports the current plug
					// state at registration, only arms the flag.
					_headsetStateDetected = true;
	    	    }
	    	    catch(Exception err)
	    	    {
	    	    }
	        }
	    };
	     IntentFilter headsetFilter = new IntentFilter(); 
	     headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
	     registerReceiver(_headsetReceiver, headsetFilter);
		
	     //Register the phone state listener		
		_telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);			
		// The listener is kept in a field so that onDestroy can remove it with LISTEN_NONE.
		_telephonyManager.listen(_phoneStateListener = new PhoneStateListener(){
			public void onCallStateChanged(int state, String incomingNumber)
			{          
				// Ringing and off hook both count as a call. A ringing call that is answered
				// delivers both states; on the second one the player is already paused, so
				// _wasPlayingBeforeCall keeps its true value.
				if(state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING)
				{
					_isInCall = true;
					try
					{
						if(_mediaPlayer.isPlaying())
						{
							_wasPlayingBeforeCall = true;
							Pause();							
						}
					}
					catch(Exception err)
					{
						err.printStackTrace();
					}
				}
				else if(state == TelephonyManager.CALL_STATE_IDLE)
				{
					// Idle is also reported when no call took place, so only the change out of a
					// call recorded in _isInCall is acted on.
					if(_isInCall)
					{
						_isInCall = false;
						if(Util.GetAutoUnpausePref(PlayerService.this) && _wasPlayingBeforeCall)
						{
							//Resume play.
							_wasPlayingBeforeCall = false;
							UnPause();							
						}						
					}
				}          
				super.onCallStateChanged(state, incomingNumber);            
			}
		},PhoneStateListener.LISTEN_CALL_STATE);
		
		// A track ends on its own: send the completion scrobble, then advance with forceSkip
		// false, so RepeatSong replays the same song and no bookmark is recorded for a finished
		// track.
		_mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			public void onCompletion(MediaPlayer mp)
			{
				if(Util._nowPlayingList.size() > 0 && _currentPosition > -1)
				{
					SendScrobble(ScrobbleState.Complete, Util._nowPlayingList.get(_currentPosition));
					nextSongPlay(false);
				}
			}
		});
	}

	/**
	 * Unregisters the receivers and the phone listener first, so no event reaches the player after
	 * it is released. It then stops and releases the player and removes the notification.
	 */
	@Override
	public void onDestroy()
	{
		Log.d("bTunes", "onDestroy - service");
		unregisterReceiver(_commandReceiver);
		unregisterReceiver(_bluetoothReceiver);
		unregisterReceiver(_screenOnReceiver);
		unregisterReceiver(_headsetReceiver);
		_telephonyManager.listen(_phoneStateListener, PhoneStateListener.LISTEN_NONE);
		_mediaPlayer.stop();
		_mediaPlayer.release();
		_notificationManager.cancel(NOTIFY_ID);
		super.onDestroy();
	}

	/**
	 * Sets the home screen widget to its stopped look. With rememberNowPlayingList false the
	 * controls are hidden and only a launch button stays. With true the controls stay and only the
	 * pause button switches to the play image.
	 */
	private void StopWidget(boolean rememberNowPlayingList)
	{
		RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.widget_layout);
		if(!rememberNowPlayingList)
		{
			updateViews.setViewVisibility(R.id.ImageButtonWidgetBtunes, View.VISIBLE);
			updateViews.setViewVisibility(R.id.FrameLayoutWigetControls, View.GONE);
			updateViews.setViewVisibility(R.id.LinearLayoutWidgetControlsHorizontal, View.GONE);		
			//Launch player.
			Intent launchIntent = new Intent(this, com.dormeria.bTunesRelease.MainActivity.class);
			launchIntent.putExtra("extra_id", Util.GetNewGuid());
			PendingIntent launchPendingIntent = PendingIntent.getActivity(this, 0, launchIntent, 0);
			updateViews.setOnClickPendingIntent(R.id.ImageButtonWidgetBtunes, launchPendingIntent); 
		}
		else
		{
			updateViews.setImageViewResource(R.id.ImageButtonWidgetPause, R.drawable.play_button_style);
		}
		
		ComponentName thisWidget = new ComponentName(this, PlayerWidget.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		manager.updateAppWidget(thisWidget, updateViews);
	}

	/**
	 * Broadcasts the play state to the scrobble action, but only while the scrobble preference is
	 * on. The song length is stored in milliseconds and sent as whole seconds, truncated: 215999
	 * becomes 215. Failures are only printed.
	 */
	private void SendScrobble(ScrobbleState state, Song songToScrobble)
	{
		try
		{
			if(Util.GetScrobbleSLSPref(this))
		    {
			    Intent bCast = new Intent(SLSBroadcastAction);
			    if(state == ScrobbleState.Start)
			    {
			    	bCast.putExtra("state", 0);
			    }
			    else if(state == ScrobbleState.Resume)
			    {
			    	bCast.putExtra("state", 1);			    	
			    }
			    else if(state == ScrobbleState.Pause)
			    {
			    	bCast.putExtra("state", 2);									    	
			    }
			    else if(state == ScrobbleState.Complete)
			    {
			    	bCast.putExtra("state", 3);									    	
			    }		
			    
			    bCast.putExtra("app-name", "bTunes");
			    bCast.putExtra("app-package", getPackageName());		    
			    
			    bCast.putExtra("artist", songToScrobble._artist);
			    bCast.putExtra("album", songToScrobble._album);
			    bCast.putExtra("track", songToScrobble._title);
			    int length = (int)songToScrobble._songLength;
			    int seconds = length / 1000;
			    bCast.putExtra("duration", seconds);
			    
			    sendBroadcast(bCast);
		    }
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
		
	}

	/**
	 * Rebuilds the widget view from the current song: it shows the controls, hides the launch
	 * button and picks the pause button image from _isPaused. Call it after _currentPosition and
	 * _isPaused are updated. An invalid index throws inside the try, and the widget keeps its
	 * previous state.
	 */
	private void UpdateWidgetInfo()
	{				
		try
		{
			RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.widget_layout);
		
			updateViews.setViewVisibility(R.id.ImageButtonWidgetBtunes, View.GONE);
			updateViews.setViewVisibility(R.id.FrameLayoutWigetControls, View.VISIBLE);
			updateViews.setViewVisibility(R.id.LinearLayoutWidgetControlsHorizontal, View.VISIBLE);
		
			Song currentSong = Util._nowPlayingList.get(_currentPosition);
			String songTitle = currentSong._title;
			String songArtist = currentSong._artist;	
			updateViews.setTextViewText(R.id.TextViewWidgetArtist, songArtist);
			updateViews.setTextViewText(R.id.TextViewWidgetTitle, songTitle);
			if(_isPaused)
				updateViews.setImageViewResource(R.id.ImageButtonWidgetPause, R.drawable.play_button_style);
			else
				updateViews.setImageViewResource(R.id.ImageButtonWidgetPause, R.drawable.pause_button_style);
			
			//Launch player.
			Intent launchIntent = new Intent(this, com.dormeria.bTunesRelease.MainActivity.class);
			launchIntent.putExtra("extra_id", Util.GetNewGuid());
			PendingIntent launchPendingIntent = PendingIntent.getActivity(this, 0, launchIntent, 0);
			updateViews.setOnClickPendingIntent(R.id.ImageButtonWidgetLaunchPlayer, launchPendingIntent);    			
			
			//Previous.
			Intent previousIntent = new Intent(this, UpdateServicePrevious.class);
			previousIntent.putExtra("extra_id", Util.GetNewGuid());
			PendingIntent previousPendingIntent = PendingIntent.getService(this, 0, previousIntent, 0);
			updateViews.setOnClickPendingIntent(R.id.ImageButtonWidgetPrevious, previousPendingIntent);
	    	
			//Pause.
	    	Intent pauseIntent = new Intent(this, UpdateServicePause.class);
	    	pauseIntent.putExtra("extra_id", Util.GetNewGuid());
	    	PendingIntent pausePendingIntent = PendingIntent.getService(this, 0, pauseIntent, 0);
	    	updateViews.setOnClickPendingIntent(R.id.ImageButtonWidgetPause, pausePendingIntent);
	    	
	    	//Next.
	    	Intent nextIntent = new Intent(this, UpdateServiceNext.class);
	    	nextIntent.putExtra("extra_id", Util.GetNewGuid());
	    	PendingIntent nextPendingIntent = PendingIntent.getService(this, 0, nextIntent, 0);
	    	updateViews.setOnClickPendingIntent(R.id.ImageButtonWidgetNext, nextPendingIntent);	    	   
	    	
	    	ComponentName thisWidget = new ComponentName(this, PlayerWidget.class);
	    	AppWidgetManager manager = AppWidgetManager.getInstance(this);
	    	manager.updateAppWidget(thisWidget, updateViews);
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}				
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
	   return mBinder;
	}

	/**
	 * Binder stub that gives bound clients playback control and now playing list management. Most
	 * methods pass the work to the service's private routines, so the same state rules apply.
	 */
	private final PlayerServiceInterface.Stub mBinder = new PlayerServiceInterface.Stub()
	{
        public void previousSong() throws RemoteException
        {    	    			
        	prevSong();
        }       
        
        public void playFile(int filePosition) throws RemoteException
        {
            try
            {
            	// Bookmarks the outgoing song before _currentPosition moves, since
            	// RecordBookmarkLocation reads the song at the current index.
            	RecordBookmarkLocation();
            	_currentPosition = filePosition;  
            	playSong(Util._nowPlayingList.get(filePosition), true);    		
            }
            catch(IndexOutOfBoundsException e)
            {
                e.printStackTrace();
            }
        }

        // Loads a song paused at its bookmark without starting it, so a later unpause begins from
        // that point.
        public void prepareFile(int filePosition) throws RemoteException
        {
            try
            {    	    	
            	_currentPosition = filePosition;  
            	prepareSong(Util._nowPlayingList.get(filePosition), true);    		
            }
            catch(IndexOutOfBoundsException e)
            {
                e.printStackTrace();
            }
        }

        public void nextSong() throws RemoteException
        {
            nextSongPlay(true);
        }

        public boolean isPlaying() throws RemoteException
        {
        	return _mediaPlayer.isPlaying();
        }

        public void pause() throws RemoteException
        {
            Pause();
        }

        public void stop() throws RemoteException
        {
            Stop();
        }       

        public void unpause() throws RemoteException
        {    	    	
            UnPause();    	    	
        }
        
        public int getCurrentSongProgress() throws RemoteException
        {
        	// Returns 0 when the player cannot report a position.
        	int currentPosition = 0;
        	try
        	{
            	currentPosition = _mediaPlayer.getCurrentPosition();    
        	}
        	catch(Exception err)
        	{
        	}
        	return currentPosition;
        }

        // Converts a percentage from 0 to 100 into milliseconds, using the song length stored in
        // the list rather than the player's duration: a 200000 ms song at 25 seeks to 50000. The
        // new position is then bookmarked, which RecordBookmarkLocation skips for positions of
        // 5000 ms or less.
        public void seekTo(int percentage) throws RemoteException
        {
        	try
        	{
            	float totalMilliseconds = Util._nowPlayingList.get(_currentPosition)._songLength;
            	
            	float currentMilliseconds = totalMilliseconds * ((float)percentage / 100);
            	
            	_mediaPlayer.seekTo((int)currentMilliseconds);
            	RecordBookmarkLocation();
        	}
        	catch(Exception ex)
        	{    
        		Log.e(getString(R.string.app_name), ex.getMessage());
        	}
        }
        
        public void seekToLocation(int location) throws RemoteException
        {
            try
            {
            	_mediaPlayer.seekTo(location);
            }
            catch(Exception ex)
            {    
            	Log.e(getString(R.string.app_name), ex.getMessage());
            }
        }

        public List<String> getNowPlayingList() throws RemoteException
        {
        	return Util.GetMusicStringList(Util._nowPlayingList);
        }               

        public String getCurrentTitle()
        {
            return GetCurrentTitle();
        }

        public String getCurrentArtist()
        {
            return GetCurrentArtist();
        }

        public int getCurrentSongIndex() throws RemoteException
        {
            return _currentPosition;
        }

        // Saves the index but does not change what is playing.
        public void setCurrentSongIndex(int currentSongIndex) throws RemoteException
        {
            _currentPosition = currentSongIndex;
            Util.SaveCurrentSongIndex(PlayerService.this, _currentPosition);
        }        

        // Empties both the in-memory list and its database copy; _currentPosition is left as it
        // was.
        public void clearNowPlaying() throws RemoteException
        {    	    	
            Util._nowPlayingList.clear();
            DatabaseAdapter db = new DatabaseAdapter(PlayerService.this);
            db.DeleteNowPlayingList();
        }

        public String getExceptionMessage() throws RemoteException
        {
        	//Return the last error once, then reset it.
        	String message = _exceptionMessage;
        	_exceptionMessage = "";
        	return message;
        }

        // For clients that changed the list themselves: bookmark the current song, then save the
        // list.
        public void notifyNowPlayingChanged()
        {           
        	RecordBookmarkLocation();
            SaveNowPlayingList();    	    
        }

        public int getNowPlayingSongCount(){
            if(Util._nowPlayingList != null)
                return Util._nowPlayingList.size();
            else
                return 0;
        }

        // Client entry point: replaces the list, starts playing and saves.
        public void setNowPlayingListBySongIds(int[] songIds) throws RemoteException
        {
        	Log.d("bTunes", "setNowPlayingListBySongIds - service");
        	SetNowPlayingListBySongIds(songIds, true, true);
        }

        // Stops playback, clears the list and reloads it from the media store in batches of up to
        // 500 ids, then puts the songs back in the caller's order. Ids the media store does not
        // return are dropped, and an id requested twice ends up in the list once, at its first
        // position.
        public void SetNowPlayingListBySongIds(int[] songIds, boolean startPlayImmediately, boolean saveNowPlayingList)
        {
        	Log.d("bTunes", "SetNowPlayingListBySongIds start - service");
        	Stop();
        	_currentPosition = -1;
        	Util._nowPlayingList.clear();
        	Context context = PlayerService.this;
        	DatabaseAdapter db = new DatabaseAdapter(context);
        	Cursor cursor = null;
        	int attempts = 0;
        	db.Open();
        	ArrayList<Song> tempNowPlayingList = new ArrayList<Song>();
        	
        	//Query the songs in batches of at most this many parameters.
        	int maxParameterCount = 500;
        	// One batch more than the number of full batches: 1200 ids give 3 iterations of 500,
        	// 500 and 200, and the array for the last iteration gets the remainder.
        	int iterations = songIds.length / maxParameterCount + 1;
        	for(int j = 0; j < iterations; j++)
        	{
        		String[] inClauseValues = new String[j == iterations - 1 ? songIds.length - j * maxParameterCount : maxParameterCount];
        		String inClause = "";
        		boolean first = true;
        		int k = 0;
        		for(int i = j * maxParameterCount; i < songIds.length && i < (j + 1) * maxParameterCount; i++)
        		{
        			inClauseValues[k++] = Integer.valueOf(songIds[i]).toString();
        			// Adds one placeholder per id, giving "?,?,?" for three ids, so the ids are
        			// passed as selection arguments rather than pasted into the SQL.
        			inClause += (!first ? "," : "") + "?";
        			first = false;
        		}
        		
        		//Retry the query a few times if no cursor is returned.
        		while(cursor == null && attempts < 5)
        		{
        			// The order of the projection fixes the column indexes read below: 0 id, 1
        			// artist, 2 title, 3 file path, 4 title key, 5 album, 6 album key, 7 artist
        			// key, 8 duration, 9 track.
        			cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        					new String[]{"_ID", "ARTIST", "TITLE", "_data", "TITLE_KEY", "ALBUM", "ALBUM_KEY", "ARTIST_KEY", "DURATION", "TRACK"},
        					"_ID in (" + inClause + ")", inClauseValues, null);
        			if(cursor != null)
        				break;
        			attempts++;
        			try
        			{
        				// Blocks the calling thread for 500 ms between attempts.
        				Thread.sleep(500);
        			}
        			catch(Exception err)
        			{
        				err.printStackTrace();
        			}
        		}
        		
        		while(cursor != null && cursor.moveToNext())
        		{
        			try
        			{
        				String filePath = cursor.getString(3);
        				Song song = new Song();
        				song._id = cursor.getLong(0);
        				song._artist = cursor.getString(1);
        				song._title = cursor.getString(2);
        				song._titleKey = cursor.getString(4);
        				song._filePath = filePath;
        				song._album = cursor.getString(5);
        				song._albumKey = cursor.getString(6);
        				song._artistKey = cursor.getString(7);
        				// Duration and track number can fail to read; the song is still added with
        				// that field at its default.
        				try
        				{
        					song._songLength = cursor.getLong(8);
        				}
        				catch(Exception err)
        				{
        				}
        				try
        				{
        					song._trackNumber = cursor.getInt(9);
        				}
        				catch(Exception err)
        				{
        				}
        				// Artwork values and field checks are applied to each song before it joins
        				// the temporary list; a row that throws anywhere is skipped.
        				db.LoadSongAlbumArtworkVals(song);
        				Util.CheckSongFields(song);
        				tempNowPlayingList.add(song);
        			}
        			catch(Exception err)
        			{
        			}
        		}
        		if(cursor != null)
        			cursor.close();
        		// Set back to null so the next batch's retry loop runs its own query.
        		cursor = null;
        	}
        	
        	//Map each loaded song to its position in the requested order.
        	Hashtable<Integer, Song> tempNowPlayingHash = new Hashtable<Integer, Song>();
        	// Matches each loaded song to its index in songIds. If the first requested song is
        	// found and startPlayImmediately is set, playback of that song starts here, before the
        	// list is rebuilt.
        	for(Song song : tempNowPlayingList)
        	{
        		for(int i = 0; i < songIds.length; i++)
        		{
        			if(songIds[i] == (int)song._id)
        			{
        				tempNowPlayingHash.put(i, song);
        				if(i == 0 && startPlayImmediately)
        				{
        					_currentPosition = 0;
        					playSong(song, true);
        				}
        				break;
        			}
        		}
        	}
        	OrderTempList(tempNowPlayingHash);
        	db.Close();
        	Log.d("bTunes", "SetNowPlayingListBySongIds end - service");
        	_nowPlayingListChanged = true;
        	SaveNowPlayingList();
        }

        // Adds the songs in rising index order, skipping the gaps left by ids that were not found,
        // and stops once every map entry has been added. For ids [5, 9, 2] where 9 was not found,
        // the map holds keys 0 and 2, and the list becomes the song for 5 followed by the song for
        // 2.
        private void OrderTempList(Hashtable<Integer, Song> tempNowPlayingList)
        {
        	int added = 0;
        	for(int i = 0; added < tempNowPlayingList.size(); i++)
        	{
        		Song song = tempNowPlayingList.get(i);
        		if(song != null)
        		{
        			Util._nowPlayingList.add(song);
        			added++;
        		}
        	}
        }

        public int getRepeatMode() throws RemoteException
        {
        	return Util.GetRepeatModeInt(_repeatMode);
        }

        public void setRepeatMode(int repeatMode) throws RemoteException
        {
        	_repeatMode = Util.GetRepeatModeEnum(repeatMode);
        }

        public boolean getNowPlayingListChanged() throws RemoteException
        {
        	boolean listChanged = _nowPlayingListChanged;
        	_nowPlayingListChanged = false;
        	return listChanged;
        }

        // The two arrays are parallel. A genre array shorter than the id array throws
        // ArrayIndexOutOfBoundsException partway through, after the table has already been
        // cleared.
        public void SetSongGenreHashTable(long[] songIds, String[] songGenres) throws RemoteException
        {
        	_songGenreHashTable.clear();
            for(int i = 0; i < songIds.length; i++)                         	
            	_songGenreHashTable.put(songIds[i], songGenres[i]);              	    
        }

        public int GetSongGenreHashCount() throws RemoteException
        {  	
        	return _songGenreHashTable.size();
        }
        
        public void setWiredHeadsetDelay(int delay) throws RemoteException
        {
        	_headsetButtonDelay = delay;
        }
    	
        public void saveNowPlayingList()
        {
        	SaveNowPlayingList();
        }
        
        // Removes the first song with this id. _currentPosition is not adjusted, and the change is
        // not saved here.
        public void removeSong(int songId) throws RemoteException
        {
        	for(Song currentSong: Util._nowPlayingList)
        	{
        		if(currentSong._id == songId)
        		{
        			Util._nowPlayingList.remove(currentSong);
        			break;
        		}
        	}
        }
        
        // Skips to the next song and then deletes the old one. It needs a valid index and at least
        // two songs. RepeatAll is forced during the skip so the last song wraps to the first, and
        // the earlier mode is restored afterwards. With 3 songs at index 2, the skip wraps to 0,
        // index 2 is removed, and the decrement gives -1, which is raised to 0. At index 0, the
        // skip moves to 1, index 0 is removed, and the index drops back to 0.
        public void removeCurrentSong() throws RemoteException
        {
        	if(_currentPosition > -1 && _currentPosition < Util._nowPlayingList.size() && Util._nowPlayingList.size() > 1)
			{
				RepeatMode rmode = _repeatMode;
				_repeatMode = RepeatMode.RepeatAll;
				
				int currentPosition = _currentPosition; 
				nextSongPlay(true); //This will increment the current position, skipping the current song.
				Util._nowPlayingList.remove(currentPosition);
				_currentPosition--; //Since the current song has been skipped, need to move the postion back
				if(_currentPosition >= Util._nowPlayingList.size())
					_currentPosition = 0;				
				else if(_currentPosition == -1)
					_currentPosition++; 					    			    	
				
				_repeatMode = rmode;
				saveNowPlayingList();
			}	    	
        }
        
        // Throws when no song is selected, since the index is used without a check.
        public List<String> getCurrentSong() throws RemoteException
        {  
        	Song currentSong = Util._nowPlayingList.get(_currentPosition);
        	
        	ArrayList<Song> song = new ArrayList<Song>();
        	song.add(currentSong);
        	
        	return Util.GetMusicStringList(song);
        }
	};	             
        	
    /**
     * Saves only while the remember preference is on; otherwise the list lives only in memory.
     */
    public void SaveNowPlayingList()
    {
    	if(Util.GetRememberNowPlayingPref(this))
    	{
	    	try
	    	{
	    		SaveNowPlayingListTask saveNowPlayingListTask = new SaveNowPlayingListTask();
	    		// The background task gets a copy, so later changes to the list don't reach it.
	    		saveNowPlayingListTask.execute(new ArrayList<Song>(Util._nowPlayingList));
	    	}
	    	catch(Exception err)
	    	{
	    		err.printStackTrace();
	    	}
    	}    		    		    		    	
    }
    
    /**
     * Writes the list to private preferences on a background thread. Its first parameter may be an
     * int[] of ids or an ArrayList of songs, whose long ids are cast to int; any other type is
     * ignored. The returned object is not used.
     */
    public class SaveNowPlayingListTask extends AsyncTask<Object, Object, Object>
    {
    	@Override
    	protected Object doInBackground(Object... paramList)
    	{
    		try    		
    		{
	    		Log.d("bTunes", "SaveNowPlayingListTask start");
    			Object param = paramList[0];
    			if(param != null)    			
    			{	    			    				
    				if(param instanceof int[])
    				{
    					Log.d("bTunes", "SaveNowPlayingList instance of int");
    					int[] nowPlayingListParam = (int[])param;
        	        	SaveNowPlayingList(nowPlayingListParam);	    					
    				}   
    	    		else if(param instanceof ArrayList)
    	    		{
    	    			Log.d("bTunes", "SaveNowPlayingList instance of arraylist");
    					ArrayList<Song> nowPlayingListParam = (ArrayList<Song>)param;    					
    					int[] nowPlayingList = new int[nowPlayingListParam.size()];
    					for(int i = 0; i < nowPlayingListParam.size(); i++)
    					{
    						nowPlayingList[i] = (int)nowPlayingListParam.get(i)._id;
    					}    	    	
    					SaveNowPlayingList(nowPlayingList);
    	    		} 
    			}	    			
    		}
    		catch(Exception err)
    		{
    			err.printStackTrace();
    		}
			Log.d("bTunes", "SaveNowPlayingListTask end");
    		return new Object();
    	}    	
    	
    	/**
    	 * Stores the ids joined by semicolons, so 12, 7 and 30 become "12;7;30", and an empty list
    	 * stores an empty string. commit blocks until the write finishes, here on the task's
    	 * background thread.
    	 */
    	private void SaveNowPlayingList(int[] copy)
        {
    		StringBuilder sb = new StringBuilder();        	
    		for(int i = 0; i < copy.length; i++)        		
        	{
        		sb.append(copy[i]);
        		if(i != copy.length -1)
        			sb.append(";");
        	}
    		
    		SharedPreferences privatePrefs = getSharedPreferences(Util._privatePrefsName, MODE_PRIVATE);
    		SharedPreferences.Editor privatePrefsEditor = privatePrefs.edit();
    		privatePrefsEditor.putString("nowPlayingList", sb.toString());
    		privatePrefsEditor.commit();
        }   	    
    }	
    
	/**
	 * Returns an empty string instead of throwing when no song is selected or the index is out of
	 * range; GetCurrentTitle does the same for the title.
	 */
	private String GetCurrentArtist()
	{
		String songArtist = "";
    	try
    	{
    		Song currentSong = Util._nowPlayingList.get(_currentPosition);
    		songArtist = currentSong._artist;	         		    		
    	}
    	catch(Exception err)
    	{
    	}
		return songArtist;
	}

    private String GetCurrentTitle()
	{
		String songTitle = "";
    	try
    	{
    		Song currentSong = Util._nowPlayingList.get(_currentPosition);
    		songTitle = currentSong._title;	         		    		
    	}
    	catch(Exception err)
    	{
    	}
		return songTitle;
	} 

    /**
     * Stops playback but keeps the list and _currentPosition. The bookmark and progress are read
     * before seekTo(0) and reset, because after reset the player no longer holds the song's
     * position. After reset the player needs a new data source, which is why UnPause after Stop
     * reloads the song through playSong.
     */
    private void Stop()
	{
    	RecordBookmarkLocation();
		Util.SaveCurrentSongProgress(this, _mediaPlayer.getCurrentPosition());		
		StopWidget(Util.GetRememberNowPlayingPref(this));
        _notificationManager.cancel(NOTIFY_ID);
        _mediaPlayer.seekTo(0);
        _mediaPlayer.stop();    	    	
        _mediaPlayer.reset();
        _isPaused = false;        		
	}
    
    /**
     * Resumes in place when paused. Otherwise, for example after Stop, it reloads the current song
     * from its bookmark. The widget is refreshed in both cases, and errors are kept in
     * _exceptionMessage for getExceptionMessage.
     */
    private void UnPause()
	{    		    
    	try
    	{
	        if(_currentPosition > -1 && _currentPosition < Util._nowPlayingList.size())
	        {
	        	if(_isPaused)
	        	{            		
	        		_mediaPlayer.start();
	        		_isPaused = false;
	        		Song currentSong = Util._nowPlayingList.get(_currentPosition);
	        		// Brings back the notification that Pause removed.
	        		_notificationManager.notify(NOTIFY_ID, GetNotification(currentSong._artist, currentSong._title));
	        		SendScrobble(ScrobbleState.Resume, currentSong);
	        	}
	        	else
	        	{
	        		playSong(Util._nowPlayingList.get(_currentPosition), true);	
	        	}
	        	
	        	UpdateWidgetInfo();        		        	
	        }	    		
    	}
    	catch(Exception e)
    	{
    		_exceptionMessage = e.getMessage() + " : " + Util.GetStackTrace(e);
    	}
	}     

    /**
     * Order matters here: the player is paused before the bookmark and progress are read, so both
     * record the position where playback stopped. The notification is removed while paused, and
     * UnPause brings it back. Errors are kept in _exceptionMessage.
     */
    private void Pause()
	{
    	try
        {
	    	_notificationManager.cancel(NOTIFY_ID);
	    	_mediaPlayer.pause();
	    	_isPaused = true;   
	    	UpdateWidgetInfo();	    	
    		Song currentSong = Util._nowPlayingList.get(_currentPosition);
    		SendScrobble(ScrobbleState.Pause, currentSong);  
    		RecordBookmarkLocation();
    		Util.SaveCurrentSongProgress(this, _mediaPlayer.getCurrentPosition());
        }
        catch(Exception e)
        {
        	_exceptionMessage = e.getMessage() + " : " + Util.GetStackTrace(e);
        }
	}
    
    /**
     * Builds the notification that reopens the main activity. FLAG_ONGOING_EVENT stops the user
     * from clearing it, SINGLE_TOP reuses the activity if it is already on top, and the
     * FromNotification extra marks where the activity was opened from.
     */
    private Notification GetNotification(String artist, String title)
	{
		int icon = R.drawable.notification_icon;        // icon from resources
		CharSequence tickerText = artist + " - " + title;              // ticker-text
		long when = System.currentTimeMillis();         // notification time
		Context context = getApplicationContext();      // application Context
		CharSequence contentTitle = getString(R.string.app_name);  // message title
		CharSequence contentText = artist + " - " + title;      // message text

		Intent notificationIntent = new Intent(this, com.dormeria.bTunesRelease.MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtra("FromNotification", true);

		// initialize the Notification, using the configurations above
		Notification notification = new Notification(icon, tickerText, when);
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		return notification;
	}
    
    /**
     * Loads and starts a song synchronously, with prepare blocking until the file is ready. With
     * useBookmark the stored location is read first, and the player seeks there before start. The
     * caller must set _currentPosition first, because the widget update and the saved index read
     * it. Any failure is only printed.
     */
    private void playSong(Song songToPlay, boolean useBookmark)
    {    
    	try
    	{
    		_notificationManager.notify(NOTIFY_ID, GetNotification(songToPlay._artist, songToPlay._title));
            
            int bookmarkLocation = -1;
			if(useBookmark)
			{
		    	DatabaseAdapter db = new DatabaseAdapter(PlayerService.this);
				bookmarkLocation = db.GetBookmarkLocation(songToPlay._id);
			}
    		
            // Reset first, so setDataSource is allowed whatever state the player was in, playing
            // included.
            _mediaPlayer.reset();
            _mediaPlayer.setDataSource(songToPlay._filePath);
            _mediaPlayer.prepare();
            
            if(bookmarkLocation > -1)
            	_mediaPlayer.seekTo(bookmarkLocation);
            
            _mediaPlayer.start();
            _isPaused = false;
        	UpdateWidgetInfo();
        	Util.SaveCurrentSongIndex(PlayerService.this, _currentPosition);
        	
        	SendScrobble(ScrobbleState.Start, songToPlay); 
    	}    	
        catch(Exception e)
        {
        	e.printStackTrace();
        }
    }
    
    /**
     * Runs the same loading steps as playSong but does not start, notify or scrobble. It sets
     * _isPaused so that UnPause resumes this prepared song in place.
     */
    private void prepareSong(Song songToPlay, boolean useBookmark)
    {    	
        try
        {  
			int bookmarkLocation = -1;
			if(useBookmark)
			{
		    	DatabaseAdapter db = new DatabaseAdapter(PlayerService.this);
				bookmarkLocation = db.GetBookmarkLocation(songToPlay._id);
			}

            _mediaPlayer.reset();
            _mediaPlayer.setDataSource(songToPlay._filePath);
            _mediaPlayer.prepare();
            
            if(bookmarkLocation > -1)
            	_mediaPlayer.seekTo(bookmarkLocation);
                        
            _isPaused = true;
        	UpdateWidgetInfo();
    	}
        catch(Exception e)
        {
        	e.printStackTrace();
        }                
    }
    
    /**
     * Returns null instead of throwing for an invalid index.
     */
    private Song GetCurrentlyPlayingSong()
    {    	
    	return _currentPosition > -1 && _currentPosition < Util._nowPlayingList.size()? Util._nowPlayingList.get(_currentPosition) : null; 	 
    }
    
    /**
     * Needs a selected song. The position is read here on the calling thread and given to the task
     * with the song, so the task saves where playback was at the time of the call.
     */
    private void RecordBookmarkLocation()
    {
    	try
    	{
	    	if(_currentPosition > -1 && Util._nowPlayingList.size() > 0)
	    	{
	    		int currentPosition = _mediaPlayer.getCurrentPosition();
	    		if(currentPosition > 5000) //Ignore positions under five seconds.
	    		{
	    			RecordBookmarkLocationTask recordBookmarkLocationTask = new RecordBookmarkLocationTask();
	    			recordBookmarkLocationTask.execute(GetCurrentlyPlayingSong(), Integer.valueOf(currentPosition));
	    		}
	    	}
    	}
        catch(Exception e)
        {            
        	e.printStackTrace();
        }
    }
    
    /**
     * Saves a bookmark only when audiobook mode and auto bookmarking are both on and the song
     * qualifies, either by length when the time filter is on or by a genre in the audiobook genre
     * list. The saved time is rewound by the recall preference and kept at 0 or above: position
     * 60000 with a rewind of 10000 saves 50000, and position 3000 saves 0. Returns the position
     * before rewinding, formatted for the toast, or "" when nothing was saved.
     */
    private class RecordBookmarkLocationTask extends AsyncTask<Object, Object, String>
    {
    	@Override
    	protected String doInBackground(Object... paramList)
    	{
    		try
    		{    			
        		int rewindVal = Util.GetAudiobookBookmarkRecallPref(PlayerService.this);
        		// The position arrives boxed as an Object and is parsed back from its string form.
        		int currentPosition = Integer.valueOf(paramList[1].toString());
        		int bookmarkTime = currentPosition - rewindVal;
        		if(bookmarkTime < 0)
        			bookmarkTime = 0;
        		        		
	            boolean audiobookEnabled = Util.GetAudiobookEnabledPref(PlayerService.this);
	            boolean audiobookAutoBookmark = Util.GetAudiobookAutoBookmarkPref(PlayerService.this);	            
	            boolean foundBookmarkedSong = false;
	            if(audiobookEnabled && audiobookAutoBookmark)
	            {               		
	            	Song currentPlaying = (Song)paramList[0];
	            	boolean audiobookTimeFilter = Util.GetAudiobookTimeFilterPref(PlayerService.this);
	            	if(audiobookTimeFilter)
	            	{
	                	long audiobookTimeLength = Util.GetAudiobookTimeLengthPref(PlayerService.this);
	                	if(currentPlaying._songLength >= audiobookTimeLength)
	                	{
	                		foundBookmarkedSong = true;
	                		DatabaseAdapter db = new DatabaseAdapter(PlayerService.this);            	
	                    	db.SaveBookmarkLocation(currentPlaying._id, bookmarkTime);
	                    	return Util.FormatTimeLength(currentPosition);
	                	}
	            	}
	            	
	            	if(!foundBookmarkedSong)
	            	{		            		
	    	            String[] audiobookGenres = Util.GetAudiobookGenresPref(PlayerService.this);
	    	            if(audiobookGenres.length > 0)
	    	            {
	    	            	String songGenre = _songGenreHashTable.get(currentPlaying._id);
	    		            for(String audiobookGenre : audiobookGenres)
	    		            {
	    		            	if(songGenre.equals(audiobookGenre))
	    		            	{
	    		            		DatabaseAdapter db = new DatabaseAdapter(PlayerService.this);            		                    	
	    		                	db.SaveBookmarkLocation(currentPlaying._id, bookmarkTime);
	    		                	return Util.FormatTimeLength(currentPosition);
	    		            	}
	    		            }	    		            
	    	            }
	            	}
	            }	            	        			        		
            }        
            catch(Exception err)
            {
            	err.printStackTrace();
            }
    		
    		return "";
    	}
    	
    	/**
    	 * Runs on the main thread. The toast appears only when a bookmark was saved and both the
    	 * auto bookmark and notify preferences are on; both preferences are read again here.
    	 */
    	@Override
    	protected void onPostExecute(String timeSaved)
    	{	 
    		if(!timeSaved.equals("") && Util.GetAudiobookAutoBookmarkPref(PlayerService.this) && 
    			Util.GetAudiobookBookmarkNotifyPref(PlayerService.this))
    		{    			
    			Toast.makeText(PlayerService.this, "Bookmark saved at " + timeSaved, Toast.LENGTH_SHORT).show();
    		}
    		
    		super.onPostExecute(timeSaved);
    	}
    }		
    
    /**
     * forceSkip true means a skip by the user and records a bookmark first; false means the song
     * ended on its own. RepeatSong replays only on completion. At the last song, NoRepeat removes
     * the notification and leaves the index as it is, while the other modes wrap to 0. With 4
     * songs under RepeatAll, index 3 moves to index 0 and index 1 moves to index 2.
     */
    private void nextSongPlay(boolean forceSkip)
    {    	    	    
        //Check to see if the current song is an audiobook. If so, record the location.        		        			        		
    	if(forceSkip)
    		RecordBookmarkLocation();	    	    	    	    		    	    

    	if(_repeatMode == RepeatMode.RepeatSong && forceSkip == false)
    	{
    		playSong(Util._nowPlayingList.get(_currentPosition), true);
    	}
        else if(_currentPosition + 1 >= Util._nowPlayingList.size()){
        	if(_repeatMode == RepeatMode.NoRepeat)
        		_notificationManager.cancel(NOTIFY_ID); //Dismiss the notification.
            else
            {
            	_currentPosition = 0;
            	playSong(Util._nowPlayingList.get(_currentPosition), true);
            }
        }
        else
        {	                	
            _currentPosition++;
        	playSong(Util._nowPlayingList.get(_currentPosition), true);
        }
    }            
    
    /**
     * Goes back one song only within the first 3000 ms of playback and when there is an earlier
     * song; otherwise it restarts the current song, so at index 0 it always restarts. A restart
     * clears the bookmark and passes useBookmark false, so playback begins at 0.
     */
    private void prevSong()
    {
    	if(_mediaPlayer.getCurrentPosition() < 3000 && _currentPosition >= 1)
    	{
    		// The pre-decrement moves the index before the song loads, so playSong and the saved
    		// index see the new position.
    		playSong(Util._nowPlayingList.get(--_currentPosition), true);
    	}
    	else
    	{
    		//Restart the current song from the beginning.
    		DatabaseAdapter db = new DatabaseAdapter(PlayerService.this);
            db.ClearBookmarkLocation(GetCurrentlyPlayingSong()._id); //Bookmark location will be reset after song is restarted.
    		playSong(Util._nowPlayingList.get(_currentPosition), false);	    		
    	}
    }
}
