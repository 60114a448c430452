// Stand-in for AndEngine's AnimatedSprite: a sprite over a tiled region that steps through tiles
// with the update thread's time, telling its listener when the animation starts, changes frame,
// finishes a loop and (when not looping) finishes. Nothing is drawn.
package org.andengine.entity.sprite;

import java.util.Arrays;

import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Extends Sprite in this stub, while AndEngine's AnimatedSprite extends TiledSprite. Here the
 * current tile is only a field that the animation sets, and there is no public setter for it.
 */
public class AnimatedSprite extends Sprite {
	public static final int LOOP_CONTINUOUS = -1;

	private long[] mFrameDurations;
	private int mFirstTileIndex;
	private boolean mLoop;
	private IAnimationListener mAnimationListener;
	private volatile boolean mAnimationRunning;
	private boolean mAnimationStartedFired;
	private float mAnimationProgressMs;
	private int mCurrentFrameIndex;
	private volatile int mCurrentTileIndex;

	public AnimatedSprite(final float pX, final float pY, final TiledTextureRegion pTiledTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pTiledTextureRegion, pVertexBufferObjectManager);
	}

	public TiledTextureRegion getTiledTextureRegion() {
		return (TiledTextureRegion) this.mTextureRegion;
	}

	public int getTileCount() {
		return this.getTiledTextureRegion().getTileCount();
	}

	public int getCurrentTileIndex() {
		return this.mCurrentTileIndex;
	}

	public boolean isAnimationRunning() {
		return this.mAnimationRunning;
	}

	/** Every tile in turn, each shown pFrameDurationEach ms. */
	public synchronized AnimatedSprite animate(final long pFrameDurationEach, final boolean pLoop, final IAnimationListener pAnimationListener) {
		final long[] frameDurations = new long[this.getTileCount()];
		Arrays.fill(frameDurations, pFrameDurationEach);
		return this.animate(frameDurations, 0, frameDurations.length - 1, pLoop, pAnimationListener);
	}

	/** Tiles pFirstTileIndex..pLastTileIndex, tile i shown pFrameDurations[i - first] ms. */
	public synchronized AnimatedSprite animate(final long[] pFrameDurations, final int pFirstTileIndex, final int pLastTileIndex, final boolean pLoop, final IAnimationListener pAnimationListener) {
		if (pFrameDurations.length != pLastTileIndex - pFirstTileIndex + 1) {
			throw new IllegalArgumentException("pFrameDurations must have length " + (pLastTileIndex - pFirstTileIndex + 1) + ".");
		}
		this.mFrameDurations = pFrameDurations.clone();
		this.mFirstTileIndex = pFirstTileIndex;
		this.mLoop = pLoop;
		this.mAnimationListener = pAnimationListener;
		this.mAnimationProgressMs = 0;
		this.mCurrentFrameIndex = 0;
		this.mCurrentTileIndex = pFirstTileIndex;
		this.mAnimationStartedFired = false;
		this.mAnimationRunning = true;
		return this;
	}

	public synchronized void stopAnimation() {
		this.mAnimationRunning = false;
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		super.onManagedUpdate(pSecondsElapsed);
		this.updateAnimation(pSecondsElapsed);
	}

	private synchronized void updateAnimation(final float pSecondsElapsed) {
		if (!this.mAnimationRunning) {
			return;
		}
		final IAnimationListener listener = this.mAnimationListener;
		final int initialLoopCount = this.mLoop ? LOOP_CONTINUOUS : 0;
		if (!this.mAnimationStartedFired) {
			this.mAnimationStartedFired = true;
			if (listener != null) {
				listener.onAnimationStarted(this, initialLoopCount);
			}
		}

		long totalMs = 0;
		for (final long duration : this.mFrameDurations) {
			totalMs += duration;
		}
		this.mAnimationProgressMs += pSecondsElapsed * 1000;

		while (this.mAnimationProgressMs >= totalMs) {
			if (!this.mLoop || totalMs == 0) {
				this.changeFrame(this.mFrameDurations.length - 1);
				this.mAnimationRunning = false;
				if (listener != null) {
					listener.onAnimationFinished(this);
				}
				return;
			}
			this.mAnimationProgressMs -= totalMs;
			if (listener != null) {
				listener.onAnimationLoopFinished(this, LOOP_CONTINUOUS, initialLoopCount);
			}
		}

		int frame = 0;
		long frameEndMs = this.mFrameDurations[0];
		while (this.mAnimationProgressMs >= frameEndMs) {
			frame++;
			frameEndMs += this.mFrameDurations[frame];
		}
		this.changeFrame(frame);
	}

	private void changeFrame(final int pNewFrameIndex) {
		final int oldFrameIndex = this.mCurrentFrameIndex;
		if (pNewFrameIndex != oldFrameIndex) {
			this.mCurrentFrameIndex = pNewFrameIndex;
			this.mCurrentTileIndex = this.mFirstTileIndex + pNewFrameIndex;
			if (this.mAnimationListener != null) {
				this.mAnimationListener.onAnimationFrameChanged(this, oldFrameIndex, pNewFrameIndex);
			}
		}
	}

	public static interface IAnimationListener {
		public void onAnimationStarted(final AnimatedSprite pAnimatedSprite, final int pInitialLoopCount);

		public void onAnimationFrameChanged(final AnimatedSprite pAnimatedSprite, final int pOldFrameIndex, final int pNewFrameIndex);

		public void onAnimationLoopFinished(final AnimatedSprite pAnimatedSprite, final int pRemainingLoopCount, final int pInitialLoopCount);

		public void onAnimationFinished(final AnimatedSprite pAnimatedSprite);
	}
}
