/*
 * Static helper used across the player for shared state and common chores. It holds the music
 * collection, the now-playing list, a lazily created database adapter and a small album-art cache.
 * It converts repeat modes and album-art sizes to and from stored integers, and flattens songs
 * into string lists and back. Album art is found through a folder image, the media store or the
 * file's embedded tag, resized to the window width and cached; it can also be saved as PNG under
 * the app's external storage folder, and that id is copied to the rest of the album. The rest
 * reads default preferences, with fallbacks, and saves or restores playback position in a private
 * preferences file.
 */
package com.dormeria.bTunesRelease;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;

public final class Util
{
	public static MusicCollection _musicCollection;
	/**
	 * Width bound used by GetEmbeddedArtworkFromCacheOrDisk when it resizes art found on a cache
	 * miss; 480 until something assigns it.
	 */
	public static int _windowWidth = 480;
	/**
	 * Created on the first DatabaseAdapter call and reused afterwards, so only the first caller's
	 * context is passed to the constructor.
	 */
	private static DatabaseAdapter _dbAdapter;
	/**
	 * Collection file kept in the folder from GetExternalStorageDirectoryPath;
	 * DeleteMusicCollectionFromDisk removes it there.
	 */
	private static final String _musicCollectionFileName = "bTunesMusicCollection.gtu";
	/**
	 * Preferences file for the saved song index, saved progress and the stored now-playing list,
	 * kept apart from the default preferences.
	 */
	public static final String _privatePrefsName = "private_prefs";

	/**
	 * When UpdateAlbumArtCache is the only writer, the cache holds at most one entry, because a
	 * miss clears it before adding.
	 */
	public static ArrayList<AlbumArtCacheItem> _albumArtCache = new ArrayList<AlbumArtCacheItem>();
	public static ArrayList<Song> _nowPlayingList = new ArrayList<Song>();  

	/**
	 * Lazy single instance: the first call builds the adapter, and later calls return it whatever
	 * context they pass.
	 */
	public static DatabaseAdapter DatabaseAdapter(Context context)
	{
		if(_dbAdapter == null)
			_dbAdapter = new DatabaseAdapter(context);
		return _dbAdapter;
	}

	public static String FormatTimeLength(long milliseconds) {
		// The cast binds to milliseconds before the division. For example, 185000 ms gives 185 s
		// and "3:05". Seconds are padded to two digits, but minutes are not.
		int intSeconds = (int) milliseconds / 1000;
		String minutes = Long.toString(intSeconds / 60);
		String seconds = Long.toString(intSeconds % 60);
		return minutes + ":" + ((seconds.length()) < 2 ? "0" + seconds : seconds);
	}

	/**
	 * Stored codes are 0, 1 and 2; null or any other value gives -1, which GetRepeatModeEnum turns
	 * back into NoRepeat.
	 */
	public static int GetRepeatModeInt(PlayerService.RepeatMode repeatMode)
	{
		if(repeatMode == PlayerService.RepeatMode.NoRepeat)
			return 0;
		if(repeatMode == PlayerService.RepeatMode.RepeatSong)
			return 1;
		if(repeatMode == PlayerService.RepeatMode.RepeatAll)
			return 2;

		return -1;
	}
	
	/**
	 * Inverse of GetRepeatModeInt; any code outside 0 to 2, including -1, falls back to NoRepeat
	 * rather than failing.
	 */
	public static PlayerService.RepeatMode GetRepeatModeEnum(int x)
	{
		if(x == 0)
			return PlayerService.RepeatMode.NoRepeat;
		if(x == 1)
			return PlayerService.RepeatMode.RepeatSong;
		if(x == 2)
			return PlayerService.RepeatMode.RepeatAll;

		return PlayerService.RepeatMode.NoRepeat;
	}
	
