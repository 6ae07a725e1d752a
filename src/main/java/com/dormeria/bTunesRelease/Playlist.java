package com.dormeria.bTunesRelease;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class Playlist {
	public long _id;
	public String _playlistName;
	public String _filePath;
	public ArrayList<SongReference> _songReferences;
	public ArrayList<Song> _songs;
	
	public Playlist() {
		//Initialize playlist fields
		_id = -1;
		_songReferences = new ArrayList<SongReference>();
		_songs = new ArrayList<Song>();
		_playlistName = "";
		_filePath = "";
	}
	
	//Remove songs as necessary by comparing references to songs found in MediaStore
	public void SyncPlaylistSongs(ArrayList<Song> songs) {
		// Any exception ends the whole sync, so references after the failing one are not matched
		// and _songs keeps only the songs found so far.
		try {
			//Clear all songs in playlist
			_songs.clear();
			
			//Loop through all song references
			for (int j = 0; j < _songReferences.size(); j++) {
				//Loop through all songs found in MediaStore
				for (int i = 0; i < songs.size(); i++) {
					// Matching is exact string equality against each song's _filePath. Songs come
					// out in reference order, a reference matching no song is dropped, and a song
					// listed twice is added twice.
					String fullReferencePath = "";

					//References starting with / are used as absolute paths
					if (_songReferences.get(j)._filePath.startsWith("/")) {
						fullReferencePath = _songReferences.get(j)._filePath;
					} else {
						//Convert reference filepath to a canonical absolute path
						fullReferencePath = new File(new File(this._filePath).getParent() +
								"/" + _songReferences.get(j)._filePath).getCanonicalPath();
					}

					//If song reference path is found, add the song to playlist
					if (fullReferencePath.equals(songs.get(i)._filePath)) {
						_songs.add(songs.get(i));
						break;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	//Add songs to playlist as reference by song_id (Android Playlists)
	public void PopulateSongs(Context context, ArrayList<Song> songs) {
		_songs.clear();
		
		// Members come back in PLAY_ORDER, and an AUDIO_ID with no matching entry in songs is
		// skipped.
		Cursor cursor = context.getContentResolver().query(
	            MediaStore.Audio.Playlists.Members.getContentUri("external", _id), new String[] { "AUDIO_ID" }, null, null,
	            "PLAY_ORDER");

		while (cursor != null && cursor.moveToNext()) {
			try {
				for (int i = 0; i < songs.size(); i++) {
					if (songs.get(i)._id == cursor.getLong(0)) {
						_songs.add(songs.get(i));
						break;
					}
				}
			} catch (Exception e) {}
		}
		if (cursor != null)
			cursor.close();
	}
	
	//Write PLS playlist file
	public void WritePlaylistFile() throws IOException {
		if (_filePath == null || _filePath.equals("")) {
			return;
		}

		StringBuilder sb = new StringBuilder();
		String newline = System.getProperty("line.separator");
    	sb.append("[playlist]" + newline);
    	
    	// The counter is kept apart from i so entries skipped for an empty path leave the
    	// numbering contiguous, and NumberOfEntries equals the last index written.
    	int itemCount = 0;
    	for (int i = 0; i < _songs.size(); i++) {
    		if (_songs.get(i)._filePath == null || _songs.get(i)._filePath.equals("")) {
    			continue;
    		}
	    	sb.append("File" + Integer.toString(itemCount + 1) + "=" + _songs.get(i)._filePath + newline);
	    	sb.append("Title" + Integer.toString(itemCount + 1) + "=" + _songs.get(i)._title + newline);
	    	// The division is done in long arithmetic, so the value is truncated before Math.round
	    	// sees it: 185999 ms is written as 185.
	    	sb.append("Length" + Integer.toString(itemCount + 1) + "=" + Math.round(_songs.get(i)._songLength / 1000L) + newline);
	    	itemCount++;
    	}
    	sb.append("NumberOfEntries=" + Integer.toString(itemCount) + newline);
    	sb.append("Version=2");

    	BufferedWriter out = new BufferedWriter(new FileWriter(_filePath));
		try {
			out.write(sb.toString());
			out.flush();
		} finally {
			out.close();
		}
	}
	
	//Read playlist file depending on playlist type
	public void ReadPlaylistFile(PlaylistType type) throws IOException {
		if (type == PlaylistType.M3U) {
			ReadM3UPlaylistFile();
		} else if (type == PlaylistType.PLS) {
			ReadPLSPlaylistFile();
		}
	}
	
	//Read playlist file (M3U)
	public void ReadM3UPlaylistFile() throws IOException {
		//Use a buffered reader to read each line of the playlist file
		BufferedReader reader = new BufferedReader(new FileReader(_filePath));
		String str = "";
		// A new SongReference follows each add so that list entries never share one object.
		SongReference songReference = new SongReference();
		_songReferences.clear();

		//Parse each line of the playlist file
		while((str = reader.readLine()) != null) {
			//Ignore empty lines and comments
			if (str.toLowerCase().matches("#.*") || str.equals(""))
				continue;
			
			songReference._filePath = str;
			_songReferences.add(songReference);
			songReference = new SongReference();
		}
		reader.close();
	}
	
	//Read playlist file (PLS)
	public void ReadPLSPlaylistFile() throws IOException {
		//Use a buffered reader to read each line of the playlist file
		BufferedReader reader = new BufferedReader(new FileReader(_filePath));
		String str = "";
		SongReference songReference = new SongReference();
		_songReferences.clear();
			
		//Parse each line of the playlist file
		while((str = reader.readLine()) != null) {
			//Collect filepath for song
			if (str.toLowerCase().matches("file[0-9]+={1}.*")) {
				// Keys are matched case-insensitively, and the value is everything after the first
				// '='. Each File line adds a reference, and a Title line names the last one added.
				songReference = new SongReference();
				songReference._filePath = str.substring(str.indexOf("=") + 1);
				_songReferences.add(songReference);
			} else if (str.toLowerCase().matches("title[0-9]+={1}.*")) {
				//Collect title of song
				songReference._title = str.substring(str.indexOf("=") + 1);
			}
		}
		reader.close();
	}
	
	public enum PlaylistType {
		PLS,
		M3U
	}
}
