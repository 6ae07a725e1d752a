package com.dormeria.bTunesRelease;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric: fills the media store stand-in from a library file (the
 * "library" system property, stubs/library.txt by default), starts MainActivity from the launcher
 * intent, waits until the library has loaded and prints the tab and the rows its list shows.
 * Run it with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void Start() throws Exception
	{
		Host.Setup();
		Host.LoadLibrary(System.getProperty("library", "stubs/library.txt"));
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
		// setup() takes the activity through create, start, postCreate, resume and visible in one
		// call on the test thread, whereas Android spreads these steps over main-thread messages.
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		Host.WaitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return Util._musicCollection.IsLibraryLoaded() && ((ListView) activity.findViewById(R.id.ListViewSongs)).getAdapter() != null;
			}
		});

		System.out.println("Tab: " + Util.GetDefaultTabPref(activity));
		ListView list = (ListView) activity.findViewById(R.id.ListViewSongs);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			android.view.View row = list.getAdapter().getView(i, null, list);
			TextView text = (TextView) row.findViewById(R.id.TextViewItemText);
			TextView center = (TextView) row.findViewById(R.id.TextViewItemTextCenter);
			TextView gray = (TextView) row.findViewById(R.id.TextViewItemTextGray);
			System.out.println("  " + (text.getVisibility() == android.view.View.VISIBLE ? text.getText() : center.getText())
					+ (gray.getVisibility() == android.view.View.VISIBLE ? "  (" + gray.getText() + ")" : ""));
		}
	}
}
