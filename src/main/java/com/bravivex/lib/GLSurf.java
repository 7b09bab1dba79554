package com.bravivex.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public class GLSurf extends GLSurfaceView {

	public GLRenderer mRenderer = null;

	public GLSurf(Context context) {
		super(context);

		// OpenGL ES 2.0 context
		setEGLContextClientVersion(2);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mRenderer != null)
			mRenderer.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mRenderer != null)
			mRenderer.onResume();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mRenderer != null)
			mRenderer.processTouchEvent(event);
		return true;
	}
}
