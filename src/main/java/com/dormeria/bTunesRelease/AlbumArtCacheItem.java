/*
 * Pairs a decoded album art bitmap with the id of the song it belongs to.
 */
package com.dormeria.bTunesRelease;

import android.graphics.Bitmap;

public class AlbumArtCacheItem
{
	public Bitmap _artwork;
	public long _songId;
	
	public AlbumArtCacheItem(Bitmap artwork, long songId)
	{
		_songId = songId;
		_artwork = artwork;
	}
}
