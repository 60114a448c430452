// Stand-in for AndEngine's Sound: a short sound from an asset. Nothing is heard; the sound
// counts its plays and counts as playing from play() until stop().
package org.andengine.audio.sound;

public class Sound {
	private final SoundManager mSoundManager;
	private final String mAssetPath;
	private boolean mLooping;
	private boolean mPlaying;
	private int mPlayCount;

	public Sound(final SoundManager pSoundManager, final String pAssetPath) {
		this.mSoundManager = pSoundManager;
		this.mAssetPath = pAssetPath;
	}

	public SoundManager getSoundManager() {
		return this.mSoundManager;
	}

	public String getAssetPath() {
		return this.mAssetPath;
	}

	public synchronized void play() {
		this.mPlayCount++;
		this.mPlaying = true;
	}

	public synchronized void stop() {
		this.mPlaying = false;
	}

	public synchronized void setLooping(final boolean pLooping) {
		this.mLooping = pLooping;
	}

	public synchronized boolean isLooping() {
		return this.mLooping;
	}

	public synchronized boolean isPlaying() {
		return this.mPlaying;
	}

	/** How many times play() was called. */
	public synchronized int getPlayCount() {
		return this.mPlayCount;
	}
}