	/**
	 * Codes run from 1 for small to 4 for extralarge, and any other code gives extralarge. This is
	 * the reverse of the preference codes read by GetAlbumArtSizePref, where "1" means extralarge.
	 */
	public static LastFmService.AlbumArtSize GetAlbumArtSizeFromInt(int x)
	{
		LastFmService.AlbumArtSize returnVal;
		switch (x) {
			case 1:
				returnVal = LastFmService.AlbumArtSize.small;
				break;
			case 2:
				returnVal = LastFmService.AlbumArtSize.medium;
				break;
			case 3:
				returnVal = LastFmService.AlbumArtSize.large;
				break;
			case 4: 
				returnVal = LastFmService.AlbumArtSize.extralarge;
				break;
			default:
				returnVal = LastFmService.AlbumArtSize.extralarge;
		}	
		
		return returnVal;
	}
	
	/**
	 * Inverse of GetAlbumArtSizeFromInt; null maps to 4, so a song with no size reads back as
	 * extralarge.
	 */
	public static int GetAlbumArtSizeFromValue(LastFmService.AlbumArtSize albumArtSize)
	{
		if(albumArtSize == LastFmService.AlbumArtSize.small)
			return 1;
		if(albumArtSize == LastFmService.AlbumArtSize.medium)
			return 2;
		if(albumArtSize == LastFmService.AlbumArtSize.large)
			return 3;
		if(albumArtSize == LastFmService.AlbumArtSize.extralarge)
			return 4;
		
		return 4;
	}

//	Song data is stored in a string list
//	Each song takes twelve entries like album, artist, filepath
	public static void PopulateNowPlayingListFromStringList(ArrayList<String> musicStringArray, ArrayList<Song> songList) {
		// Clears the target first, so the list is replaced rather than appended to.
		songList.clear();
		
		// Each record is 12 entries in the order GetMusicStringList writes them; for example, 24
		// entries give songs at i = 0 and i = 12. If the size is not a multiple of 12, the last
		// partial record throws IndexOutOfBoundsException after the earlier songs were already
		// added. A non-numeric numeric field throws NumberFormatException.
		for (int i = 0; i < musicStringArray.size(); i+=12) {
			Song currentSong = new Song();
			currentSong._album = musicStringArray.get(i);
			currentSong._artist = musicStringArray.get(i+1);
			currentSong._filePath = musicStringArray.get(i+2);
			currentSong._genre = musicStringArray.get(i+3);
			currentSong._title = musicStringArray.get(i+4);
			currentSong._songLength = Long.parseLong(musicStringArray.get(i+5));
			currentSong._id = Long.parseLong(musicStringArray.get(i+6));
			// parseBoolean is lenient: any text other than a case-insensitive "true", including
			// null, gives false.
			currentSong._downloadedAlbumArt = Boolean.parseBoolean(musicStringArray.get(i+7));
			currentSong._albumArtId = musicStringArray.get(i+8);
			// The stored integer is a size code, decoded through GetAlbumArtSizeFromInt, so
			// unknown codes become extralarge.
			currentSong._albumArtSize = GetAlbumArtSizeFromInt(Integer.parseInt(musicStringArray.get(i+9)));
			currentSong._trackNumber = Integer.parseInt(musicStringArray.get(i+10));
			currentSong._bookmarkLocation = Integer.parseInt(musicStringArray.get(i+11));

			songList.add(currentSong);
		}
	}

	/**
	 * Writes 12 strings per song, in the order PopulateNowPlayingListFromStringList reads them
	 * back; null string fields are stored as null entries.
	 */
	public static ArrayList<String> GetMusicStringList(ArrayList<Song> songList)
	{
		ArrayList<String> musicStringArray = new ArrayList<String>();
		for (int i = 0; i < songList.size(); i++) {
			// Only a null song element can throw here, and it throws on the first field access
			// before anything is added, so the empty catch skips it and every written record stays
			// 12 entries long.
			try {
				Song currentSong = songList.get(i);

				musicStringArray.add(currentSong._album);
				musicStringArray.add(currentSong._artist);
				musicStringArray.add(currentSong._filePath);
				musicStringArray.add(currentSong._genre);
				musicStringArray.add(currentSong._title);
				musicStringArray.add(Long.toString(currentSong._songLength));
				musicStringArray.add(Long.valueOf(currentSong._id).toString());
				musicStringArray.add(Boolean.toString(currentSong._downloadedAlbumArt));
				musicStringArray.add(currentSong._albumArtId);
				musicStringArray.add(Integer.valueOf(GetAlbumArtSizeFromValue(currentSong._albumArtSize)).toString());
				musicStringArray.add(Integer.valueOf(currentSong._trackNumber).toString());
				musicStringArray.add(Integer.valueOf(currentSong._bookmarkLocation).toString());
			} catch (Exception e) {

			}
		}
		return musicStringArray;
	}

