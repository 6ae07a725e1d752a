/*
 * Serializable pair of a song's file path and title, both starting empty.
 */
package com.dormeria.bTunesRelease;

import java.io.Serializable;

public class SongReference implements Serializable 
{
	public String _filePath = "";
	public String _title = "";
}
