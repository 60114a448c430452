// Stand-in for AndEngine's FontManager: keeps the fonts that are loaded.
package org.andengine.opengl.font;

import java.util.ArrayList;
import java.util.List;

public class FontManager {
	private final List<Font> mFontsLoaded = new ArrayList<Font>();

	public synchronized void loadFont(final Font pFont) {
		if (!this.mFontsLoaded.contains(pFont)) {
			this.mFontsLoaded.add(pFont);
		}
	}

	public synchronized void unloadFont(final Font pFont) {
		this.mFontsLoaded.remove(pFont);
	}

	public synchronized int getLoadedFontCount() {
		return this.mFontsLoaded.size();
	}
}