	/**
	 * Has an empty body, so calls do nothing with the trace or context.
	 */
	public static final void LogMessage(String stackTrace, Context context) {
	}

    	/**
    	 * Returns null for a malformed URL, any connection or read failure, or data that
    	 * BitmapFactory cannot decode.
    	 */
    	public static final Bitmap GetImageFromUrl(String url)
    	{
    		URL myFileUrl = null;          
    		 try {
    		      myFileUrl= new URL(url);
    		 } catch (Exception e) {
    			 	e.printStackTrace();
    			 	return null;
    		}
    		 
    		 
    		Bitmap bmImg = null;
    		try {
    		      // The cast only holds for http or https URLs; another scheme throws
    		      // ClassCastException, which the catch below turns into a null result.
    		      HttpURLConnection conn= (HttpURLConnection)myFileUrl.openConnection();
    		      conn.setDoInput(true);
    		      conn.connect();
    		      InputStream is = conn.getInputStream();
    		      bmImg = BitmapFactory.decodeStream(is);
    		      is.close();
    		      conn.disconnect();
    		} catch (Exception e) {
   			 	e.printStackTrace();   		      
    		}
    		return bmImg;
    	}
	    	
	/**
	 * Fits the bitmap in two passes that keep the aspect ratio: first to windowWidth, then to a
	 * height of 600. For example, 500x2000 with width 480 scales by 0.96 to 480x1920, then by
	 * 600/1920 = 0.3125 to 150x600. A bitmap already within both limits is returned as the same
	 * object.
	 */
	public static Bitmap ResizeAlbumArt(Bitmap albumArt, int windowWidth)
	{
		Bitmap resized = null;
		try {
			int maxWidth = windowWidth;
			int maxHeight = 600;

			int width = albumArt.getWidth();
			int height = albumArt.getHeight();
			if (width > maxWidth) {
				float scale = (float) maxWidth / width;
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				// Scales with filtering, then crops the scaled copy to the truncated width*scale
				// by height*scale. For example, 1000x800 at 0.48 ends at exactly 480x384.
				resized = Bitmap.createBitmap(albumArt, 0, 0, width, height, matrix, true);
				resized = Bitmap.createBitmap(resized, 0, 0, Float.valueOf(width * scale).intValue(), Float
						.valueOf(
								height *
								scale).intValue());
			} else{
				resized = albumArt;
			}

			// Dimensions are read again because the width pass may already have shrunk the image,
			// and the height check must use the new size.
			width = resized.getWidth();
			height = resized.getHeight();

			if (height > maxHeight) {
				float scale = (float) maxHeight / height;
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				resized = Bitmap.createBitmap(resized, 0, 0, width, height, matrix, true);
				resized = Bitmap.createBitmap(resized, 0, 0, Float.valueOf(width * scale).intValue(), Float
						.valueOf(
								height *
								scale).intValue());
			}
		} catch (Exception e) {
			// Any failure gives null; a null albumArt, for example, throws on getWidth and lands
			// here.
			resized = null;
		}  
		
		return resized;
	}


