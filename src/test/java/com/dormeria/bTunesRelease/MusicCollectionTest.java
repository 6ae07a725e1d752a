/*
 * Tests MusicCollection and DatabaseAdapter against four media store songs. Zulu and Alpha are
 * Ann's First, tracks 2 and 3, genre Rock; Mike is on Ben's Second with genre Spoken; Long lasts
 * an hour, has no genre and sits under /sdcard/Books. The tests check which songs the audiobook
 * and music folder preferences keep, and how albums, artists and album songs are grouped and
 * ordered. They also check that genre and playlist queries close their cursors, and that database
 * removal, clearing and a version 3 upgrade all run without a prior Open.
 */
package com.dormeria.bTunesRelease;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicCollectionTest
{
	private Context _context;

	@Before
	public void SetUp() throws Exception
	{
		_context = RuntimeEnvironment.getApplication();
		Host.Setup();
		Host.AddSong("Zulu", "Ann", "First", "Rock", 2, 200000, "/sdcard/Music/z.mp3");
		Host.AddSong("Alpha", "Ann", "First", "Rock", 3, 200000, "/sdcard/Music/a.mp3");
		Host.AddSong("Mike", "Ben", "Second", "Spoken", 1, 200000, "/sdcard/Music/m.mp3");
		Host.AddSong("Long", "Ben", "Second", "", 2, 3600000, "/sdcard/Books/l.mp3");
	}

	/**
	 * Each call builds a new collection, so preference changes made beforehand apply to that load.
	 */
	private MusicCollection Load()
	{
		MusicCollection collection = new MusicCollection(_context);
		collection.PopulateSongsFromMediaStore(null);
		return collection;
	}

	/**
	 * Joins title, album and artist per song with a trailing comma; album and artist rows give
	 * shorter strings, e.g. "FirstAnn,".
	 */
	private static String Titles(ArrayList<Song> songs)
	{
		StringBuilder titles = new StringBuilder();
		for (Song song : songs)
			titles.append(song._title).append(song._album).append(song._artist).append(",");
		return titles.toString();
	}

	@Test
	public void AudiobookFilters()
	{
		MusicCollection collection = Load();
		assertTrue(collection.IsLibraryLoaded());
		// Long is absent from the start, and Mike stays until Spoken is named as an audiobook
		// genre.
		assertEquals("AlphaFirstAnn,MikeSecondBen,ZuluFirstAnn,", Titles(collection.GetSongList()));
		PreferenceManager.getDefaultSharedPreferences(_context).edit().putString("audiobook_genres", "Spoken").commit();
		// Song 3 (Mike) gets its genre map entry by hand so that the new preference has a genre to
		// match.
		collection._songGenreHash.put(3L, collection.GetGenreBySongId(3));
		assertEquals("AlphaFirstAnn,ZuluFirstAnn,", Titles(collection.GetSongList()));
		PreferenceManager.getDefaultSharedPreferences(_context).edit().putBoolean("audiobook_song_filter", false).commit();
		// With audiobook_song_filter off, all four songs come back, Long included.
		assertEquals(4, collection.GetSongList().size());
	}

	@Test
	public void MusicFolderRule()
	{
		PreferenceManager.getDefaultSharedPreferences(_context).edit().putBoolean("music_folder_check", true)
				.putString("music_folder", "/sdcard/Books").commit();
		MusicCollection collection = Load();
		// Only songs under the chosen folder load; Long has no genre, so the genre list is empty.
		assertEquals(1, collection._songs.size());
		assertEquals("Long", collection._songs.get(0)._title);
		assertEquals(0, collection._genres.size());
	}

	@Test
	public void GroupingAndAlbumOrder()
	{
		MusicCollection collection = Load();
		assertEquals("FirstAnn,SecondBen,", Titles(collection.GetAlbumList()));
		assertEquals("Ann,Ben,", Titles(collection.GetArtistList()));
		// Album songs sort by track, Zulu (2) before Alpha (3); with _sortAlbumSongsByTrack off
		// they sort by title.
		assertEquals("ZuluFirstAnn,AlphaFirstAnn,", Titles(collection.GetSongListByAlbum("First")));
		collection._sortAlbumSongsByTrack = false;
		assertEquals("AlphaFirstAnn,ZuluFirstAnn,", Titles(collection.GetSongListByAlbum("First")));
	}

	@Test
	public void QueriesCloseTheirCursors()
	{
		// Song 2, Alpha, becomes the only member of the Mix playlist.
		Host.AddMember(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "Mix", 2);
		MusicCollection collection = Load();
		assertEquals("Spoken", collection.GetGenreBySongId(3));
		Playlist playlist = collection.GetPlaylistByName("Mix");
		playlist.PopulateSongs(_context, collection._songs);
		assertEquals("Alpha", playlist._songs.get(0)._title);
		// The media store counts open cursors, so zero shows that every query above closed its
		// cursor.
		assertEquals(0, Host._mediaStore._openCursors.get());
	}

	@Test
	public void DatabaseRemovesSongsAndClears()
	{
		Song song = new Song();
		song._id = 3;
		new DatabaseAdapter(_context).SaveBookmarkLocation(song._id, 60000);
		// A new adapter, and one that a call has opened and closed, both remove without Open().
		DatabaseAdapter db = new DatabaseAdapter(_context);
		db.RemoveSong(song);
		// RemoveSong drops the saved bookmark, which then reads back as 0.
		assertEquals(0, db.GetBookmarkLocation(song._id));
		db.SaveBookmarkLocation(song._id, 60000);
		db.RemoveSong(song);
		assertEquals(0, db.GetBookmarkLocation(song._id));

		Playlist playlist = new Playlist();
		playlist._playlistName = "Mix";
		// Deleting a playlist that was never saved must complete without an exception.
		db.DeletePlaylist(playlist);
		db.SaveBookmarkLocation(song._id, 60000);
		long start = System.currentTimeMillis();
		// ClearDatabase must return within two seconds and drop the saved bookmarks.
		db.ClearDatabase();
		assertTrue(System.currentTimeMillis() - start < 2000);
		assertEquals(0, db.GetBookmarkLocation(song._id));
	}

	@Test
	public void PlaylistTablesAfterUpgradeFromVersion3()
	{
		// Builds a version 3 database with only Songs and Now_Playing_List; DeletePlaylist must
		// then run against the upgraded schema without an exception.
		_context.getDatabasePath("bTunesDb").getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(_context.getDatabasePath("bTunesDb"), null);
		old.execSQL("CREATE TABLE Songs (_id INTEGER PRIMARY KEY, downloaded_album_art INTEGER NOT NULL DEFAULT 0, "
				+ "album_art_size INTEGER, album_art_id VARCHAR(50), bookmark_location TEXT)");
		old.execSQL("CREATE TABLE Now_Playing_List (_id INTEGER PRIMARY KEY, display_order INTEGER)");
		old.setVersion(3);
		old.close();
		Playlist playlist = new Playlist();
		playlist._playlistName = "Mix";
		new DatabaseAdapter(_context).DeletePlaylist(playlist);
	}
}
