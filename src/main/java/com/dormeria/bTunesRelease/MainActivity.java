/*
 * Runs the library browser and the player screen in one activity; a ViewFlipper shows child 0 for
 * the lists and child 1 for the player. On create it starts and binds PlayerService and loads the
 * library in LoadMediaTask. When loading finishes, the default tab is shown, and once both the
 * service and the library are ready the genre table is sent. Browsing pushes MusicListHistoryItem
 * entries so GoBack can restore the previous list and its scroll position. Tapping a song sends
 * the shown songs' ids to the service as the now-playing list, and while resumed a one-second
 * timer refreshes the player from the service.
 */
package com.dormeria.bTunesRelease;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Collections;

public class MainActivity extends Activity
{
	/**
	 * The kind of item that was selected; ShowList uses it to choose which song query fills a song
	 * list.
	 */
	public enum MusicListData { Songs, Playlists, Artists, Albums, Genres }

	/**
	 * Null until onServiceConnected and again after a disconnect; calls made meanwhile throw
	 * inside the try blocks that wrap them.
	 */
	private PlayerServiceInterface _playerInterface;
	private ViewFlipper _viewFlipper;
	private ListView _listViewSongs;
	private ListView _listViewNowPlaying;
	private ProgressBar _progressBar;
	private SeekBar _seekBar;
	/**
	 * Set by ShowTab from the SetTabClick names or the default tab preference, and restored by
	 * GoBack; any unknown value shows the playlists.
	 */
	private String _currentTab = "";
	/**
	 * The ItemType of the rows now shown; it stays null until the first ShowList, which
	 * onOptionsItemSelected checks.
	 */
	private MusicItemRow.ItemType _currentItemType;
	/**
	 * Null means the tab's top-level list; otherwise it is the playlist, artist, album or genre
	 * whose contents are shown.
	 */
	private SelectedMetaData _selectedMetaData;
	/**
	 * Used as a stack: MusicItemRowClick appends before drilling down, GoBack removes the last
	 * entry, and ShowTab empties it.
	 */
	private ArrayList<MusicListHistoryItem> _history = new ArrayList<MusicListHistoryItem>();
	/**
	 * The same list instance given to the adapter, so a click position indexes straight into it.
	 */
	private ArrayList<MusicItemRow> _rows = new ArrayList<MusicItemRow>();
	/**
	 * The songs behind the shown list, without its Shuffle or All Albums row; taps and Shuffle
	 * play from it.
	 */
	private ArrayList<Song> _shownSongs = new ArrayList<Song>();
	private boolean _multiSelectMode = false;
	/**
	 * Id of the song whose title, artist, album and art are on screen; it starts at -1 so the
	 * first refresh normally fills them in.
	 */
	private long _shownSongId = -1;
	private Handler _timerHandler = new Handler();
	private Runnable _timerRunnable = new Runnable()
	{
		public void run()
		{
			UpdatePlayer();
			// Reposts itself every second; onPause removes it and onResume posts it again.
			_timerHandler.postDelayed(this, 1000);
		}
	};

