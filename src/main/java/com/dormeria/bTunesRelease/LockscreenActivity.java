/*
 * Shows a music player over the keyguard: it binds to the player service, mirrors its play or
 * pause state and current song, and forwards button taps, swipes, double taps, list taps and
 * camera-key presses to it. A one-second Handler timer keeps refreshing the artist, title, artwork
 * and the marker on the playing row, while a minute-tick broadcast refreshes the clock and date.
 * Album art is resolved on AsyncTasks from embedded art, the cache, the disk or Last.fm, and a
 * chain of cache tasks prefetches art for upcoming songs. The keyguard is disabled in onResume and
 * re-enabled in onPause, which also finishes the activity. Service calls go through
 * GetPlayerInterface, which returns null until the connection arrives, so earlier calls throw and
 * end in their catch blocks.
 */
package com.dormeria.bTunesRelease;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

public class LockscreenActivity extends Activity
{
	/**
	 * Set in onServiceConnected and cleared on disconnect; read through GetPlayerInterface so that
	 * a null value starts a new bind.
	 */
	private PlayerServiceInterface _playerInterface;
	/**
	 * Created in onCreate; disableKeyguard in onResume and reenableKeyguard in onPause bracket the
	 * time the screen is shown.
	 */
	private KeyguardManager.KeyguardLock lock;
	private BroadcastReceiver _clockReceiver;
	/**
	 * Local mirror of playback state: true while the pause button shows the play icon. Each toggle
	 * path flips it after calling pause or unpause, and the next, previous and play paths set the
	 * pause icon and clear it.
	 */
	private boolean _isPaused = false;
	/**
	 * Handler and runnable for the refresh timer; onPause sets both to null, and onResume takes a
	 * null runnable as the sign to post a new one.
	 */
	private Handler _timerHandler;
	/**
	 * Milliseconds between timer refreshes.
	 */
	private int _timerInterval = 1000;
	private Runnable _timerRunnable;
	/**
	 * Last artist and title shown; UpdateSongInfo compares against them to detect a song change,
	 * so the empty starting values make the first song with a non-empty artist or title count as a
	 * change.
	 */
	private String _artist = "";
	private String _title = "";
	private ImageView _imageViewAlbumArt;
	private ListView _nowPlayingListView;
	private FrameLayout _frameLayoutNowPlayingBack;
	/**
	 * Filled by the LoadNowPlayingList task from the service's string list; its positions are the
	 * indices the service reports as the current song.
	 */
	private ArrayList<Song> _nowPlayingList = new ArrayList<Song>();
	/**
	 * Event time of the previous ACTION_DOWN on the album art, used for double-tap detection.
	 */
	private long _lastDownTime = 0;
	/**
	 * X of the latest ACTION_DOWN on the album art, the origin against which swipe distance is
	 * measured.
	 */
	private float _firstDownPoint;
	/**
	 * Makes a swipe fire only once per gesture: set when a skip fires, cleared on ACTION_UP or
	 * ACTION_CANCEL.
	 */
	private boolean _actionPerformed = false;

	private ServiceConnection mConnection = new ServiceConnection()
	{
		public void onServiceDisconnected(ComponentName name)
		{
			_playerInterface = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// From here on GetPlayerInterface returns this proxy instead of null.
			_playerInterface = PlayerServiceInterface.Stub.asInterface(service);

			try
			{
				// An index of -1 means the service has no current song; the button icon is then
				// left as laid out and the list is not loaded.
				if (_playerInterface.getCurrentSongIndex() > -1)
				{
					if (_playerInterface.isPlaying())
					{
						((ImageButton) findViewById(R.id.ImageButtonPause)).setImageResource(R.drawable.pause_button);
						_isPaused = false;
					}
					else
					{
						((ImageButton) findViewById(R.id.ImageButtonPause)).setImageResource(R.drawable.play_button);
						_isPaused = true;
					}
					// Fills artist, title and artwork at once instead of waiting for the first
					// timer tick.
					UpdateSongInfo();
					// Load Now Playing List.
					new LoadNowPlayingList().execute((Object) null);
				}
			}
			catch (Exception e)
			{
			}
		}
	};

