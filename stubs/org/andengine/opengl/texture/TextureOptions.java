// Stand-in for AndEngine's TextureOptions: the filtering a texture would be drawn with.
package org.andengine.opengl.texture;

public class TextureOptions {
	public static final TextureOptions DEFAULT = new TextureOptions(false);
	public static final TextureOptions BILINEAR = new TextureOptions(true);

	private final boolean mBilinear;

	private TextureOptions(final boolean pBilinear) {
		this.mBilinear = pBilinear;
	}

	public boolean isBilinear() {
		return this.mBilinear;
	}
}
