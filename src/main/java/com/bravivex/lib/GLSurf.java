package com.bravivex.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The view that hosts a GLRenderer: a GLSurfaceView asking for an OpenGL ES 2.0 context. The host
 * attaches the renderer with setRenderer.
 */
public class GLSurf extends GLSurfaceView {

	public GLSurf(Context context) {
		super(context);
		// Must be set before setRenderer, which fixes the context version.
		setEGLContextClientVersion(2);
	}
}
