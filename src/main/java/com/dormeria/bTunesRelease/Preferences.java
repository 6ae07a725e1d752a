package com.dormeria.bTunesRelease;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;

import java.util.ArrayList;

public class Preferences extends PreferenceActivity {
	ProgressDialog _progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Load preferences
		addPreferencesFromResource(R.xml.prefs);

		//Set current version preference summary
		Preference p = findPreference("current_version");
		try {
			p.setSummary(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		//Clear album art preference
	    Preference pClearArt = findPreference("clear_all_downloaded_artwork");
	    pClearArt.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				//Create prompt for deleting album artwork
				AlertDialog alert = new AlertDialog.Builder(Preferences.this)
				.setTitle("删除封面作品？")
				.setMessage("您确定要删除从Last.Fm下载的所有封面作品？")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// Kept in a field so DeleteAlbumArtTask.onPostExecute can dismiss it.
						_progressDialog = new ProgressDialog(Preferences.this);
						_progressDialog.setMessage("Deleting downloaded artwork...please wait");
						_progressDialog.setIndeterminate(true);
						_progressDialog.show();

						//Start task to delete album art
						new DeleteAlbumArtTask().execute((Object) null);				
					}
				})
				.setNegativeButton("否", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
				
				alert.show();					
				
				return true;
			}
	    });
	    
	    //Audiobook genres preference
	    final Preference audioGenres = findPreference("audiobook_genres");
	    
	    audioGenres.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				//Get genres that contain songs
				final String[] genreArray = GetGenreList();			
				
				//Populate checked item list
				final boolean[] checkedItems = GetCheckedItems(genreArray, audioGenres);
				
				// Seeded with the genres already saved, so items the user leaves untouched are
				// kept on save.
				final ArrayList<String> checkedGenres = new ArrayList<String>();
				
				//Collect the genres that are already checked
				if (checkedItems != null) {
					for (int i = 0; i < checkedItems.length; i++) {
						if (checkedItems[i]) {
							checkedGenres.add(genreArray[i]);
						}
					}
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
				builder.setTitle("选择流派");
				builder.setMultiChoiceItems(genreArray, checkedItems,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which,
									boolean isChecked) {
								try {
									 if (isChecked) {
							        	checkedGenres.add(genreArray[which]);
							        } else {
							        	checkedGenres.remove(genreArray[which]);
							        }
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						});
				//Save button
				builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//Concatenate each checked genre into a single preference
						String genres = "";
		        		boolean first = true;
		        		for (String genre : checkedGenres) {
		        			if (!first)
		        				genres += "||";		        				
		        			genres += genre;
		        			first = false;
		        		}
		        		
		        		//Save checked items to preference
		        		SharedPreferences.Editor edit = audioGenres.getEditor();
		        		edit.putString(audioGenres.getKey(), genres);
		        		edit.commit();						
					}});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
		                dialog.cancel();
		           }});
				final AlertDialog alert = builder.create();
				alert.show();
				
				return true;
			}
	    });
	    
	    //Wired headset tips
	    Preference pWiredHeadsetTips = findPreference("wired_headset_tips");
	    pWiredHeadsetTips.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
				builder.setTitle("小贴士");
				builder.setMessage("单击 = 【暂停/播放】, 双击 = 下曲, 叁击 =上曲。 当【音乐播放】没有响应到多个点击，请提高点击按钮之间的时间。有些耳机没有足够的时间与按键次数回应。汉化：By Mokan");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
		                dialog.cancel();
		           }});
				final AlertDialog alert = builder.create();
				alert.show();
				
				return true;
			}
	    });
	}
	
	/**
	 * Returns null when nothing is saved, which shows every item unchecked. A saved genre not in
	 * the current list is ignored here, so the next save drops it from the preference.
	 */
	private boolean[] GetCheckedItems(String[] genreArray, Preference audioGenres) {
		String audioGenresVal = audioGenres.getSharedPreferences().getString(audioGenres.getKey(), "");
		if (!audioGenresVal.equals("")) {
			//Collect saved genres from preferences
			String[] vals = audioGenresVal.split("\\|\\|");
			
			ArrayList<Integer> genreIndexes = new ArrayList<Integer>();
			
			//Get indexes of saved genres in the genre list
			for (String val : vals) {
				for (int i = 0; i < genreArray.length; i++) {
					if (genreArray[i].equals(val)) {
						genreIndexes.add(i);
						break;
					}
				}
			}
			
			//Create checkbox list based on the saved genres found
			boolean[] checkedItems = new boolean[genreArray.length];
			for (int i = 0; i < checkedItems.length; i++) {
				checkedItems[i] = false;
			}
			
			for (int i : genreIndexes) {
				checkedItems[i] = true;
			}
			
			return checkedItems;
		}
		
		return null;
	}
	
	//Clear all album art from storage and database
	private class DeleteAlbumArtTask extends AsyncTask<Object, Object, Object[]> {
		@Override
		protected Object[] doInBackground(Object... params) {
			//Remove downloaded artwork
			try {
				Util.DeleteAllAlbumArtFiles(Preferences.this);
				DatabaseAdapter databaseAdapter = new DatabaseAdapter(Preferences.this);
				databaseAdapter.ClearAllAlbumArtwork();
			} catch (Exception ex) {
				ex.printStackTrace();
			}		
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Object[] result) {
			//Set preference indicating album art was reset
			SharedPreferences settings = getSharedPreferences(Util._privatePrefsName, MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putBoolean("artwork_cleared", true);
	        editor.commit();
			
			_progressDialog.dismiss();
			
			super.onPostExecute(result);
		}
	}	
    
    /**
     * Returns only genres that have at least one song, and only songs under the music folder when
     * that option is checked. On any failure it returns an empty array, so the dialog lists
     * nothing.
     */
    private String[] GetGenreList() {
		String[] genresArray = new String[0];
		
		try {
			DatabaseAdapter databaseAdapter = new DatabaseAdapter(this);
			
			boolean isMusicFolderChecked = Util.GetMusicFolderCheckPref(this);
			String musicFolderPref = Util.GetMusicFolderPref(this);
			
			int maxTries = 5;
			int tries = 0;
			
			Cursor cursor = null;
			
			//Retry the cursor query if it fails (up to maxTries)
			while (cursor == null && tries < maxTries) {
				cursor = getContentResolver().query
					(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
					new String[] {"_ID", "name"},
					null,
					null,
					"name");
				
				if (cursor != null)
					break;
				
				tries++;
				
				//Wait before trying again
				try {
					Thread.sleep(500);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			databaseAdapter.Open();
			
			//Collect valid genres from MediaStore
			ArrayList<String> validGenres = new ArrayList<String>();

			// If every attempt returned null, this loop is skipped and the list stays empty.
			while (cursor != null && cursor.moveToNext()) {	
				try {
					String selection = null;

					//If music folder is specified, use "where" clause to verify songs exist within the music folder
					if (isMusicFolderChecked) {
						// Single quotes are doubled so the folder can sit inside an SQL string
						// literal; "/sdcard/it's" becomes '/sdcard/it''s%'. Any '%' or '_' in the
						// folder still acts as a LIKE wildcard.
						selection = "_data like '" + musicFolderPref.replace("'", "''") + "%'";
					}
					
					// A failure on one genre skips only that genre.
					Cursor c = getContentResolver().query
					(MediaStore.Audio.Genres.Members.getContentUri("external", cursor.getLong(0)),
					new String[] {"_id"},
					selection,
					null,
					null);

					//Add genre to list if the genre has at least one song
					if (c != null && c.getCount() > 0) {
						validGenres.add(cursor.getString(1));
					}
					if (c != null)
						c.close();
				} catch (Exception ex) {
					
				}
			}
			
			if (cursor != null)
				cursor.close();
			databaseAdapter.Close();
			
			//Convert valid genres ArrayList to String[]
			genresArray = new String[validGenres.size()];
			validGenres.toArray(genresArray);
		} catch (Exception ex) {
			ex.printStackTrace();
			//If an exception occurs, return an empty array
			genresArray = new String[0];
		}
		
		return genresArray;	
	}
}
