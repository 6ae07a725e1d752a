/*
 * Checks search and voice search. `SearchActivity` is built against songs in the fake media store,
 * and its list adapter is inspected. `VoiceSearchActivity` is checked for the recogniser request
 * it starts, for surviving a recreate without asking twice, for passing the recogniser's result
 * back, and for its fallback when no recogniser exists.
 */
package com.dormeria.bTunesRelease;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest
{
	@Before
	public void SetUp() throws Exception
	{
		Host.Setup();
	}

	@Test
	public void SearchListsUpToTenSongs()
	{
		for (int i = 0; i < 3; i++)
			Host.AddSong("Song " + i, "Artist", "Album", "", i, 1000, "/sdcard/Music/" + i + ".mp3");
		// An `ACTION_SEARCH` intent with no query lists all three songs.
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, new Intent(Intent.ACTION_SEARCH)).setup().get();
		assertEquals(3, activity.getListAdapter().getCount());
		for (int i = 3; i < 12; i++)
			Host.AddSong("Song " + i, "Artist", "Album", "", i, 1000, "/sdcard/Music/" + i + ".mp3");
		// After twelve songs, the list stops at ten and begins with "Song 0".
		activity = Robolectric.buildActivity(SearchActivity.class, new Intent(Intent.ACTION_SEARCH)).setup().get();
		assertEquals(10, activity.getListAdapter().getCount());
		assertEquals("Song 0", ((MusicItemRow) activity.getListAdapter().getItem(0))._value);
		// Any action other than search sets no list adapter.
		activity = Robolectric.buildActivity(SearchActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
		assertNull(activity.getListAdapter());
	}

	@Test
	public void VoiceSearchHandsResultBack() throws Exception
	{
		ActivityController<VoiceSearchActivity> controller = Robolectric.buildActivity(VoiceSearchActivity.class).setup();
		final ShadowActivity first = shadowOf(controller.get());
		// The recogniser is requested after the activity is set up, so the test waits for the
		// request.
		Host.WaitFor(() -> first.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = first.getNextStartedActivityForResult();
		// Turned while the recogniser is open, it waits for the same one.
		VoiceSearchActivity activity = controller.recreate().get();
		ShadowActivity shadow = shadowOf(activity);
		Host.DrainTasks();
		assertNull(shadow.peekNextStartedActivityForResult());
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
		assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, started.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
		assertEquals("bTunes Voice Command", started.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
		Intent data = new Intent().putExtra(RecognizerIntent.EXTRA_RESULTS, new java.util.ArrayList<String>(java.util.Arrays.asList("play")));
		// A good result finishes the activity with `RESULT_OK` and passes the same data intent
		// back.
		shadow.receiveResult(started.intent, Activity.RESULT_OK, data);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertSame(data, shadow.getResultIntent());
	}

	@Test
	public void VoiceSearchWithoutRecogniser() throws Exception
	{
		// Makes starting an activity that nothing resolves fail, as on a device without a
		// recogniser.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		final VoiceSearchActivity activity = Robolectric.buildActivity(VoiceSearchActivity.class).setup().get();
		// The activity shows a toast and finishes, which may happen after setup, so the test waits
		// for both.
		Host.WaitFor(() -> activity.isFinishing() && ShadowToast.shownToastCount() > 0);
		assertEquals("Voice Recognition software not found", ShadowToast.getTextOfLatestToast());
	}
}
