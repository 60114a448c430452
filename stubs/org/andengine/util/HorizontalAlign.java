// Stand-in for AndEngine's HorizontalAlign: the alignment of a Text's lines.
package org.andengine.util;

public enum HorizontalAlign {
	LEFT,
	CENTER,
	RIGHT
}
