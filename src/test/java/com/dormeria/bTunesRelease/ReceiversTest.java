/*
 * Checks broadcast receivers that act when the app may not be running. Media-button presses start
 * the main activity depending on the key, the start preferences and the phone state. A finished
 * media scan shows a toast before and after the library refresh. No `Host.Setup()` runs here, so
 * the receivers see only Robolectric's defaults and the preferences written by the tests.
 */
package com.dormeria.bTunesRelease;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest
{
	private Application _app;

	@Before
	public void SetUp()
	{
		_app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Sends a key press as an ordered broadcast and returns the activity it started, or null.
	 * Reading the started activity removes it, so each result belongs to this press alone.
	 */
	private Intent Press(int keyCode)
	{
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		_app.sendOrderedBroadcast(intent, null);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(_app).getNextStartedActivity();
	}

	@Test
	public void MediaButtonStartsApp()
	{
		// Play/pause starts the main activity with `FromBluetooth` set, the hook key also starts
		// it, and next starts nothing.
		Intent started = Press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("FromBluetooth", false));
		assertNotNull(Press(KeyEvent.KEYCODE_HEADSETHOOK));
		assertNull(Press(KeyEvent.KEYCODE_MEDIA_NEXT));

		// With both start preferences off, neither key starts the app.
		PreferenceManager.getDefaultSharedPreferences(_app).edit().putBoolean("start_on_bluetooth", false)
				.putBoolean("start_on_wired_headset", false).commit();
		assertNull(Press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		assertNull(Press(KeyEvent.KEYCODE_HEADSETHOOK));

		PreferenceManager.getDefaultSharedPreferences(_app).edit().putBoolean("start_on_wired_headset", true).commit();
		// While the phone is ringing, the hook key starts nothing even with its preference back
		// on.
		shadowOf((TelephonyManager) _app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertNull(Press(KeyEvent.KEYCODE_HEADSETHOOK));
	}

	@Test
	public void MediaScanFinishedToasts() throws Exception
	{
		// Delivered as the system delivers it, to the receivers the manifest declares for it.
		Intent finished = new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///sdcard"));
		// Calling each manifest receiver's `onReceive` directly matches how the system delivers
		// this broadcast.
		for (android.content.BroadcastReceiver receiver : shadowOf(_app).getReceiversForIntent(finished))
			receiver.onReceive(_app, finished);
		assertEquals("Refreshing bTunes Library", ShadowToast.getTextOfLatestToast());
		// The second toast appears only after the refresh's background work, so the test waits for
		// it.
		Host.WaitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("Finished refreshing bTunes Library", ShadowToast.getTextOfLatestToast());
	}
}
