// Stand-in for AndEngine's ITextureRegion: a rectangle of a texture; sprites take its size.
package org.andengine.opengl.texture.region;

import org.andengine.opengl.texture.ITexture;

public interface ITextureRegion {
	public ITexture getTexture();

	public float getWidth();

	public float getHeight();
}
