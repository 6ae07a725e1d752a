/*
 * Holds the song behind a chosen list entry, the kind of list it came from and, optionally, a
 * playlist name. Its string form is the one song field that names the entry in that kind of list.
 */
package com.dormeria.bTunesRelease;

public class SelectedMetaData 
{
	public Song _songData;
	/**
	 * Stays empty unless the three-argument constructor sets it.
	 */
	public String _selectedPlaylist = "";
	public MainActivity.MusicListData _musicDataType;
	
	public SelectedMetaData(MainActivity.MusicListData musicDataType, Song songData)
	{
		_musicDataType = musicDataType;
		_songData = songData;
	}
	
	public SelectedMetaData(MainActivity.MusicListData musicDataType, Song songData, String playlist)
	{
		_musicDataType = musicDataType;
		_songData = songData;
		_selectedPlaylist = playlist;
	}
	
	@Override
	public String toString()
	{
		String selectedItem = "";
		
		// Without both a list type and a song, or for a list type not matched below, the result is
		// the empty string; Playlists entries show the song title, as Songs entries do.
		if ((_musicDataType != null) && (_songData != null))
		{
			if ((_musicDataType == MainActivity.MusicListData.Songs) || (_musicDataType == MainActivity.MusicListData.Playlists))
			{
				selectedItem = _songData._title;
			}
			else if (_musicDataType == MainActivity.MusicListData.Artists)
			{
				selectedItem = _songData._artist;
			}
			else if (_musicDataType == MainActivity.MusicListData.Albums)
			{
				selectedItem = _songData._album;
			}
			else if (_musicDataType == MainActivity.MusicListData.Genres)
			{
				selectedItem = _songData._genre;
			}
		}
		
		return selectedItem;
	}
}
