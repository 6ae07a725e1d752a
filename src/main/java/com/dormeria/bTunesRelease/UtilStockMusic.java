/*
 * Reads an album's cover from the media store's album-art content URI and decodes it into a
 * Bitmap.
 */
package com.dormeria.bTunesRelease;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

/**
 * Reads an album's cover as the media store keeps it.
 */
public final class UtilStockMusic
{
	private static final Uri _artworkUri = Uri.parse("content://media/external/audio/albumart");

	/**
	 * Returns null when the album id is negative, nothing is stored for it or it can't be read.
	 * The song id is not used.
	 */
	public static Bitmap getArtwork(Context context, long songId, long albumId)
	{
		if (albumId < 0)
			return null;
		try
		{
			InputStream in = context.getContentResolver().openInputStream(ContentUris.withAppendedId(_artworkUri, albumId));
			Bitmap artwork = BitmapFactory.decodeStream(in);
			// The stream is closed after decoding; any failure returns null.
			in.close();
			return artwork;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
