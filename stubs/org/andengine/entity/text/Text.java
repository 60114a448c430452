// Stand-in for AndEngine's Text: a string shown in a font. Nothing is drawn; the size is a plain
// measure from the font size: width = longest line's character count * size * 0.6,
// height = line count * size * 1.2.
package org.andengine.entity.text;

import org.andengine.entity.Entity;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;

public class Text extends Entity {
	private static final float CHARACTER_WIDTH_FACTOR = 0.6f;
	private static final float LINE_HEIGHT_FACTOR = 1.2f;

	private final Font mFont;
	private final int mCharactersMaximum;
	private final VertexBufferObjectManager mVertexBufferObjectManager;
	private volatile CharSequence mText;
	private volatile HorizontalAlign mHorizontalAlign = HorizontalAlign.LEFT;

	public Text(final float pX, final float pY, final Font pFont, final CharSequence pText, final VertexBufferObjectManager pVertexBufferObjectManager) {
		this(pX, pY, pFont, pText, pText.length(), pVertexBufferObjectManager);
	}

	public Text(final float pX, final float pY, final Font pFont, final CharSequence pText, final int pCharactersMaximum, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY);
		this.mFont = pFont;
		this.mCharactersMaximum = pCharactersMaximum;
		this.mVertexBufferObjectManager = pVertexBufferObjectManager;
		this.setText(pText);
	}

	public CharSequence getText() {
		return this.mText;
	}

	/**
	 * The character maximum is never checked here, so any length is accepted, whereas AndEngine's
	 * Text throws OutOfCharactersException when the text needs more characters than its maximum.
	 */
	public void setText(final CharSequence pText) {
		final String[] lines = pText.toString().split("\n", -1);
		int longestLine = 0;
		for (final String line : lines) {
			longestLine = Math.max(longestLine, line.length());
		}
		final float size = this.mFont.getSize();
		this.mText = pText;
		this.mWidth = longestLine * size * CHARACTER_WIDTH_FACTOR;
		this.mHeight = lines.length * size * LINE_HEIGHT_FACTOR;
	}

	public Font getFont() {
		return this.mFont;
	}

	public int getCharactersMaximum() {
		return this.mCharactersMaximum;
	}

	public HorizontalAlign getHorizontalAlign() {
		return this.mHorizontalAlign;
	}

	public void setHorizontalAlign(final HorizontalAlign pHorizontalAlign) {
		this.mHorizontalAlign = pHorizontalAlign;
	}

	public VertexBufferObjectManager getVertexBufferObjectManager() {
		return this.mVertexBufferObjectManager;
	}
}
