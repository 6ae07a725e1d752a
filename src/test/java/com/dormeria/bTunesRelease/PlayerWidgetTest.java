/*
 * Checks the home-screen widget and the three services its buttons start. The widget is created
 * through Robolectric's app-widget shadow, and its layout is read back after the player or
 * `onUpdate` changes it. `SaveList` writes a remembered list into `private_prefs` so the widget
 * and the pause service can restore it without a live player. `Press` starts a button's service
 * directly, with or without the `extra_id` the widget puts on its intents.
 */
package com.dormeria.bTunesRelease;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerWidgetTest
{
	private Application _app;
	/**
	 * Binder proxy to `Host`'s player service. The widget services act on the same instance.
	 */
	private PlayerServiceInterface _player;
	private long _a, _b, _c;

	@Before
	public void SetUp() throws Exception
	{
		_app = RuntimeEnvironment.getApplication();
		Host.Setup();
		_a = Host.AddSong("Alpha", "Ann", "First", "", 1, 200000, "/sdcard/Music/a.mp3");
		_b = Host.AddSong("Bravo", "Ben", "Second", "", 1, 180000, "/sdcard/Music/b.mp3");
		_c = Host.AddSong("Charlie", "Cy", "Third", "", 1, 160000, "/sdcard/Music/c.mp3");
		_player = PlayerServiceInterface.Stub.asInterface(Host._playerService.onBind(new Intent()));
	}

	/**
	 * Saves Alpha, Bravo and Charlie as the remembered list, with index 1 (Bravo) and progress
	 * 42000 ms, in the form the player itself writes.
	 */
	private void SaveList()
	{
		_app.getSharedPreferences("private_prefs", Context.MODE_PRIVATE).edit().putString("nowPlayingList", _a + ";" + _b + ";" + _c)
				.putInt("saved_song_index", 1).putInt("saved_song_progress", 42000).commit();
	}

	/**
	 * Creates the service with the given intent and delivers one start command, then idles the
	 * looper so the service's work is done before the caller asserts.
	 */
	private void Press(Class<? extends android.app.Service> serviceClass, boolean withExtraId)
	{
		Intent intent = new Intent(_app, serviceClass);
		if (withExtraId)
			intent.putExtra("extra_id", Util.GetNewGuid());
		Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void UpdateShowsLaunchButtonThenControls()
	{
		AppWidgetManager manager = AppWidgetManager.getInstance(_app);
		int widgetId = shadowOf(manager).createWidget(PlayerWidget.class, R.layout.widget_layout);
		View widget = shadowOf(manager).getViewFor(widgetId);
		// With no saved list, the widget shows only the launch button and hides the controls.
		assertEquals(View.VISIBLE, widget.findViewById(R.id.ImageButtonWidgetBtunes).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.LinearLayoutWidgetControlsHorizontal).getVisibility());
		widget.findViewById(R.id.ImageButtonWidgetBtunes).performClick();
		Intent launch = shadowOf(_app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		// The launch intent carries an `extra_id` like the control intents.
		assertTrue(launch.hasExtra("extra_id"));

		SaveList();
		// Once a list is saved, an update swaps the launch button for the control frame.
		new PlayerWidget().onUpdate(_app, manager, new int[] { widgetId });
		widget = shadowOf(manager).getViewFor(widgetId);
		assertEquals(View.GONE, widget.findViewById(R.id.ImageButtonWidgetBtunes).getVisibility());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.FrameLayoutWigetControls).getVisibility());
		// Each button, in order, starts the service at the same position in `services`, and every
		// intent carries `extra_id`.
		int[] buttons = { R.id.ImageButtonWidgetPrevious, R.id.ImageButtonWidgetPause, R.id.ImageButtonWidgetNext };
		Class<?>[] services = { UpdateServicePrevious.class, UpdateServicePause.class, UpdateServiceNext.class };
		for (int i = 0; i < buttons.length; i++)
		{
			widget.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(_app).getNextStartedService();
			assertEquals(services[i].getName(), started.getComponent().getClassName());
			assertTrue(started.hasExtra("extra_id"));
		}
		widget.findViewById(R.id.ImageButtonWidgetLaunchPlayer).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(_app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void PlayingSongShowsOnWidget() throws Exception
	{
		AppWidgetManager manager = AppWidgetManager.getInstance(_app);
		int widgetId = shadowOf(manager).createWidget(PlayerWidget.class, R.layout.widget_layout);
		// Setting a list and playing updates the widget without any `onUpdate` call.
		_player.SetNowPlayingListBySongIds(new int[] { (int) _a, (int) _b }, false, true);
		_player.playFile(1);
		View widget = shadowOf(manager).getViewFor(widgetId);
		assertEquals(View.GONE, widget.findViewById(R.id.ImageButtonWidgetBtunes).getVisibility());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.LinearLayoutWidgetControlsHorizontal).getVisibility());
		assertEquals("Bravo", ((TextView) widget.findViewById(R.id.TextViewWidgetTitle)).getText().toString());
		assertEquals("Ben", ((TextView) widget.findViewById(R.id.TextViewWidgetArtist)).getText().toString());
		_player.pause();
		ImageView pause = (ImageView) shadowOf(manager).getViewFor(widgetId).findViewById(R.id.ImageButtonWidgetPause);
		// While paused, the pause button shows the play drawable, checked through the resource it
		// was created from.
		assertEquals(R.drawable.play_button_style, shadowOf(pause.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void PauseRestoresSavedListAndToggles() throws Exception
	{
		// No list is loaded in the player, so the first pause press restores the saved one: three
		// songs, Bravo at 42000 ms, playing. The second press pauses it.
		SaveList();
		Press(UpdateServicePause.class, true);
		assertEquals(3, _player.getNowPlayingSongCount());
		assertEquals("Bravo", _player.getCurrentTitle());
		assertEquals(42000, _player.getCurrentSongProgress());
		assertTrue(_player.isPlaying());
		Press(UpdateServicePause.class, true);
		assertFalse(_player.isPlaying());
	}

	@Test
	public void NextAndPreviousActOnLiveList() throws Exception
	{
		// With a live list, next and previous move through it instead of restoring the saved one.
		_player.SetNowPlayingListBySongIds(new int[] { (int) _a, (int) _b, (int) _c }, false, true);
		_player.playFile(0);
		Press(UpdateServiceNext.class, true);
		assertEquals("Bravo", _player.getCurrentTitle());
		Press(UpdateServicePrevious.class, true);
		assertEquals("Alpha", _player.getCurrentTitle());
		// A press without `extra_id` leaves the song unchanged.
		Press(UpdateServiceNext.class, false);
		assertEquals("Alpha", _player.getCurrentTitle());
	}
}