	/**
	 * Reads <albumArtId>.png from the app storage folder; decodeFile returns null when the file is
	 * missing or unreadable, so null means no saved art.
	 */
	public static Bitmap GetAlbumArtFromDisk(Context context, String albumArtId)
	{
		Bitmap albumArt = null;
		try {
			String filename = albumArtId + ".png";
			String albumArtFilePath = GetExternalStorageDirectoryPath(context) + "/" + filename;
			albumArt = BitmapFactory.decodeFile(albumArtFilePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return albumArt;
	}
	
    /**
     * Tries sources in order: a folder image beside the song, then media store album art looked up
     * by album title, then, only if the alternate-reader preference is on, artwork embedded in the
     * file's tag. A found image is passed through ResizeAlbumArt. Every failure path ends in null.
     */
    public static Bitmap GetAlbumArtwork(final String songPath, String album ,Context context,
			int windowWidth) {
		try {
			File songFile = new File(songPath);
	
			// The match ignores case, so "Folder.JPG" is accepted; listFiles returns null when the
			// parent is not a readable directory, and the NullPointerException is caught below.
			File[] files = songFile.getParentFile().listFiles(new FilenameFilter() {
	
				@Override
				public boolean accept(File dir, String filename) {
					String fn = filename.toLowerCase();
					return
							(fn.equals("folder.jpg") || fn.equals("folder.jpeg") || fn
									.equals("folder.png"));
	
				}
			});
	
			// Exactly one match is required; a folder holding both folder.jpg and folder.png uses
			// neither and falls through to the media store.
			if (files.length == 1) {
				// If the folder image fails to decode, ResizeAlbumArt returns null and the other
				// sources are not tried.
				Bitmap image = BitmapFactory.decodeFile(files[0].getAbsolutePath());
				return ResizeAlbumArt(image, windowWidth);
			} else {
				
				// Stays -1 when no album row has this exact title; the first matching row wins, so
				// different albums with the same title share one id.
				int albumId = -1;
				ContentResolver crThumb = context.getContentResolver();
				Cursor albumCursor = crThumb.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Audio.Albums._ID },
						MediaStore.Audio.Albums.ALBUM + "=?",
						new String[] { album }, null);
				
				if (albumCursor != null && albumCursor.moveToNext())
					albumId = (int) albumCursor.getLong(0);
				if (albumCursor != null)
					albumCursor.close();
				
				// Its result decides whether the tag-reading fallback runs.
				Bitmap image =
						UtilStockMusic.getArtwork(context, -1L, albumId);
				if (image != null)
					return ResizeAlbumArt(image, windowWidth);
				else if (Util.GetAlternateAlbumArtReaderPref(context))
				{
					// A file with no tag or no artwork makes getTag or getFirstArtwork yield null;
					// the dereference throws and the general catch returns null.
					AudioFile af = AudioFileIO.read(new File(songPath));
					byte[] bitmapBytes = af.getTag().getFirstArtwork().getBinaryData();
					Bitmap bitmapArt =
							BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
					
					if (bitmapArt != null)
						return ResizeAlbumArt(bitmapArt, windowWidth);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }	
		return null;
	}

	/**
	 * Replaces null in seven string fields with "", so later equals and compare calls on them
	 * cannot throw. _albumArtId is not one of them.
	 */
	public static void CheckSongFields(Song song) {
		if (song._artist == null)
			song._artist = "";
		if (song._title == null)
			song._title = "";
		if (song._album == null)
			song._album = "";
		if (song._filePath == null)
			song._filePath = "";
		if (song._albumKey == null)
			song._albumKey = "";
		if (song._artistKey == null)
			song._artistKey = "";
		if (song._genre == null)
			song._genre = "";
	}

	/**
	 * The path is taken relative to the app storage folder; the boolean from delete is ignored, so
	 * a missing file is not reported.
	 */
	public static final void DeleteAlbumArtFile(String imageFilePath, Context context) {

		File file = new File(GetExternalStorageDirectoryPath(context) + "/" + imageFilePath);

		file.delete();
	}

	public static final void DeleteAllAlbumArtFiles(Context context) {
		File f = new File(GetExternalStorageDirectoryPath(context));
		// Matches ".png" anywhere in the name, so "x.png.bak" is deleted too; listFiles gives null
		// when the folder cannot be listed, which the check below handles.
		File[] files = f.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.contains(".png");
			}
		});

