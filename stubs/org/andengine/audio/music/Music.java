// Stand-in for AndEngine's Music: a long piece from an asset. Nothing is heard; play() makes it
// playing, pause() and stop() end that.
package org.andengine.audio.music;

public class Music {
	private final MusicManager mMusicManager;
	private final String mAssetPath;
	private boolean mLooping;
	private boolean mPlaying;
	private int mPlayCount;

	public Music(final MusicManager pMusicManager, final String pAssetPath) {
		this.mMusicManager = pMusicManager;
		this.mAssetPath = pAssetPath;
	}

	public MusicManager getMusicManager() {
		return this.mMusicManager;
	}

	public String getAssetPath() {
		return this.mAssetPath;
	}

	public synchronized void play() {
		this.mPlayCount++;
		this.mPlaying = true;
	}

	public synchronized void pause() {
		this.mPlaying = false;
	}

	public synchronized void stop() {
		this.mPlaying = false;
	}

	public synchronized boolean isPlaying() {
		return this.mPlaying;
	}

	public synchronized void setLooping(final boolean pLooping) {
		this.mLooping = pLooping;
	}

	public synchronized boolean isLooping() {
		return this.mLooping;
	}

	/** How many times play() was called. */
	public synchronized int getPlayCount() {
		return this.mPlayCount;
	}
}
