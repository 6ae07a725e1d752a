/*
 * Keeps an in-memory music library read from the Android MediaStore and builds the list views the
 * UI shows from it. PopulateSongsFromMediaStore fills _songs, then _playlists, then _genres, and
 * sets one loaded flag as each phase ends. IsLibraryLoaded reports true only once all three flags
 * are set. The listing methods then read _songs, sort it in place with the nested comparators, and
 * either filter it into new lists or cache derived rows of placeholder Song objects in the
 * _discrete* lists and _playlistSongArray. GetSongList can return _songs itself, so a caller
 * holding that list sees its order change when a later call re-sorts it.
 */
package com.dormeria.bTunesRelease;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;

public final class MusicCollection {
	private static final long		serialVersionUID	= 5118652732247292535L;
	
	/**
	 * Master list of every loaded song; lookups scan it linearly, and several methods re-sort it
	 * in place.
	 */
	public ArrayList<Song> 			_songs = new ArrayList<Song>();
	public ArrayList<Playlist> 		_playlists = new ArrayList<Playlist> ();
	public ArrayList<Genre> 		_genres = new ArrayList<Genre> ();
	/**
	 * These three lists are caches of one placeholder Song per album, genre and artist; each is
	 * built only while empty, so ClearLibrary has to empty them before a reload.
	 */
	public ArrayList<Song> 			_discreteAlbums = new ArrayList<Song>();
	public ArrayList<Song> 			_discreteGenres = new ArrayList<Song>();
	public ArrayList<Song> 			_discreteArtists = new ArrayList<Song>();
	/**
	 * Cached playlist rows built by GetPlaylistList; DeletePlaylist clears this list so the next
	 * call rebuilds it without the removed playlist.
	 */
	public ArrayList<Song> 			_playlistSongArray = new ArrayList<Song>();
	/**
	 * Maps a song id to a genre name for GetSongList's audiobook genre filter; a song with no
	 * entry never matches a genre.
	 */
	public Hashtable<Long, String> 	_songGenreHash = new Hashtable<Long, String>();
	/**
	 * While this is false, title-order listings sort _songs by title key first; GetAlbumList and
	 * GetArtistList set it back to false after sorting by another key.
	 */
	private boolean					_songsSorted = false;
	/**
	 * Base directory that RemoveSongAlbumArt uses to build "<dir>/<id>.png" artwork paths.
	 */
	public String 					_applicationFilesDirectory = "";
	/**
	 * Selects track-number order (true) or title-key order for GetSongListByAlbum.
	 */
	public boolean					_sortAlbumSongsByTrack = true;
	
	// these bits are used to alert the UI that it can load the library
	public boolean 					_songsLoaded = false;
	public boolean 					_playlistsLoaded = false;
	public boolean 					_genresLoaded = false;
	
	/**
	 * Supplies the content resolver for MediaStore queries and the preference reads done through
	 * Util.
	 */
	private Context 				_context;

	
	public MusicCollection(Context context) {
		_context = context;
	}
	
	/**
	 * True only after all three load phases of PopulateSongsFromMediaStore have finished.
	 */
	public boolean IsLibraryLoaded() {
		if (_songsLoaded && _playlistsLoaded && _genresLoaded)
			return true;
		else
			return false;
	}
	
	/**
	 * Removes the first song with a matching id; the break right after the removal keeps the
	 * iterator from being advanced over the changed list.
	 */
	public void RemoveSong(Song songToDelete){
		Iterator<Song> iterator = _songs.iterator();
		while (iterator.hasNext()) {
			Song songData = iterator.next();
			if (songData._id == songToDelete._id){
				_songs.remove(songData);
				break;
			}
		}
	}
	
	/**
	 * Linear scan by id; returns null when no song matches.
	 */
	public Song FindSongBySongId(long searchId){
		Song foundSong = null;
		for (int i = 0; i < _songs.size(); i++){
			if (_songs.get(i)._id == searchId){
				foundSong = _songs.get(i);
				break;
			}
		}
		return foundSong;
	}
	