		if (files == null)
			return;

		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}

	}

	/**
	 * Removes the collection file and then every file whose name ends in ".png", ignoring case.
	 * This is stricter than DeleteAllAlbumArtFiles, which matches ".png" anywhere in the name.
	 */
	public static final void DeleteMusicCollectionFromDisk(Context context) {

		try {
			File file =
					new File(GetExternalStorageDirectoryPath(context) + "/" + _musicCollectionFileName);
			file.delete();

			File f = new File(GetExternalStorageDirectoryPath(context));
			File[] files = f.listFiles(new FileFilter() {
				public boolean accept(File pathName) {
					String x = pathName.getName();
					return
							x.substring(x.length() - 4, x.length()).toLowerCase().equals(".png");
				}
			});

			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					files[i].delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds <external storage>/data/<package> and calls mkdirs every time; its result is ignored,
	 * so the path is returned even if the folder could not be created.
	 */
	public static final String GetExternalStorageDirectoryPath(Context context) {
		File file =
				new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/" +
						context.getPackageName());
		file.mkdirs();

		return file.getAbsolutePath();
	}

	/**
	 * Same folder rule as GetExternalStorageDirectoryPath, with a Playlists subfolder.
	 */
	public static final String GetPlaylistDirectoryPath(Context context) {
		File file =
				new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/" +
						context.getPackageName() + "/Playlists");
		file.mkdirs();

		return file.getAbsolutePath();
	}

	/**
	 * Does nothing and returns false when the save_album_art preference is off; otherwise writes
	 * the bitmap as <albumArtId>.png and then shares that id with the album. Returns false if the
	 * file cannot be opened or written.
	 */
	public static final boolean SaveAlbumArtToDisk(Context context, final Bitmap albumArt,
			Song song, MusicCollection musicCollection) {
		boolean success = false;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (prefs.getBoolean("save_album_art", true)) {
				// A song without an id gets a fresh 32-character hex id from GetNewGuid, which
				// then names the file.
				if (song._albumArtId.equals(""))
					song._albumArtId = Util.GetNewGuid();

				final String path =
						Util.GetExternalStorageDirectoryPath(context) + "/" + song._albumArtId +
								".png";
				FileOutputStream fOut = new FileOutputStream(path);

				BufferedOutputStream bout = new BufferedOutputStream(fOut);
				// Compresses straight into fOut rather than through bout; closing bout also closes
				// fOut. PNG is lossless, so the quality value of 100 has no effect.
				albumArt.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				bout.flush();

				bout.close();
				// Runs only after the file is written, so other songs never point at an id whose
				// file was not saved.
				SyncAlbumArtId(song, musicCollection);
				success = true;
			}
		} catch (FileNotFoundException e) {
			success = false;
			e.printStackTrace();
		} catch (IOException e) {
			success = false;
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * Gives every song of the same album that is not yet flagged this song's art id, and sets its
	 * flag; songs already flagged keep their own art. An empty album title is skipped, so untitled
	 * songs are not grouped together.
	 */
	private static final void SyncAlbumArtId(Song song, MusicCollection musicCollection) {
		if (!song._album.equals("")) {
			ArrayList<Song> songList = musicCollection.GetSongListByAlbum(song._album);
			for (int i = 0; i < songList.size(); i++) {
				Song currentSong = songList.get(i);
				if (currentSong._downloadedAlbumArt != true) {
					currentSong._albumArtId = song._albumArtId;
					currentSong._downloadedAlbumArt = true;
				}
			}
		}
	}

	/**
	 * Preference codes run the opposite way to GetAlbumArtSizeFromInt: "1" gives extralarge and
	 * "4" gives small. A non-numeric value throws NumberFormatException, since nothing here
	 * catches it.
	 */
	public static final LastFmService.AlbumArtSize GetAlbumArtSizePref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int pref = Integer.parseInt(prefs.getString("album_art_size", "1"));

		LastFmService.AlbumArtSize size;
		switch (pref) {
			case 1:
				size = LastFmService.AlbumArtSize.extralarge;
				break;
			case 2:
				size = LastFmService.AlbumArtSize.large;
				break;
			case 3:
				size = LastFmService.AlbumArtSize.medium;
				break;
			case 4:
				size = LastFmService.AlbumArtSize.small;
				break;
			default:
				size = LastFmService.AlbumArtSize.extralarge;
		}

		return size;
	}

	public static final boolean GetAudiobookEnabledPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("audiobook_enabled", true);
	}

	public static final boolean GetAudiobookTimeFilterPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("audiobook_time_filter", true);
	}

	public static final long GetAudiobookTimeLengthPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Converts minutes to milliseconds; the default "30" gives 30 * 60 * 1000 = 1,800,000 ms.
		// A non-numeric value throws.
		return Long.parseLong(prefs.getString("audiobook_length", "30")) * 60 * 1000;
	}

	/**
	 * Genres are stored as one string joined by "||"; "Audiobook||Speech" gives two entries, and
	 * an empty preference gives a zero-length array.
	 */
	public static final String[] GetAudiobookGenresPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String pref = prefs.getString("audiobook_genres", "");
		String[] values = new String[0];

		if (!pref.equals(""))
			values = pref.split("\\|\\|");

		return values;
	}

	public static final boolean GetAudiobookSongFilterPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("audiobook_song_filter", true);
	}

	public static final boolean GetAudiobookAutoBookmarkPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("audiobook_auto_bookmark", true);
	}

	public static final boolean GetAudiobookConfirmBookmarkResetPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("audiobook_reset_confirm", true);
	}

	public static final boolean GetAudiobookBookmarkNotifyPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("audiobook_bookmark_notify", true);
	}

	/**
	 * Converts seconds to milliseconds; the default "5" gives 5000. An unparsable value gives 0,
	 * not the default.
	 */
	public static final int GetAudiobookBookmarkRecallPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int recall = 0;
		try {
			recall = Integer.parseInt(prefs.getString("audiobook_recall", "5")) * 1000;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return recall;
	}

	public static final boolean GetAllowPlaylistDuplicatesPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("allow_playlist_duplicates", false);
	}

	public static final boolean GetDownloadAlbumArtPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("download_album_art", true);
	}

	public static final boolean GetOverrideEmbeddedArtPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("override_embedded_art", true);
	}

	public static final boolean GetScrobbleSLSPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("scrobble_to_lastfm", true);
	}

	public static final boolean GetBluetoothPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("enable_bluetooth", true);
	}

	/**
	 * An unparsable value leaves the 500 default.
	 */
	public static final int GetWiredHeadsetDelayPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int retVal = 500;

		try {
			retVal = Integer.parseInt(prefs.getString("wired_headset_delay", "500"));
		} catch (Exception e) {}

		return retVal;
	}

	/**
	 * Both an unparsable value and an out-of-range code end as NoRepeat.
	 */
	public static final PlayerService.RepeatMode GetDefaultRepeatModePref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		PlayerService.RepeatMode retVal = PlayerService.RepeatMode.NoRepeat;
		
		try {
			retVal = GetRepeatModeEnum(Integer.parseInt(prefs.getString("default_repeat_mode", "0")));
		} catch (Exception e) {}

		return retVal;
	}
	
	public static final boolean GetWiredHeadsetPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("enable_wired_headset", true);
	}

	public static final boolean GetWiredHeadsetAutoStartPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("start_on_wired_headset", true);
	}

	public static final boolean GetAlternateAlbumArtReaderPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("use_album_art_library_finder", false);
	}

	public static final boolean GetRememberNowPlayingPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("remember_now_playing_list", true);
	}

	public static final boolean GetBluetoothAutoStartPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("start_on_bluetooth", true);
	}

	public static final boolean GetLongPressExitPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("long_press_back_exit", true);
	}

	public static final boolean GetEnableLockscreenControlsPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("enable_lock_controls", true);
	}

	public static final boolean GetMuteVoiceCommandPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("mute_on_voice_command", true);
	}

	public static final boolean GetOverrideBackKeyPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("use_back_key", true);
	}

	public static final boolean GetNowPlayingSwitchScreenPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("now_playing_switch_screen", true);
	}

	/**
	 * A UUID string is 36 characters, so removing its four hyphens leaves 32 hex characters, safe
	 * for use as a file name.
	 */
	public static final String GetNewGuid() {
		String guid = UUID.randomUUID().toString();
		guid = guid.replace("-", "");

		return guid;
	}

	public static final boolean GetMusicFolderCheckPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("music_folder_check", false);
	}

	public static final String GetMusicFolderPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("music_folder", "");
	}

	public static final boolean GetSearchCurrentTabsPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("search_current_tab", false);
	}

	public static final boolean GetSendErrorEmailPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("send_error_email", true);
	}

	public static final boolean GetAlwaysShowItemTypePref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("always_show_item_type", false);
	}

	public static final boolean GetNoAlbumArtNotifyPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("no_album_art_notify", true);
	}

	public static final boolean GetAlbumArtGesturePref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("album_art_gestures", true);
	}

	public static final boolean GetActiveDownloadPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("active_download", true);
	}

	public static final boolean GetFastScrollMusicListPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("fast_scroll_music_list", true);
	}

	public static final boolean GetFastScrollNowPlayingPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("fast_scroll_now_playing", true);
	}

	public static final boolean GetSortAlbumByTrackPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("sort_album_by_track", true);
	}
	
	public static final boolean GetForcePortraitModePref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("force_portrait", false);
	}

	public static final boolean GetGroupByAlbumPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("group_by_album", true);
	}
	
	/**
	 * Ignores preferences and always returns true.
	 */
	public static final boolean GetAutoUnpausePref(Context context) {
		return true;
	}

	/**
	 * Parsing is not guarded, so a non-numeric value throws NumberFormatException.
	 */
	public static final int GetCameraButtonPref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(prefs.getString("camera_button", "1"));
	}
	
	/**
	 * Maps codes 1 to 5 to tab tags; any other number gives "playlists", but a non-numeric value
	 * throws.
	 */
	public static final String GetDefaultTabPref(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int prefValue =  Integer.parseInt(prefs.getString("default_tab", "1"));
		
		String returnVal = "";
		
		switch (prefValue) {
		case 1:
			returnVal = "playlists";
			break;
		case 2:
			returnVal = "artists";
			break;
		case 3:
			returnVal = "songs";
			break;
		case 4:
			returnVal = "albums";
			break;
		case 5:
			returnVal = "genres";
			break;
		default:
			returnVal = "playlists";
		}
		
		return returnVal;
	}
	
	/**
	 * Reports true when reading the state throws; otherwise true only for MEDIA_MOUNTED, so a
	 * read-only mount counts as not mounted.
	 */
	public static final boolean IsSdCardMounted() {
		boolean returnVal = true;
		try
		{
		 returnVal = (Environment.getExternalStorageState()
			       .equals(Environment.MEDIA_MOUNTED));
		} catch(Exception e) { }
		
		return returnVal;
	}

	/**
	 * Renders the full printStackTrace output, including causes, into a string; closing a
	 * StringWriter has no effect, but the IOException it declares must still be caught.
	 */
	public static String GetStackTrace(Throwable throwable) {
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		throwable.printStackTrace(printWriter);
		String result = writer.toString();
		try {
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * commit writes synchronously; GetCurrentSongIndex reads this key back.
	 */
	public static void SaveCurrentSongIndex(Context context, int songArrayIndex)
	{
		SharedPreferences prefs = context.getSharedPreferences(_privatePrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("saved_song_index", songArrayIndex);
		editor.commit();
	}
	
	/**
	 * Read back by GetCurrentSavedTrackProgress.
	 */
	public static void SaveCurrentSongProgress(Context context, int progressInMilliseconds)
	{
		SharedPreferences prefs = context.getSharedPreferences(_privatePrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("saved_song_progress", progressInMilliseconds);
		editor.commit();		
	}
	
	/**
	 * Parses the ";"-separated integers under "nowPlayingList". When the key is absent, the ""
	 * default splits into one empty element and parseInt throws NumberFormatException, so callers
	 * need a stored list or a catch.
	 */
	public static int[] GetNowPlayingList(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(_privatePrefsName, Context.MODE_PRIVATE);
		String[] list = prefs.getString("nowPlayingList", "").split(";");
		
		int[] nowPlayingList = new int[list.length];
		for(int i = 0; i < list.length; i++)
		{
			nowPlayingList[i] = Integer.parseInt(list[i]);
		}
		
		return nowPlayingList;
	}

	public static int GetCurrentSongIndex(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(_privatePrefsName, Context.MODE_PRIVATE);
		// -1 means no index has been saved yet.
		int currentSongIndex = prefs.getInt("saved_song_index", -1);
		return currentSongIndex;
	}

	public static int GetCurrentSavedTrackProgress(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(_privatePrefsName, Context.MODE_PRIVATE);
		// 0 means no progress saved, so playback starts from the beginning.
		int currentSongProgress = prefs.getInt("saved_song_progress", 0); 
		return currentSongProgress;
	}

	/**
	 * Searches the cache by song id and skips null items; on a miss it loads art through
	 * GetAlbumArtwork bounded by _windowWidth. A loaded result is not put in the cache;
	 * UpdateAlbumArtCache does that separately.
	 */
	public static Bitmap GetEmbeddedArtworkFromCacheOrDisk(Context context, Song song)
	{
		Bitmap albumArt = null;
		boolean artworkFoundInCache = false;
		
		for(int i = 0; i < Util._albumArtCache.size(); i++)
		{
			AlbumArtCacheItem item = Util._albumArtCache.get(i);
			
			if(item != null && song != null && item._songId == song._id)
			{
				albumArt = Util._albumArtCache.get(i)._artwork;
				artworkFoundInCache = true;
				break;
			}
		}
			
		if(!artworkFoundInCache)
			albumArt = Util.GetAlbumArtwork(song._filePath, song._album, context, _windowWidth);

		return albumArt;
	}

	/**
	 * Returns the first entry with this id, or null when the cache has none.
	 */
	public static Bitmap GetAlbumArtFromCache(long songId)
	{
		for(int i = 0; i < Util._albumArtCache.size(); i++)
		{
			if( Util._albumArtCache.get(i)._songId == songId)
				return Util._albumArtCache.get(i)._artwork;
		}
		
		return null;
	}
	
	/**
	 * On a hit at index i, the i entries before it are dropped so it becomes the head; the
	 * albumArt argument is not stored then, so the cached bitmap is kept. On a miss, the cache is
	 * cleared and holds only the new entry. For example, [A, B, C] updated for B becomes [B, C].
	 */
	public static void UpdateAlbumArtCache(Song song, Bitmap albumArt)
	{
		boolean artworkInCacheAlready = false;
		
		for(int i = 0; i < Util._albumArtCache.size(); i++)
		{
			if(Util._albumArtCache.get(i)._songId == song._id)
			{
				artworkInCacheAlready = true;
				// Removes index 0 i times because each removal shifts the rest left; that drops
				// exactly the entries before the hit.
				for(int x = 0; x < i ; x++)
				{
					try
					{
						Util._albumArtCache.remove(0);				
					}catch(Exception e){}
				}
				
				break;
			}	
		}
		
		if(artworkInCacheAlready == false)
		{
			Util._albumArtCache.clear();
			Util._albumArtCache.add(new AlbumArtCacheItem(albumArt, song._id));
		}
	}
}
