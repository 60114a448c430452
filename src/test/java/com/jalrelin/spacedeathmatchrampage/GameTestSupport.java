/*
 * Gives the Robolectric game tests bounded waits that keep the main looper running, and touches in
 * camera coordinates sent through the render view.
 */
package com.jalrelin.spacedeathmatchrampage;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.andengine.entity.IEntity;
import org.andengine.ui.activity.SimpleBaseGameActivity;

/**
 * Touches through the render view and bounded waits that keep the main looper running.
 */
class GameTestSupport {

	static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + timeoutMs;
		// Each pass idles the main looper so posted work can make the condition true; yield lets
		// other threads run.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				// fail throws, ending the loop.
				fail("Timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
	}

	/**
	 * Sends a touch at camera coordinates through the activity's render view.
	 */
	static void touch(SimpleBaseGameActivity activity, int action, float cameraX, float cameraY) {
		View view = activity.getRenderSurfaceView();
		// Camera units to view pixels: on a camera 800 wide and a view 1600 wide, cameraX 400
		// becomes 800.
		float x = cameraX * view.getWidth() / MainActivity.CAMERA_WIDTH;
		float y = cameraY * view.getHeight() / MainActivity.CAMERA_HEIGHT;
		long now = SystemClock.uptimeMillis();
		// Event and down time are both now; metaState is 0.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// recycle hands the event back once dispatched.
		event.recycle();
	}

	static void tap(SimpleBaseGameActivity activity, IEntity entity) {
		// tap hits the entity's centre: its top-left corner plus half its size, as one down and
		// one up.
		float x = entity.getX() + entity.getWidth() / 2;
		float y = entity.getY() + entity.getHeight() / 2;
		touch(activity, MotionEvent.ACTION_DOWN, x, y);
		touch(activity, MotionEvent.ACTION_UP, x, y);
	}
}
