/*
 * Draws one flat square each frame with OpenGL ES 1.x, turned by two angles in degrees. Callers
 * set the angles through the accessors, and onDrawFrame reads them on each frame it draws.
 */
package com.dormeria.bTunesRelease;

import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the cover flow renderer, which is not rebuilt here: it holds the two angles that
 * CoverFlowView turns, and each frame clears the surface and turns one plain square by them.
 */
public class CoverFlowRenderer implements GLSurfaceView.Renderer
{
	private float _xAngle = 0;
	private float _yAngle = 0;
	private FloatBuffer _square;

	public CoverFlowRenderer()
	{
		// Corners in triangle-strip order: (-1,-1), (1,-1), (-1,1), (1,1). These make two
		// triangles that share the diagonal.
		float[] vertices = { -1, -1, 1, -1, -1, 1, 1, 1 };
		// Four bytes per float, in a direct buffer in native byte order, which is how GL reads
		// vertex arrays.
		_square = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// put leaves the position at 8, so it is rewound to 0; otherwise glVertexPointer would
		// start past the data.
		_square.put(vertices).position(0);
	}

	public float getXAngle()
	{
		return _xAngle;
	}

	public void setXAngle(float angle)
	{
		_xAngle = angle;
	}

	public float getYAngle()
	{
		return _yAngle;
	}

	public void setYAngle(float angle)
	{
		_yAngle = angle;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		gl.glClearColor(0, 0, 0, 1);
	}

	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		gl.glViewport(0, 0, width, height);
	}

	public void onDrawFrame(GL10 gl)
	{
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		// The last transform applies first to each vertex: it is turned about Y, then about X,
		// then halved, so its extent stays within ±0.5.
		gl.glScalef(0.5f, 0.5f, 0.5f);
		gl.glRotatef(_xAngle, 1, 0, 0);
		gl.glRotatef(_yAngle, 0, 1, 0);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, _square);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
}
