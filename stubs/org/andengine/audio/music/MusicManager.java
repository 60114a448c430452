// Stand-in for AndEngine's MusicManager: keeps the music made for an engine.
package org.andengine.audio.music;

import java.util.ArrayList;
import java.util.List;

public class MusicManager {
	private final List<Music> mMusics = new ArrayList<Music>();

	public synchronized void add(final Music pMusic) {
		this.mMusics.add(pMusic);
	}

	/** A copy of the music made so far, in the order it was made. */
	public synchronized List<Music> getMusics() {
		return new ArrayList<Music>(this.mMusics);
	}
}