	/**
	 * Exact, case-sensitive name match; returns the first match, or null.
	 */
	public Playlist GetPlaylistByName(String playlistName){
		Playlist playlistData = null;
		for (int i = 0; i < _playlists.size(); i++){
			if (_playlists.get(i)._playlistName.equals(playlistName)){
				playlistData = _playlists.get(i);
				break;
			}
		}
		return playlistData;
	}
	
	/**
	 * Clearing the cached playlist rows makes GetPlaylistList rebuild them without the deleted
	 * entry.
	 */
	public void DeletePlaylist(long playlistId){
		for (int i = 0; i < _playlists.size(); i++){
			if (playlistId == _playlists.get(i)._id){
				_playlistSongArray.clear();
				_playlists.remove(i);
				break;
			}
		}
	}
	
	public void ClearPlaylistSongArray(){
		_playlistSongArray.clear();
	}
	
	/**
	 * Resetting the three flags keeps IsLibraryLoaded false until a new
	 * PopulateSongsFromMediaStore run completes.
	 */
	public void ClearLibrary(){
		_songs.clear();
		_discreteAlbums.clear();
		_discreteGenres.clear();
		_discreteArtists.clear();
		_playlists.clear();
		_genres.clear();
		_playlistSongArray.clear();
		_playlistsLoaded=false;
		_songsLoaded=false; 
		_genresLoaded=false;
	}
	
