package com.lanvolio.drasample;

import android.opengl.GLSurfaceView;

/**
 * The renderer type RenderView names in its implements clause. There the nested
 * GLSurfaceView.Renderer is not yet in scope, so the simple name resolves to this package; this
 * type is that GL renderer, so RenderView's onSurfaceCreated/onSurfaceChanged/onDrawFrame
 * implement it and setRenderer(this) accepts the view.
 */
public interface Renderer extends GLSurfaceView.Renderer {
}
