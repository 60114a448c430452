// Stand-in for AndEngine's SimpleBaseGameActivity: an Activity that makes the Engine from
// onCreateEngineOptions() and shows a RenderSurfaceView. As in AndEngine the game is made
// after onResume: the first onResume posts (to the main looper) onCreateResources(),
// onCreateScene() and setScene, under the engine lock, and then starts the engine; later
// resumes start it again and onPause stops it. onDestroy ends the engine's update thread.
package org.andengine.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.andengine.engine.Engine;
import org.andengine.engine.options.EngineOptions;
import org.andengine.entity.scene.Scene;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.opengl.view.IRendererListener;
import org.andengine.opengl.view.RenderSurfaceView;

public abstract class SimpleBaseGameActivity extends Activity implements IRendererListener {
	protected Engine mEngine;
	protected RenderSurfaceView mRenderSurfaceView;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mGameCreated;
	private boolean mGameCreationPosted;
	private boolean mGameResumed;
	private boolean mGameDestroyed;

	public abstract EngineOptions onCreateEngineOptions();

	protected abstract void onCreateResources();

	protected abstract Scene onCreateScene();

	@Override
	protected void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		final EngineOptions engineOptions = this.onCreateEngineOptions();
		this.mEngine = new Engine(engineOptions);
		this.onSetContentView();
	}

	protected void onSetContentView() {
		this.mRenderSurfaceView = new RenderSurfaceView(this);
		this.mRenderSurfaceView.setRenderer(this.mEngine, this);
		this.setContentView(this.mRenderSurfaceView, createSurfaceViewLayoutParams());
	}

	public static FrameLayout.LayoutParams createSurfaceViewLayoutParams() {
		final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		return layoutParams;
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.mGameResumed = true;
		if (this.mGameCreated) {
			this.mEngine.start();
		} else if (!this.mGameCreationPosted) {
			this.mGameCreationPosted = true;
			this.mHandler.post(new Runnable() {
				@Override
				public void run() {
					SimpleBaseGameActivity.this.onCreateGame();
				}
			});
		}
	}

	private void onCreateGame() {
		if (this.mGameDestroyed) {
			return;
		}
		this.mEngine.getEngineLock().lock();
		try {
			this.onCreateResources();
			final Scene scene = this.onCreateScene();
			this.mEngine.setScene(scene);
		} finally {
			this.mEngine.getEngineLock().unlock();
		}
		this.mGameCreated = true;
		if (this.mGameResumed) {
			this.mEngine.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.mGameResumed = false;
		this.mEngine.stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.mGameDestroyed = true;
		this.mEngine.onDestroy();
	}

	/** Whether onCreateResources/onCreateScene have run and the scene is set. */
	public boolean isGameCreated() {
		return this.mGameCreated;
	}

	public Engine getEngine() {
		return this.mEngine;
	}

	public RenderSurfaceView getRenderSurfaceView() {
		return this.mRenderSurfaceView;
	}

	public TextureManager getTextureManager() {
		return this.mEngine.getTextureManager();
	}

	public FontManager getFontManager() {
		return this.mEngine.getFontManager();
	}

	public VertexBufferObjectManager getVertexBufferObjectManager() {
		return this.mEngine.getVertexBufferObjectManager();
	}

	public void runOnUpdateThread(final Runnable pRunnable) {
		this.mEngine.runOnUpdateThread(pRunnable);
	}
}
