/*
 * Drives MainActivity end to end under Robolectric. It covers the library tabs and their lists,
 * drilling into playlists, artists, albums and genres and backing out, playing from lists,
 * multi-select, menu items, the player view and its controls, and restoring a remembered queue
 * when started from Bluetooth or a notification. LoadLibrary adds six songs over three artists and
 * three genres plus an "Evening" playlist. Start builds the activity with the given intent, then
 * waits until Util._musicCollection reports the library loaded and the music list has an adapter.
 * Tap and Click idle the main looper so queued UI work finishes before assertions. PlayerShown
 * reads the ViewFlipper's child index, where 1 is the player.
 */
package com.dormeria.bTunesRelease;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private Application _app;
	private MainActivity _activity;
	private ActivityController<MainActivity> _controller;
	private PlayerServiceInterface _player;
	/**
	 * Song ids returned by Host.AddSong, kept to build saved queues and to check the contents of
	 * the now playing list.
	 */
	private long _morning, _tide, _lanterns, _blue, _small, _chapter;

	@Before
	public void SetUp() throws Exception
	{
		_app = RuntimeEnvironment.getApplication();
		Host.Setup();
		_player = PlayerServiceInterface.Stub.asInterface(Host._playerService.onBind(new Intent()));
	}

	private void LoadLibrary()
	{
		// Morning Light is track 2 and Tide Line track 1 of Open Water, so views ordered by track
		// list Tide Line first.
		_morning = Host.AddSong("Morning Light", "The Harbours", "Open Water", "Rock", 2, 201000, "/sdcard/Music/h/1.mp3");
		_tide = Host.AddSong("Tide Line", "The Harbours", "Open Water", "Rock", 1, 188000, "/sdcard/Music/h/2.mp3");
		_lanterns = Host.AddSong("Lanterns", "The Harbours", "Night Ferry", "Rock", 1, 240000, "/sdcard/Music/h/3.mp3");
		_blue = Host.AddSong("Blue Hour", "Mira Sol", "Quiet Rooms", "Jazz", 1, 305000, "/sdcard/Music/m/1.mp3");
		_small = Host.AddSong("Small Hours", "Mira Sol", "Quiet Rooms", "Jazz", 2, 276000, "/sdcard/Music/m/2.mp3");
		// Chapter One is the only Audiobook song and lasts 40 minutes.
		_chapter = Host.AddSong("Chapter One", "Ann Reader", "The Long Road", "Audiobook", 1, 2400000, "/sdcard/Books/1.mp3");
		// Playlist order is Blue Hour, Lanterns, Small Hours, not the order in which the songs
		// were added.
		for (long songId : new long[] { _blue, _lanterns, _small })
			Host.AddMember(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "Evening", songId);
	}

	private void Start(Intent intent) throws Exception
	{
		_controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		_activity = _controller.get();
		// Polls both conditions, because loading finishes asynchronously and every test reads the
		// list right after Start.
		Host.WaitFor(() -> Util._musicCollection.IsLibraryLoaded() && List().getAdapter() != null);
	}

	private ListView List()
	{
		return (ListView) _activity.findViewById(R.id.ListViewSongs);
	}

	private List<String> Rows(ListView list)
	{
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((MusicItemRow) list.getAdapter().getItem(i))._value);
		return rows;
	}

	private MusicItemRow Row(int position)
	{
		return (MusicItemRow) List().getAdapter().getItem(position);
	}

	private void Tap(ListView list, int position)
	{
		list.performItemClick(null, position, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void Click(int viewId)
	{
		_activity.findViewById(viewId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String Text(int viewId)
	{
		return ((TextView) _activity.findViewById(viewId)).getText().toString();
	}

	private void Back()
	{
		// Sends a full press, down then up, through dispatchKeyEvent so the activity's normal key
		// path handles it.
		_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private boolean PlayerShown()
	{
		return ((ViewFlipper) _activity.findViewById(R.id.ViewFlipperParent)).getDisplayedChild() == 1;
	}

	@Test
	public void StartLoadsLibraryAndShowsDefaultTab() throws Exception
	{
		LoadLibrary();
		// default_tab "3" opens the Songs tab; force_portrait must lock the orientation.
		Host.SetPref("default_tab", "3");
		Host.SetPref("force_portrait", true);
		Start(new Intent());
		// Chapter One does not appear among the songs; the other five follow the Shuffle row in
		// alphabetical order.
		assertEquals(Arrays.asList("Shuffle", "Blue Hour", "Lanterns", "Morning Light", "Small Hours", "Tide Line"), Rows(List()));
		assertTrue(_activity.findViewById(R.id.ImageButtonSongs).isSelected());
		assertEquals(View.GONE, _activity.findViewById(R.id.ProgressBarMusicList).getVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, _activity.getRequestedOrientation());
		assertTrue(Util._windowWidth > 0);
		// mFastScrollEnabled is ListView's private flag, read by reflection; here it is on with
		// default prefs.
		assertTrue((Boolean) ReflectionHelpers.getField(List(), "mFastScrollEnabled"));
	}

	@Test
	public void EmptyMediaStoreGivesEmptyLists() throws Exception
	{
		// No songs are added, so every tab's list is empty except Songs, which still has its
		// Shuffle row.
		Start(new Intent());
		for (int tab : new int[] { R.id.ImageButtonPlaylists, R.id.ImageButtonArtists, R.id.ImageButtonAlbums, R.id.ImageButtonGenres })
		{
			Click(tab);
			assertEquals(0, List().getAdapter().getCount());
		}
		Click(R.id.ImageButtonSongs);
		assertEquals(Arrays.asList("Shuffle"), Rows(List()));
	}

	@Test
	public void TabsShowTheirLists() throws Exception
	{
		LoadLibrary();
		// always_show_item_type makes rows carry their type image, checked on a rendered Genre
		// row; fast_scroll_music_list false turns fast scroll off.
		Host.SetPref("always_show_item_type", true);
		Host.SetPref("fast_scroll_music_list", false);
		Start(new Intent());
		// Without default_tab, the Playlists tab shows first.
		assertEquals(Arrays.asList("Evening"), Rows(List()));
		assertEquals(MusicItemRow.ItemType.Playlist, Row(0)._itemType);
		Click(R.id.ImageButtonArtists);
		// Both orders expected here sort as if a leading "The" were absent: The Harbours falls
		// between Ann Reader and Mira Sol, and The Long Road comes before Night Ferry.
		assertEquals(Arrays.asList("Ann Reader", "The Harbours", "Mira Sol"), Rows(List()));
		Click(R.id.ImageButtonAlbums);
		assertEquals(Arrays.asList("The Long Road", "Night Ferry", "Open Water", "Quiet Rooms"), Rows(List()));
		// _valueGray is the secondary text; for the Night Ferry album row it holds the artist.
		assertEquals("The Harbours", Row(1)._valueGray);
		Click(R.id.ImageButtonGenres);
		assertEquals(Arrays.asList("Audiobook", "Jazz", "Rock"), Rows(List()));
		assertEquals(MusicItemRow.ItemType.Genre, Row(0)._itemType);
		assertTrue(Row(0)._showItemTypeImage);
		assertFalse((Boolean) ReflectionHelpers.getField(List(), "mFastScrollEnabled"));
		// Renders row 0 to check that the item type image is really visible, not only flagged on
		// the row.
		View row = List().getAdapter().getView(0, null, List());
		assertEquals(View.VISIBLE, row.findViewById(R.id.ImageViewItemType).getVisibility());
	}

	@Test
	public void DrillDownAndBack() throws Exception
	{
		LoadLibrary();
		Start(new Intent());
		// Tapping the Evening playlist lists its songs in playlist order after a Shuffle row.
		Tap(List(), 0);
		assertEquals(Arrays.asList("Shuffle", "Blue Hour", "Lanterns", "Small Hours"), Rows(List()));

		Click(R.id.ImageButtonArtists);
		// Artist row 1 is The Harbours; its albums follow an All Albums row.
		Tap(List(), 1);
		assertEquals(Arrays.asList("All Albums", "Night Ferry", "Open Water"), Rows(List()));
		Tap(List(), 2);
		// Open Water lists by track number, so Tide Line (track 1) precedes Morning Light (track
		// 2), and the rendered row prefixes "1. ".
		assertEquals(Arrays.asList("Shuffle", "Tide Line", "Morning Light"), Rows(List()));
		View row = List().getAdapter().getView(1, null, List());
		assertEquals("1. Tide Line", ((TextView) row.findViewById(R.id.TextViewItemText)).getText().toString());
		// The on-screen back button returns to the album list; All Albums then shows every
		// Harbours song alphabetically, with Shuffle rendered centred and with its icon.
		Click(R.id.ImageButtonMusicListBack);
		Tap(List(), 0);
		assertEquals(Arrays.asList("Shuffle", "Lanterns", "Morning Light", "Tide Line"), Rows(List()));
		row = List().getAdapter().getView(0, null, List());
		assertEquals("Shuffle", ((TextView) row.findViewById(R.id.TextViewItemTextCenter)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.ImageViewIcon).getVisibility());

		// The back key climbs one level at a time and does not finish while there is a level to
		// return to.
		Back();
		assertEquals(Arrays.asList("All Albums", "Night Ferry", "Open Water"), Rows(List()));
		Back();
		assertEquals(Arrays.asList("Ann Reader", "The Harbours", "Mira Sol"), Rows(List()));
		assertFalse(_activity.isFinishing());

		Click(R.id.ImageButtonGenres);
		// Genre row 1 is Jazz.
		Tap(List(), 1);
		assertEquals(Arrays.asList("Shuffle", "Blue Hour", "Small Hours"), Rows(List()));
		// With use_back_key off, back finishes the activity even from a drilled-down list.
		Host.SetPref("use_back_key", false);
		Back();
		assertTrue(_activity.isFinishing());
	}

	@Test
	public void LongPressBackQuits() throws Exception
	{
		Start(new Intent());
		Host.SetPref("long_press_back_exit", false);
		_activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(_activity.isFinishing());
		Host.SetPref("long_press_back_exit", true);
		_activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(_activity.isFinishing());
	}

	@Test
	public void TappedSongPlaysItsList() throws Exception
	{
		LoadLibrary();
		Start(new Intent());
		Tap(List(), 0);
		// Row 2 of Evening is Lanterns; the whole list becomes the queue with Lanterns at index 1,
		// and the player view is shown.
		Tap(List(), 2);
		assertEquals(3, Util._nowPlayingList.size());
		assertEquals(1, _player.getCurrentSongIndex());
		assertEquals("Lanterns", _player.getCurrentTitle());
		assertTrue(_player.isPlaying());
		assertTrue(PlayerShown());
		// Only the playing song's row carries the play status flag.
		assertTrue(Row(2)._playStatusVisible);
		assertFalse(Row(1)._playStatusVisible);

		Back();
		// Shuffle (row 0) starts at index 0 with the same three songs in any order, so the check
		// compares sets.
		Tap(List(), 0);
		assertEquals(0, _player.getCurrentSongIndex());
		HashSet<Long> ids = new HashSet<Long>();
		for (Song song : Util._nowPlayingList)
			ids.add(song._id);
		assertEquals(new HashSet<Long>(Arrays.asList(_blue, _lanterns, _small)), ids);
	}

	@Test
	public void MultiSelectPlaysCheckedSongs() throws Exception
	{
		LoadLibrary();
		Host.SetPref("default_tab", "3");
		Start(new Intent());
		// select_multi switches multi-select on; while it is on, taps check rows instead of
		// playing them.
		shadowOf(_activity).clickMenuItem(R.id.select_multi);
		assertEquals(MusicItemRow.CheckmarkImageStatus.Unchecked, Row(1)._checkmarkImageStatus);
		Tap(List(), 2);
		Tap(List(), 4);
		// Tapping row 5 twice unchecks Tide Line, leaving Lanterns (row 2) and Small Hours (row 4)
		// checked.
		Tap(List(), 5);
		Tap(List(), 5);
		assertEquals(MusicItemRow.CheckmarkImageStatus.Checked, Row(2)._checkmarkImageStatus);
		assertFalse(_player.isPlaying());
		// Switching the mode off hides the checkmarks and plays the checked songs in list order.
		shadowOf(_activity).clickMenuItem(R.id.select_multi);
		assertEquals(MusicItemRow.CheckmarkImageStatus.Hidden, Row(1)._checkmarkImageStatus);
		assertEquals(2, Util._nowPlayingList.size());
		assertEquals("Lanterns", Util._nowPlayingList.get(0)._title);
		assertEquals("Small Hours", Util._nowPlayingList.get(1)._title);
		assertTrue(_player.isPlaying());
	}

	@Test
	public void MenuItems() throws Exception
	{
		LoadLibrary();
		Start(new Intent());
		shadowOf(_activity).clickMenuItem(R.id.preferences);
		assertEquals(Preferences.class.getName(), shadowOf(_activity).getNextStartedActivity().getComponent().getClassName());

		// A song added after start shows up only after refresh_library, and the progress bar
		// hiding again marks the end of the reload; its empty genre adds no genre row.
		Host.AddSong("Late Song", "Zed", "Last", "", 1, 100000, "/sdcard/Music/z.mp3");
		shadowOf(_activity).clickMenuItem(R.id.refresh_library);
		Host.WaitFor(() -> _activity.findViewById(R.id.ProgressBarMusicList).getVisibility() == View.GONE);
		assertEquals(7, Util._musicCollection._songs.size());
		Click(R.id.ImageButtonGenres);
		assertEquals(3, List().getAdapter().getCount());

		// quit must finish the activity and also stop PlayerService.
		shadowOf(_activity).clickMenuItem(R.id.quit);
		assertTrue(_activity.isFinishing());
		assertEquals(PlayerService.class.getName(), shadowOf(_app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void PlayerView() throws Exception
	{
		LoadLibrary();
		Start(new Intent());
		Tap(List(), 0);
		// Evening, then Blue Hour, which is 305000 ms long.
		Tap(List(), 1);
		assertEquals("Blue Hour", Text(R.id.TextViewSongTitle));
		assertEquals("Mira Sol", Text(R.id.TextViewSongArtist));
		assertEquals("Quiet Rooms", Text(R.id.TextViewSongAlbum));
		assertEquals(R.drawable.default_album_art, shadowOf(((ImageView) _activity.findViewById(R.id.ImageViewAlbumArt)).getDrawable()).getCreatedFromResId());

		// After 61 seconds of looper time the text reads 1:00. The seek bar max is 100, and about
		// 60 s of 305 s gives 19.7, shown as 19. Setting 50 seeks to 305000 × 50 / 100 = 152500
		// ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("1:00", Text(R.id.TextViewSongProgress));
		assertEquals("5:05", Text(R.id.TextViewSongLength));
		SeekBar seekBar = (SeekBar) _activity.findViewById(R.id.SeekBarSongProgress);
		assertEquals(19, seekBar.getProgress());
		seekBar.setProgress(50);
		// The seek is applied through onStopTrackingTouch, called directly as the end of a drag
		// would call it.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(152500, _player.getCurrentSongProgress());

		Click(R.id.ImageButtonPause);
		assertFalse(_player.isPlaying());
		Click(R.id.ImageButtonPause);
		assertTrue(_player.isPlaying());
		Click(R.id.ImageButtonNext);
		assertEquals("Lanterns", Text(R.id.TextViewSongTitle));
		Click(R.id.ImageButtonPrevious);
		assertEquals("Blue Hour", Text(R.id.TextViewSongTitle));

		ImageView repeat = (ImageView) _activity.findViewById(R.id.ImageButtonRepeat);
		// Each click steps the repeat mode through all, one and off; ending at off leaves mode 0.
		int[] images = { R.drawable.repeat_all, R.drawable.repeat_one, R.drawable.repeat_off };
		for (int image : images)
		{
			Click(R.id.ImageButtonRepeat);
			assertEquals(image, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		}
		assertEquals(0, _player.getRepeatMode());

		// The player's list button opens the queue in player order; tapping row 2 plays Small
		// Hours.
		Click(R.id.ImageButtonNowPlayingList);
		ListView nowPlaying = (ListView) _activity.findViewById(R.id.ListViewNowPlayingList);
		assertEquals(View.VISIBLE, nowPlaying.getVisibility());
		assertEquals(Arrays.asList("Blue Hour", "Lanterns", "Small Hours"), Rows(nowPlaying));
		Tap(nowPlaying, 2);
		assertEquals("Small Hours", _player.getCurrentTitle());

		// Back from the player returns to the library; the Now Playing button flips back to the
		// player.
		Back();
		assertFalse(PlayerShown());
		Click(R.id.ImageButtonNowPlaying);
		assertTrue(PlayerShown());
	}

	@Test
	public void PlayerMenuCreatesPlaylist() throws Exception
	{
		LoadLibrary();
		Start(new Intent());
		Tap(List(), 0);
		Tap(List(), 1);
		// Creating a playlist from the player writes <name>.pls with the current queue into the
		// playlist directory and passes the path to the media scanner. Read back, the file must
		// hold the three Evening songs, starting with Blue Hour's path.
		shadowOf(_activity).clickMenuItem(R.id.player_create_playlist);
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
		((android.widget.EditText) shadowOf(dialog).getView()).setText("Mix");
		dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String path = Util.GetPlaylistDirectoryPath(_app) + "/Mix.pls";
		assertTrue(new File(path).exists());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
		Playlist playlist = new Playlist();
		playlist._filePath = path;
		playlist.ReadPlaylistFile(Playlist.PlaylistType.PLS);
		assertEquals(3, playlist._songReferences.size());
		assertEquals("/sdcard/Music/m/1.mp3", playlist._songReferences.get(0)._filePath);
	}

	@Test
	public void ConnectingRestoresRememberedList() throws Exception
	{
		LoadLibrary();
		Host.SetPref("default_repeat_mode", "1");
		Host.SetPref("wired_headset_delay", "800");
		// Saved state: nowPlayingList joins ids with ";" and is stored with the index and the
		// progress in ms. A FromBluetooth start must restore Tide Line at 30 s and play, and the
		// upper bound allows under a second of playback before the check.
		_app.getSharedPreferences("private_prefs", Context.MODE_PRIVATE).edit().putString("nowPlayingList", _small + ";" + _tide)
				.putInt("saved_song_index", 1).putInt("saved_song_progress", 30000).commit();
		Start(new Intent().putExtra("FromBluetooth", true));
		assertEquals(1, _player.getRepeatMode());
		assertEquals(2, _player.getNowPlayingSongCount());
		assertEquals("Tide Line", _player.getCurrentTitle());
		assertTrue(_player.getCurrentSongProgress() >= 30000 && _player.getCurrentSongProgress() < 31000);
		assertTrue(_player.isPlaying());
	}

	@Test
	public void NotificationIntentShowsPlayer() throws Exception
	{
		LoadLibrary();
		// A one-song saved list; a FromNotification start shows the player with the restored song
		// but does not start playback.
		_app.getSharedPreferences("private_prefs", Context.MODE_PRIVATE).edit().putString("nowPlayingList", "" + _small)
				.putInt("saved_song_index", 0).commit();
		Start(new Intent().putExtra("FromNotification", true));
		assertTrue(PlayerShown());
		assertFalse(_player.isPlaying());
		assertEquals("Small Hours", Text(R.id.TextViewSongTitle));
	}

	@Test
	public void ClearedArtworkIsForgotten() throws Exception
	{
		LoadLibrary();
		Start(new Intent());
		Song song = Util._musicCollection._songs.get(0);
		song._downloadedAlbumArt = true;
		song._albumArtId = "abc";
		// Gives a song downloaded-art fields and a cache entry, then raises artwork_cleared in
		// private_prefs.
		Util._albumArtCache.add(new AlbumArtCacheItem(null, song._id));
		_app.getSharedPreferences("private_prefs", Context.MODE_PRIVATE).edit().putBoolean("artwork_cleared", true).commit();
		// A pause/resume cycle must clear the song's art fields, empty Util._albumArtCache and
		// reset the flag.
		_controller.pause().resume();
		assertFalse(song._downloadedAlbumArt);
		assertEquals("", song._albumArtId);
		assertEquals(0, Util._albumArtCache.size());
		assertFalse(_app.getSharedPreferences("private_prefs", Context.MODE_PRIVATE).getBoolean("artwork_cleared", true));
	}

	@Test
	public void AudiobookGenresReachListAndService() throws Exception
	{
		LoadLibrary();
		// audiobook_genres "Jazz" removes Blue Hour and Small Hours from the Songs tab, yet the
		// genre map keeps all six entries in both the collection and the service.
		Host.SetPref("audiobook_genres", "Jazz");
		Host.SetPref("default_tab", "3");
		Start(new Intent());
		assertEquals("Jazz", Util._musicCollection._songGenreHash.get(_blue));
		assertEquals(6, _player.GetSongGenreHashCount());
		assertEquals(Arrays.asList("Shuffle", "Lanterns", "Morning Light", "Tide Line"), Rows(List()));
	}
}
