/*
 * Holds the display values for one now-playing row (number, title and length already as strings, a
 * playing flag and the Song), with a ViewHolder grouping the row's views.
 */
package com.dormeria.bTunesRelease;

import android.widget.ImageView;
import android.widget.TextView;

public class NowPlayingItemRow {
	
	public NowPlayingItemRow(String songNumber, boolean isPlaying, String songTitle, String songLength, Song song) {
		_songNumber = songNumber;
		_isPlaying = isPlaying;
		_songTitle = songTitle;
		_songLength = songLength;
		_song = song;
	}
	
	public String _songNumber;
	public boolean _isPlaying;
	public String _songTitle;
	public String _songLength;
	public Song _song;

	public static class ViewHolder {
		TextView songTitle;
		TextView songLength;
		TextView songNumber;
		ImageView playStatus;
	}
}
