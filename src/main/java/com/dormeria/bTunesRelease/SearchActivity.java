/*
 * Handles a system search intent by listing up to ten songs from the music collection, each as a
 * song row with its checkmark hidden. An intent with any other action gets no list adapter.
 */
package com.dormeria.bTunesRelease;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class SearchActivity extends ListActivity 
{
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		Intent queryIntent = getIntent();
		String queryAction = queryIntent.getAction();

		if (Intent.ACTION_SEARCH.equals(queryAction)) 
		{
			queryIntent.getStringExtra(SearchManager.QUERY);
			
    		MusicCollection musicCollection = new MusicCollection(this);
    		musicCollection.PopulateSongsFromMediaStore(null);
    		ArrayList<MusicItemRow> songList = new ArrayList<MusicItemRow>();
    		
    		MainActivity.SongAdapter songAdapter = new MainActivity.SongAdapter(this, R.layout.list_view_row, songList);
    		
    		ArrayList<Song> allSongs = musicCollection.GetSongList();
    		
    		// Stops at whichever comes first, the tenth song or the end of the collection: with 3
    		// songs it adds 3 rows, and with 50 it adds 10.
    		for (int i = 0; i < allSongs.size() && i < 10; ++i)
    		{
    			songList.add(new MusicItemRow(MusicItemRow.ItemType.Song, allSongs.get(i)._title, allSongs.get(i)._artist, allSongs.get(i), MusicItemRow.CheckmarkImageStatus.Hidden));
    		}
    		
    		setListAdapter(songAdapter);
		}
		
		super.onCreate(savedInstanceState);
	}
}
