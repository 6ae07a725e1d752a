/*
 * Toggles between play and pause in the player service when started with an intent carrying an
 * extra_id extra. The first such start binds to PlayerService, also starting it, and the toggle
 * runs once the connection arrives; later starts use the stored interface at once. When the player
 * holds no valid position, the saved now-playing list, index and track progress are restored and
 * playback resumes from there.
 */
package com.dormeria.bTunesRelease;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class UpdateServicePause extends Service
{
	private PlayerServiceInterface _playerInterface;
	private boolean _isBound = false;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if ((intent != null) && (intent.hasExtra("extra_id")))
		{
			BindPlayerService();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void BindPlayerService()
	{
		if (_playerInterface == null)
		{
			Intent playerService = new Intent(this, PlayerService.class);
			bindService(playerService, mConnection, Context.BIND_AUTO_CREATE);	
			_isBound = true;

			startService(playerService);
		}
		else
		{
			SendPlayerCommand();
		}
	}
	
	private void SendPlayerCommand()
	{
		try
		{
			// A valid index runs from 0 to count minus one: with 5 queued songs, index 2 toggles,
			// while -1 takes the restore path.
			if ((_playerInterface.getCurrentSongIndex() > -1) && 
					(_playerInterface.getCurrentSongIndex() < _playerInterface.getNowPlayingSongCount()))
			{
				if (_playerInterface.isPlaying())
				{
					_playerInterface.pause();
				}
				else
				{
					_playerInterface.unpause();
				}
			}
			else 
			{
				int[] nowPlayingSongList = Util.GetNowPlayingList(this);
				int currentSongIndex = Util.GetCurrentSongIndex(this);
				int currentSongProgress = Util.GetCurrentSavedTrackProgress(this);
				_playerInterface.SetNowPlayingListBySongIds(nowPlayingSongList, false, false);
				// Prepares the restored song, seeks to its saved progress, then unpauses, so
				// playback starts from the saved point rather than from the beginning of the
				// track.
				_playerInterface.prepareFile(currentSongIndex);
				_playerInterface.seekToLocation(currentSongProgress);
				_playerInterface.unpause();
			}
		}
		catch(Exception e)
		{
			// Suppress
		}
	}
	
	private ServiceConnection mConnection = new ServiceConnection() 
	{
		
		public void onServiceDisconnected(ComponentName name) 
		{
			_playerInterface = null;
		}
		
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			try
			{
				_playerInterface = PlayerServiceInterface.Stub.asInterface(service);
				SendPlayerCommand();
			}
			catch (Exception e)
			{
				
			}
		}
	};

	/**
	 * Lets go of the player binding, if a command made one.
	 */
	@Override
	public void onDestroy()
	{
		if (_isBound)
			unbindService(mConnection);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) 
	{
		return null;
	}
	
}
