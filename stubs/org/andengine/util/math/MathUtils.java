// Stand-in for AndEngine's MathUtils: degree/radian conversion in floats.
package org.andengine.util.math;

public final class MathUtils {
	private MathUtils() {
	}

	public static float degToRad(final float pDegree) {
		return (float) (pDegree * Math.PI / 180.0);
	}

	public static float radToDeg(final float pRad) {
		return (float) (pRad * 180.0 / Math.PI);
	}
}
