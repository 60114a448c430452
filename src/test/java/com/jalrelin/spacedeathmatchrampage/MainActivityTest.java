/*
 * Launches MainActivity, waits for its menu scene and checks that it holds three UIButtons and
 * that its first music plays. Tapping the first button must start GameFinder with the user name
 * Pilot.
 */
package com.jalrelin.spacedeathmatchrampage;

import static com.jalrelin.spacedeathmatchrampage.GameTestSupport.tap;
import static com.jalrelin.spacedeathmatchrampage.GameTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.andengine.entity.IEntity;
import org.andengine.entity.scene.Scene;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void menuShowsItsButtonsPlaysMusicAndPlayStartsGameFinder() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		waitFor("the menu scene", 5000, () -> activity.getEngine().getScene() != null);

		Scene scene = activity.getEngine().getScene();
		List<UIButton> buttons = new ArrayList<UIButton>();
		// Collects the UIButtons in child order; the first is expected to be Play.
		for (int i = 0; i < scene.getChildCount(); i++) {
			IEntity child = scene.getChildByIndex(i);
			if (child instanceof UIButton) {
				buttons.add((UIButton) child);
			}
		}
		assertEquals(3, buttons.size());
		assertTrue(activity.getEngine().getMusicManager().getMusics().get(0).isPlaying());

		tap(activity, buttons.get(0));

		// Robolectric records the started intent rather than opening GameFinder.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(GameFinder.class.getName(), started.getComponent().getClassName());
		assertEquals("Pilot", started.getStringExtra("userName"));
		// Runs the activity through pause, stop and destroy before the test ends.
		controller.pause().stop().destroy();
	}
}
