/*
 * Bundles a music list's selected song, item type, list data, scroll position and tab name into
 * one record; the constructor stores each argument as given.
 */
package com.dormeria.bTunesRelease;

public class MusicListHistoryItem {

	public Song 						_selectedSongData;
	public MusicItemRow.ItemType		_itemType;
	public MainActivity.MusicListData	_currentListData;
	public int 							_scrollPosition;
	public String 						_currentTab;
	
	public MusicListHistoryItem(Song selectedSongData, MusicItemRow.ItemType itemType, MainActivity.MusicListData currentListData, int scrollPosition, String currentTab){
		_selectedSongData = selectedSongData;
		_itemType = itemType;
		_currentListData = currentListData;
		_scrollPosition = scrollPosition;
		_currentTab = currentTab;
	}
}
