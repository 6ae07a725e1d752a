/*
 * Plain mutable record of one track's metadata, with every field public and preset: strings start
 * empty, the id and bookmark location start at -1, and album art size starts at extralarge.
 */
package com.dormeria.bTunesRelease;

public class Song 
{
	public long _id = -1;
	public String _title = "";
	public String _titleKey = "";
	public String _artist = "";
	public String _album = "";
	public long _songLength = 0;
	public String _filePath = "";
	public String _albumKey = "";
	public String _artistKey = "";
	public String _genre = "";
	public boolean _downloadedAlbumArt = false;
	public LastFmService.AlbumArtSize _albumArtSize = LastFmService.AlbumArtSize.extralarge;
	public String _albumArtId = "";
	public int _trackNumber = 0;
	public int _bookmarkLocation = -1;
}
