// Stand-in for AndEngine's Engine: holds the camera, the scene, the managers and an update
// thread. The thread (a daemon, about 60 ticks a second, measuring the real seconds between
// ticks) does, while the engine runs and under the engine lock: the queued runOnUpdateThread
// runnables (those queued meanwhile wait for the next tick), then the engine's update handlers,
// then scene.onUpdate(seconds). Touches are handed to the scene at once, on the calling thread,
// under the same lock. Nothing is drawn.
package org.andengine.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.andengine.audio.music.MusicManager;
import org.andengine.audio.sound.SoundManager;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.options.EngineOptions;
import org.andengine.entity.scene.Scene;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Engine {
	private static final long TICK_NANOSECONDS = 1000000000L / 60;

	private final ReentrantLock mEngineLock = new ReentrantLock();
	private final EngineOptions mEngineOptions;
	private final Camera mCamera;
	private final TextureManager mTextureManager = new TextureManager();
	private final FontManager mFontManager = new FontManager();
	private final VertexBufferObjectManager mVertexBufferObjectManager = new VertexBufferObjectManager();
	private final SoundManager mSoundManager;
	private final MusicManager mMusicManager;

	private final List<IUpdateHandler> mUpdateHandlers = new CopyOnWriteArrayList<IUpdateHandler>();
	private final List<Runnable> mUpdateThreadRunnables = new ArrayList<Runnable>();
	private volatile Scene mScene;
	private volatile boolean mRunning;
	private volatile boolean mDestroyed;
	private final Thread mUpdateThread;

	public Engine(final EngineOptions pEngineOptions) {
		this.mEngineOptions = pEngineOptions;
		this.mCamera = pEngineOptions.getCamera();
		this.mSoundManager = pEngineOptions.getAudioOptions().needsSound() ? new SoundManager() : null;
		this.mMusicManager = pEngineOptions.getAudioOptions().needsMusic() ? new MusicManager() : null;

		this.mUpdateThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Engine.this.runUpdateThread();
			}
		}, "UpdateThread");
		this.mUpdateThread.setDaemon(true);
		this.mUpdateThread.start();
	}

	private void runUpdateThread() {
		long lastTick = System.nanoTime();
		try {
			while (!this.mDestroyed) {
				final long tickStart = System.nanoTime();
				if (this.mRunning) {
					final float secondsElapsed = (tickStart - lastTick) / 1000000000f;
					this.mEngineLock.lock();
					try {
						if (this.mRunning && !this.mDestroyed) {
							this.onUpdate(secondsElapsed);
						}
					} finally {
						this.mEngineLock.unlock();
					}
				}
				lastTick = tickStart;
				final long sleepNanoseconds = TICK_NANOSECONDS - (System.nanoTime() - tickStart);
				if (sleepNanoseconds > 0) {
					Thread.sleep(sleepNanoseconds / 1000000, (int) (sleepNanoseconds % 1000000));
				}
			}
		} catch (final InterruptedException e) {
			// The engine was destroyed.
		}
	}

	/** One tick; called by the update thread with the engine lock held. */
	protected void onUpdate(final float pSecondsElapsed) {
		final List<Runnable> runnables;
		synchronized (this.mUpdateThreadRunnables) {
			runnables = new ArrayList<Runnable>(this.mUpdateThreadRunnables);
			this.mUpdateThreadRunnables.clear();
		}
		for (final Runnable runnable : runnables) {
			runnable.run();
		}
		for (final IUpdateHandler updateHandler : this.mUpdateHandlers) {
			updateHandler.onUpdate(pSecondsElapsed);
		}
		final Scene scene = this.mScene;
		if (scene != null) {
			scene.onUpdate(pSecondsElapsed);
		}
	}

	// Running

	/** Lets the update thread update again (the seconds are counted from now). */
	public void start() {
		this.mRunning = true;
	}

	/** Pauses updates; queued runnables wait. */
	public void stop() {
		this.mRunning = false;
	}

	public boolean isRunning() {
		return this.mRunning;
	}

	/** Ends the update thread. */
	public void onDestroy() {
		this.mDestroyed = true;
		this.mRunning = false;
		this.mUpdateThread.interrupt();
	}

	/** Held by the update thread for each tick and by touch handling; hold it to see a still tree. */
	public ReentrantLock getEngineLock() {
		return this.mEngineLock;
	}

	public void runOnUpdateThread(final Runnable pRunnable) {
		synchronized (this.mUpdateThreadRunnables) {
			this.mUpdateThreadRunnables.add(pRunnable);
		}
	}

	public void registerUpdateHandler(final IUpdateHandler pUpdateHandler) {
		this.mUpdateHandlers.add(pUpdateHandler);
	}

	public void unregisterUpdateHandler(final IUpdateHandler pUpdateHandler) {
		this.mUpdateHandlers.remove(pUpdateHandler);
	}

	// Touch

	/**
	 * Hands a touch (in camera coordinates) to the scene on the calling thread, under the engine
	 * lock. Returns whether the scene handled it; false while there is no scene.
	 */
	public boolean onTouchEvent(final TouchEvent pTouchEvent) {
		this.mEngineLock.lock();
		try {
			final Scene scene = this.mScene;
			return scene != null && scene.onSceneTouchEvent(pTouchEvent);
		} finally {
			this.mEngineLock.unlock();
		}
	}

	// Accessors

	public Scene getScene() {
		return this.mScene;
	}

	public void setScene(final Scene pScene) {
		this.mScene = pScene;
	}

	public Camera getCamera() {
		return this.mCamera;
	}

	public EngineOptions getEngineOptions() {
		return this.mEngineOptions;
	}

	public TextureManager getTextureManager() {
		return this.mTextureManager;
	}

	public FontManager getFontManager() {
		return this.mFontManager;
	}

	public VertexBufferObjectManager getVertexBufferObjectManager() {
		return this.mVertexBufferObjectManager;
	}

	public SoundManager getSoundManager() throws IllegalStateException {
		if (this.mSoundManager == null) {
			throw new IllegalStateException("To enable the SoundManager, check the EngineOptions!");
		}
		return this.mSoundManager;
	}

	public MusicManager getMusicManager() throws IllegalStateException {
		if (this.mMusicManager == null) {
			throw new IllegalStateException("To enable the MusicManager, check the EngineOptions!");
		}
		return this.mMusicManager;
	}
}
