/*
 * Turns touch drags into rotation of an OpenGL scene: a down event records the pointer position,
 * and each move adds the distance since the previous event to the renderer's angles on the GL
 * thread, then makes the current position the new reference.
 */
package com.dormeria.bTunesRelease;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public class CoverFlowView extends GLSurfaceView
{
	private static final String LOG_TAG = CoverFlowView.class.getSimpleName();
	private float _x = 0;
	private float _y = 0;
	private CoverFlowRenderer _renderer;
	
	
	public CoverFlowView(Context context)
	{
		super(context);
		_renderer = new CoverFlowRenderer();
		setRenderer(_renderer);
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		if (e.getAction() == MotionEvent.ACTION_DOWN)
		{
			_x = e.getX();
			_y = e.getY();
		}
		if (e.getAction() == MotionEvent.ACTION_MOVE)
		{
			// Vertical drag feeds the X angle and horizontal drag the Y angle, so the two
			// differences are swapped when applied; they are final copies because the runnable
			// executes later on the GL thread.
			final float xdiff = _x - e.getX();
			final float ydiff = _y - e.getY();
			queueEvent(new Runnable()
			{
				public void run()
				{
					_renderer.setXAngle(_renderer.getXAngle() + ydiff);
					_renderer.setYAngle(_renderer.getYAngle() + xdiff);
				}
			});
			_x = e.getX();
			_y = e.getY();
		}
		return true;
	}
	
}
