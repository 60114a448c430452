// Stand-in for AndEngine's SoundFactory: makes a Sound from an asset; the asset is opened (a
// missing one throws the IOException) and closed again.
package org.andengine.audio.sound;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public final class SoundFactory {
	private SoundFactory() {
	}

	public static Sound createSoundFromAsset(final SoundManager pSoundManager, final Context pContext, final String pAssetPath) throws IOException {
		final InputStream in = pContext.getAssets().open(pAssetPath);
		in.close();
		final Sound sound = new Sound(pSoundManager, pAssetPath);
		pSoundManager.add(sound);
		return sound;
	}
}
