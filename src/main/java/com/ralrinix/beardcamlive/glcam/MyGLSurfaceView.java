/*
 * Hosts an OpenGL ES 2.0 surface whose BeardRenderer draws pushed frames only on request, pausing
 * and resuming the renderer together with the view.
 */
package com.ralrinix.beardcamlive.glcam;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

public class MyGLSurfaceView extends GLSurfaceView {
	private BeardRenderer renderer;

	public MyGLSurfaceView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		try {
			setEGLContextClientVersion(2);
			renderer = new BeardRenderer(context);
			setRenderer(renderer);
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		} catch (final Exception e) {
			Log.e("MyGLSurfaceView", "Unable to create GLES context!", e);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		renderer.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		renderer.resume();
	}

	/** Hands a processed frame to the renderer; requestRender() then draws it. */
	public void setFrame(int[] pixels, int width, int height) {
		renderer.setFrame(pixels, width, height);
	}
}
