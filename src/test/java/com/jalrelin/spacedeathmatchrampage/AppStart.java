package com.jalrelin.spacedeathmatchrampage;

import static com.jalrelin.spacedeathmatchrampage.GameTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.andengine.entity.IEntity;
import org.andengine.entity.scene.Scene;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.HttpStandIn;
import standin.RealTimeServer;

/**
 * The app's start, not a test: brings up the stand-in servers on this machine, launches
 * MainActivity under Robolectric, prints its menu and keeps the app running for app.seconds
 * seconds (30 unless set). Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void run() throws Exception {
		RealTimeServer server = RealTimeServer.start(RealTimeServer.TCP_PORT, RealTimeServer.UDP_PORT,
				MainActivity.APPLICATION_ID);
		HttpStandIn.start();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		waitFor("the menu scene", 10000, () -> activity.getEngine().getScene() != null);

		Scene scene = activity.getEngine().getScene();
		System.out.println("MainActivity is up. Its scene:");
		for (int i = 0; i < scene.getChildCount(); i++) {
			IEntity child = scene.getChildByIndex(i);
			System.out.println("  " + child.getClass().getSimpleName() + " at " + child.getX() + ","
					+ child.getY() + " size " + child.getWidth() + "x" + child.getHeight());
		}

		long end = System.currentTimeMillis() + 1000L * Long.getLong("app.seconds", 30);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		controller.pause().stop().destroy();
		HttpStandIn.stop();
		server.stop();
	}
}
