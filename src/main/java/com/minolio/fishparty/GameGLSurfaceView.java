/*
 * A GL view that creates its own GameRenderer and installs it; when the surface goes away, it
 * queues the renderer's surfaceDestroyed on the GL thread before the base class tears the surface
 * down.
 */
package com.minolio.fishparty;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

/** The GL view of the game screen; its renderer drives the native engine. */
class GameGLSurfaceView extends GLSurfaceView {

	private final GameRenderer mRenderer;

	public GameGLSurfaceView(Context context) {
		super(context);
		mRenderer = new GameRenderer(context, this);
		setRenderer(mRenderer);
	}

	public GameRenderer getRenderer() {
		return mRenderer;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mRenderer.surfaceDestroyed(null);
			}
		});
		super.surfaceDestroyed(holder);
	}
}