	/**
	 * Binds the service interface. On each connect it pushes the repeat and headset-delay
	 * preferences, and may restore the saved list.
	 */
	private ServiceConnection mConnection = new ServiceConnection()
	{
		public void onServiceDisconnected(ComponentName name)
		{
			_playerInterface = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service)
		{
			_playerInterface = PlayerServiceInterface.Stub.asInterface(service);
			try
			{
				// Applied on every connect, so a preference change takes effect the next time the
				// activity binds.
				_playerInterface.setRepeatMode(Util.GetRepeatModeInt(Util.GetDefaultRepeatModePref(MainActivity.this)));
				_playerInterface.setWiredHeadsetDelay(Util.GetWiredHeadsetDelayPref(MainActivity.this));

				// Restore the remembered list, prepared where it was left, as UpdateServicePause does.
				String savedList = getSharedPreferences(Util._privatePrefsName, MODE_PRIVATE).getString("nowPlayingList", "");
				// Restores only when the service holds no songs, so a list the service is already
				// playing is never replaced.
				if (_playerInterface.getNowPlayingSongCount() == 0 && Util.GetRememberNowPlayingPref(MainActivity.this) && !savedList.equals(""))
				{
					int[] nowPlayingSongList = Util.GetNowPlayingList(MainActivity.this);
					int currentSongIndex = Util.GetCurrentSongIndex(MainActivity.this);
					int currentSongProgress = Util.GetCurrentSavedTrackProgress(MainActivity.this);
					_playerInterface.SetNowPlayingListBySongIds(nowPlayingSongList, false, false);
					// Prepares the saved index and seeks to the saved progress without playing;
					// only a launch marked FromBluetooth goes on to unpause.
					_playerInterface.prepareFile(currentSongIndex);
					_playerInterface.seekToLocation(currentSongProgress);
					if (getIntent().getBooleanExtra("FromBluetooth", false))
						_playerInterface.unpause();
				}
				// Also called after the library loads, because either can finish first; it sends
				// nothing until both are ready.
				SendSongGenreHash();
				if (getIntent().getBooleanExtra("FromNotification", false))
					ShowPlayer();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Applied before setContentView so the layout is first built in the requested orientation.
		if (Util.GetForcePortraitModePref(this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.parent);

		// Replaces the shared collection on every create; the load task started below fills it.
		Util._musicCollection = new MusicCollection(this);
		Util._musicCollection._sortAlbumSongsByTrack = Util.GetSortAlbumByTrackPref(this);
		Util._windowWidth = getWindowManager().getDefaultDisplay().getWidth();

		_viewFlipper = (ViewFlipper) findViewById(R.id.ViewFlipperParent);
		_progressBar = (ProgressBar) findViewById(R.id.ProgressBarMusicList);
		_listViewSongs = (ListView) findViewById(R.id.ListViewSongs);
		_listViewSongs.setFastScrollEnabled(Util.GetFastScrollMusicListPref(this));
		_listViewSongs.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The position indexes _rows, which ShowList gives to the adapter.
				MusicItemRowClick(_rows.get(position));
			}
		});
		_listViewNowPlaying = (ListView) findViewById(R.id.ListViewNowPlayingList);
		_listViewNowPlaying.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{
					// ShowNowPlayingList builds its rows from Util._nowPlayingList in order, so
					// the row position is also the index in the service's list.
					_playerInterface.playFile(position);
					_listViewNowPlaying.setVisibility(View.GONE);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		SetTabClick(R.id.ImageButtonPlaylists, "playlists");
		SetTabClick(R.id.ImageButtonArtists, "artists");
		SetTabClick(R.id.ImageButtonSongs, "songs");
		SetTabClick(R.id.ImageButtonAlbums, "albums");
		SetTabClick(R.id.ImageButtonGenres, "genres");
		SetClick(R.id.ImageButtonMusicListBack, "back");
		SetClick(R.id.ImageButtonNowPlaying, "player");
		SetClick(R.id.ImageButtonPrevious, "previous");
		SetClick(R.id.ImageButtonPause, "pause");
		SetClick(R.id.ImageButtonNext, "next");
		SetClick(R.id.ImageButtonRepeat, "repeat");
		SetClick(R.id.ImageButtonNowPlayingList, "list");

		_seekBar = (SeekBar) findViewById(R.id.SeekBarSongProgress);
		_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				try
				{
					// Sends the bar's value, which UpdatePlayer keeps as a percent of the song
					// length.
					_playerInterface.seekTo(seekBar.getProgress());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
			}
		});

		// Started as well as bound, so unbinding in onDestroy leaves it running; only quit and a
		// long back press stop it.
		Intent intent = new Intent(this, PlayerService.class);
		startService(intent);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

