/*
 * Checks playlist files and their matching to library songs. `Read` writes text to a cache file
 * and parses it into `_songReferences`. `SyncPlaylistSongs` turns those references into `_songs`
 * from a given song list, and `WritePlaylistFile` writes `_songs` out. The last test reads
 * playlist membership from the fake media store through `MusicCollection` instead of from a file.
 */
package com.dormeria.bTunesRelease;

import static org.junit.Assert.*;

import android.provider.MediaStore;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * Builds a bare `Song`. Every song is 185999 ms long, which the writer is seen to round down
	 * to 185 s.
	 */
	private static Song NewSong(long id, String title, String path)
	{
		Song song = new Song();
		song._id = id;
		song._title = title;
		song._filePath = path;
		song._songLength = 185999;
		return song;
	}

	/**
	 * Relative references in the file resolve against the directory of `_filePath`, so the file
	 * lives in the cache directory.
	 */
	private static Playlist Read(String name, String text, Playlist.PlaylistType type) throws Exception
	{
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
		Playlist playlist = new Playlist();
		playlist._filePath = file.getPath();
		playlist.ReadPlaylistFile(type);
		return playlist;
	}

	@Test
	public void ReadsM3UAndPLS() throws Exception
	{
		// `#` lines and blank lines are skipped, and the relative path "sub/b.mp3" is kept as
		// written.
		Playlist m3u = Read("a.m3u", "#EXTM3U\n#EXTINF:185,Alpha\n/sdcard/Music/a.mp3\n\nsub/b.mp3\n", Playlist.PlaylistType.M3U);
		assertEquals(2, m3u._songReferences.size());
		assertEquals("/sdcard/Music/a.mp3", m3u._songReferences.get(0)._filePath);
		assertEquals("sub/b.mp3", m3u._songReferences.get(1)._filePath);

		// File and Title keys match regardless of case ("file3", "TITLE3"), and NumberOfEntries
		// creates no reference.
		Playlist pls = Read("b.pls", "[playlist]\nFile1=/sdcard/a.mp3\nTitle1=Alpha\nFile2=/sdcard/b.mp3\nfile3=/sdcard/c.mp3\nTITLE3=Charlie\nNumberOfEntries=3\n",
				Playlist.PlaylistType.PLS);
		// A File line with no Title line is still a reference.
		assertEquals(3, pls._songReferences.size());
		assertEquals("/sdcard/b.mp3", pls._songReferences.get(1)._filePath);
		assertEquals("/sdcard/c.mp3", pls._songReferences.get(2)._filePath);
		assertEquals("Charlie", pls._songReferences.get(2)._title);
	}

	@Test
	public void ReferencesMatchSongs() throws Exception
	{
		// Canonical form, so the expected path of Bravo matches the playlist's resolved relative
		// reference.
		File dir = RuntimeEnvironment.getApplication().getCacheDir().getCanonicalFile();
		Playlist playlist = Read("c.m3u", "/sdcard/Music/a.mp3\nsub/b.mp3\n../gone.mp3\n/sdcard/Music/a.mp3\n/storage/Music/c.mp3\n",
				Playlist.PlaylistType.M3U);
		ArrayList<Song> songs = new ArrayList<Song>();
		songs.add(NewSong(1, "Alpha", "/sdcard/Music/a.mp3"));
		songs.add(NewSong(2, "Bravo", dir.getPath() + "/sub/b.mp3"));
		songs.add(NewSong(3, "Charlie", "/storage/Music/c.mp3"));
		// The references resolve as Alpha, Bravo through the playlist directory, nothing for
		// "../gone.mp3", Alpha again and Charlie. Unmatched references are dropped and duplicates
		// kept, giving four songs.
		playlist.SyncPlaylistSongs(songs);
		assertEquals(4, playlist._songs.size());
		assertEquals("Bravo", playlist._songs.get(1)._title);
		assertEquals("Alpha", playlist._songs.get(2)._title);
		assertEquals("Charlie", playlist._songs.get(3)._title);
	}

	@Test
	public void WrittenPLSReadsBack() throws Exception
	{
		Playlist playlist = new Playlist();
		playlist._filePath = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mix.pls").getPath();
		playlist._songs.add(NewSong(1, "Alpha", "/sdcard/a.mp3"));
		// A song with an empty path is not written, so Charlie becomes entry 2 and NumberOfEntries
		// is 2.
		playlist._songs.add(NewSong(2, "No Path", ""));
		playlist._songs.add(NewSong(3, "Charlie", "/sdcard/c.mp3"));
		playlist.WritePlaylistFile();
		String text = new String(java.nio.file.Files.readAllBytes(new File(playlist._filePath).toPath()));
		// Length is written in whole seconds: 185999 ms gives 185.
		assertTrue(text.contains("File2=/sdcard/c.mp3") && text.contains("Length1=185") && text.contains("NumberOfEntries=2"));
		playlist.ReadPlaylistFile(Playlist.PlaylistType.PLS);
		assertEquals(2, playlist._songReferences.size());
		assertEquals("Charlie", playlist._songReferences.get(1)._title);
	}

	@Test
	public void PopulateSongsInPlayOrder() throws Exception
	{
		Host.Setup();
		long a = Host.AddSong("Alpha", "X", "Y", "", 1, 1000, "/sdcard/a.mp3");
		long b = Host.AddSong("Bravo", "X", "Y", "", 2, 1000, "/sdcard/b.mp3");
		// Members are added Bravo first, so the playlist's order comes from membership, not from
		// the track numbers 1 and 2.
		Host.AddMember(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "Mix", b);
		Host.AddMember(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "Mix", a);
		MusicCollection collection = new MusicCollection(RuntimeEnvironment.getApplication());
		collection.PopulateSongsFromMediaStore(null);
		Playlist playlist = collection.GetPlaylistByName("Mix");
		playlist.PopulateSongs(RuntimeEnvironment.getApplication(), collection._songs);
		assertEquals(2, playlist._songs.size());
		assertEquals("Bravo", playlist._songs.get(0)._title);
		assertEquals("Alpha", playlist._songs.get(1)._title);
	}
}
