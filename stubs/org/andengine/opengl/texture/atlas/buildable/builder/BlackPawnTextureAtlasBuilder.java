// Stand-in for AndEngine's BlackPawnTextureAtlasBuilder: packs the sources into the atlas with
// the binary-tree method of Jim Scott ("blackpawn"), largest first, keeping the border spacing
// around the atlas, the spacing between sources and the padding around each source.
package org.andengine.opengl.texture.atlas.buildable.builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;

public class BlackPawnTextureAtlasBuilder<S extends IBitmapTextureAtlasSource, A extends ITexture> implements ITextureAtlasBuilder<S, A> {
	private final int mTextureAtlasBorderSpacing;
	private final int mTextureAtlasSourceSpacing;
	private final int mTextureAtlasSourcePadding;

	public BlackPawnTextureAtlasBuilder(final int pTextureAtlasBorderSpacing, final int pTextureAtlasSourceSpacing, final int pTextureAtlasSourcePadding) {
		this.mTextureAtlasBorderSpacing = pTextureAtlasBorderSpacing;
		this.mTextureAtlasSourceSpacing = pTextureAtlasSourceSpacing;
		this.mTextureAtlasSourcePadding = pTextureAtlasSourcePadding;
	}

	@Override
	public void build(final A pTextureAtlas, final List<S> pTextureAtlasSources) throws TextureAtlasBuilderException {
		final List<S> sources = new ArrayList<S>(pTextureAtlasSources);
		Collections.sort(sources, new Comparator<S>() {
			@Override
			public int compare(final S pA, final S pB) {
				final int byWidth = pB.getTextureWidth() - pA.getTextureWidth();
				return (byWidth != 0) ? byWidth : pB.getTextureHeight() - pA.getTextureHeight();
			}
		});

		final int border = this.mTextureAtlasBorderSpacing;
		// Each node's size includes one source spacing, so the root gets one extra.
		final Node root = new Node(border, border,
				pTextureAtlas.getWidth() - 2 * border + this.mTextureAtlasSourceSpacing,
				pTextureAtlas.getHeight() - 2 * border + this.mTextureAtlasSourceSpacing);

		for (final S source : sources) {
			final int width = source.getTextureWidth() + 2 * this.mTextureAtlasSourcePadding + this.mTextureAtlasSourceSpacing;
			final int height = source.getTextureHeight() + 2 * this.mTextureAtlasSourcePadding + this.mTextureAtlasSourceSpacing;
			final Node node = root.insert(width, height);
			if (node == null) {
				throw new TextureAtlasBuilderException("Could not build: a " + source.getTextureWidth() + "x" + source.getTextureHeight() + " source does not fit into the " + pTextureAtlas.getWidth() + "x" + pTextureAtlas.getHeight() + " atlas.");
			}
			source.setTextureX(node.mX + this.mTextureAtlasSourcePadding);
			source.setTextureY(node.mY + this.mTextureAtlasSourcePadding);
		}
	}

	private static class Node {
		final int mX;
		final int mY;
		final int mWidth;
		final int mHeight;
		Node mChildA;
		Node mChildB;
		boolean mUsed;

		Node(final int pX, final int pY, final int pWidth, final int pHeight) {
			this.mX = pX;
			this.mY = pY;
			this.mWidth = pWidth;
			this.mHeight = pHeight;
		}

		Node insert(final int pWidth, final int pHeight) {
			if (this.mChildA != null) {
				final Node node = this.mChildA.insert(pWidth, pHeight);
				return (node != null) ? node : this.mChildB.insert(pWidth, pHeight);
			}
			if (this.mUsed || pWidth > this.mWidth || pHeight > this.mHeight) {
				return null;
			}
			if (pWidth == this.mWidth && pHeight == this.mHeight) {
				this.mUsed = true;
				return this;
			}
			// Split along the side with more room left over.
			if (this.mWidth - pWidth > this.mHeight - pHeight) {
				this.mChildA = new Node(this.mX, this.mY, pWidth, this.mHeight);
				this.mChildB = new Node(this.mX + pWidth, this.mY, this.mWidth - pWidth, this.mHeight);
			} else {
				this.mChildA = new Node(this.mX, this.mY, this.mWidth, pHeight);
				this.mChildB = new Node(this.mX, this.mY + pHeight, this.mWidth, this.mHeight - pHeight);
			}
			return this.mChildA.insert(pWidth, pHeight);
		}
	}
}
