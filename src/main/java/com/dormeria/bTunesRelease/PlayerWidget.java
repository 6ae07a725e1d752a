/*
 * Builds the widget's views when Android asks for an update and applies them to every given widget
 * id. The remember preference and a saved now-playing list together choose which layout shows. In
 * the control layout, launch opens the activity, while previous, pause and next start the
 * UpdateService classes.
 */
package com.dormeria.bTunesRelease;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

/**
 * The home-screen widget. PlayerService keeps it up to date while it plays; here it is laid out
 * when Android asks: the launch button alone, or the controls when a list is remembered.
 */
public class PlayerWidget extends AppWidgetProvider
{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		String savedList = context.getSharedPreferences(Util._privatePrefsName, Context.MODE_PRIVATE).getString("nowPlayingList", "");
		// Both are needed: a saved list with the remember preference off still gets only the
		// launch button.
		boolean showControls = Util.GetRememberNowPlayingPref(context) && !savedList.equals("");

		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		updateViews.setViewVisibility(R.id.ImageButtonWidgetBtunes, showControls ? View.GONE : View.VISIBLE);
		updateViews.setViewVisibility(R.id.FrameLayoutWigetControls, showControls ? View.VISIBLE : View.GONE);
		updateViews.setViewVisibility(R.id.LinearLayoutWidgetControlsHorizontal, showControls ? View.VISIBLE : View.GONE);

		//Launch player.
		Intent launchIntent = new Intent(context, MainActivity.class);
		launchIntent.putExtra("extra_id", Util.GetNewGuid());
		PendingIntent launchPendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
		// In the control layout, launch is wired to a different button than the one in the
		// launch-only layout.
		if (showControls)
		{
			updateViews.setOnClickPendingIntent(R.id.ImageButtonWidgetLaunchPlayer, launchPendingIntent);
			updateViews.setOnClickPendingIntent(R.id.ImageButtonWidgetPrevious, GetServiceIntent(context, UpdateServicePrevious.class));
			updateViews.setOnClickPendingIntent(R.id.ImageButtonWidgetPause, GetServiceIntent(context, UpdateServicePause.class));
			updateViews.setOnClickPendingIntent(R.id.ImageButtonWidgetNext, GetServiceIntent(context, UpdateServiceNext.class));
		}
		else
			updateViews.setOnClickPendingIntent(R.id.ImageButtonWidgetBtunes, launchPendingIntent);

		// The same views are applied to every widget id passed in.
		appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
	}

	/**
	 * Each service class gives a different component, so each control button gets its own
	 * PendingIntent.
	 */
	private PendingIntent GetServiceIntent(Context context, Class<?> serviceClass)
	{
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra("extra_id", Util.GetNewGuid());
		return PendingIntent.getService(context, 0, intent, 0);
	}
}
