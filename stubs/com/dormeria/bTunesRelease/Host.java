/*
 * PlayerService was created once above and its onBind got an empty Intent, so every bindService
 * receives this same binder; Android would run onCreate and onBind itself on the first bind and
 * pass onBind the intent the caller bound with.
 */
package com.dormeria.bTunesRelease;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's glue that the tests and StartApp share, standing in for what Android itself does:
 * registers the media store stand-in, hands PlayerService's real binder to bindService, gives
 * MediaPlayer each song's duration as media info, and points Last.fm at its stand-in.
 */
public final class Host
{
	public static MediaStoreProvider _mediaStore;
	public static PlayerService _playerService;

	public static void Setup() throws Exception
	{
		// Tasks that an earlier test left running finish first.
		DrainTasks();
		Util._nowPlayingList.clear();
		Util._albumArtCache.clear();
		Util._musicCollection = null;
		// Album art downloads go to the Last.fm stand-in, never outside this machine.
		LastFmServer.Start();
		Application app = RuntimeEnvironment.getApplication();
		// The app targets SDK 10, where Android reloads a settings file on each lookup while the file
		// is missing, and a reload still running can undo a later commit. The files exist from the start.
		PreferenceManager.getDefaultSharedPreferences(app).edit().commit();
		app.getSharedPreferences(Util._privatePrefsName, Context.MODE_PRIVATE).edit().commit();
		_mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		_playerService = Robolectric.buildService(PlayerService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
				_playerService.onBind(new Intent()));
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
		{
			// The duration comes from the song's media store row, with no preparation delay, so
			// the file at the path need not exist, whereas a real MediaPlayer reads it from the
			// file; a path with no row gives null.
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource)
			{
				// Every song the media store holds is known by its path.
				android.database.Cursor c = _mediaStore.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						new String[] { "_data", "duration" }, null, null, null);
				try
				{
					while (c.moveToNext())
						if (DataSource.toDataSource(c.getString(0)).equals(dataSource))
							return new ShadowMediaPlayer.MediaInfo(c.getInt(1), 0);
					return null;
				}
				finally
				{
					c.close();
				}
			}
		});
	}

	/**
	 * Adds a song to the media store and returns its id.
	 */
	public static long AddSong(String title, String artist, String album, String genre, int track, long duration, String path)
	{
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("artist", artist);
		values.put("album", album);
		values.put("track", track);
		values.put("duration", duration);
		values.put("_data", path);
		long songId = ContentUris.parseId(resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));
		if (!genre.equals(""))
			AddMember(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, genre, songId);
		return songId;
	}

	/**
	 * Adds the song to the named genre or playlist, which is made when it is new.
	 */
	public static void AddMember(Uri listUri, String name, long songId)
	{
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		android.database.Cursor c = resolver.query(listUri, new String[] { "_id" }, "name=?", new String[] { name }, null);
		long listId;
		if (c.moveToFirst())
			listId = c.getLong(0);
		else
		{
			ContentValues values = new ContentValues();
			values.put("name", name);
			listId = ContentUris.parseId(resolver.insert(listUri, values));
		}
		c.close();
		Uri membersUri = listUri.buildUpon().appendPath(Long.toString(listId)).appendPath("members").build();
		android.database.Cursor members = resolver.query(membersUri, new String[] { "_id" }, null, null, null);
		ContentValues member = new ContentValues();
		member.put("audio_id", songId);
		member.put("play_order", members.getCount());
		members.close();
		resolver.insert(membersUri, member);
	}

	/**
	 * Sets a user setting, as the preferences screen would.
	 */
	public static void SetPref(String key, Object value)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value).commit();
		else
			editor.putString(key, (String) value).commit();
	}

	/**
	 * Reads a library file: a song a line (title|artist|album|genre|track|duration ms|path), and
	 * playlists as "playlist|name|title|title...". Blank lines and lines starting with # are skipped.
	 */
	public static void LoadLibrary(String path) throws Exception
	{
		HashMap<String, Long> songIds = new HashMap<String, Long>();
		BufferedReader reader = new BufferedReader(new FileReader(path));
		String line;
		while ((line = reader.readLine()) != null)
		{
			String[] fields = line.split("\\|");
			if (line.trim().equals("") || line.startsWith("#"))
				continue;
			if (fields[0].equals("playlist"))
			{
				for (int i = 2; i < fields.length; i++)
					AddMember(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, fields[1], songIds.get(fields[i]));
			}
			else
				songIds.put(fields[0], AddSong(fields[0], fields[1], fields[2], fields[3], Integer.parseInt(fields[4]),
						Long.parseLong(fields[5]), fields[6]));
		}
		reader.close();
	}

	/**
	 * Waits until the background tasks started so far have run: AsyncTask runs them in order.
	 */
	public static void DrainTasks() throws Exception
	{
		final boolean[] done = { false };
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable()
		{
			public void run()
			{
				done[0] = true;
			}
		});
		WaitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return done[0];
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds, while background tasks go on; fails after
	 * ten seconds.
	 */
	public static void WaitFor(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in time");
			Thread.sleep(10);
		}
	}
}
