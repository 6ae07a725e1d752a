/*
 * Exercises how album artwork is found and stored under Robolectric. Util.GetAlbumArtwork is
 * checked for the order in which it picks a folder image, a media store album art row and the tag
 * embedded in the MP3. The lockscreen path is checked for downloading a cover from LastFmServer
 * and recording it for every song of the album. LastFmService is checked for the sequence of
 * requests it sends. Each source image is a square of a different size, so the returned bitmap's
 * width alone tells which source won.
 */
package com.dormeria.bTunesRelease;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.jaudiotagger.tag.images.Artwork;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlbumArtTest
{
	private Application _app;
	/**
	 * Started per test; tests register albums and tracks on it and read back the request URLs it
	 * recorded in _requests.
	 */
	private LastFmServer _lastFm;

	@Before
	public void SetUp() throws Exception
	{
		_app = RuntimeEnvironment.getApplication();
		Host.Setup();
		_lastFm = LastFmServer.Start();
	}

	/**
	 * Encodes a blank square with the given side in the given ImageIO format; the side is the
	 * marker the tests read back as bitmap width, e.g. 30 for the folder image, 40 for the album
	 * art row, 50 for the tag.
	 */
	private static byte[] Image(int size, String format) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), format, out);
		return out.toByteArray();
	}

	/**
	 * Creates missing parent directories first, so callers can write into fresh paths such as
	 * Music/Ann/First, and returns the same file so calls can be chained.
	 */
	private static File Write(File file, byte[] data) throws Exception
	{
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	/**
	 * A file of silent MPEG-1 Layer III frames, 128 kbit/s at 44.1 kHz, that jaudiotagger can tag.
	 */
	private static File Mp3(File file) throws Exception
	{
		// Twenty frames of 417 bytes each; only the first four bytes of every frame are set and
		// the rest stay zero, so a header sits at each frame boundary.
		byte[] data = new byte[417 * 20];
		for (int i = 0; i < data.length; i += 417)
		{
			data[i] = (byte) 0xFF;
			data[i + 1] = (byte) 0xFB;
			data[i + 2] = (byte) 0x90;
			data[i + 3] = (byte) 0x64;
		}
		return Write(file, data);
	}

	@Test
	public void ArtworkSourcesInOrder() throws Exception
	{
		// Song, folder image and tag all live in one album directory, so the folder lookup finds
		// Folder.JPG beside 01.mp3.
		File dir = new File(Environment.getExternalStorageDirectory(), "Music/Ann/First");
		File song = Mp3(new File(dir, "01.mp3"));
		AudioFile audioFile = AudioFileIO.read(song);
		Artwork artwork = ArtworkFactory.getNew();
		artwork.setBinaryData(Image(50, "png"));
		artwork.setMimeType("image/png");
		// The 50 px PNG is written into the file's tag and committed to disk before the song is
		// registered.
		audioFile.getTagOrCreateAndSetDefault().setField(artwork);
		audioFile.commit();
		Host.AddSong("Alpha", "Ann", "First", "", 1, 200000, song.getPath());
		ContentValues art = new ContentValues();
		art.put("album_id", 1);
		// The album art row points at album_id 1, the id this test expects the first added song's
		// album to carry.
		art.put("_data", Write(new File(_app.getCacheDir(), "cover.png"), Image(40, "png")).getPath());
		_app.getContentResolver().insert(android.net.Uri.parse("content://media/external/audio/albumart"), art);
		// Upper-case name and extension: the 30 px result below can only come from this file, so
		// the lookup has to find it as written.
		File folder = Write(new File(dir, "Folder.JPG"), Image(30, "jpg"));
		Host.SetPref("use_album_art_library_finder", true);

		// Priority traced by width: folder image (30) beats the album art row (40), which beats
		// the embedded tag (50); the 480 limit is above every size and the widths come back
		// unchanged.
		assertEquals(30, Util.GetAlbumArtwork(song.getPath(), "First", _app, 480).getWidth());
		folder.delete();
		assertEquals(40, Util.GetAlbumArtwork(song.getPath(), "First", _app, 480).getWidth());
		// Passing "Other" as the album makes the album art row miss, so the tag's 50 px image is
		// used; with use_album_art_library_finder off the same call returns null.
		assertEquals(50, Util.GetAlbumArtwork(song.getPath(), "Other", _app, 480).getWidth());
		Host.SetPref("use_album_art_library_finder", false);
		assertNull(Util.GetAlbumArtwork(song.getPath(), "Other", _app, 480));
	}

	@Test
	public void LockscreenDownloadsSavesAndMarksAlbum() throws Exception
	{
		long alpha = Host.AddSong("Alpha", "Ann", "First", "", 1, 200000, "/sdcard/Music/a.mp3");
		long beta = Host.AddSong("Beta", "Ann", "First", "", 2, 200000, "/sdcard/Music/b.mp3");
		_lastFm.AddAlbum("Ann", "First", 0x336699);
		Host.SetPref("album_art_size", "3");
		// Util._musicCollection is static shared state; loading it here lets the player and the
		// lockscreen resolve the song ids added above.
		Util._musicCollection = new MusicCollection(_app);
		Util._musicCollection.PopulateSongsFromMediaStore(null);
		PlayerServiceInterface player = PlayerServiceInterface.Stub.asInterface(Host._playerService.onBind(new Intent()));
		// Both songs share artist and album, so the single download has to mark both rows, as the
		// loop below checks.
		player.SetNowPlayingListBySongIds(new int[] { (int) alpha, (int) beta }, false, true);
		player.playFile(0);

		final LockscreenActivity activity = Robolectric.buildActivity(LockscreenActivity.class).setup().get();
		final ImageView art = (ImageView) activity.findViewById(R.id.ImageViewAlbumArt);
		// The placeholder shows until the medium cover (64 px) has come.
		Host.WaitFor(() -> ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth() == 64);

		Song song = Util._musicCollection.FindSongBySongId(alpha);
		// The cover is saved as <albumArtId>.png in the directory
		// Util.GetExternalStorageDirectoryPath returns.
		assertTrue(new File(Util.GetExternalStorageDirectoryPath(_app), song._albumArtId + ".png").exists());
		DatabaseAdapter db = new DatabaseAdapter(_app);
		db.Open();
		// Beta was never shown, yet its stored row must carry the same flag and id as Alpha: the
		// album is marked, not just the song on screen.
		for (long songId : new long[] { alpha, beta })
		{
			Song stored = new Song();
			stored._id = songId;
			db.LoadSongAlbumArtworkVals(stored);
			assertTrue(stored._downloadedAlbumArt);
			assertEquals(song._albumArtId, stored._albumArtId);
		}
		db.Close();
	}

	@Test
	public void LastFmRetries() throws Exception
	{
		Song live = new Song();
		live._artist = "Ann";
		live._album = "Hits (Live)";
		live._title = "Opener";
		_lastFm.AddAlbum("Ann", "Hits (Live)", 0x993333);
		// Three requests for the live album: album.getinfo with the name cut before the
		// parenthesis ("Hits+", the trailing space encoded), then track.getinfo, then
		// album.getinfo with the full encoded name, which matches the registered album and gives
		// the 300 px extralarge image.
		assertEquals(300, LastFmService.GetAlbumArt(live, LastFmService.AlbumArtSize.extralarge).getWidth());
		assertEquals(3, _lastFm._requests.size());
		assertTrue(_lastFm._requests.get(0).contains("method=album.getinfo") && _lastFm._requests.get(0).endsWith("album=Hits+"));
		assertTrue(_lastFm._requests.get(1).contains("method=track.getinfo"));
		assertTrue(_lastFm._requests.get(2).endsWith("album=Hits+%28Live%29"));

		Song single = new Song();
		single._artist = "Ben";
		single._album = "Unknown";
		single._title = "Single";
		_lastFm.AddAlbum("Ben", "Singles", 0x339933);
		_lastFm.AddTrack("Ben", "Single", "Singles");
		// Album "Unknown" is not registered, so the cover is reached through the track, which
		// names "Singles"; this costs two more requests (3 to 5) and gives the 34 px small image.
		assertEquals(34, LastFmService.GetAlbumArt(single, LastFmService.AlbumArtSize.small).getWidth());
		assertEquals(5, _lastFm._requests.size());

		single._artist = "";
		// With an empty artist nothing is sent: the request count stays at 5 and the result is
		// null.
		assertNull(LastFmService.GetAlbumArt(single, LastFmService.AlbumArtSize.small));
		assertEquals(5, _lastFm._requests.size());
	}
}
