package com.dormeria.bTunesRelease;

interface PlayerServiceInterface
{
	void previousSong();
	void playFile(int filePosition);
	void prepareFile(int filePosition);
	void nextSong();
	boolean isPlaying();
	void pause();
	void stop();
	void unpause();
	int getCurrentSongProgress();
	void seekTo(int percentage);
	void seekToLocation(int location);
	List<String> getNowPlayingList();
	String getCurrentTitle();
	String getCurrentArtist();
	int getCurrentSongIndex();
	void setCurrentSongIndex(int currentSongIndex);
	void clearNowPlaying();
	String getExceptionMessage();
	void notifyNowPlayingChanged();
	int getNowPlayingSongCount();
	void setNowPlayingListBySongIds(in int[] songIds);
	void SetNowPlayingListBySongIds(in int[] songIds, boolean startPlayImmediately, boolean saveNowPlayingList);
	int getRepeatMode();
	void setRepeatMode(int repeatMode);
	boolean getNowPlayingListChanged();
	void SetSongGenreHashTable(in long[] songIds, in String[] songGenres);
	int GetSongGenreHashCount();
	void setWiredHeadsetDelay(int delay);
	void saveNowPlayingList();
	void removeSong(int songId);
	void removeCurrentSong();
	List<String> getCurrentSong();
}
