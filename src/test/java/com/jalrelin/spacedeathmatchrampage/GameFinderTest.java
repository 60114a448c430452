/*
 * Runs GameFinder's room search as the player reaches it from the menu's Play, against the local
 * real-time server. The cases are an empty server, room1 already holding a second player, a
 * connection lost before the search and no server at all. playFromMenu builds the menu and the
 * finder; searchAndStart waits for the search text and the Start button, taps Start and checks the
 * GameActivity intent. Every controller is recorded, so tearDown ends them newest first, then
 * closes both connections and the server and resets the static room name and menu flag.
 */
package com.jalrelin.spacedeathmatchrampage;

import static com.jalrelin.spacedeathmatchrampage.GameTestSupport.tap;
import static com.jalrelin.spacedeathmatchrampage.GameTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.jalrelin.Jalrelin;
import com.jalrelin.JalrelinInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.andengine.entity.scene.Scene;
import org.andengine.entity.text.Text;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.RealTimeServer;

/**
 * The room search and Start, run from the menu's Play against the real-time stand-in; a second
 * player in room1 is a JalrelinInstance.
 */
@RunWith(RobolectricTestRunner.class)
public class GameFinderTest {
	/**
	 * Controllers in start order; tearDown reverses them so the finder ends before the menu.
	 */
	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();
	private RealTimeServer server;
	private JalrelinInstance enemy;

	@After
	public void tearDown() {
		Collections.reverse(controllers);
		for (ActivityController<? extends Activity> controller : controllers) {
			controller.pause().stop().destroy();
		}
		Jalrelin.disableRealTime();
		if (enemy != null) {
			enemy.disableRealTime();
		}
		// Null in the test that runs with no server.
		if (server != null) {
			server.stop();
		}
		// The search may change this static; each test expects to start from room1.
		GameFinder.gameRoomName = "room1";
		MainActivity.menuRunOnce = false;
	}

	@Test
	public void emptyServerOffersRoom1AndStartCreatesAndJoinsIt() throws Exception {
		server = RealTimeServer.start(RealTimeServer.TCP_PORT, RealTimeServer.UDP_PORT, MainActivity.APPLICATION_ID);
		GameFinder finder = playFromMenu();

		Intent game = searchAndStart(finder, "No slots are currently available.\nStart a game and wait for other players.");
		// Start created room1 with the player as its only user.
		assertArrayEquals(new String[] { game.getStringExtra("userId") }, Jalrelin.getChannelUsersSync("room1"));
	}

	@Test
	public void room1WithAPlayerIsFoundAndStartJoinsIt() throws Exception {
		server = RealTimeServer.start(RealTimeServer.TCP_PORT, RealTimeServer.UDP_PORT, MainActivity.APPLICATION_ID);
		enemy = new JalrelinInstance();
		enemy.init(MainActivity.APPLICATION_ID);
		AtomicBoolean up = new AtomicBoolean();
		enemy.setConnectionEstablishedCallback(() -> up.set(true));
		enemy.enableRealTime("enemy");
		// The second player must be connected before creating and joining room1.
		waitFor("the second player to connect", 10000, up::get);
		enemy.createPublicChannel("room1");
		assertTrue(enemy.joinChannel("room1"));
		GameFinder finder = playFromMenu();

		Intent game = searchAndStart(finder, "Game found.\nPress start to fight!");
		String[][] users = new String[1][];
		// The answer comes back asynchronously; the one-cell array carries it out of the lambda.
		enemy.getChannelUsers("room1", u -> users[0] = u);
		waitFor("room1's users", 10000, () -> users[0] != null);
		// The player already there first, then the one who pressed Start.
		assertArrayEquals(new String[] { "enemy", game.getStringExtra("userId") }, users[0]);
	}

	@Test
	public void lookupsFailingWhenTheConnectionGoesEndTheSearchWithNoSlots() throws Exception {
		server = RealTimeServer.start(RealTimeServer.TCP_PORT, RealTimeServer.UDP_PORT, MainActivity.APPLICATION_ID);
		AtomicBoolean up = new AtomicBoolean();
		// The static client is connected before the finder exists.
		Jalrelin.init(MainActivity.APPLICATION_ID);
		Jalrelin.setConnectionEstablishedCallback(() -> up.set(true));
		Jalrelin.enableRealTime("4242");
		waitFor("the connection", 10000, up::get);
		// Opened while connected, the finder queues its search for the update thread, which
		// starts with the screen; the server goes first.
		ActivityController<GameFinder> finder = Robolectric.buildActivity(GameFinder.class,
				new Intent().putExtra("userName", "Pilot")).create();
		// Recorded at once so tearDown ends it even if the test fails.
		controllers.add(finder);
		// The server stops between create and start, so the queued search meets a lost connection.
		server.stop();
		searchAndStart(finder.start().postCreate(null).resume().visible().get(),
				"No slots are currently available.\nStart a game and wait for other players.");
	}

	@Test
	public void serverDownShowsConnectionError() throws Exception {
		// No server is started in this test, so connecting fails.
		playFromMenu();

		waitFor("the error dialog", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Connection error", shadowOf(dialog).getTitle().toString());
	}

	/**
	 * Launches the menu, taps Play and starts the GameFinder it asks for.
	 */
	private GameFinder playFromMenu() {
		ActivityController<MainActivity> menu = Robolectric.buildActivity(MainActivity.class).setup();
		controllers.add(menu);
		waitFor("the menu scene", 5000, () -> menu.get().getEngine().getScene() != null);
		// The menu's first UIButton is Play; its intent is read back below.
		tap(menu.get(), first(menu.get().getEngine().getScene(), UIButton.class));
		Intent play = shadowOf(menu.get()).getNextStartedActivity();
		// Paused as the system does when the finder covers the menu.
		menu.pause();
		// The finder is built from the exact intent the menu started.
		ActivityController<GameFinder> finder = Robolectric.buildActivity(GameFinder.class, play).setup();
		controllers.add(finder);
		return finder.get();
	}

	/**
	 * Waits for the search to end with the given text and the Start button shown, taps Start and
	 * checks the GameActivity it opens.
	 */
	private Intent searchAndStart(GameFinder finder, String found) {
		waitFor("the finder scene", 5000, () -> finder.getEngine().getScene() != null);
		Scene scene = finder.getEngine().getScene();
		Text text = first(scene, Text.class);
		UIButton start = first(scene, UIButton.class);
		waitFor("the search to end", 15000, () -> found.equals(text.getText().toString()) && start.isVisible());
		// Both outcomes settle on room1.
		assertEquals("room1", GameFinder.gameRoomName);

		tap(finder, start);
		Intent game = shadowOf(finder).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals("room1", game.getStringExtra("roomName"));
		assertEquals("Pilot", game.getStringExtra("userName"));
		// The player id is a five- or six-digit number.
		assertTrue(game.getStringExtra("userId").matches("\\d{5,6}"));
		return game;
	}

	/**
	 * Returns the first child of the type in child order; the AssertionError fails the test when
	 * there is none.
	 */
	private static <T> T first(Scene scene, Class<T> type) {
		for (int i = 0; i < scene.getChildCount(); i++) {
			if (type.isInstance(scene.getChildByIndex(i))) {
				return type.cast(scene.getChildByIndex(i));
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}
}