	/**
	 * Builds the screen, wires every input, registers the clock receiver, starts binding and posts
	 * the first timer tick; super.onCreate is called last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set orientation.
		if (getWindowManager().getDefaultDisplay().getWidth() > getWindowManager().getDefaultDisplay().getHeight())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// requestWindowFeature above has to run before content is added, so this call follows it.
		setContentView(R.layout.lockscreen_player);

		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Clockopia.ttf");
		((TextView) findViewById(R.id.TextViewClock)).setTypeface(face);
		// Fills the clock right away instead of waiting up to a minute for the first tick.
		SetDate();

		// ACTION_TIME_TICK arrives once a minute and only reaches receivers registered in code;
		// onDestroy unregisters this one.
		_clockReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				try
				{
					SetDate();
				}
				catch (Exception e)
				{
				}
			}
		};
		IntentFilter clockFilter = new IntentFilter();
		clockFilter.addAction(Intent.ACTION_TIME_TICK);
		registerReceiver(_clockReceiver, clockFilter);

		// Keyguard lock, disabled while the activity is resumed
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE);
		lock = keyguardManager.newKeyguardLock("bTunes");
		
		// Binding completes asynchronously; listeners that run before onServiceConnected get null
		// from GetPlayerInterface.
		BindPlayerService();

		// Wire up buttons and Drag View
		((ImageButton) findViewById(R.id.ImageButtonPrevious)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				PreviousSongClick();
			}
		});

		((ImageButton) findViewById(R.id.ImageButtonNext)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					// With no connection this call throws on the null interface; the catch only
					// prints, and GetPlayerInterface has already asked for a new bind.
					GetPlayerInterface().nextSong();
					if (_isPaused)
					{
						((ImageButton) findViewById(R.id.ImageButtonPause)).setImageResource(R.drawable.pause_button_style);
						_isPaused = false;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		((ImageButton) findViewById(R.id.ImageButtonPause)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					if (_isPaused)
					{
						GetPlayerInterface().unpause();
						((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.pause_button_style));
					}
					else
					{
						GetPlayerInterface().pause();
						// Stores the wall-clock time of this pause under lockscreen_pause_time in
						// the private preferences.
						RecordPauseTime();
						((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.play_button_style));
					}

					_isPaused = !_isPaused;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		
		ImageButton imageButtonLockscreen = (ImageButton) findViewById(R.id.ImageButtonLockscreen);
		// Leaves the lockscreen on touch-down: 40 ms vibration, pause time reset to 0, then
		// finish. Returning true consumes every event of the gesture.
		imageButtonLockscreen.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(40);
					// Read in onPause.
					_homeClicked = false;
					ResetPauseTime();
					finish();
				}
					
				return true;
			}
		});

		_nowPlayingListView = (ListView) findViewById(R.id.ListViewNowPlayingList);
		_nowPlayingListView.setFastScrollEnabled(Util.GetFastScrollNowPlayingPref(this));
		_frameLayoutNowPlayingBack = (FrameLayout) findViewById(R.id.FrameLayoutLockscreenBack);

		// Wire up ListView
		_nowPlayingListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{
					if (GetPlayerInterface() != null)
					{
						int currentSongIndex = GetPlayerInterface().getCurrentSongIndex();

						// Tapping the row already playing does not restart it; only the optional
						// hide below happens.
						if (currentSongIndex != position)
						{
							currentSongIndex = position;
							Play(currentSongIndex);
							UpdateItemPlayStatusIconNowPlaying();
						}
						
						// When this preference is set, the list closes after a choice and the
						// player view shows again.
						if (Util.GetNowPlayingSwitchScreenPref(LockscreenActivity.this))
						{
							_nowPlayingListView.setVisibility(View.INVISIBLE);
							_frameLayoutNowPlayingBack.setVisibility(View.INVISIBLE);
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		((ImageButton) findViewById(R.id.ImageButtonLaunchPlayer)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{

				try
				{
					// Opens the list scrolled to the current song.
					int selection = GetPlayerInterface().getCurrentSongIndex();
					_nowPlayingListView.setVisibility(View.VISIBLE);
					_frameLayoutNowPlayingBack.setVisibility(View.VISIBLE);
					_nowPlayingListView.setSelection(selection);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		((ImageButton) findViewById(R.id.ImageButtonBack)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				BackButtonClick();
			}
		});

		_imageViewAlbumArt = (ImageView) findViewById(R.id.ImageViewAlbumArt);
		_imageViewAlbumArt.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// Double tap toggles pause
      				if ((event.getEventTime() - _lastDownTime) < 400)
					{
						try
						{
							if (_isPaused)
							{
								GetPlayerInterface().unpause();
								((ImageButton) findViewById(R.id.ImageButtonPause)).setImageDrawable(getResources().getDrawable(
										R.drawable.pause_button_style));
							}
							else
							{
								GetPlayerInterface().pause();
								RecordPauseTime();
								((ImageButton) findViewById(R.id.ImageButtonPause)).setImageDrawable(getResources().getDrawable(
										R.drawable.play_button_style));
							}

							_isPaused = !_isPaused;
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}

					// Stored after the check so that the next down is compared with this one.
					_lastDownTime = event.getEventTime();
					_firstDownPoint = event.getX();
				}
				else if (event.getAction() == MotionEvent.ACTION_MOVE)
				{
					// Fast horizontal swipe skips to the next or previous song
					float currentDownPoint = event.getX();
					float difference = _firstDownPoint - currentDownPoint;

					// A swipe must come within 500 ms of the down and move more than 150 pixels.
					// Down at x=400 and a move to x=220 gives 180, which is positive, so the next
					// song plays; a move to x=560 gives -160, which plays the previous song.
					if (((event.getEventTime() - event.getDownTime()) < 500) && !_actionPerformed && Math.abs(difference) > 150)
					{
						if (difference > 0)
						{
							try
							{
								// Set before the call so that a throwing call does not fire again
								// on later moves of the same gesture.
								_actionPerformed = true;
								GetPlayerInterface().nextSong();
								if (_isPaused)
								{
									((ImageButton) findViewById(R.id.ImageButtonPause)).setImageResource(R.drawable.pause_button_style);
									_isPaused = false;
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						else
						{
							_actionPerformed = true;
							PreviousSongClick();
						}
					}
				}
				else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
					_actionPerformed = false;

				// Consuming ACTION_DOWN is what makes the later MOVE and UP events arrive here.
				return true;
			}
		});

		_timerHandler = new Handler();
		_timerRunnable = GetNewTimerRunnable();
		// The first refresh runs one interval after creation; the runnable then reposts itself.
		_timerHandler.postDelayed(_timerRunnable, _timerInterval);

		super.onCreate(savedInstanceState);
	}

	private void ResetPauseTime()
	{
		SharedPreferences prefs = getSharedPreferences(Util._privatePrefsName, MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// 0 marks that no lockscreen pause is pending; commit writes synchronously.
		editor.putLong("lockscreen_pause_time", 0);
		editor.commit();
	}

	private void RecordPauseTime()
	{
		SharedPreferences prefs = getSharedPreferences(Util._privatePrefsName, MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("lockscreen_pause_time", System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * Shared by the previous button and the rightward swipe.
	 */
	private void PreviousSongClick()
	{
		try
		{
			GetPlayerInterface().previousSong();
			if (_isPaused)
			{
				((ImageButton) findViewById(R.id.ImageButtonPause)).setImageResource(R.drawable.pause_button_style);
				_isPaused = false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Hides the list and its backing frame together; used by the back button and the back key.
	 */
	private void BackButtonClick()
	{
		_nowPlayingListView.setVisibility(View.INVISIBLE);
		_frameLayoutNowPlayingBack.setVisibility(View.INVISIBLE);
	}

	private void Play(int index)
	{
		try
		{
			GetPlayerInterface().playFile(index);
			((ImageButton) findViewById(R.id.ImageButtonPause)).setImageDrawable(getResources().getDrawable(R.drawable.pause_button_style));
			_isPaused = false;
			// Refreshes the labels and art right away instead of on the next tick.
			UpdateSongInfo();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * doInBackground fills _nowPlayingList off the UI thread; onPostExecute then builds the rows
	 * on the UI thread.
	 */
	private class LoadNowPlayingList extends AsyncTask<Object, Object, Object>
	{

		@Override
		protected void onPostExecute(Object result)
		{
			LoadNowPlayingList();
			super.onPostExecute(result);
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			try
			{
				Util.PopulateNowPlayingListFromStringList((ArrayList<String>) GetPlayerInterface().getNowPlayingList(), _nowPlayingList);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

	}

	/**
	 * Builds one row per song with a 1-based number, the title, the formatted length and a playing
	 * flag.
	 */
	private void LoadNowPlayingList()
	{
		try
		{
			ArrayList<NowPlayingItemRow> musicItemRows = new ArrayList<NowPlayingItemRow>();
			// The rows are appended below into the same list this adapter wraps.
			NowPlayingAdapter nowPlayingAdapter = new NowPlayingAdapter(this, R.layout.now_playing_list_view_row, musicItemRows);
			_nowPlayingListView.setAdapter(nowPlayingAdapter);
			
			// A current index of -1 or past the list end throws here, and the catch leaves the
			// list without rows.
			Song currentlyPlayingSong = _nowPlayingList.get(GetPlayerInterface().getCurrentSongIndex());
			
			// The playing song is matched by artist, title and album, not by position, and only
			// the first match is flagged, so a repeat of the same song later in the list is not
			// marked.
			boolean isPlayingSongFound = false;
			for (int i = 0; i < _nowPlayingList.size(); i++)
			{
				Song currentSong = _nowPlayingList.get(i);
				boolean isPlaying = false;
				if (!isPlayingSongFound)
				{
					isPlaying = currentlyPlayingSong._artist.equals(currentSong._artist) && 
							currentlyPlayingSong._title.equals(currentSong._title) && 
							currentlyPlayingSong._album.equals(currentSong._album);
					if (isPlaying)
						isPlayingSongFound = true;
				}
				String songLength = Util.FormatTimeLength(currentSong._songLength);
				// Position 0 becomes row number "1".
				musicItemRows.add(new NowPlayingItemRow(new Integer(i + 1).toString(), isPlaying, currentSong._title, songLength, currentSong));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Marks the playing row by the service's index rather than by metadata: every row is cleared,
	 * then the one at the current index is set. Runs on each timer tick and after a list tap.
	 */
	private void UpdateItemPlayStatusIconNowPlaying()
	{
		try
		{
			int currentSongIndex = GetPlayerInterface().getCurrentSongIndex();
			Song currentlyPlayingSong = _nowPlayingList.get(currentSongIndex);
			if (currentlyPlayingSong != null)
			{
				NowPlayingAdapter songAdapter = (NowPlayingAdapter) _nowPlayingListView.getAdapter();
		
				// Loop over all rows in ListView
				for (int i = 0; i < songAdapter.getCount(); i++)
				{
					songAdapter.getItem(i)._isPlaying = false;
				}
		
				// Guards against the adapter holding fewer rows than _nowPlayingList, e.g. before
				// the rows are built.
				if (currentSongIndex > -1 && currentSongIndex < songAdapter.getCount())
				{
					songAdapter.getItem(currentSongIndex)._isPlaying = true;
				}
				songAdapter.notifyDataSetChanged();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The runnable reposts itself at the end, so it repeats every _timerInterval until onPause
	 * removes it.
	 */
	private Runnable GetNewTimerRunnable()
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				UpdateSongInfo();
				UpdateItemPlayStatusIconNowPlaying();
				_timerHandler.postDelayed(this, _timerInterval);
			}
		};
	}

	/**
	 * Reads the current song from Util._nowPlayingList rather than the activity's own list. A
	 * change in artist or title counts as a new song and restarts the artwork lookup; otherwise
	 * nothing on screen changes.
	 */
	private void UpdateSongInfo()
	{
		PlayerServiceInterface psi = GetPlayerInterface();
		try
		{
			if (psi != null)
			{
				Song currentSong = Util._nowPlayingList.get(GetPlayerInterface().getCurrentSongIndex());

				String artist = currentSong._artist;
				String title = currentSong._title;
				boolean songChanged = false;
				if (!artist.equals(_artist))
				{
					songChanged = true;
					_artist = artist;
					((TextView) findViewById(R.id.TextViewArtist)).setText(_artist);
				}

				if (!title.equals(_title))
				{
					songChanged = true;
					_title = title;
					((TextView) findViewById(R.id.TextViewTitle)).setText(_title);
				}

				if (songChanged)
				{
					Bitmap embeddedArtwork = Util.GetEmbeddedArtworkFromCacheOrDisk(LockscreenActivity.this, currentSong);

					// With no embedded art: a song with no downloaded art shows the default image,
					// and a song that has downloaded art keeps the previous image until the task
					// below supplies its art.
					if (!currentSong._downloadedAlbumArt && embeddedArtwork == null)
						_imageViewAlbumArt.setImageResource(R.drawable.default_album_art);
					else if (embeddedArtwork != null)
						_imageViewAlbumArt.setImageBitmap(embeddedArtwork);

					// Started on every change, even when embedded art is already shown, because
					// the task may replace it with a larger download.
					new DownloadAlbumArtTask().execute(currentSong, embeddedArtwork);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Takes the song and its embedded bitmap, which may be null, and returns the chosen art, the
	 * song and any exception caught.
	 */
	private class DownloadAlbumArtTask extends AsyncTask<Object, Integer, Object[]>
	{
		@Override
		protected void onPostExecute(Object[] result)
		{
			try
			{
				Bitmap albumArt = (Bitmap) result[0];
				Song song = (Song) result[1];
				Exception e = (Exception) result[2];
				Song currentSong = GetCurrentlyPlayingSong();

				// Results are applied only while the song is still the current one, compared by
				// id, so art for a song skipped in the meantime is dropped.
				if (albumArt != null && currentSong != null && currentSong._id == song._id)
				{
					_imageViewAlbumArt.setImageBitmap(albumArt);
					PopulateEmptyArtworkCache();
				}
				else if (currentSong != null && currentSong._id == song._id && Util.GetDownloadAlbumArtPref(LockscreenActivity.this))
				{
					PopulateEmptyArtworkCache();
					
					if (Util.GetNoAlbumArtNotifyPref(LockscreenActivity.this))
						Toast.makeText(LockscreenActivity.this, "没有从Last.Fm找到专辑封面", Toast.LENGTH_LONG).show();
				}

				// The exception is carried out of doInBackground so that it is printed here.
				if (e != null)
					e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		protected Object[] doInBackground(Object... params)
		{
			Song song = (Song) params[0];
			Bitmap embeddedArt = (Bitmap) params[1];
			Bitmap albumArt = null;
			Exception exception = null;

			boolean downloadAlbumArt = Util.GetDownloadAlbumArtPref(LockscreenActivity.this);
			// Overriding embedded art only counts when downloading is enabled.
			boolean overrideEmbeddedArt = Util.GetOverrideEmbeddedArtPref(LockscreenActivity.this) && downloadAlbumArt;

			try
			{
				// Art is looked up only when overriding or when the file has no embedded art.
				if (overrideEmbeddedArt || embeddedArt == null)
				{
					if (song._downloadedAlbumArt)
					{
						// Previously downloaded art is tried first from the memory cache by song
						// id, then from disk by album art id.
						albumArt = Util.GetAlbumArtFromCache(song._id);
						if (albumArt == null)
							albumArt = Util.GetAlbumArtFromDisk(LockscreenActivity.this, song._albumArtId);
					}

					if (downloadAlbumArt)
					{
						LastFmService.AlbumArtSize albumArtSize = Util.GetAlbumArtSizePref(LockscreenActivity.this);
						
						// Downloads again when nothing was found locally or the stored size
						// differs from the preferred size.
						if (albumArt == null || albumArtSize != song._albumArtSize)
						{
							albumArt = LastFmService.GetAlbumArt(song, albumArtSize);
							
							if (albumArt != null)
							{
								// Only a successful save flags the song and updates the database
								// rows of every song on its album.
								if (Util.SaveAlbumArtToDisk(LockscreenActivity.this, albumArt, song, Util._musicCollection))
								{
									song._downloadedAlbumArt = true;
									song._albumArtSize = albumArtSize;
									new DatabaseAdapter(LockscreenActivity.this).UpdateAlbumArtwork(Util._musicCollection.GetSongListByAlbum(song._album));
								}
							}
						}
					}
				}

				// Keep the embedded artwork unless the downloaded one is larger
				if (overrideEmbeddedArt && embeddedArt != null && albumArt != null)
				{
					// Pixel areas are compared: 300x300 gives 90000 against an embedded 500x500 of
					// 250000, so the embedded art is kept; a tie also keeps it. Without override,
					// the embedded art wins whenever it exists.
					if ((albumArt.getWidth() * albumArt.getHeight()) <= (embeddedArt.getWidth() * embeddedArt.getHeight()))
						albumArt = embeddedArt;
				}
				else if (embeddedArt != null)
					albumArt = embeddedArt;
			}
			catch (Exception e)
			{
				exception = e;
			}

			// Whatever art was chosen, embedded included, goes into the cache.
			if (albumArt != null)
				Util.UpdateAlbumArtCache(song, albumArt);

			return new Object[] { albumArt, song, exception };
		}

	}
	
	/**
	 * Runs the same lookup for a song ahead of the current one, but returns no exception and does
	 * not call Util.UpdateAlbumArtCache. onPostExecute adds an entry and calls
	 * PopulateEmptyArtworkCache again, so each finished task starts the next until the cache holds
	 * 5 entries.
	 */
	private class DownloadAlbumArtCacheTask extends AsyncTask<Object, Integer, Object[]>
	{
		@Override
		protected void onPostExecute(Object[] result)
		{
			try
			{
				Bitmap albumArt = (Bitmap) result[0];
				Song song = (Song) result[1];

				// An entry is added even when the art is null, so every finished task grows the
				// cache by one.
				Util._albumArtCache.add(new AlbumArtCacheItem(albumArt, song._id));
				PopulateEmptyArtworkCache();
			}
			catch (Exception e)
			{
			}
			super.onPostExecute(result);
		}
	
		@Override
		protected Object[] doInBackground(Object... params)
		{
			Song song = (Song) params[0];
			Bitmap embeddedArt = (Bitmap) params[1];
			Bitmap albumArt = null;
	
			boolean downloadAlbumArt = Util.GetDownloadAlbumArtPref(LockscreenActivity.this);
			boolean overrideEmbeddedArt = Util.GetOverrideEmbeddedArtPref(LockscreenActivity.this) && downloadAlbumArt;
	
			try
			{
				if (overrideEmbeddedArt || embeddedArt == null)
				{
					if (song._downloadedAlbumArt)
					{
						albumArt = Util.GetAlbumArtFromCache(song._id);
						if (albumArt == null)
							albumArt = Util.GetAlbumArtFromDisk(LockscreenActivity.this, song._albumArtId);
					}
	
					if (downloadAlbumArt)
					{
						LastFmService.AlbumArtSize albumArtSize = Util.GetAlbumArtSizePref(LockscreenActivity.this);
						
						if (albumArt == null || albumArtSize != song._albumArtSize)
						{
							albumArt = LastFmService.GetAlbumArt(song, albumArtSize);
							
							if (albumArt != null)
							{
								if (Util.SaveAlbumArtToDisk(LockscreenActivity.this, albumArt, song, Util._musicCollection))
								{
									song._downloadedAlbumArt = true;
									song._albumArtSize = albumArtSize;
									new DatabaseAdapter(LockscreenActivity.this).UpdateAlbumArtwork(Util._musicCollection.GetSongListByAlbum(song._album));
								}
							}
						}
					}
				}
	
				// Keep the embedded artwork unless the downloaded one is larger
				if (overrideEmbeddedArt && embeddedArt != null && albumArt != null)
				{
					if ((albumArt.getWidth() * albumArt.getHeight()) <= (embeddedArt.getWidth() * embeddedArt.getHeight()))
						albumArt = embeddedArt;
				}
				else if (embeddedArt != null)
					albumArt = embeddedArt;
			}
			catch (Exception e)
			{
			}
	
			return new Object[] { albumArt, song };
		}
	
	}
	
	/**
	 * Picks the song at the current index plus the cache size, wrapping once past the end: current
	 * 8 with 3 cached in a 10-song list gives 11, wrapped to 1. If the index is still out of
	 * range, e.g. 2 songs, current 1 and 4 cached gives 5 then 3, nothing starts.
	 */
	private void PopulateEmptyArtworkCache()
	{
		try
		{
			if (Util.GetActiveDownloadPref(this) && Util._albumArtCache.size() < 5)
			{
				int currentSongIndex = GetPlayerInterface().getCurrentSongIndex();
				int songIndex = currentSongIndex + Util._albumArtCache.size();
				if (songIndex >= Util._nowPlayingList.size())
					songIndex = songIndex - Util._nowPlayingList.size();
				
				if (songIndex < Util._nowPlayingList.size())
				{
					Song song = Util._nowPlayingList.get(songIndex);
					// The artwork from GetAlbumArtwork is read on the UI thread and passed as the
					// task's embedded-art argument.
					new DownloadAlbumArtCacheTask().execute(song, Util.GetAlbumArtwork(song._filePath, song._album, this, Util._windowWidth));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for an index of -1 or out of range, or when the service call fails.
	 */
	private Song GetCurrentlyPlayingSong()
	{
		Song song = null;

		try
		{
			int currentSongIndex = GetPlayerInterface().getCurrentSongIndex();
			song = (currentSongIndex > -1 && currentSongIndex < Util._nowPlayingList.size()) ? Util._nowPlayingList.get(currentSongIndex)
					: null;
		}
		catch (Exception e)
		{
		}

		return song;
	}
	
	/**
	 * Reuses inflated rows through a ViewHolder kept in the view's tag; _items is the list given
	 * to the superclass.
	 */
	private class NowPlayingAdapter extends ArrayAdapter<NowPlayingItemRow>
	{

		private ArrayList<NowPlayingItemRow> _items;

		public NowPlayingAdapter(Context context, int textViewResourceId, ArrayList<NowPlayingItemRow> items)
		{
			super(context, textViewResourceId, items);
			this._items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			View v = convertView;
			NowPlayingItemRow.ViewHolder viewHolder;

			// A new row view is inflated only when none is offered for reuse.
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.now_playing_list_view_row, null);
				viewHolder = new NowPlayingItemRow.ViewHolder();
				viewHolder.songNumber = (TextView) v.findViewById(R.id.TextViewSongNumber);
				viewHolder.songTitle = (TextView) v.findViewById(R.id.TextViewSongTitle);
				viewHolder.playStatus = (ImageView) v.findViewById(R.id.ImageViewPlayStatus);
				viewHolder.songLength = (TextView) v.findViewById(R.id.TextViewSongLength);
				v.setTag(viewHolder);
			}
			else
			{
				viewHolder = (NowPlayingItemRow.ViewHolder) v.getTag();
			}

			NowPlayingItemRow itemRow = _items.get(position);
			if (itemRow != null)
			{
				TextView songNumber = viewHolder.songNumber;
				TextView songTitle = viewHolder.songTitle;
				TextView songLength = viewHolder.songLength;
				ImageView playStatus = viewHolder.playStatus;

				songNumber.setText(itemRow._songNumber);
				songTitle.setText(itemRow._songTitle);
				songLength.setText(itemRow._songLength);

				// The icon is cleared on rows that are not playing, since a reused view would
				// otherwise keep the icon of its previous row.
				if (itemRow._isPlaying)
					playStatus.setImageResource(R.drawable.play_icon2);
				else
					playStatus.setImageBitmap(null);
			}

			return v;
		}
	}

	/**
	 * Writes a 12-hour clock, the AM or PM marker and the date line. Calendar.HOUR runs 0 to 11,
	 * so 00:05 shows "12:05" with the AM marker and 13:07 shows "1:07" with the PM marker;
	 * single-digit minutes get a leading zero.
	 */
	private void SetDate()
	{
		Calendar c = Calendar.getInstance();

		int hour = c.get(Calendar.HOUR);
		hour = (hour == 0 ? 12 : hour);
		String time = Integer.valueOf(hour).toString();

		String minutes = Integer.valueOf(c.get(Calendar.MINUTE)).toString();
		if (minutes.length() == 1)
			minutes = "0" + minutes;
		time = time + ":" + minutes;
		((TextView) findViewById(R.id.TextViewClock)).setText(time);

		// AM_PM is 0 for Calendar.AM.
		boolean am = c.get(Calendar.AM_PM) == 0;
		String ampm = am ? "上午" : "下午";
		((TextView) findViewById(R.id.TextViewAmPm)).setText(ampm);

		String date = GetDayOfWeek(c.get(Calendar.DAY_OF_WEEK));
		// Weekday, a comma, the month name, then the day of month.
		date = date + ", " + GetMonth(c.get(Calendar.MONTH)) + " " + c.get(Calendar.DAY_OF_MONTH);
		((TextView) findViewById(R.id.TextViewDate)).setText(date);
	}

	/**
	 * Calendar months are 0-based constants; any value outside them gives an empty string.
	 */
	private String GetMonth(int month)
	{
		String s = "";
		switch (month)
		{
			case Calendar.JANUARY:
				s = "一月";
				break;
			case Calendar.FEBRUARY:
				s = "二月";
				break;			
			case Calendar.MARCH:
				s = "三月";
				break;
			case Calendar.APRIL:
				s = "四月";
				break;
			case Calendar.MAY:
				s = "五月";
				break;			
			case Calendar.JUNE:
				s = "六月";
				break;
			case Calendar.JULY:
				s = "七月";
				break;
			case Calendar.AUGUST:
				s = "八月";
				break;
			case Calendar.SEPTEMBER:
				s = "九月";
				break;
			case Calendar.OCTOBER:
				s = "十月";
				break;
			case Calendar.NOVEMBER:
				s = "十一月";
				break;
			case Calendar.DECEMBER:
				s = "十二月";
				break;
		}
		return s;
	}

	/**
	 * Calendar weekdays run from SUNDAY as 1 to SATURDAY as 7; any other value gives an empty
	 * string.
	 */
	private String GetDayOfWeek(int dayOfWeek)
	{
		String s = "";
		switch (dayOfWeek)
		{
			case Calendar.SUNDAY:
				s = "星期日";
				break;
			case Calendar.MONDAY:
				s = "星期一";
				break;
			case Calendar.TUESDAY:
				s = "星期二";
				break;
			case Calendar.WEDNESDAY:
				s = "星期三";
				break;
			case Calendar.THURSDAY:
				s = "星期四";
				break;
			case Calendar.FRIDAY:
				s = "星期五";
				break;
			case Calendar.SATURDAY:
				s = "星期六";
				break;
		}
		return s;
	}

	/**
	 * Returns null while unbound and starts a new bind; callers either test for null or rely on
	 * their catch blocks.
	 */
	private PlayerServiceInterface GetPlayerInterface()
	{
		if (_playerInterface == null)
		{
			BindPlayerService();
			return null;
		}
		else
			return _playerInterface;
	}

	private void BindPlayerService()
	{
		if (_playerInterface == null)
		{
			Intent intent = new Intent(this, PlayerService.class);
			// Also starting the service lets it keep running after this activity unbinds in
			// onDestroy.
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			startService(intent);
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	protected void onResume()
	{
		// Runs on every resume, so the keyguard stays off while this screen is in front.
		lock.disableKeyguard();
		
		// A null runnable means onPause stopped the timer. On the first resume after onCreate the
		// runnable is already posted, so no second one starts.
		if (_timerRunnable == null)
		{
			_timerRunnable = GetNewTimerRunnable();
			if (_timerHandler == null)
				_timerHandler = new Handler();
			_timerHandler.postDelayed(_timerRunnable, _timerInterval);
		}
		
		super.onResume();
	}

	/**
	 * True by default; the unlock button sets it false.
	 */
	private boolean _homeClicked = true;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean eventHandled = false;

		// Back only closes the list when it is open, and reports the key as handled either way
		// without calling super, so it does not close the lockscreen.
		if ((keyCode == KeyEvent.KEYCODE_BACK))
		{
			
			if (_nowPlayingListView.getVisibility() == View.VISIBLE)
				BackButtonClick();
			eventHandled = true;
		}
		else if (keyCode == KeyEvent.KEYCODE_CAMERA)
		{
			try
			{
				// Preference 2 toggles pause and 3 skips to the next song; other values only
				// consume the key. Both need a loaded list, a current song and a key-down action.
				int cameraPref = Util.GetCameraButtonPref(this);

				if (cameraPref == 2)
				{
					if (_nowPlayingList.size() > 0 && GetPlayerInterface().getCurrentSongIndex() > -1 &&
							event.getAction() == KeyEvent.ACTION_DOWN)
					{
						if (_isPaused)
						{
							GetPlayerInterface().unpause();
							((ImageButton) findViewById(R.id.ImageButtonPause)).setImageDrawable(getResources().getDrawable(
									R.drawable.pause_button_style));
						}
						else
						{
							GetPlayerInterface().pause();
							((ImageButton) findViewById(R.id.ImageButtonPause)).setImageDrawable(getResources().getDrawable(
									R.drawable.play_button_style));
						}
						
						_isPaused = !_isPaused;
					}
				}
				else if (cameraPref == 3)
				{
					if (_nowPlayingList.size() > 0 && GetPlayerInterface().getCurrentSongIndex() > -1 &&
							event.getAction() == KeyEvent.ACTION_DOWN)
					{
						GetPlayerInterface().nextSong();
						if (_isPaused)
						{
							((ImageButton) findViewById(R.id.ImageButtonPause)).setImageResource(R.drawable.pause_button_style);
							_isPaused = false;
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			eventHandled = true;
		}

		// Keys other than back and camera return false.
		return eventHandled;
	}

	@Override
	protected void onPause()
	{
		// Both branches stop and drop the timer, re-enable the keyguard and finish, so leaving
		// this screen in any way ends the activity.
		if (_homeClicked)
		{
			_timerHandler.removeCallbacks(_timerRunnable);
			_timerRunnable = null;
			_timerHandler = null;
			lock.reenableKeyguard();
			finish();
		}
		else
		{
			_timerHandler.removeCallbacks(_timerRunnable);
			_timerRunnable = null;
			_timerHandler = null;
			lock.reenableKeyguard();
			finish();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// The clock receiver and the binding made in onCreate end with the screen.
		unregisterReceiver(_clockReceiver);
		unbindService(mConnection);
		super.onDestroy();
	}
}
