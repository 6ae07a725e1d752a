package com.dormeria.bTunesRelease;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Android's media store (authority "media"), which Robolectric does not play. It keeps
 * songs, albums, playlists, genres and album art in its own SQLite tables and answers queries with
 * the projection, selection, arguments and order the caller gives. Rows come in through insert().
 * It counts the cursors it has handed out that are not closed yet.
 */
public class MediaStoreProvider extends ContentProvider
{
	private static final int MEDIA = 1, ALBUMS = 2, PLAYLISTS = 3, PLAYLIST_MEMBERS = 4, GENRES = 5, GENRE_MEMBERS = 6, ALBUM_ART = 7;
	private static final UriMatcher _matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		_matcher.addURI("media", "external/audio/media", MEDIA);
		_matcher.addURI("media", "external/audio/albums", ALBUMS);
		_matcher.addURI("media", "external/audio/playlists", PLAYLISTS);
		_matcher.addURI("media", "external/audio/playlists/#/members", PLAYLIST_MEMBERS);
		_matcher.addURI("media", "external/audio/genres", GENRES);
		_matcher.addURI("media", "external/audio/genres/#/members", GENRE_MEMBERS);
		_matcher.addURI("media", "external/audio/albumart", ALBUM_ART);
		_matcher.addURI("media", "external/audio/albumart/#", ALBUM_ART);
	}
	private SQLiteDatabase _db;
	public final AtomicInteger _openCursors = new AtomicInteger();

	@Override
	public boolean onCreate()
	{
		// The database lives only in memory, so every row is gone when the provider is created
		// again, whereas the device's media store keeps its rows on disk.
		_db = SQLiteDatabase.create(null);
		_db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, artist TEXT, title TEXT, _data TEXT, title_key TEXT, album TEXT, "
				+ "album_key TEXT, artist_key TEXT, duration INTEGER, track INTEGER, is_music INTEGER DEFAULT 1, album_id INTEGER)");
		_db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT UNIQUE)");
		_db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
		_db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT)");
		_db.execSQL("CREATE TABLE playlist_members (playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
		_db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)");
		_db.execSQL("CREATE TABLE genre_members (genre_id INTEGER, audio_id INTEGER, play_order INTEGER)");
		_db.execSQL("CREATE VIEW playlist_members_view AS SELECT m.playlist_id, m.audio_id, m.play_order, a.* "
				+ "FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
		_db.execSQL("CREATE VIEW genre_members_view AS SELECT m.genre_id, a.* FROM genre_members m JOIN audio a ON a._id = m.audio_id");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Cursor cursor = Query(uri, projection, selection, selectionArgs, sortOrder);
		if (cursor == null)
			return null;
		_openCursors.incrementAndGet();
		return new CursorWrapper(cursor)
		{
			@Override
			public void close()
			{
				if (!isClosed())
					_openCursors.decrementAndGet();
				super.close();
			}
		};
	}

	private Cursor Query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		switch (_matcher.match(uri))
		{
			case MEDIA:
				return _db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
			case ALBUMS:
				return _db.query("albums", projection, selection, selectionArgs, null, null, sortOrder);
			case PLAYLISTS:
				return _db.query("playlists", projection, selection, selectionArgs, null, null, sortOrder);
			case GENRES:
				return _db.query("genres", projection, selection, selectionArgs, null, null, sortOrder);
			case PLAYLIST_MEMBERS:
				return QueryMembers("playlist_members_view", "playlist_id", uri, projection, selection, selectionArgs, sortOrder);
			case GENRE_MEMBERS:
				return QueryMembers("genre_members_view", "genre_id", uri, projection, selection, selectionArgs, sortOrder);
			default:
				// Addresses that end in an id, such as one song's address, give null here, whereas
				// the media store answers them with that row.
				return null;
		}
	}

	/**
	 * The members of one playlist or genre: the id in the address is added to the caller's selection.
	 */
	private Cursor QueryMembers(String view, String idColumn, Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder)
	{
		String where = idColumn + "=?" + (selection == null ? "" : " AND (" + selection + ")");
		int argCount = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[argCount + 1];
		args[0] = uri.getPathSegments().get(3);
		for (int i = 0; i < argCount; i++)
			args[i + 1] = selectionArgs[i];
		return _db.query(view, projection, where, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		values = new ContentValues(values);
		String table;
		switch (_matcher.match(uri))
		{
			case MEDIA:
				table = "audio";
				// Keys and the album are derived from the names, as the media store does.
				String album = values.getAsString("album");
				values.put("title_key", MediaStore.Audio.keyFor(values.getAsString("title")));
				values.put("album_key", MediaStore.Audio.keyFor(album));
				values.put("artist_key", MediaStore.Audio.keyFor(values.getAsString("artist")));
				ContentValues albumValues = new ContentValues();
				albumValues.put("album", album);
				_db.insertWithOnConflict("albums", null, albumValues, SQLiteDatabase.CONFLICT_IGNORE);
				Cursor c = _db.query("albums", new String[] { "_id" }, "album=?", new String[] { album }, null, null, null);
				c.moveToFirst();
				values.put("album_id", c.getLong(0));
				c.close();
				break;
			case PLAYLISTS:
				table = "playlists";
				break;
			case GENRES:
				table = "genres";
				break;
			case PLAYLIST_MEMBERS:
				table = "playlist_members";
				values.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
				break;
			case GENRE_MEMBERS:
				table = "genre_members";
				values.put("genre_id", Long.parseLong(uri.getPathSegments().get(3)));
				break;
			case ALBUM_ART:
				table = "album_art";
				break;
			default:
				return null;
		}
		// No change notification is sent, so content observers on these addresses are not told of
		// inserts, whereas the media store notifies them.
		long id = _db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		Cursor c = _db.query("album_art", new String[] { "_data" }, "album_id=?", new String[] { uri.getLastPathSegment() }, null, null, null);
		String path = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		if (_matcher.match(uri) != ALBUM_ART || path == null)
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/**
	 * The duration stored for a file path, or -1 when no song has that path.
	 */
	public int GetDuration(String path)
	{
		Cursor c = _db.query("audio", new String[] { "duration" }, "_data=?", new String[] { path }, null, null, null);
		int duration = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		return duration;
	}

	@Override
	public String getType(Uri uri)
	{
		// Null for every address, whereas the media store returns the MIME type of its rows.
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		// update and delete change nothing and report zero rows, whereas the media store changes
		// the matching rows and returns their count.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
