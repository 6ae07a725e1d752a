/*
 * Drives the player service through its binder interface inside Robolectric and checks playback,
 * repeat modes, notifications, scrobble broadcasts, remote controls, pausing on unplug and on
 * phone calls, the lock screen, audiobook bookmarks and the remembered now-playing list. Each test
 * starts from `Host.Setup()` and four songs added to the fake media store, then binds to
 * `Host._playerService`. Timing is simulated: `Idle` moves the main looper's clock forward, which
 * runs delayed posts such as end-of-song handling and press timers. `Host.WaitFor` and
 * `Host.DrainTasks` wait for background work such as bookmark writes.
 */
package com.dormeria.bTunesRelease;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest
{
	/**
	 * The Robolectric application, used for broadcasts, system services and the shadows that
	 * record started activities and sent intents.
	 */
	private Application _app;
	/**
	 * Binder proxy over the service that `Host` already created, so every call reaches the same
	 * service instance the receivers act on.
	 */
	private PlayerServiceInterface _player;
	/**
	 * Media-store ids returned by `Host.AddSong`. `_book` is 2400000 ms long with an empty genre,
	 * so only its length can qualify it for bookmarks.
	 */
	private long _a, _b, _c, _book;

	@Before
	public void SetUp() throws Exception
	{
		_app = RuntimeEnvironment.getApplication();
		Host.Setup();
		_a = Host.AddSong("Alpha", "Ann", "First", "Rock", 1, 200000, "/sdcard/Music/a.mp3");
		_b = Host.AddSong("Bravo", "Ben", "Second", "Rock", 1, 180000, "/sdcard/Music/b.mp3");
		_c = Host.AddSong("Charlie", "Cy", "Third", "Spoken", 1, 160000, "/sdcard/Music/c.mp3");
		_book = Host.AddSong("Book", "Bea", "Tales", "", 1, 2400000, "/sdcard/Music/book.mp3");
		// `onBind` is called directly and `asInterface` wraps the returned binder, so no
		// `bindService` round trip is needed.
		_player = PlayerServiceInterface.Stub.asInterface(Host._playerService.onBind(new Intent()));
	}

	/**
	 * Loads the now-playing list from media-store ids. Each id is narrowed to `int` because the
	 * interface takes `int[]`; ids that match no song are dropped, as the first test shows with
	 * 999.
	 */
	private void Load(long... ids) throws Exception
	{
		int[] songIds = new int[ids.length];
		for (int i = 0; i < ids.length; i++)
			songIds[i] = (int) ids[i];
		_player.SetNowPlayingListBySongIds(songIds, false, true);
	}

	/**
	 * Advances the main looper's fake clock and runs everything posted up to that time. `Idle(0)`
	 * only runs what is already due, which is how queued broadcasts and seeks are flushed.
	 */
	private void Idle(int seconds)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Collects every scrobble broadcast the application has sent since the test began. The history
	 * is cumulative, so counts compare against everything sent so far.
	 */
	private List<Intent> Scrobbles()
	{
		List<Intent> scrobbles = new ArrayList<Intent>();
		for (Intent intent : shadowOf(_app).getBroadcastIntents())
			if (intent.getAction().equals("com.adam.aslfms.notify.playstatechanged"))
				scrobbles.add(intent);
		return scrobbles;
	}

	/**
	 * Sends a key-down event the way the system delivers media keys, as an ordered broadcast. It
	 * then idles the looper so the receivers have run before the caller asserts.
	 */
	private void MediaButton(String action, int keyCode)
	{
		Intent intent = new Intent(action);
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		_app.sendOrderedBroadcast(intent, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ListPlaysInOrderAndIsControlled() throws Exception
	{
		// 999 is not in the media store and is skipped, so the list holds three songs in the given
		// order: Charlie, Alpha, Bravo.
		Load(_c, 999, _a, _b);
		ArrayList<Song> list = new ArrayList<Song>();
		Util.PopulateNowPlayingListFromStringList((ArrayList<String>) _player.getNowPlayingList(), list);
		assertEquals(3, list.size());
		assertEquals("Charlie", list.get(0)._title);
		assertEquals("Alpha", list.get(1)._title);

		// Index 1 is Alpha, the second entry after the unknown id was dropped.
		_player.playFile(1);
		assertTrue(_player.isPlaying());
		assertEquals("Alpha", _player.getCurrentTitle());
		assertEquals("Ann", _player.getCurrentArtist());
		_player.pause();
		assertFalse(_player.isPlaying());
		_player.unpause();
		assertTrue(_player.isPlaying());

		// Seeking takes a percentage: 50 of Alpha's 200000 ms gives 100000 ms.
		_player.seekTo(50);
		Idle(0);
		assertEquals(100000, _player.getCurrentSongProgress());
		_player.seekToLocation(1234);
		Idle(0);
		assertEquals(1234, _player.getCurrentSongProgress());

		// Next from Alpha at index 1 goes to Bravo at index 2.
		_player.nextSong();
		assertEquals("Bravo", _player.getCurrentTitle());
		// Within three seconds previous goes to the song before.
		_player.previousSong();
		assertEquals("Alpha", _player.getCurrentTitle());
		// Later it restarts the same song.
		Idle(10);
		// Ten seconds in, previous restarts Alpha instead of moving back, so progress is near
		// zero.
		_player.previousSong();
		assertEquals("Alpha", _player.getCurrentTitle());
		assertTrue(_player.getCurrentSongProgress() < 3000);

		// `getCurrentSong` returns the same string form as the list, so it can be parsed into
		// `Song` objects the same way.
		Util.PopulateNowPlayingListFromStringList((ArrayList<String>) _player.getCurrentSong(), list);
		assertEquals(_a, list.get(0)._id);

		// Removing a later song keeps the current one; removing the current one plays the next.
		_player.removeSong((int) _b);
		assertEquals(2, _player.getNowPlayingSongCount());
		assertEquals("Alpha", _player.getCurrentTitle());
		_player.removeCurrentSong();
		assertEquals(1, _player.getNowPlayingSongCount());
		assertEquals("Charlie", _player.getCurrentTitle());

		// After clearing, the index is gone and the title reads as an empty string rather than
		// failing.
		_player.clearNowPlaying();
		assertEquals(0, _player.getNowPlayingSongCount());
		assertEquals("", _player.getCurrentTitle());
		// Pausing with nothing loaded records an exception message. The first read returns it and
		// the second read is empty, so reading the message clears it.
		_player.pause();
		assertFalse(_player.getExceptionMessage().equals(""));
		assertEquals("", _player.getExceptionMessage());
	}

	@Test
	public void EndOfSongFollowsRepeatMode() throws Exception
	{
		// Bravo at index 1 is the last song and lasts 180000 ms. Each `Idle(181)` carries playback
		// just past its end.
		Load(_a, _b);
		_player.setRepeatMode(Util.GetRepeatModeInt(PlayerService.RepeatMode.NoRepeat));
		_player.playFile(1);
		Idle(181);
		// With no repeat, playback stops on the last song and the index stays at 1.
		assertEquals(1, _player.getCurrentSongIndex());
		assertFalse(_player.isPlaying());

		_player.setRepeatMode(Util.GetRepeatModeInt(PlayerService.RepeatMode.RepeatAll));
		_player.playFile(1);
		Idle(181);
		// Repeat-all wraps from the last song back to index 0 and keeps playing.
		assertEquals(0, _player.getCurrentSongIndex());
		assertTrue(_player.isPlaying());

		_player.setRepeatMode(Util.GetRepeatModeInt(PlayerService.RepeatMode.RepeatSong));
		_player.playFile(1);
		Idle(181);
		assertEquals(1, _player.getCurrentSongIndex());
		assertTrue(_player.isPlaying());
		// Repeat-song replays Bravo from the start, so progress is under two seconds after the
		// wrap.
		assertTrue(_player.getCurrentSongProgress() < 2000);
	}

	@Test
	public void NotificationAndScrobbles() throws Exception
	{
		NotificationManager notifications = (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
		Load(_a, _b);
		// A notification is shown only while playing: one after play, none after pause, one again
		// after unpause.
		_player.playFile(1);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		_player.pause();
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
		_player.unpause();
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		Idle(181);

		List<Intent> scrobbles = Scrobbles();
		// One scrobble per play-state change, in the order the calls and the end of Bravo caused
		// them. The state codes are compared as the values the service sends.
		int[] states = { 0, 2, 1, 3, 0 };
		assertEquals(states.length, scrobbles.size());
		for (int i = 0; i < states.length; i++)
			assertEquals(states[i], scrobbles.get(i).getIntExtra("state", -1));
		assertEquals("Ben", scrobbles.get(0).getStringExtra("artist"));
		assertEquals("Second", scrobbles.get(0).getStringExtra("album"));
		assertEquals("Bravo", scrobbles.get(0).getStringExtra("track"));
		// The first scrobble carries Bravo's tags and its length in seconds: 180000 ms becomes
		// 180.
		assertEquals(180, scrobbles.get(0).getIntExtra("duration", 0));

		// With scrobbling turned off, a new play adds no broadcast, so the total stays at five.
		Host.SetPref("scrobble_to_lastfm", false);
		_player.playFile(0);
		assertEquals(states.length, Scrobbles().size());
	}

	@Test
	public void CommandBroadcast() throws Exception
	{
		Load(_a, _b, _c);
		_player.playFile(0);
		// Commands arrive as a plain broadcast whose `command` extra is pause, resume, next or
		// previous. `Idle(0)` lets the receiver run before checking.
		_app.sendBroadcast(new Intent("com.dormeria.bTunes.commandservice").putExtra("command", "pause"));
		Idle(0);
		assertFalse(_player.isPlaying());
		_app.sendBroadcast(new Intent("com.dormeria.bTunes.commandservice").putExtra("command", "resume"));
		Idle(0);
		assertTrue(_player.isPlaying());
		_app.sendBroadcast(new Intent("com.dormeria.bTunes.commandservice").putExtra("command", "next"));
		Idle(0);
		assertEquals(1, _player.getCurrentSongIndex());
		_app.sendBroadcast(new Intent("com.dormeria.bTunes.commandservice").putExtra("command", "previous"));
		Idle(0);
		assertEquals(0, _player.getCurrentSongIndex());
	}

	@Test
	public void MediaAndCameraButtons() throws Exception
	{
		// Nothing is loaded: the keys are left alone.
		MediaButton(Intent.ACTION_MEDIA_BUTTON, KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals(-1, _player.getCurrentSongIndex());

		Load(_a, _b, _c);
		_player.playFile(0);
		MediaButton(Intent.ACTION_MEDIA_BUTTON, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertFalse(_player.isPlaying());
		MediaButton(Intent.ACTION_MEDIA_BUTTON, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(_player.isPlaying());
		MediaButton(Intent.ACTION_MEDIA_BUTTON, KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals(1, _player.getCurrentSongIndex());
		MediaButton(Intent.ACTION_MEDIA_BUTTON, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals(0, _player.getCurrentSongIndex());

		// With Bluetooth controls off, media keys are ignored and the index stays at 0.
		Host.SetPref("enable_bluetooth", false);
		MediaButton(Intent.ACTION_MEDIA_BUTTON, KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals(0, _player.getCurrentSongIndex());

		// The camera button's effect follows the `camera_button` preference. Here "1" leaves
		// playback running, "2" pauses, and "3" moves to index 1 and plays.
		Host.SetPref("camera_button", "1");
		MediaButton("android.intent.action.CAMERA_BUTTON", KeyEvent.KEYCODE_CAMERA);
		assertTrue(_player.isPlaying());
		Host.SetPref("camera_button", "2");
		MediaButton("android.intent.action.CAMERA_BUTTON", KeyEvent.KEYCODE_CAMERA);
		assertFalse(_player.isPlaying());
		Host.SetPref("camera_button", "3");
		MediaButton("android.intent.action.CAMERA_BUTTON", KeyEvent.KEYCODE_CAMERA);
		assertEquals(1, _player.getCurrentSongIndex());
		assertTrue(_player.isPlaying());
	}

	@Test
	public void HeadsetHookPresses() throws Exception
	{
		Load(_a, _b, _c);
		// Hook presses are counted and acted on only after the 500 ms delay, so a single press has
		// not yet paused when checked right away.
		_player.setWiredHeadsetDelay(500);
		_player.playFile(1);
		MediaButton(Intent.ACTION_MEDIA_BUTTON, KeyEvent.KEYCODE_HEADSETHOOK);
		assertTrue(_player.isPlaying());
		// One second later the single press has taken effect and paused playback.
		Idle(1);
		assertFalse(_player.isPlaying());

		// Two quick presses within the delay skip forward, from index 1 to index 2.
		for (int i = 0; i < 2; i++)
			MediaButton(Intent.ACTION_MEDIA_BUTTON, KeyEvent.KEYCODE_HEADSETHOOK);
		Idle(1);
		assertEquals(2, _player.getCurrentSongIndex());

		// Three quick presses go back, from index 2 to index 1.
		for (int i = 0; i < 3; i++)
			MediaButton(Intent.ACTION_MEDIA_BUTTON, KeyEvent.KEYCODE_HEADSETHOOK);
		Idle(1);
		assertEquals(1, _player.getCurrentSongIndex());

		// With wired-headset controls off, a press is ignored and playback continues.
		Host.SetPref("enable_wired_headset", false);
		MediaButton(Intent.ACTION_MEDIA_BUTTON, KeyEvent.KEYCODE_HEADSETHOOK);
		Idle(1);
		assertTrue(_player.isPlaying());
	}

	@Test
	public void UnplugAndPhoneCallsPause() throws Exception
	{
		Load(_a, _b);
		_player.playFile(0);
		// The sticky broadcast that comes on registering does not pause.
		_app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		Idle(0);
		assertTrue(_player.isPlaying());
		_app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		Idle(0);
		assertFalse(_player.isPlaying());

		// Ringing pauses playback and returning to idle resumes it. Unpausing first makes the
		// resume observable.
		_player.unpause();
		TelephonyManager telephony = (TelephonyManager) _app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		Idle(0);
		assertFalse(_player.isPlaying());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Idle(0);
		assertTrue(_player.isPlaying());
	}

	@Test
	public void ScreenOnStartsLockscreen() throws Exception
	{
		// With nothing playing, screen-on starts no activity. `getNextStartedActivity` removes
		// what it returns, so each check sees only what the latest broadcast started.
		_app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Idle(0);
		assertNull(shadowOf(_app).getNextStartedActivity());

		Load(_a);
		_player.playFile(0);
		_app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Idle(0);
		assertEquals(LockscreenActivity.class.getName(), shadowOf(_app).getNextStartedActivity().getComponent().getClassName());

		_player.pause();
		// Writing a current `lockscreen_pause_time` makes the lock screen still appear while
		// paused.
		_app.getSharedPreferences("private_prefs", Context.MODE_PRIVATE).edit().putLong("lockscreen_pause_time", System.currentTimeMillis()).commit();
		_app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Idle(0);
		assertNotNull(shadowOf(_app).getNextStartedActivity());

		// With lock controls turned off, screen-on starts nothing even though a song is loaded.
		Host.SetPref("enable_lock_controls", false);
		_app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Idle(0);
		assertNull(shadowOf(_app).getNextStartedActivity());
	}

	@Test
	public void AudiobookBookmarks() throws Exception
	{
		// Used to read stored bookmarks directly, independent of the player.
		final DatabaseAdapter db = new DatabaseAdapter(_app);
		Load(_book, _a, _c);
		_player.playFile(0);
		// Pausing after 60 s of the 40-minute book stores 55000 ms, while the toast shows the 1:00
		// position.
		Idle(60);
		_player.pause();
		// The task writes the bookmark, then shows the toast on the main thread.
		Host.WaitFor(() -> db.GetBookmarkLocation(_book) == 55000 && ShadowToast.shownToastCount() > 0);
		assertEquals("Bookmark saved at 1:00", ShadowToast.getTextOfLatestToast());
		// Switching away and back resumes the book at its stored 55000 ms.
		_player.playFile(1);
		_player.playFile(0);
		Idle(0);
		assertEquals(55000, _player.getCurrentSongProgress());

		// Short songs are not bookmarked, unless their genre is an audiobook genre.
		_player.playFile(1);
		Idle(60);
		_player.nextSong();
		// Genres in this preference are separated by "||". The genre table gives Charlie the
		// Spoken genre, which makes it bookmarkable despite its 160000 ms length.
		Host.SetPref("audiobook_genres", "Spoken||Poetry");
		_player.SetSongGenreHashTable(new long[] { _a, _c }, new String[] { "Rock", "Spoken" });
		Idle(60);
		_player.nextSong();
		Host.WaitFor(() -> db.GetBookmarkLocation(_c) == 55000);
		assertEquals(0, db.GetBookmarkLocation(_a));

		// Previous after three seconds clears the bookmark.
		_player.playFile(2);
		// Ten seconds in, previous restarts Charlie and clears its bookmark to -1.
		Idle(10);
		_player.previousSong();
		assertEquals(-1, db.GetBookmarkLocation(_c));

		// Nothing under five seconds, nor while audiobooks are off.
		Host.DrainTasks();
		db.ClearBookmarkLocation(_book);
		_player.playFile(0);
		// Three seconds is under the five-second minimum, and the next 30 s run with audiobooks
		// disabled, so no bookmark is stored.
		Idle(3);
		_player.pause();
		Host.SetPref("audiobook_enabled", false);
		_player.unpause();
		Idle(30);
		_player.pause();
		Host.DrainTasks();
		assertEquals(-1, db.GetBookmarkLocation(_book));
	}

	@Test
	public void NowPlayingListRemembered() throws Exception
	{
		// The player keeps its state in the `private_prefs` file.
		final android.content.SharedPreferences privatePrefs = _app.getSharedPreferences("private_prefs", Context.MODE_PRIVATE);
		Load(_c, _a);
		Host.DrainTasks();
		// The list is saved as media-store ids joined with ";", in play order.
		assertEquals(_c + ";" + _a, privatePrefs.getString("nowPlayingList", ""));
		_player.playFile(1);
		Idle(20);
		_player.pause();
		// Pausing saves the current index and its progress in milliseconds: 20 s gives 20000.
		assertEquals(1, privatePrefs.getInt("saved_song_index", -1));
		assertEquals(20000, privatePrefs.getInt("saved_song_progress", 0));

		// With remembering turned off, loading a new list leaves the saved string unchanged.
		Host.SetPref("remember_now_playing_list", false);
		Load(_b);
		Host.DrainTasks();
		assertEquals(_c + ";" + _a, privatePrefs.getString("nowPlayingList", ""));
	}

	@Test
	public void DestroyLetsGoOfReceiversAndPhoneListener() throws Exception
	{
		Intent command = new Intent("com.dormeria.bTunes.commandservice");
		// Counts the receivers already registered by `Host`'s service, so only the new instance's
		// change is measured.
		int receivers = shadowOf(_app).getReceiversForIntent(command).size();
		ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class).create();
		// Creating a service registers one more command receiver, and destroying it removes that
		// receiver again.
		assertEquals(receivers + 1, shadowOf(_app).getReceiversForIntent(command).size());
		controller.destroy();
		assertEquals(receivers, shadowOf(_app).getReceiversForIntent(command).size());
		// After destroy, no telephony events are being listened for.
		assertEquals(0, shadowOf((TelephonyManager) _app.getSystemService(Context.TELEPHONY_SERVICE)).getEventFlags());
	}
}
