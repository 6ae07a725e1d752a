/*
 * Stores per-song bookmark positions and album art download state, the saved now-playing order and
 * playlists in a local SQLite database. Most public methods open the writable database into the
 * shared _db handle, do their work and close the helper again, so callers need not open it first.
 * LoadSongAlbumArtworkVals reads through whatever handle an earlier Open left in _db. Writes that
 * may clash with another thread first wait in CheckDbLock, which also reopens the handle, and many
 * then retry their statement up to five times, a second apart.
 */
package com.dormeria.bTunesRelease;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DatabaseAdapter extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "bTunesDb";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and the new version on
	 * the next open.
	 */
	private static final int DATABASE_VERSION = 4;
	private SQLiteDatabase _db;
	private final Context _context;
	/**
	 * Milliseconds slept between retries and lock checks; five tries wait about five seconds at
	 * most.
	 */
	private final long _threadSleepTime = 1000;
	
	public DatabaseAdapter(final Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		_context = context;
	}
	
	@Override
	public void onCreate(final SQLiteDatabase db)
	{

		// Runs only when no database file exists and builds all four tables at the current schema;
		// a failing statement skips the tables after it, and the error is only logged.
		try
		{
			db.execSQL(SONGS_CREATE);
			db.execSQL(NOW_PLAYING_LIST_CREATE);
			db.execSQL(PLAYLISTS_CREATE);
			db.execSQL(PLAYLIST_SONGS_CREATE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
	{
		// The branches chain rather than exclude. From version 1 to 4 the first block rebuilds
		// Songs and Now_Playing_List and the last block then adds Playlists and Playlist_Songs;
		// from 2 it adds Now_Playing_List and then the playlist tables; from 3 only the playlist
		// tables. A failed statement skips the rest and is only logged.
		try
		{
			//Upgrading from version 1 drops the old tables and recreates Songs and Now_Playing_List
			if (oldVersion == 1 && newVersion > 1)
			{
				db.execSQL("drop table songs;");
				db.execSQL("drop table playlist_songs;");
				db.execSQL("drop table playlists;");
				db.execSQL(SONGS_CREATE);
				db.execSQL(NOW_PLAYING_LIST_CREATE);
			}
			else if (oldVersion == 2 && newVersion > 2)
			{
				db.execSQL(NOW_PLAYING_LIST_CREATE);
			}
			// Version 4 makes the playlist tables that DeletePlaylist and ClearDatabase empty.
			if (oldVersion < 4 && newVersion > 3)
			{
				db.execSQL(PLAYLISTS_CREATE);
				db.execSQL(PLAYLIST_SONGS_CREATE);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Songs holds only app-side columns keyed by song id; bookmark_location is TEXT so that an
	 * empty string can mark a cleared bookmark, and album_art_size is read back with getInt and
	 * converted through Util.
	 */
	private static final String SONGS_CREATE = "CREATE TABLE Songs ( " +
		"		_id INTEGER PRIMARY KEY, " +
		"      downloaded_album_art INTEGER NOT NULL DEFAULT \"0\" , " +
		"       album_art_size INTEGER, " +
		"       album_art_id VARCHAR(50), " +
		"       bookmark_location TEXT " +
		");";
	
	/**
	 * One row per queued song: _id is the song id, so a song can appear only once, and
	 * display_order is its position counted from 1.
	 */
	private static final String NOW_PLAYING_LIST_CREATE = "CREATE TABLE Now_Playing_List ( " +
		"		_id INTEGER PRIMARY KEY," +
		"		display_order INTEGER" +
	");";
	
	private static final String PLAYLISTS_CREATE = "CREATE TABLE Playlists ( " +
	"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
	"playlist_name VARCHAR(50) NOT NULL, " +
	"file_path TEXT NOT NULL " +
	");";
	
	/**
	 * Rows point at a playlist by name, not by the Playlists _id, which is why DeletePlaylist
	 * deletes from both tables by playlist_name.
	 */
	private static final String PLAYLIST_SONGS_CREATE = "CREATE TABLE Playlist_Songs ( " +
	"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
	"playlist_name VARCHAR(50) NOT NULL, " +
	"song_id VARCHAR(50) NOT NULL, " +
	"song_order INTEGER NOT NULL " +
	");";
	
	/* Database functions */
	public DatabaseAdapter Open() throws SQLException
	{
		// getWritableDatabase hands back the helper's cached database while it is open and creates
		// or upgrades the file on first use; returning this allows chaining.
		_db = getWritableDatabase();
		return this;
	}
	
	public void Close()
	{
		// Closing the helper also closes _db, which keeps the closed reference until the next
		// Open.
		close();
	}
	
	public void DeleteNowPlayingList()
	{
		Open();
		_db.delete("Now_Playing_List", null, null);
		Close();
	}
	
	public void SaveNowPlayingList(int[] songIds)
	{
		Log.d("bTunes", "SaveNowPlayingList DB - start");
		Open();
		// The list is replaced, not merged: old rows go first, then each id is inserted with
		// display_order i+1, so {42, 7} stores 42 at 1 and 7 at 2. A repeated id breaks the
		// primary key, insert returns -1, and only its first position is kept.
		_db.delete("Now_Playing_List", null, null);
		for (int i = 0; i < songIds.length; i++)
		{
			int songId = songIds[i];
			ContentValues vals = new ContentValues();
			vals.put("_id", songId);
			vals.put("display_order", i+1);
			_db.insert("Now_Playing_List", null, vals);
		}
		Close();
		Log.d("bTunes", "SaveNowPlayingList DB - end");
	}
	
	public int[] GetNowPlayingList()
	{
		try
		{
			Open();
			// Sorting by display_order gives the ids back in saved order; an empty table yields an
			// empty array and any exception yields null.
			Cursor c = _db.query("Now_Playing_List", new String[] { "_id" }, null, null, null, null, "display_order");
			int[] songIds = null;
			if (c != null)
				songIds = new int[c.getCount()];
			int i = 0;
			while (c != null && c.moveToNext())
			{
				songIds[i] = c.getInt(0);
				i++;
			}
			c.close();
			Close();
			return songIds;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public void SaveBookmarkLocation(long songId, int bookmarkLocation)
	{
		try
		{
			Open();
			ContentValues vals = new ContentValues();
			vals.put("bookmark_location", bookmarkLocation);
			// SQLite matches table names without regard to case, so "songs" reaches Songs. When
			// the update touches no row, the row is created here, so a song gets its Songs row on
			// its first bookmark.
			int rowAffected = _db.update("songs", vals, "_id=?", new String[] { Long.valueOf(songId).toString() });
			if (rowAffected == 0)
			{
				vals.put("_id", songId);
				_db.insert("Songs", null, vals);
			}
			Close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public int GetBookmarkLocation(long songId)
	{
		try
		{
			int bookmarkLocation = 0;
			Open();
			Cursor c = _db.query("songs", new String[] {"bookmark_location"}, "_id=?", new String[] { Long.valueOf(songId).toString() }, null, null, null);
			if (c.moveToNext())
			{
				String bookmarkValue = GetCursorStringNotNull(c, 0);
				// The result is the stored offset, -1 when the row exists but its bookmark is null
				// or an empty string, and 0 when the song has no row; text that is not a number
				// ends in the catch and also gives -1.
				if (bookmarkValue.equals(""))
					bookmarkLocation = -1;
				else
					bookmarkLocation = Integer.parseInt(bookmarkValue);
			}
			c.close();
			Close();
			return bookmarkLocation;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return -1;
	}
	
	public void ClearBookmarkLocation(long songId)
	{
		try
		{
			Open();
			ContentValues vals = new ContentValues();
			// An empty string, not null, marks the cleared bookmark, which GetBookmarkLocation
			// reads as -1; songs without a row stay without one.
			vals.put("bookmark_location", "");
			_db.update("songs", vals, "_id=?", new String[] { Long.valueOf(songId).toString() });
			Close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private String GetCursorStringNotNull(Cursor c, int columnIndex)
	{
		// getString returns null for an SQL NULL, so callers can compare the result with ""
		// without a null check.
		String value = c.getString(columnIndex);
		if (value == null)
			return "";
		return value;
	}
	
	public void RemoveSong(Song song)
	{
		//Always check the DB lock before attempting to delete
		CheckDbLock();
		// CheckDbLock has just reopened _db, and RemoveSong leaves it open afterwards because it
		// never calls Close.
		_db.delete("songs", "_id=?", new String[] {Long.valueOf(song._id).toString()});
	}
	
	private void DeleteSong(String filePath, String albumArtFilePath)
	{
		//Always check the DB lock before attempting to delete
		CheckDbLock();
		int threadSleepExceptionCount = 0;
		// Retry loop used by the writers below: success sets the counter to 5 to leave the loop,
		// and each failure sleeps _threadSleepTime. After five failures the statement is dropped
		// and no error reaches the caller.
		while (threadSleepExceptionCount < 5)
		{
			try
			{
				_db.delete("songs", "file_path=?", new String[] {filePath});
				threadSleepExceptionCount = 5;
			}
			catch (Exception e)
			{
				threadSleepExceptionCount++;
				try
				{
					Thread.sleep(_threadSleepTime);
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
			}
		}
		// The art file is removed only when a path was given, and any failure there is ignored.
		if (!albumArtFilePath.equals(""))
		{
			try
			{
				Util.DeleteAlbumArtFile(albumArtFilePath, _context);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	public void ClearDatabase()
	{
		Open();
		CheckDbLock();
		int threadSleepExceptionCount = 0;
		while (threadSleepExceptionCount < 5)
		{
			try
			{
				// Playlist_Songs is emptied before Playlists and Songs last; each delete gets its
				// own lock wait and five tries, so a table that keeps failing does not stop the
				// next one.
				_db.delete("playlist_songs", null, null);
				threadSleepExceptionCount = 5;
			}
			catch (Exception e)
			{
				threadSleepExceptionCount++;
				try
				{
					Thread.sleep(_threadSleepTime);
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
			}
		}
		CheckDbLock();
		threadSleepExceptionCount = 0;
		while (threadSleepExceptionCount < 5)
		{
			try
			{
				_db.delete("playlists", null, null);
				threadSleepExceptionCount = 5;
			}
			catch (Exception e)
			{
				threadSleepExceptionCount++;
				try
				{
					Thread.sleep(_threadSleepTime);
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
			}
		}
		CheckDbLock();
		threadSleepExceptionCount = 0;
		while (threadSleepExceptionCount < 5)
		{
			try
			{
				_db.delete("songs", null, null);
				threadSleepExceptionCount = 5;
			}
			catch (Exception e)
			{
				threadSleepExceptionCount++;
				try
				{
					Thread.sleep(_threadSleepTime);
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
			}
		}
		Close();
	}

	private void UpdateSong(Song song)
	{
		ContentValues vals = new ContentValues();
		vals.put("title", song._title);
		vals.put("artist", song._artist);
		vals.put("album", song._album);
		vals.put("song_length", song._songLength);
		vals.put("genre", song._genre);
		vals.put("track_number", song._trackNumber);

		//Always check the DB lock before attempting to update
		CheckDbLock();
		int threadSleepExceptionCount = 0;
		while (threadSleepExceptionCount < 5)
		{
			try
			{
				_db.update("songs", vals, "file_path=?", new String[] {song._filePath});
				threadSleepExceptionCount = 5;
			}
			catch (Exception e)
			{
				threadSleepExceptionCount++;
				try
				{
					Thread.sleep(_threadSleepTime);
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
			}
		}
	}
	
	public void LoadSongAlbumArtworkVals(Song songToUpdate)
	{
		try
		{
			//Database columns for album art:
			//downloaded_album_art INTEGER NOT NULL DEFAULT \"0\" ,
			//album_art_size INTEGER,
			//album_art_id VARCHAR(50)
			Cursor c = _db.query("songs", new String[] { "downloaded_album_art", "album_art_size", "album_art_id" }, "_id=?", new String[] {Long.valueOf(songToUpdate._id).toString()}, null, null, null);
			// When no row matches, the song keeps its current values. Only a stored 1 counts as
			// downloaded, matching the boolean that UpdateAlbumArtwork writes.
			if (c != null && c.moveToNext())
			{
				songToUpdate._downloadedAlbumArt = (c.getInt(0) == 1);
				songToUpdate._albumArtSize = Util.GetAlbumArtSizeFromInt(c.getInt(1));
				songToUpdate._albumArtId = c.getString(2);
			}
			c.close();
		}
		catch (Exception e)
		{
		}
	}
	
	public void ClearAllAlbumArtwork()
	{
		Open();
		ContentValues vals = new ContentValues();
		// Resets every song row at once, writing empty strings rather than NULL into the size and
		// id columns.
		vals.put("downloaded_album_art", "0");
		vals.put("album_art_size", "");
		vals.put("album_art_id", "");

		//Always check the DB lock before attempting to update
		CheckDbLock();
		int threadSleepExceptionCount = 0;
		while (threadSleepExceptionCount < 5)
		{
			try
			{
				_db.update("songs", vals, null, null);
				threadSleepExceptionCount = 5;
			}
			catch (Exception e)
			{
				threadSleepExceptionCount++;
				try
				{
					Thread.sleep(_threadSleepTime);
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
			}
		}
		Close();
	}
	
	public void UpdateAlbumArtwork(ArrayList<Song> songs)
	{
		Open();
		for (int i = 0; i < songs.size(); i++)
		{
			Song songToUpdate = songs.get(i);
			ContentValues vals = new ContentValues();
			// Each song is updated by _id, and a new row with _id added is inserted when none
			// matched; every song gets its own lock wait and five tries, and all share one Open
			// and Close.
			vals.put("downloaded_album_art", songToUpdate._downloadedAlbumArt);
			vals.put("album_art_size", Util.GetAlbumArtSizeFromValue(songToUpdate._albumArtSize));
			vals.put("album_art_id", songToUpdate._albumArtId);

			//Always check the DB lock before attempting to update
			CheckDbLock();
			int threadSleepExceptionCount = 0;
			while (threadSleepExceptionCount < 5)
			{
				try
				{
					int rowAffected = _db.update("songs", vals, "_id=?", new String[] { Long.valueOf(songToUpdate._id).toString() });
					if (rowAffected == 0)
					{
						vals.put("_id", songToUpdate._id);
						_db.insert("songs", null, vals);
					}
					threadSleepExceptionCount = 5;
				}
				catch (Exception e)
				{
					threadSleepExceptionCount++;
					try
					{
						Thread.sleep(_threadSleepTime);
					}
					catch (InterruptedException e1)
					{
						e1.printStackTrace();
					}
				}
			}			
		}
		Close();
	}
	
	private boolean SongExists(String filePath)
	{
		//Always check the DB lock before attempting to query
		CheckDbLock();
		Cursor c = _db.query("songs", new String[] {"song_id"}, "file_path=?", new String[] {filePath}, null, null, null);
		boolean exists = c.getCount() > 0;
		c.close();
		return exists;
	}
	
	/**
	 * Waits while the current or another thread holds a lock on the database,
	 * giving up after five attempts, then re-opens the database. A handle not opened yet, or
	 * closed, holds no lock.
	 */
	private void CheckDbLock()
	{
		int threadSleepExceptionCount = 0;
		//if a thread has a lock then check every second, at most five times
		while (_db != null && _db.isOpen() && (_db.isDbLockedByOtherThreads() || _db.isDbLockedByCurrentThread()) && threadSleepExceptionCount < 5)
		{
			threadSleepExceptionCount++;
			try
			{
				Thread.sleep(_threadSleepTime);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		//Re-open the database before it is used
		Open();
	}
	
	public void DeletePlaylist(Playlist playlist)
	{
		Open();
		// CheckDbLock looks at the handle that was just opened and opens it again, which returns
		// the same database. Playlist_Songs rows go before the Playlists row, and neither delete
		// is retried.
		CheckDbLock();
		_db.delete("playlist_songs", "playlist_name=?", new String[] {playlist._playlistName});
		_db.delete("playlists", "playlist_name=?", new String[] {playlist._playlistName});
		Close();
	}
}
