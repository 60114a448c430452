// Stand-in for AndEngine's SoundManager: keeps the sounds made for an engine.
package org.andengine.audio.sound;

import java.util.ArrayList;
import java.util.List;

public class SoundManager {
	private final List<Sound> mSounds = new ArrayList<Sound>();

	public synchronized void add(final Sound pSound) {
		this.mSounds.add(pSound);
	}

	/** A copy of the sounds made so far, in the order they were made. */
	public synchronized List<Sound> getSounds() {
		return new ArrayList<Sound>(this.mSounds);
	}
}
