/*
 * Exercises the preferences activity. `Click` fires a preference's click listener and returns the
 * dialog it opened, and tests then press the dialog's buttons or list items and check files, the
 * database and shared preferences. `Host.Setup()` runs before the activity is built so the
 * activity sees the prepared fake media store.
 */
package com.dormeria.bTunesRelease;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
	private Preferences _activity;

	@Before
	public void SetUp() throws Exception
	{
		Host.Setup();
		_activity = Robolectric.buildActivity(Preferences.class).setup().get();
	}

	/**
	 * Calls the listener directly rather than clicking a view. Idling lets any posted dialog
	 * appear before the latest one is read.
	 */
	private AlertDialog Click(String key)
	{
		Preference preference = _activity.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void VersionAndTips()
	{
		// The version summary is expected to be "1.0".
		assertEquals("1.0", _activity.findPreference("current_version").getSummary());
		AlertDialog tips = Click("wired_headset_tips");
		assertTrue(tips.isShowing());
		assertEquals("小贴士", shadowOf(tips).getTitle());
	}

	@Test
	public void ClearDownloadedArtwork() throws Exception
	{
		// The artwork file is named by the song's album-art id plus ".png" in the external storage
		// directory, matching the database row marked as downloaded.
		File dir = new File(Util.GetExternalStorageDirectoryPath(_activity));
		File art = new File(dir, "abc.png");
		art.createNewFile();
		Song song = new Song();
		song._id = 7;
		song._downloadedAlbumArt = true;
		song._albumArtId = "abc";
		java.util.ArrayList<Song> songs = new java.util.ArrayList<Song>();
		songs.add(song);
		DatabaseAdapter db = new DatabaseAdapter(_activity);
		db.UpdateAlbumArtwork(songs);

		AlertDialog dialog = Click("clear_all_downloaded_artwork");
		// Confirming deletes the file after background work, resets the song's row to not
		// downloaded with an empty art id, and sets `artwork_cleared`.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.DrainTasks();
		assertFalse(art.exists());
		Song stored = new Song();
		stored._id = 7;
		db.Open();
		db.LoadSongAlbumArtworkVals(stored);
		db.Close();
		assertFalse(stored._downloadedAlbumArt);
		assertEquals("", stored._albumArtId);
		assertTrue(_activity.getSharedPreferences("private_prefs", Context.MODE_PRIVATE).getBoolean("artwork_cleared", false));
	}

	@Test
	public void AudiobookGenresChooser() throws Exception
	{
		Host.AddSong("A", "X", "Y", "Rock", 1, 1000, "/sdcard/Music/a.mp3");
		Host.AddSong("B", "X", "Y", "Talk", 1, 1000, "/sdcard/Music/b.mp3");
		Host.AddSong("C", "X", "Y", "Books", 1, 1000, "/sdcard/Books/c.mp3");
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity);
		// With the music-folder check on, only songs under /sdcard/Music count, so the Books genre
		// of /sdcard/Books/c.mp3 is not offered.
		prefs.edit().putString("audiobook_genres", "Talk").putBoolean("music_folder_check", true).putString("music_folder", "/sdcard/Music").commit();

		AlertDialog dialog = Click("audiobook_genres");
		ListView list = dialog.getListView();
		// Two genres are listed, Rock first, and Talk is pre-checked because it is already in
		// `audiobook_genres`.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Rock", list.getAdapter().getItem(0));
		assertTrue(list.isItemChecked(1));
		// Building the list leaves no fake media-store cursor open.
		assertEquals(0, Host._mediaStore._openCursors.get());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Checking Rock and confirming appends it after the existing genre, joined by "||".
		assertEquals("Talk||Rock", prefs.getString("audiobook_genres", ""));
	}
}
