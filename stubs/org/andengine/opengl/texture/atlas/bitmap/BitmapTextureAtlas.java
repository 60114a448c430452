// Stand-in for AndEngine's BitmapTextureAtlas: a texture of a fixed size holding images at
// given places; a place outside the atlas is refused as in AndEngine.
package org.andengine.opengl.texture.atlas.bitmap;

import java.util.ArrayList;
import java.util.List;

import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;

public class BitmapTextureAtlas implements ITexture {
	private final TextureManager mTextureManager;
	private final int mWidth;
	private final int mHeight;
	private final TextureOptions mTextureOptions;
	private final List<IBitmapTextureAtlasSource> mTextureAtlasSources = new ArrayList<IBitmapTextureAtlasSource>();
	private boolean mLoaded;

	public BitmapTextureAtlas(final TextureManager pTextureManager, final int pWidth, final int pHeight, final TextureOptions pTextureOptions) {
		this.mTextureManager = pTextureManager;
		this.mWidth = pWidth;
		this.mHeight = pHeight;
		this.mTextureOptions = pTextureOptions;
	}

	public void addTextureAtlasSource(final IBitmapTextureAtlasSource pSource) {
		if (pSource.getTextureX() < 0 || pSource.getTextureY() < 0
				|| pSource.getTextureX() + pSource.getTextureWidth() > this.mWidth
				|| pSource.getTextureY() + pSource.getTextureHeight() > this.mHeight) {
			throw new IllegalArgumentException("Supplied pTextureAtlasSource must not exceed bounds of Texture.");
		}
		this.mTextureAtlasSources.add(pSource);
	}

	public List<IBitmapTextureAtlasSource> getTextureAtlasSources() {
		return this.mTextureAtlasSources;
	}

	public TextureManager getTextureManager() {
		return this.mTextureManager;
	}

	public TextureOptions getTextureOptions() {
		return this.mTextureOptions;
	}

	@Override
	public int getWidth() {
		return this.mWidth;
	}

	@Override
	public int getHeight() {
		return this.mHeight;
	}

	/**
	 * Here isLoaded turns true at once; in AndEngine a texture counts as loaded only after the GL
	 * thread has uploaded it.
	 */
	@Override
	public void load() {
		this.mTextureManager.loadTexture(this);
		this.mLoaded = true;
	}

	@Override
	public void unload() {
		this.mTextureManager.unloadTexture(this);
		this.mLoaded = false;
	}

	@Override
	public boolean isLoaded() {
		return this.mLoaded;
	}
}