	/**
	 * Compares exact file path strings.
	 */
	private boolean IsSongInLibrary(String filePath){
		for (int i = 0; i < _songs.size(); i++){
			if (_songs.get(i)._filePath.equals(filePath)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Targets "<_applicationFilesDirectory>/<id>.png"; if the file is missing, delete just returns
	 * false, and that result is ignored.
	 */
	public void RemoveSongAlbumArt(String songIdToDelete){
		try{
			File fileArtwork = new File(_applicationFilesDirectory + "/" + songIdToDelete + ".png");
			fileArtwork.delete();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns songs in title-key order: either the shared _songs list itself or, when audiobook
	 * filtering is active, a new list without the audiobook matches.
	 */
	public ArrayList<Song> GetSongList(){	
		if (_songsSorted == false)
			Collections.sort(_songs, new SortBySong());

		// Leave out songs matched by the audiobook filters
		boolean audiobookEnabled = Util.GetAudiobookEnabledPref(_context);
		boolean audiobookTimeFilter = Util.GetAudiobookTimeFilterPref(_context);
		long audiobookSongLength = Util.GetAudiobookTimeLengthPref(_context);
		String[] audiobookGenres = Util.GetAudiobookGenresPref(_context);
		boolean audiobookSongFilter = Util.GetAudiobookSongFilterPref(_context);

		// Filtering runs only when audiobooks and song filtering are both enabled and at least one
		// criterion exists (the time filter or a non-empty genre list); otherwise _songs is
		// returned unchanged.
		if (audiobookEnabled && audiobookSongFilter && (audiobookTimeFilter || audiobookGenres.length > 0)){
			ArrayList<Song> audiobookSongList = new ArrayList<Song>();
			
			Iterator<Song> iterator = _songs.iterator();
			while(iterator.hasNext()) {
				boolean skipSong = false;
				Song songData = iterator.next();
				
				// don't add the song if it matches the length or genre filter
				if (audiobookTimeFilter == true && songData._songLength >= audiobookSongLength)
					skipSong = true;
				// The genre test runs only for songs not already skipped and needs a
				// _songGenreHash entry; a song without one is kept.
				if (skipSong == false && audiobookGenres.length > 0){
					String genreItem = _songGenreHash.get(songData._id);
					if(genreItem != null){
						for (int i = 0; i < audiobookGenres.length; i++){
							if (genreItem.equals(audiobookGenres[i]))
								skipSong = true;
						}
					}
				}
				if (!skipSong)
					audiobookSongList.add(songData);
			}
			return audiobookSongList;
		}
		else 
			return _songs;
	}	

	/**
	 * Appends to the existing lists without clearing them, so loading twice without ClearLibrary
	 * duplicates entries; progress goes to mediaTask only when it is non-null.
	 */
	public void PopulateSongsFromMediaStore(MainActivity.LoadMediaTask mediaTask){
		Cursor cursor = null;
		
		DatabaseAdapter db  = new DatabaseAdapter(_context);
		
		// Read once for the song phase; an empty folder string turns the restriction off.
		boolean musicFolderRestrictionEnabled = Util.GetMusicFolderCheckPref(_context);
		String musicFolder = Util.GetMusicFolderPref(_context);
		
		int i=0;
		// A null cursor is retried up to five times with a 500 ms pause each time, so this phase
		// can wait about 2.5 seconds and then go on with no songs.
		while(cursor==null && i<5){
			// The selection IS_MUSIC<>"0" keeps only rows flagged as music, sorted by title key;
			// this column order fixes the indexes read below (3 is _data, 8 DURATION, 9 TRACK).
			cursor = _context.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] {"_ID",
								  "ARTIST",
								  "TITLE",
								  "_data",
								  "TITLE_KEY",
								  "ALBUM",
								  "ALBUM_KEY",
								  "ARTIST_KEY",
								  "DURATION",
								  "TRACK"},
					"IS_MUSIC<>?",
					new String[] {"0"},
					"TITLE_KEY");
			
			if (cursor != null)
				break;
			else{
				i++;
				try {Thread.sleep(500);} 
				catch (Exception e) {e.printStackTrace();}
			}
		}

		int count = 0;
		int totalCount = 0;
		if (cursor != null)
			totalCount = cursor.getCount();

		// count is still 0 here, so this always sends an initial progress report of 0 of total.
		if (null != mediaTask && count%50==0)
    		mediaTask.PublishProgress(count, totalCount, "songs");

		db.Open();
		while(null != cursor && cursor.moveToNext()) {
			count++;
			// An exception on a row drops only that row; the outer catch swallows it and loading
			// continues with the next row.
			try{
				// Reports progress only on every 50th song (50, 100, ...) to limit UI updates.
				if (null != mediaTask && count%50==0)
		    		mediaTask.PublishProgress(count, totalCount, "songs");
				
				String filePath = cursor.getString(3);
				boolean bSkipSong = false;

				// Prefix test: with folder "/sdcard/Music", "/sdcard/Music/a.mp3" is kept and
				// "/sdcard/Pod/a.mp3" is skipped; a path shorter than the folder makes substring
				// throw, and the catch then skips the song.
				if (musicFolderRestrictionEnabled){
					try {
						if (musicFolder.equals(""))
							bSkipSong = false;
						else if (!filePath.substring(0,musicFolder.length()).equals(musicFolder))
							bSkipSong = true;
					}
					catch (Exception e) { bSkipSong = true; }
				}
	
				if (!bSkipSong) {
					Song song = new Song();
					song._id = cursor.getLong(0);
					song._artist = cursor.getString(1);
					song._title = cursor.getString(2);
					song._titleKey = cursor.getString(4);
					song._filePath = filePath;
					song._album = cursor.getString(5);
					song._albumKey = cursor.getString(6);
					song._artistKey = cursor.getString(7);
					// Duration and track number are optional; if a read fails, those fields keep
					// whatever values the new Song already had.
					try{ song._songLength = cursor.getLong(8); } catch (Exception e){}
					try{ song._trackNumber = cursor.getInt(9); } catch (Exception e){}
	
					// db is opened once before the loop and closed after it, so every song's
					// artwork values load through one open adapter.
					db.LoadSongAlbumArtworkVals(song);
					Util.CheckSongFields(song);
					_songs.add(song);
				}
			}
			catch(Exception e){}
		}
		if (cursor != null)
			cursor.close();
		db.Close();
		// Set even when every query attempt failed, so the UI can go on with an empty song list.
		_songsLoaded = true;
		
		// Playlists use the same five-try retry, but they report progress on every row, not every
		// 50th.
		i=0;
		cursor=null;	
		while(cursor == null && i < 5){
			cursor = _context.getContentResolver().query(
					MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
					new String[] {"_ID",
								  "NAME"},
					null,null,
					"NAME");
			
			if (cursor != null)
				break;
			else{
				i++;
				try {Thread.sleep(500);} 
				catch (Exception e) {e.printStackTrace();}
			}
		}
		
		count = 0;
		totalCount = 0;
		if (null != cursor)
			totalCount = cursor.getCount();
		
		while(null != cursor && cursor.moveToNext()){		
			count++;
			try{
				if (null != mediaTask)
		    		mediaTask.PublishProgress(count, totalCount, "playlists");
				
				Playlist playlist = new Playlist();
				playlist._id = cursor.getLong(0);
				playlist._playlistName = cursor.getString(1);
				_playlists.add(playlist);
			}
			catch(Exception e){}
		}
		if (cursor != null)
			cursor.close();
		_playlistsLoaded = true;
		
		// The genre phase reads the folder preference again; when the restriction is on, a genre
		// is kept only if it has members under that folder.
		boolean musicFolderRestriction = Util.GetMusicFolderCheckPref(_context);
		String musicFolderPref = null;
		if (musicFolderRestriction)
			musicFolderPref = Util.GetMusicFolderPref(_context);
		
		i=0;
		cursor=null;	
		while(cursor == null && i < 5){
			cursor = _context.getContentResolver().query(
					MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
					new String[] {"_ID",
								  "name"},
					null,null,
					"name");
			
			if (cursor != null)
				break;
			else{
				i++;
				try {Thread.sleep(500);} 
				catch (Exception e) {e.printStackTrace();}
			}
		}
		
		count = 0;
		totalCount = 0;
		if (null != cursor)
			totalCount = cursor.getCount();
		
		while(null != cursor && cursor.moveToNext()){		
			count++;
			try{
				if (null != mediaTask)
		    		mediaTask.PublishProgress(count, totalCount, "genres");
				
				String where = null;
				if (musicFolderRestriction)
					where = "_data like '" + musicFolderPref.replace("'","''") + "%'";

				Cursor cursorGenreMembers = _context.getContentResolver().query(
						MediaStore.Audio.Genres.Members.getContentUri("external",cursor.getLong(0)),
						new String[] {"_id"},
						where,
						null,
						null);
				// Genres with no matching members are left out, so an empty genre never reaches
				// _genres.
				if (cursorGenreMembers != null && cursorGenreMembers.getCount() > 0){
					Genre genre = new Genre(cursor.getLong(0), cursor.getString(1));
					_genres.add(genre);
				}
				if (cursorGenreMembers != null)
					cursorGenreMembers.close();
			}
			catch(Exception e){}
		}
		if (cursor != null)
			cursor.close();
		_genresLoaded = true;
	}
	
	/**
	 * Queries the members of each genre for this id and returns the first genre name that contains
	 * it, or "" when none does or a query throws.
	 */
	public String GetGenreBySongId(long songID){
		String genreTitle = "";
		try{
			Cursor cur = _context.getContentResolver().query(
					MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
					new String[] {"_ID",
								  "name"},
					null,null,null);
							
		    // the first genre that has the song as a member wins
		    while (cur != null && cur.moveToNext()){
		    	Cursor curMembers = _context.getContentResolver().query(
		    			MediaStore.Audio.Genres.Members.getContentUri("external", cur.getLong(0)),
		    			new String[]{"_id"},
		    			"_id=?",
		    			new String[] {Long.valueOf(songID).toString()},
		    			null);
		    	
		        if (curMembers != null && curMembers.moveToNext()){
		        	genreTitle = cur.getString(1);
		        	curMembers.close();
		        	break;
		        }
		        if (curMembers != null)
		        	curMembers.close();
		    }
		    if (cur != null)
		    	cur.close();
		}
		catch(Exception e){}
		return genreTitle;
	}
	
	/**
	 * The result keeps the title-key order of _songs; the artist must match exactly.
	 */
	public ArrayList<Song> GetSongListByArtist(String artist){
		if (_songsSorted == false)
			Collections.sort(_songs, new SortBySong());

		ArrayList<Song> songListByArtist = new ArrayList<Song>();
		for (int i = 0; i < _songs.size(); i++){
			Song song = _songs.get(i);
			if (song._artist.equals(artist)){
				songListByArtist.add(song);
			}
		}
		return songListByArtist;
	}
	
	/**
	 * The album must match exactly; only the new subset is sorted (by track number or by title
	 * key, per _sortAlbumSongsByTrack), and _songs is left unchanged.
	 */
	public ArrayList<Song> GetSongListByAlbum(String album){
		ArrayList<Song> songListByAlbum = new ArrayList<Song>();
		for (int i = 0; i < _songs.size(); i++){
			Song song = _songs.get(i);
			if (song._album.equals(album))
				songListByAlbum.add(song);
		}
		if (_sortAlbumSongsByTrack == true){
			Collections.sort(songListByAlbum, new SortByTrack());
		}
		else{
			Collections.sort(songListByAlbum, new SortBySong());
		}
		return songListByAlbum;
	}

	/**
	 * Follows the member cursor's title-key order and maps each member id to its loaded Song; ids
	 * not in _songs are skipped, and the cost is members times songs comparisons.
	 */
	public ArrayList<Song> GetSongListByGenre(long genreId){
		ArrayList<Song> songListByGenre = new ArrayList<Song>();
		Cursor c = _context.getContentResolver().query(
				MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
				new String[] {"_id"},
				null,
				null,
				"TITLE_KEY");

		while(c != null && c.moveToNext()) {
			try{
				for (int i = 0; i < _songs.size(); i++){
					if (_songs.get(i)._id == c.getLong(0)){
						songListByGenre.add(_songs.get(i));
						break;
					}
				}
			}
			catch(Exception e){}
		}
		if (c != null)
			c.close();
		return songListByGenre;
	}
	
	/**
	 * Same mapping as the genre version, but in PLAY_ORDER over AUDIO_ID, so a song listed twice
	 * in the playlist appears twice.
	 */
	public ArrayList<Song> GetSongListByPlaylist(long playlistId){
		ArrayList<Song> songListByPlaylist = new ArrayList<Song>();
		Cursor c = _context.getContentResolver().query(
				MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
				new String[] {"AUDIO_ID"},
				null,
				null,
				"PLAY_ORDER");

		while(c != null && c.moveToNext()){
			try{
				for (int i = 0; i < _songs.size(); i++){
					if (_songs.get(i)._id == c.getLong(0)){
						songListByPlaylist.add(_songs.get(i));
						break;
					}
				}
			}
			catch(Exception e){}
		}
		if (c != null)
			c.close();
		return songListByPlaylist;
	}

    /**
     * Builds placeholder rows (title = playlist name, id = playlist id) once, then returns the
     * same cached list until it is cleared.
     */
    public ArrayList<Song> GetPlaylistList(){
    	if (_playlistSongArray.size() <= 0){
			for (int i = 0; i < _playlists.size(); i++){
				Song songPlaylist = new Song();
				songPlaylist._title = _playlists.get(i)._playlistName;
				songPlaylist._id = _playlists.get(i)._id;
				_playlistSongArray.add(songPlaylist);
			}
			return _playlistSongArray;
		}
    	else
    		return _playlistSongArray;
    }

	/**
	 * After sorting by album key, a row is added each time the album name differs from the
	 * previous song's: albums A, A, B give rows A and B, each with the artist of the first song in
	 * its run. An empty library returns the empty _songs list and leaves the cache empty.
	 */
	public ArrayList<Song> GetAlbumList(){
		if (_discreteAlbums.size() > 0)
			return _discreteAlbums;
		else{
			Collections.sort(_songs, new SortByAlbum());
			// _songs is no longer in title order, so the next title listing sorts it again.
			_songsSorted = false;
			
			if (_songs.size() > 0) {
				String currentAlbum = _songs.get(0)._album;
				Song songData = new Song();
				songData._album = _songs.get(0)._album;
				songData._artist =  _songs.get(0)._artist;
				_discreteAlbums.add(songData);
				for (int i = 0; i < _songs.size(); i++){
					if (!currentAlbum.equals(_songs.get(i)._album)){
						songData = new Song();
						songData._album = _songs.get(i)._album;
						songData._artist = _songs.get(i)._artist;
						_discreteAlbums.add(songData);
						currentAlbum = songData._album;
					}
				}
				return _discreteAlbums;
			}
			else
				return _songs;
		}
	}
	
	/**
	 * Not cached; each album name is checked against the rows collected so far by a linear scan,
	 * and the rows are then sorted by album key.
	 */
	public ArrayList<Song> GetAlbumListByArtist(String artistName){
		ArrayList<Song> albumListByArtist = new ArrayList<Song>();
		if (_songs.size() <= 0)
			return albumListByArtist;

		for (int i = 0; i < _songs.size(); i++){
			if (_songs.get(i)._artist.equals(artistName))
			{
				boolean isInList = false;
				for (int j = 0; j < albumListByArtist.size(); j++){
					if (albumListByArtist.get(j)._album.equals(_songs.get(i)._album))
					{
						isInList = true;
						break;
					}
				}
				if (!isInList){
					Song songData = new Song();
					songData._album = _songs.get(i)._album;
					songData._artist = _songs.get(i)._artist;
					albumListByArtist.add(songData);
				}
			}
		}
		Collections.sort(albumListByArtist, new SortByAlbum());
		return albumListByArtist;
	}
	
	/**
	 * Each genre row carries the genre name in _genre and the genre id in _id, the id that
	 * GetSongListByGenre takes.
	 */
	public ArrayList<Song> GetGenreList(){
		if (_discreteGenres.size() <= 0){
			for (int i = 0; i < _genres.size(); i++){
				Song songData = new Song();
				songData._genre = _genres.get(i)._name;
				songData._id = _genres.get(i)._id;
				_discreteGenres.add(songData);
			}
			return _discreteGenres;
		}
		else
			return _discreteGenres;
	}

	/**
	 * Same run grouping as GetAlbumList, but on artist name after sorting by artist key.
	 */
	public ArrayList<Song> GetArtistList(){
		if (_discreteArtists.size() > 0)
			return _discreteArtists;
		else{
			Collections.sort(_songs, new SortByArtist());
			_songsSorted = false;
			
			if (_songs.size() > 0){
				String currentArtist = _songs.get(0)._artist;
				Song songData = new Song();
				songData._artist = _songs.get(0)._artist;
				_discreteArtists.add(songData);
				for (int i = 0; i < _songs.size(); i++){
					if (!currentArtist.equals(_songs.get(i)._artist)){
						songData = new Song();
						songData._artist = _songs.get(i)._artist;
						_discreteArtists.add(songData);
						currentArtist = songData._artist;
					}
				}
				return _discreteArtists;
			}
			else
				return _songs;
		}
	}
	

	/**
	 * These comparators order by MediaStore key strings, not display names; SortByGenre instead
	 * compares lowercased genre names.
	 */
	public static class SortByAlbum implements Comparator<Song>{
		public int compare(Song boy, Song girl) {
			return boy._albumKey.compareTo(girl._albumKey);
		}
	}
	
	public static class SortByArtist implements Comparator<Song>{
		public int compare(Song boy, Song girl) {
			return boy._artistKey.compareTo(girl._artistKey);
		}
	}
	
	public static class SortBySong implements Comparator<Song>{
		public int compare(Song boy, Song girl) {
			return boy._titleKey.compareTo(girl._titleKey);
		}
	}
	
	/**
	 * Ascending track number; songs with equal track numbers keep their order because
	 * Collections.sort is stable.
	 */
	public static class SortByTrack implements Comparator<Song>{
		public int compare(Song boy, Song girl) {
			Integer boyTrackNumber = Integer.valueOf(boy._trackNumber);
			Integer girlTrackNumber = Integer.valueOf(girl._trackNumber);
			return boyTrackNumber.compareTo(girlTrackNumber);
		}
	}
	
	public static class SortByGenre implements Comparator<Song>{
		public int compare(Song boy, Song girl){
					return boy._genre.toLowerCase().compareTo(girl._genre.toLowerCase());
		}
	}
}
