// Stand-in for AndEngine's ITexture: a texture's size; load() registers it with its
// TextureManager and unload() takes it off (nothing goes to a GPU).
package org.andengine.opengl.texture;

public interface ITexture {
	public int getWidth();

	public int getHeight();

	public void load();

	public void unload();

	public boolean isLoaded();
}
