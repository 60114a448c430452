// Stand-in for AndEngine's AssetBitmapTextureAtlasSource: an asset image's place and size in an
// atlas, the size read from the PNG header.
package org.andengine.opengl.texture.atlas.bitmap.source;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import org.andengine.opengl.texture.bitmap.BitmapTexture;

public class AssetBitmapTextureAtlasSource implements IBitmapTextureAtlasSource {
	private final String mAssetPath;
	private final int mTextureWidth;
	private final int mTextureHeight;
	private int mTextureX;
	private int mTextureY;

	private AssetBitmapTextureAtlasSource(final String pAssetPath, final int pTextureX, final int pTextureY, final int pTextureWidth, final int pTextureHeight) {
		this.mAssetPath = pAssetPath;
		this.mTextureX = pTextureX;
		this.mTextureY = pTextureY;
		this.mTextureWidth = pTextureWidth;
		this.mTextureHeight = pTextureHeight;
	}

	/** Opens the asset to read its size; a missing or unreadable asset is an IllegalArgumentException. */
	public static AssetBitmapTextureAtlasSource create(final AssetManager pAssetManager, final String pAssetPath, final int pTextureX, final int pTextureY) {
		// A failed open throws here, whereas AndEngine only logs the failure and still returns a
		// source.
		try {
			final InputStream in = pAssetManager.open(pAssetPath);
			try {
				final int[] size = BitmapTexture.readPngSize(in);
				return new AssetBitmapTextureAtlasSource(pAssetPath, pTextureX, pTextureY, size[0], size[1]);
			} finally {
				in.close();
			}
		} catch (final IOException e) {
			throw new IllegalArgumentException("Failed loading Bitmap in AssetBitmapTextureAtlasSource. AssetPath: " + pAssetPath, e);
		}
	}

	public String getAssetPath() {
		return this.mAssetPath;
	}

	@Override
	public int getTextureX() {
		return this.mTextureX;
	}

	@Override
	public int getTextureY() {
		return this.mTextureY;
	}

	@Override
	public void setTextureX(final int pTextureX) {
		this.mTextureX = pTextureX;
	}

	@Override
	public void setTextureY(final int pTextureY) {
		this.mTextureY = pTextureY;
	}

	@Override
	public int getTextureWidth() {
		return this.mTextureWidth;
	}

	@Override
	public int getTextureHeight() {
		return this.mTextureHeight;
	}
}
