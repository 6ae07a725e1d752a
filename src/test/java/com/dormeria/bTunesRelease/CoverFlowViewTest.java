/*
 * Checks that one drag step on CoverFlowView turns its renderer: the y angle follows the
 * horizontal move and the x angle follows the vertical move, both with the sign flipped.
 */
package com.dormeria.bTunesRelease;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CoverFlowViewTest
{
	@Test
	public void DragTurnsRenderer() throws Exception
	{
		CoverFlowView view = new CoverFlowView(RuntimeEnvironment.getApplication());
		// _renderer is private, so it is read by reflection.
		CoverFlowRenderer renderer = ReflectionHelpers.getField(view, "_renderer");
		long now = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// 10 px to the right and 4 px down.
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 110, 104, 0));
		// The change runs on the renderer's thread.
		Host.WaitFor(() -> renderer.getYAngle() != 0 && renderer.getXAngle() != 0);
		// A move of +10, +4 gives angles -10 and -4, one unit per pixel.
		assertEquals(-10, renderer.getYAngle(), 0.001);
		assertEquals(-4, renderer.getXAngle(), 0.001);
	}
}
