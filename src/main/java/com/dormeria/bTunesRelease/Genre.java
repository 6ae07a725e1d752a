package com.dormeria.bTunesRelease;

/**
 * Pairs a genre id with its name as given to the constructor.
 */
public class Genre
{
	public String _name;
	public long _id;
	
	public Genre(long id, String name)
	{
		_id = id;
		_name = name;
	}
}
