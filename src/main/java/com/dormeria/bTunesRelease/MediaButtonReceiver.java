/*
 * Intercepts media button broadcasts. With both Bluetooth preferences on, a play/pause press
 * launches MainActivity with the FromBluetooth extra, and previous and next presses are swallowed.
 * With both wired-headset preferences on and no call ringing or off-hook, a hook-button press
 * launches the same activity. abortBroadcast keeps lower-priority receivers from seeing the event,
 * which works only for ordered broadcasts. Any exception, such as an intent without a key event,
 * is dropped silently.
 */
package com.dormeria.bTunesRelease;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

public class MediaButtonReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		try
		{
			if (Util.GetBluetoothPref(context) && Util.GetBluetoothAutoStartPref(context))
			{
				//bluetooth play button
				KeyEvent event = (KeyEvent)intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
				if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
				{       
					if (event.getAction() == KeyEvent.ACTION_DOWN) 
					{
						Intent mediaKeyIntent = new Intent(context, MainActivity.class);
						mediaKeyIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
						mediaKeyIntent.putExtra("FromBluetooth", true);
						context.startActivity(mediaKeyIntent);
						abortBroadcast();
					}
					abortBroadcast();
				}
				else if(event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS) 
				{
					//bluetooth rewind button
					abortBroadcast();
				}
				else if(event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) 
				{
					//bluetooth fast forward button
					abortBroadcast();
				}
			}
			// This block also runs after the Bluetooth one for the same event. During a ringing or
			// off-hook call the event is not aborted, so other receivers still get the hook press.
			if (Util.GetWiredHeadsetPref(context) && Util.GetWiredHeadsetAutoStartPref(context))
			{
				boolean isInCall = false;
				TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				int state = telephonyManager.getCallState();
				if (state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING)
					isInCall = true;
				if (!isInCall)
				{
					//wired headset play button
					KeyEvent event = (KeyEvent)intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
					if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK)
					{       
						if (event.getAction() == KeyEvent.ACTION_DOWN) 
						{
							Intent mediaKeyIntent = new Intent(context, MainActivity.class);
							mediaKeyIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
							mediaKeyIntent.putExtra("FromBluetooth", true);
							context.startActivity(mediaKeyIntent);
						}
						abortBroadcast();
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}
}