		new LoadMediaTask().execute((Object) null);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Stored so that later getIntent calls, such as the one in onServiceConnected, see the
		// latest extras.
		setIntent(intent);
		if (intent.getBooleanExtra("FromNotification", false))
			ShowPlayer();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Preferences sets this flag after it has deleted the downloaded artwork.
		SharedPreferences privatePrefs = getSharedPreferences(Util._privatePrefsName, MODE_PRIVATE);
		// The flag is reset after the clear so the reset happens once per artwork deletion.
		if (privatePrefs.getBoolean("artwork_cleared", false))
		{
			// Songs in both the library and the now-playing list are reset; a song held by both is
			// simply reset twice.
			ArrayList<Song> songs = new ArrayList<Song>(Util._musicCollection._songs);
			songs.addAll(Util._nowPlayingList);
			for (Song song : songs)
			{
				song._downloadedAlbumArt = false;
				song._albumArtId = "";
			}
			Util._albumArtCache.clear();
			privatePrefs.edit().putBoolean("artwork_cleared", false).commit();
		}
		// The first refresh comes one second after resuming.
		_timerHandler.postDelayed(_timerRunnable, 1000);
	}

	@Override
	protected void onPause()
	{
		// Stops the refresh timer before the activity leaves the screen.
		_timerHandler.removeCallbacks(_timerRunnable);
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Unbinding leaves the started service running.
		unbindService(mConnection);
		super.onDestroy();
	}

	private void SetTabClick(int buttonId, final String tab)
	{
		findViewById(buttonId).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ShowTab(tab);
			}
		});
	}

	private void SetClick(int buttonId, final String action)
	{
		findViewById(buttonId).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ButtonClick(action);
			}
		});
	}

	private void ButtonClick(String action)
	{
		try
		{
			// Every service call sits in the try, so with no bound service the action and the
			// refresh that follows are skipped.
			if (action.equals("back"))
				GoBack();
			else if (action.equals("player"))
				ShowPlayer();
			else if (action.equals("previous"))
				_playerInterface.previousSong();
			else if (action.equals("next"))
				_playerInterface.nextSong();
			else if (action.equals("pause"))
			{
				if (_playerInterface.isPlaying())
					_playerInterface.pause();
				else
					_playerInterface.unpause();
			}
			else if (action.equals("repeat"))
			{
				// Off, then all, then one, then off again.
				PlayerService.RepeatMode mode = Util.GetRepeatModeEnum(_playerInterface.getRepeatMode());
				// Cycles the mode from the service's current value, not a local copy, so a change
				// made elsewhere is respected.
				if (mode == PlayerService.RepeatMode.NoRepeat)
					mode = PlayerService.RepeatMode.RepeatAll;
				else if (mode == PlayerService.RepeatMode.RepeatAll)
					mode = PlayerService.RepeatMode.RepeatSong;
				else
					mode = PlayerService.RepeatMode.NoRepeat;
				_playerInterface.setRepeatMode(Util.GetRepeatModeInt(mode));
			}
			else if (action.equals("list"))
			{
				// Toggles the overlay list; the list is rebuilt before each showing so it matches
				// the service's current list.
				if (_listViewNowPlaying.getVisibility() == View.VISIBLE)
					_listViewNowPlaying.setVisibility(View.GONE);
				else
				{
					ShowNowPlayingList();
					_listViewNowPlaying.setVisibility(View.VISIBLE);
				}
			}
			// Refreshes right away so the buttons show the new state without waiting for the next
			// timer tick.
			UpdatePlayer();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Switching tab always starts at the top level: the history and the selection are dropped.
	 */
	public void ShowTab(String tab)
	{
		_currentTab = tab;
		_history.clear();
		_selectedMetaData = null;
		findViewById(R.id.ImageButtonPlaylists).setSelected(tab.equals("playlists"));
		findViewById(R.id.ImageButtonArtists).setSelected(tab.equals("artists"));
		findViewById(R.id.ImageButtonSongs).setSelected(tab.equals("songs"));
		findViewById(R.id.ImageButtonAlbums).setSelected(tab.equals("albums"));
		findViewById(R.id.ImageButtonGenres).setSelected(tab.equals("genres"));

		// Any other tab value, "playlists" included, falls to the playlist list.
		if (tab.equals("artists"))
			ShowList(MusicItemRow.ItemType.Artist);
		else if (tab.equals("songs"))
			ShowList(MusicItemRow.ItemType.Song);
		else if (tab.equals("albums"))
			ShowList(MusicItemRow.ItemType.Album);
		else if (tab.equals("genres"))
			ShowList(MusicItemRow.ItemType.Genre);
		else
			ShowList(MusicItemRow.ItemType.Playlist);
	}

	/**
	 * Shows the list of the given kind under the current selection: no selection gives the tab's
	 * whole list, an artist gives its albums, and a playlist, artist, album or genre its songs.
	 */
	private void ShowList(MusicItemRow.ItemType itemType)
	{
		// Rebuilds _rows from scratch, so checkmarks and play icons set on the old rows are lost.
		MusicCollection collection = Util._musicCollection;
		Song selected = _selectedMetaData == null ? null : _selectedMetaData._songData;
		ArrayList<Song> songs;
		boolean showTrackNumber = false;
		_currentItemType = itemType;
		_rows = new ArrayList<MusicItemRow>();

		if (itemType == MusicItemRow.ItemType.Playlist)
			songs = collection.GetPlaylistList();
		else if (itemType == MusicItemRow.ItemType.Artist)
			songs = collection.GetArtistList();
		else if (itemType == MusicItemRow.ItemType.Genre)
			songs = collection.GetGenreList();
		else if (itemType == MusicItemRow.ItemType.Album && selected == null)
			songs = collection.GetAlbumList();
		else if (itemType == MusicItemRow.ItemType.Album)
		{
			// Selecting this row leaves the selection on the artist and shows a Song list, which
			// lists all of the artist's songs.
			_rows.add(new MusicItemRow(MusicItemRow.ItemType.AllAlbums, "All Albums", selected, MusicItemRow.CheckmarkImageStatus.Hidden));
			songs = collection.GetAlbumListByArtist(selected._artist);
		}
		else
		{
			// A Song list uses the selection's kind to choose its query; with no selection it
			// lists every song.
			MusicListData listData = selected == null ? MusicListData.Songs : _selectedMetaData._musicDataType;
			if (listData == MusicListData.Playlists)
				songs = collection.GetSongListByPlaylist(selected._id);
			else if (listData == MusicListData.Artists)
				songs = collection.GetSongListByArtist(selected._artist);
			else if (listData == MusicListData.Albums)
			{
				songs = collection.GetSongListByAlbum(selected._album);
				showTrackNumber = collection._sortAlbumSongsByTrack;
			}
			else if (listData == MusicListData.Genres)
				songs = collection.GetSongListByGenre(selected._id);
			else
				songs = collection.GetSongList();
			// The Shuffle row comes first, so a song row's position is one more than its index in
			// _shownSongs.
			_rows.add(new MusicItemRow(MusicItemRow.ItemType.Shuffle, "Shuffle", new Song(), MusicItemRow.CheckmarkImageStatus.Hidden));
		}

		_shownSongs = songs;
		for (Song song : songs)
		{
			MusicItemRow row;
			// Song rows get an empty checkmark while multi-select is on; every other kind stays
			// hidden.
			if (itemType == MusicItemRow.ItemType.Song)
				row = new MusicItemRow(itemType, song._title, song._artist, song, _multiSelectMode ? MusicItemRow.CheckmarkImageStatus.Unchecked : MusicItemRow.CheckmarkImageStatus.Hidden);
			else if (itemType == MusicItemRow.ItemType.Album)
				row = new MusicItemRow(itemType, song._album, song._artist, song, MusicItemRow.CheckmarkImageStatus.Hidden);
			else if (itemType == MusicItemRow.ItemType.Artist)
				row = new MusicItemRow(itemType, song._artist, song, MusicItemRow.CheckmarkImageStatus.Hidden);
			else if (itemType == MusicItemRow.ItemType.Genre)
				row = new MusicItemRow(itemType, song._genre, song, MusicItemRow.CheckmarkImageStatus.Hidden);
			else
				row = new MusicItemRow(itemType, song._title, song, MusicItemRow.CheckmarkImageStatus.Hidden);
			row._showItemTypeImage = Util.GetAlwaysShowItemTypePref(this);
			row._showTrackNumber = showTrackNumber;
			_rows.add(row);
		}
		_listViewSongs.setAdapter(new SongAdapter(this, R.layout.list_view_row, _rows));
		// Marks the current song with the play icon in the new rows.
		UpdatePlayStatus();
	}

	private void MusicItemRowClick(MusicItemRow row)
	{
		MusicItemRow.ItemType itemType = row._itemType;
		// In multi-select, a song tap only toggles its checkmark; nothing plays until the mode is
		// left.
		if (itemType == MusicItemRow.ItemType.Song && _multiSelectMode)
		{
			row._checkmarkImageStatus = row._checkmarkImageStatus == MusicItemRow.CheckmarkImageStatus.Checked ?
					MusicItemRow.CheckmarkImageStatus.Unchecked : MusicItemRow.CheckmarkImageStatus.Checked;
			((SongAdapter) _listViewSongs.getAdapter()).notifyDataSetChanged();
		}
		else if (itemType == MusicItemRow.ItemType.Song)
			PlaySongs(_shownSongs, _shownSongs.indexOf(row._song));
		else if (itemType == MusicItemRow.ItemType.Shuffle)
		{
			// Shuffles a copy, so _shownSongs keeps the shown order for later taps.
			ArrayList<Song> shuffled = new ArrayList<Song>(_shownSongs);
			Collections.shuffle(shuffled);
			PlaySongs(shuffled, 0);
		}
		else
		{
			// Saves the current state, including the scroll position, before the selection
			// changes, so GoBack can restore it.
			_history.add(new MusicListHistoryItem(_selectedMetaData == null ? null : _selectedMetaData._songData, _currentItemType,
					_selectedMetaData == null ? null : _selectedMetaData._musicDataType, _listViewSongs.getFirstVisiblePosition(), _currentTab));
			if (itemType == MusicItemRow.ItemType.Playlist)
				_selectedMetaData = new SelectedMetaData(MusicListData.Playlists, row._song, row._song._title);
			else if (itemType == MusicItemRow.ItemType.Artist)
				_selectedMetaData = new SelectedMetaData(MusicListData.Artists, row._song);
			else if (itemType == MusicItemRow.ItemType.Album)
				_selectedMetaData = new SelectedMetaData(MusicListData.Albums, row._song);
			else if (itemType == MusicItemRow.ItemType.Genre)
				_selectedMetaData = new SelectedMetaData(MusicListData.Genres, row._song);
			// An artist opens its albums; every other kind, All Albums included, opens a song
			// list.
			ShowList(itemType == MusicItemRow.ItemType.Artist ? MusicItemRow.ItemType.Album : MusicItemRow.ItemType.Song);
		}
	}

	/**
	 * Returns false when there is no earlier list to go back to.
	 */
	private boolean GoBack()
	{
		if (_history.size() == 0)
			return false;
		// Takes the latest entry; the selection is rebuilt from its song and kind, or cleared if
		// it had none.
		MusicListHistoryItem item = _history.remove(_history.size() - 1);
		_selectedMetaData = item._selectedSongData == null ? null : new SelectedMetaData(item._currentListData, item._selectedSongData);
		_currentTab = item._currentTab;
		ShowList(item._itemType);
		// Scrolls after ShowList, since setting the adapter resets the scroll.
		_listViewSongs.setSelection(item._scrollPosition);
		return true;
	}

	private void PlaySongs(ArrayList<Song> songs, int position)
	{
		try
		{
			// Song ids are narrowed to int for the service call, in the same order as the given
			// list.
			int[] songIds = new int[songs.size()];
			for (int i = 0; i < songs.size(); i++)
				songIds[i] = (int) songs.get(i)._id;
			// The list is replaced first, so position indexes the new list; for a shuffle, 0 plays
			// the first shuffled song.
			_playerInterface.SetNowPlayingListBySongIds(songIds, false, true);
			_playerInterface.playFile(position);
			ShowPlayer();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void ShowPlayer()
	{
		// Child 1 is the player view; onPrepareOptionsMenu and the back key test the same index.
		_viewFlipper.setDisplayedChild(1);
		UpdatePlayer();
	}

	private void ShowNowPlayingList()
	{
		ArrayList<MusicItemRow> rows = new ArrayList<MusicItemRow>();
		for (Song song : Util._nowPlayingList)
			rows.add(new MusicItemRow(MusicItemRow.ItemType.Song, song._title, song._artist, song, MusicItemRow.CheckmarkImageStatus.Hidden));
		_listViewNowPlaying.setAdapter(new SongAdapter(this, R.layout.list_view_row, rows));
		_listViewNowPlaying.setFastScrollEnabled(Util.GetFastScrollNowPlayingPref(this));
		UpdatePlayStatus();
	}

	private Song GetCurrentSong()
	{
		try
		{
			// An unbound service or an index outside the list throws, and both cases give null.
			return Util._nowPlayingList.get(_playerInterface.getCurrentSongIndex());
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private void UpdatePlayStatus()
	{
		Song currentSong = GetCurrentSong();
		// Updates both lists; a list with no adapter yet is skipped.
		for (ListView listView : new ListView[] { _listViewSongs, _listViewNowPlaying })
		{
			SongAdapter adapter = (SongAdapter) listView.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			{
				MusicItemRow row = adapter.getItem(i);
				// Only song rows can carry the icon, and only when their id matches the current
				// song's id.
				row._playStatusVisible = row._itemType == MusicItemRow.ItemType.Song && currentSong != null && row._song._id == currentSong._id;
			}
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Refreshes the player view from the service: song info, art when the song changed, progress,
	 * the pause and repeat buttons, and the play icons of the lists.
	 */
	private void UpdatePlayer()
	{
		Song song = GetCurrentSong();
		// Nothing is refreshed while there is no current song.
		if (song == null)
			return;
		try
		{
			// Text, art and play icons are redone only when the song changes; progress and buttons
			// are redone every call.
			if (song._id != _shownSongId)
			{
				_shownSongId = song._id;
				((TextView) findViewById(R.id.TextViewSongTitle)).setText(song._title);
				((TextView) findViewById(R.id.TextViewSongArtist)).setText(song._artist);
				((TextView) findViewById(R.id.TextViewSongAlbum)).setText(song._album);
				// Embedded art is tried first, then downloaded art from the cache and then from
				// disk; if all fail, the default image is shown.
				Bitmap albumArt = Util.GetEmbeddedArtworkFromCacheOrDisk(this, song);
				if (albumArt == null && song._downloadedAlbumArt)
				{
					albumArt = Util.GetAlbumArtFromCache(song._id);
					if (albumArt == null)
						albumArt = Util.GetAlbumArtFromDisk(this, song._albumArtId);
				}
				ImageView imageViewAlbumArt = (ImageView) findViewById(R.id.ImageViewAlbumArt);
				if (albumArt == null)
					imageViewAlbumArt.setImageResource(R.drawable.default_album_art);
				else
					imageViewAlbumArt.setImageBitmap(albumArt);
				UpdatePlayStatus();
			}

			int progress = _playerInterface.getCurrentSongProgress();
			((TextView) findViewById(R.id.TextViewSongProgress)).setText(Util.FormatTimeLength(progress));
			((TextView) findViewById(R.id.TextViewSongLength)).setText(Util.FormatTimeLength(song._songLength));
			// Skipped for zero length to avoid dividing by zero. The long math keeps large
			// progress values from overflowing int; for example, 90000 of 180000 gives 50.
			if (song._songLength > 0)
				_seekBar.setProgress((int) (progress * 100L / song._songLength));
			((ImageButton) findViewById(R.id.ImageButtonPause)).setImageResource(_playerInterface.isPlaying() ?
					R.drawable.pause_button_style : R.drawable.play_button_style);
			PlayerService.RepeatMode mode = Util.GetRepeatModeEnum(_playerInterface.getRepeatMode());
			((ImageButton) findViewById(R.id.ImageButtonRepeat)).setImageResource(mode == PlayerService.RepeatMode.RepeatAll ?
					R.drawable.repeat_all : mode == PlayerService.RepeatMode.RepeatSong ? R.drawable.repeat_one : R.drawable.repeat_off);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Hands the genres found for the audiobook filter on to the service once both are ready.
	 */
	private void SendSongGenreHash()
	{
		try
		{
			MusicCollection collection = Util._musicCollection;
			// Needs both the bound service and the loaded library; an empty table sends nothing.
			if (_playerInterface != null && collection.IsLibraryLoaded() && collection._songGenreHash.size() > 0)
			{
				// Parallel arrays: the genre at each index belongs to the id at the same index.
				long[] songIds = new long[collection._songGenreHash.size()];
				String[] songGenres = new String[songIds.length];
				int i = 0;
				for (Long songId : collection._songGenreHash.keySet())
				{
					songIds[i] = songId;
					songGenres[i++] = collection._songGenreHash.get(songId);
				}
				_playerInterface.SetSongGenreHashTable(songIds, songGenres);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.clear();
		// The player and the list each have their own menu, chosen by the displayed child.
		getMenuInflater().inflate(_viewFlipper.getDisplayedChild() == 1 ? R.menu.player_activity_menu : R.menu.main_activity_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == R.id.select_multi)
		{
			// Leaving the mode plays the checked songs.
			_multiSelectMode = !_multiSelectMode;
			// Checked songs are collected before ShowList rebuilds the rows and drops their
			// checks. When entering the mode nothing is checked, so nothing plays.
			ArrayList<Song> checkedSongs = new ArrayList<Song>();
			for (MusicItemRow row : _rows)
				if (row._checkmarkImageStatus == MusicItemRow.CheckmarkImageStatus.Checked)
					checkedSongs.add(row._song);
			// Redraws the list so checkmarks appear or disappear; the check is skipped if no list
			// has been shown yet.
			if (_currentItemType != null)
				ShowList(_currentItemType);
			if (checkedSongs.size() > 0)
				PlaySongs(checkedSongs, 0);
		}
		else if (itemId == R.id.preferences)
			startActivity(new Intent(this, Preferences.class));
		else if (itemId == R.id.refresh_library)
		{
			// After the reload finishes, onPostExecute resends the genre table and shows the
			// default tab again.
			Util._musicCollection.ClearLibrary();
			new LoadMediaTask().execute((Object) null);
		}
		else if (itemId == R.id.quit)
		{
			// Quitting also stops the service, so playback ends.
			stopService(new Intent(this, PlayerService.class));
			finish();
		}
		else if (itemId == R.id.player_create_playlist)
			CreatePlaylist();
		return true;
	}

	private void CreatePlaylist()
	{
		final EditText input = new EditText(this);
		new AlertDialog.Builder(this).setTitle("Playlist name").setView(input)
		.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					Playlist playlist = new Playlist();
					playlist._playlistName = input.getText().toString();
					// The playlist is written as a .pls file named after the entered text in the
					// playlist directory.
					playlist._filePath = Util.GetPlaylistDirectoryPath(MainActivity.this) + "/" + playlist._playlistName + ".pls";
					playlist._songs.addAll(Util._nowPlayingList);
					playlist.WritePlaylistFile();
					// Scanning the new file lets the media store pick up the playlist.
					MediaScannerConnection.scanFile(MainActivity.this, new String[] { playlist._filePath }, null, null);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).setNegativeButton("Cancel", null).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Tracked so that a long press can be told from a short one.
			event.startTracking();
			// Consuming the press here leaves the decision to onKeyUp or onKeyLongPress.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// A handled long press marks the release as canceled, so only a short press reaches this
		// branch.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled())
		{
			// From the player, it returns to the list. From the list, GoBack is tried only when
			// the override preference is on, and the activity finishes when there is nothing to go
			// back to.
			if (_viewFlipper.getDisplayedChild() == 1)
				_viewFlipper.setDisplayedChild(0);
			else if (!Util.GetOverrideBackKeyPref(this) || !GoBack())
				finish();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		// With the preference off, the long press goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && Util.GetLongPressExitPref(this))
		{
			stopService(new Intent(this, PlayerService.class));
			finish();
			return true;
		}
		return super.onKeyLongPress(keyCode, event);
	}

	public class LoadMediaTask extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected void onPreExecute()
		{
			_progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			MusicCollection collection = Util._musicCollection;
			// Passes the task so the collection can report progress through PublishProgress.
			collection.PopulateSongsFromMediaStore(this);
			// The audiobook genre filter reads each song's genre from this table.
			if (Util.GetAudiobookEnabledPref(MainActivity.this) && Util.GetAudiobookGenresPref(MainActivity.this).length > 0)
			{
				// Fills the genre table only when the audiobook filter is on and has genres; songs
				// with an empty genre are left out.
				for (Song song : collection._songs)
				{
					String genre = collection.GetGenreBySongId(song._id);
					if (!genre.equals(""))
						collection._songGenreHash.put(song._id, genre);
				}
			}
			return null;
		}

		public void PublishProgress(int count, int totalCount, String kind)
		{
			// publishProgress is protected in AsyncTask, so this public wrapper lets the
			// collection reach it.
			publishProgress(count, totalCount, kind);
		}

		@Override
		protected void onProgressUpdate(Object... values)
		{
			// Values arrive as count, total and kind, in PublishProgress's order.
			_progressBar.setMax((Integer) values[1]);
			_progressBar.setProgress((Integer) values[0]);
			_progressBar.setContentDescription((String) values[2]);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			_progressBar.setVisibility(View.GONE);
			// Sends the genre table if the service is already bound, then shows the default tab,
			// which resets the history.
			SendSongGenreHash();
			ShowTab(Util.GetDefaultTabPref(MainActivity.this));
		}
	}

	/**
	 * Binds MusicItemRow objects to list_view_row views, reusing each view's holder through its
	 * tag.
	 */
	public static class SongAdapter extends ArrayAdapter<MusicItemRow>
	{
		private ArrayList<MusicItemRow> _items;

		public SongAdapter(Context context, int textViewResourceId, ArrayList<MusicItemRow> items)
		{
			super(context, textViewResourceId, items);
			_items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			MusicItemRow.ViewHolder viewHolder;
			if (v == null)
			{
				// Inflated only when there is no view to recycle; the holder saves repeated
				// findViewById calls.
				v = LayoutInflater.from(getContext()).inflate(R.layout.list_view_row, null);
				viewHolder = new MusicItemRow.ViewHolder();
				viewHolder.text = (TextView) v.findViewById(R.id.TextViewItemText);
				viewHolder.textGray = (TextView) v.findViewById(R.id.TextViewItemTextGray);
				viewHolder.textCenter = (TextView) v.findViewById(R.id.TextViewItemTextCenter);
				viewHolder.checkmark = (ImageView) v.findViewById(R.id.ImageViewCheckbox);
				viewHolder.itemType = (ImageView) v.findViewById(R.id.ImageViewItemType);
				viewHolder.playStatus = (ImageView) v.findViewById(R.id.ImageViewPlayStatus);
				viewHolder.icon = (ImageView) v.findViewById(R.id.ImageViewIcon);
				viewHolder.albumArt = (ImageView) v.findViewById(R.id.ImageViewAlbumThumbnail);
				v.setTag(viewHolder);
			}
			else
				viewHolder = (MusicItemRow.ViewHolder) v.getTag();

			MusicItemRow row = _items.get(position);
			// Shuffle and All Albums rows show centered text and an icon in place of the normal
			// text and badges.
			boolean actionRow = row._itemType == MusicItemRow.ItemType.Shuffle || row._itemType == MusicItemRow.ItemType.AllAlbums;
			// For example, track 3 titled "Intro" shows as "3. Intro" when track numbers are on.
			String text = row._showTrackNumber ? row._song._trackNumber + ". " + row._value : row._value;
			viewHolder.text.setText(actionRow ? "" : text);
			viewHolder.text.setVisibility(actionRow ? View.GONE : View.VISIBLE);
			viewHolder.textGray.setText(row._valueGray);
			viewHolder.textGray.setVisibility(actionRow || row._valueGray == null || row._valueGray.equals("") ? View.GONE : View.VISIBLE);
			viewHolder.textCenter.setText(actionRow ? row._value : "");
			viewHolder.textCenter.setVisibility(actionRow ? View.VISIBLE : View.GONE);
			// All Albums rows use the album icon; the icon is hidden on other rows anyway.
			viewHolder.icon.setImageResource(row._itemType == MusicItemRow.ItemType.Shuffle ? R.drawable.shuffle : R.drawable.item_type_album);
			viewHolder.icon.setVisibility(actionRow ? View.VISIBLE : View.GONE);

			viewHolder.checkmark.setImageResource(row._checkmarkImageStatus == MusicItemRow.CheckmarkImageStatus.Checked ?
					R.drawable.checkmark_on : R.drawable.checkmark_off);
			// Hidden rows show no checkmark; Unchecked shows the empty checkmark.
			viewHolder.checkmark.setVisibility(row._checkmarkImageStatus == MusicItemRow.CheckmarkImageStatus.Hidden ? View.GONE : View.VISIBLE);
			viewHolder.itemType.setImageResource(GetItemTypeImage(row._itemType));
			viewHolder.itemType.setVisibility(row._showItemTypeImage && !actionRow ? View.VISIBLE : View.GONE);
			viewHolder.playStatus.setImageResource(R.drawable.play_icon);
			viewHolder.playStatus.setVisibility(row._playStatusVisible ? View.VISIBLE : View.GONE);
			viewHolder.albumArt.setImageBitmap(row._albumArt);
			// The thumbnail view is hidden whenever the row has no bitmap.
			viewHolder.albumArt.setVisibility(row._albumArt != null ? View.VISIBLE : View.GONE);
			return v;
		}

		/**
		 * Item kinds with no image of their own, such as Shuffle and All Albums, get the song
		 * image.
		 */
		private static int GetItemTypeImage(MusicItemRow.ItemType itemType)
		{
			if (itemType == MusicItemRow.ItemType.Playlist)
				return R.drawable.item_type_playlist;
			if (itemType == MusicItemRow.ItemType.Artist)
				return R.drawable.item_type_artist;
			if (itemType == MusicItemRow.ItemType.Album)
				return R.drawable.item_type_album;
			if (itemType == MusicItemRow.ItemType.Genre)
				return R.drawable.item_type_genre;
			return R.drawable.item_type_song;
		}
	}
}
