// Stand-in for AndEngine's BitmapTexture: a texture made from one image. Like AndEngine, the
// constructor opens the stream and reads the image size (here from the PNG IHDR header), so a
// missing or unreadable asset throws the IOException.
package org.andengine.opengl.texture.bitmap;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.util.adt.io.in.IInputStreamOpener;

public class BitmapTexture implements ITexture {
	private static final byte[] PNG_SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };

	private final TextureManager mTextureManager;
	private final TextureOptions mTextureOptions;
	private final int mWidth;
	private final int mHeight;
	private boolean mLoaded;

	public BitmapTexture(final TextureManager pTextureManager, final IInputStreamOpener pInputStreamOpener) throws IOException {
		this(pTextureManager, pInputStreamOpener, TextureOptions.DEFAULT);
	}

	public BitmapTexture(final TextureManager pTextureManager, final IInputStreamOpener pInputStreamOpener, final TextureOptions pTextureOptions) throws IOException {
		this.mTextureManager = pTextureManager;
		this.mTextureOptions = pTextureOptions;
		final InputStream in = pInputStreamOpener.open();
		try {
			final int[] size = readPngSize(in);
			this.mWidth = size[0];
			this.mHeight = size[1];
		} finally {
			in.close();
		}
	}

	/**
	 * Reads width and height from a PNG stream: the 8-byte signature, then the IHDR chunk whose
	 * data starts at byte 16 with the width and height as big-endian 32-bit numbers.
	 */
	public static int[] readPngSize(final InputStream pInputStream) throws IOException {
		final DataInputStream in = new DataInputStream(pInputStream);
		final byte[] header = new byte[16];
		in.readFully(header);
		for (int i = 0; i < PNG_SIGNATURE.length; i++) {
			if (header[i] != PNG_SIGNATURE[i]) {
				throw new IOException("Not a PNG image.");
			}
		}
		if (header[12] != 'I' || header[13] != 'H' || header[14] != 'D' || header[15] != 'R') {
			throw new IOException("PNG image without IHDR chunk.");
		}
		final int width = in.readInt();
		final int height = in.readInt();
		return new int[] { width, height };
	}

	@Override
	public int getWidth() {
		return this.mWidth;
	}

	@Override
	public int getHeight() {
		return this.mHeight;
	}

	public TextureOptions getTextureOptions() {
		return this.mTextureOptions;
	}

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
