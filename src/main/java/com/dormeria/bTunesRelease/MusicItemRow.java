/*
 * Describes one row of a music list: its item type, main and gray text, the backing Song,
 * checkmark state, display toggles and album art, with a nested ViewHolder that groups the row's
 * text and image views.
 */
package com.dormeria.bTunesRelease;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

public class MusicItemRow {
	public static class ViewHolder {
		TextView text;
		TextView textGray;
		TextView textCenter;
		ImageView checkmark;
		ImageView itemType;
		ImageView playStatus;
		ImageView icon;
		ImageView albumArt;
	}

	public enum ItemType {
		Song,
		Playlist,
		Artist,
		Album,
		Genre,
		Shuffle,
		AllAlbums
	}
	
	public enum CheckmarkImageStatus {
		Hidden,
		Unchecked,
		Checked
	}
	
	public ItemType 			_itemType;
	public String 				_value;
	public String 				_valueGray;
	public Song 				_song;
	public boolean 				_playStatusVisible = false;
	public CheckmarkImageStatus _checkmarkImageStatus = CheckmarkImageStatus.Hidden;
	public boolean 				_showItemTypeImage = false;
	public boolean 				_showTrackNumber = false;
	public Bitmap 				_albumArt = null;
	public boolean 				_albumArtLoaded = false;
	
	/**
	 * Leaves both text fields null but gives _song an empty Song, so _song is not null after this
	 * constructor.
	 */
	public MusicItemRow(ItemType itemType) {
		_itemType = itemType;
		_song = new Song();
	}

	/**
	 * Same as the five-argument form, with _valueGray set to "".
	 */
	public MusicItemRow(ItemType itemType, String value, Song song, CheckmarkImageStatus checkmarkImageStatus) {
		_itemType = itemType;
		_value = value;
		_valueGray = "";
		_song = song;
		_checkmarkImageStatus = checkmarkImageStatus;
	}
	
	public MusicItemRow(ItemType itemType, String value, String valueGray, Song song, CheckmarkImageStatus checkmarkImageStatus) {
		_itemType = itemType;
		_value = value;
		_valueGray = valueGray;
		_song = song;
		_checkmarkImageStatus = checkmarkImageStatus;
	}
}
