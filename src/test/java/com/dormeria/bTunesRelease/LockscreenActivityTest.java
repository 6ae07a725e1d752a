/*
 * Drives LockscreenActivity against the bound player service, with three queued songs and the
 * second one playing. It checks the clock, date and song text, and how buttons, keys, the now
 * playing list and touch gestures steer playback. SetUp builds the queue before creating the
 * activity and waits for the list adapter, so every test starts with a loaded list and "Bravo"
 * current. Click idles the main looper after each click so posted work has run before assertions.
 * Touch sends events at a fixed y of 100, so only x and timing vary.
 */
package com.dormeria.bTunesRelease;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockscreenActivityTest
{
	private LockscreenActivity _activity;
	private PlayerServiceInterface _player;

	@Before
	public void SetUp() throws Exception
	{
		Host.Setup();
		int[] ids = new int[3];
		String[] titles = { "Alpha", "Bravo", "Charlie" };
		for (int i = 0; i < 3; i++)
			ids[i] = (int) Host.AddSong(titles[i], "Artist " + i, "Album " + i, "", 1, 200000, "/sdcard/Music/" + i + ".mp3");
		_player = PlayerServiceInterface.Stub.asInterface(Host._playerService.onBind(new Intent()));
		_player.SetNowPlayingListBySongIds(ids, false, true);
		_player.playFile(1);
		_activity = Robolectric.buildActivity(LockscreenActivity.class).setup().get();
		// The service connection loads the now playing list in the background.
		final ListView list = (ListView) _activity.findViewById(R.id.ListViewNowPlayingList);
		Host.WaitFor(() -> list.getAdapter() != null);
	}

	private String Text(int viewId)
	{
		return ((TextView) _activity.findViewById(viewId)).getText().toString();
	}

	private void Click(int viewId)
	{
		_activity.findViewById(viewId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void Touch(int action, long downTime, long eventTime, float x)
	{
		_activity.findViewById(R.id.ImageViewAlbumArt).dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, action, x, 100, 0));
	}

	@Test
	public void ClockDateAndSong() throws Exception
	{
		Calendar now = Calendar.getInstance();
		// Clock must be 12-hour without a leading zero. The AM/PM marker and date are expected in
		// Chinese forms: 上午 or 下午, 星期 plus a weekday numeral, a Chinese month numeral followed by
		// 月, then the plain day of month.
		assertTrue(Text(R.id.TextViewClock).matches("(1[0-2]|[1-9]):[0-5][0-9]"));
		assertEquals(now.get(Calendar.AM_PM) == 0 ? "上午" : "下午", Text(R.id.TextViewAmPm));
		assertTrue(Text(R.id.TextViewDate).matches("星期[日一二三四五六], [一二三四五六七八九十]+月 " + now.get(Calendar.DAY_OF_MONTH)));
		assertEquals("Artist 1", Text(R.id.TextViewArtist));
		assertEquals("Bravo", Text(R.id.TextViewTitle));
	}

	@Test
	public void ButtonsControlTheService() throws Exception
	{
		Click(R.id.ImageButtonPause);
		assertFalse(_player.isPlaying());
		// Pausing from the lockscreen stores a positive lockscreen_pause_time in private_prefs;
		// UnlockFinishes shows unlocking resets it to 0.
		assertTrue(_activity.getSharedPreferences("private_prefs", Context.MODE_PRIVATE).getLong("lockscreen_pause_time", 0) > 0);
		// Next while paused plays, so the pause button then pauses again.
		Click(R.id.ImageButtonNext);
		assertEquals("Charlie", _player.getCurrentTitle());
		Click(R.id.ImageButtonPause);
		assertFalse(_player.isPlaying());
		Click(R.id.ImageButtonPause);
		assertTrue(_player.isPlaying());
		Click(R.id.ImageButtonPrevious);
		assertEquals("Bravo", _player.getCurrentTitle());
		// Two seconds of looper time let delayed updates run, and the title must still read Bravo.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("Bravo", Text(R.id.TextViewTitle));

		// So does the camera button set to next.
		Host.SetPref("camera_button", "3");
		// Pauses first, so the camera key is tried from the paused state, where it must both
		// advance and resume playback.
		Click(R.id.ImageButtonPause);
		_activity.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		assertEquals("Charlie", _player.getCurrentTitle());
		Click(R.id.ImageButtonPause);
		assertFalse(_player.isPlaying());
	}

	@Test
	public void NowPlayingListOpensAndPlays() throws Exception
	{
		ListView list = (ListView) _activity.findViewById(R.id.ListViewNowPlayingList);
		Click(R.id.ImageButtonLaunchPlayer);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(3, list.getAdapter().getCount());
		// Row 1 is Bravo, the song made current in SetUp.
		assertTrue(((NowPlayingItemRow) list.getAdapter().getItem(1))._isPlaying);
		// Back closes the open list instead of finishing the activity.
		_activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.INVISIBLE, list.getVisibility());
		assertFalse(_activity.isFinishing());

		Click(R.id.ImageButtonLaunchPlayer);
		// With default prefs, choosing a row plays it and hides the list; once
		// now_playing_switch_screen is false, the list stays visible after a choice.
		list.performItemClick(null, 2, 0);
		assertEquals("Charlie", _player.getCurrentTitle());
		assertEquals(View.INVISIBLE, list.getVisibility());
		PreferenceManager.getDefaultSharedPreferences(_activity).edit().putBoolean("now_playing_switch_screen", false).commit();
		Click(R.id.ImageButtonLaunchPlayer);
		list.performItemClick(null, 0, 0);
		assertEquals("Alpha", _player.getCurrentTitle());
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	@Test
	public void DoubleTapAndSwipe() throws Exception
	{
		long t = SystemClock.uptimeMillis();
		// Two taps 200 ms apart at the same x form a double tap; pause is asserted before the
		// second up, so the toggle happens on the second down.
		Touch(MotionEvent.ACTION_DOWN, t, t, 200);
		Touch(MotionEvent.ACTION_UP, t, t + 50, 200);
		Touch(MotionEvent.ACTION_DOWN, t + 200, t + 200, 200);
		assertFalse(_player.isPlaying());
		Touch(MotionEvent.ACTION_UP, t + 200, t + 250, 200);

		t += 1000;
		// A 250 px leftward drag over 200 ms moves from Bravo to Charlie and restarts playback
		// that the double tap paused.
		Touch(MotionEvent.ACTION_DOWN, t, t, 300);
		Touch(MotionEvent.ACTION_MOVE, t, t + 100, 100);
		Touch(MotionEvent.ACTION_MOVE, t, t + 150, 50);
		Touch(MotionEvent.ACTION_UP, t, t + 200, 50);
		assertEquals("Charlie", _player.getCurrentTitle());
		assertTrue(_player.isPlaying());

		t += 1000;
		// A rightward drag acts on the move itself, with no up event: 250 px to the right returns
		// to Bravo.
		Touch(MotionEvent.ACTION_DOWN, t, t, 50);
		Touch(MotionEvent.ACTION_MOVE, t, t + 100, 300);
		assertEquals("Bravo", _player.getCurrentTitle());
	}

	@Test
	public void UnlockFinishes() throws Exception
	{
		// Seeds a non-zero pause time so that the reset to 0 can be seen.
		_activity.getSharedPreferences("private_prefs", Context.MODE_PRIVATE).edit().putLong("lockscreen_pause_time", 123).commit();
		long t = SystemClock.uptimeMillis();
		// A single down on the lock button is enough to finish the activity.
		_activity.findViewById(R.id.ImageButtonLockscreen).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(_activity.isFinishing());
		assertEquals(0, _activity.getSharedPreferences("private_prefs", Context.MODE_PRIVATE).getLong("lockscreen_pause_time", -1));
	}
}
