// Stand-in for AndEngine's IBitmapTextureAtlasSource: an image placed in a texture atlas.
package org.andengine.opengl.texture.atlas.bitmap.source;

public interface IBitmapTextureAtlasSource {
	public int getTextureX();

	public int getTextureY();

	public void setTextureX(final int pTextureX);

	public void setTextureY(final int pTextureY);

	public int getTextureWidth();

	public int getTextureHeight();
}
