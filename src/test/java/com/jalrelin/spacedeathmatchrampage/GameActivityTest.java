/*
 * Drives GameActivity matches end to end against the local real-time server and HttpStandIn, with
 * the menu built underneath. startGame connects the player on the static Jalrelin client and bob
 * on his own JalrelinInstance, puts both in GameFinder's room and launches the game. Bob's channel
 * callbacks append what the game broadcasts to the shared lists, and bob's broadcasts drive enemy
 * ships, lasers and deaths. Scene checks go through children, which holds the engine lock, and
 * waitFor polls under LIMIT while idling the main looper. tearDown ends games, both connections
 * and servers, and resets the static upgrade and drone flags.
 */
package com.jalrelin.spacedeathmatchrampage;

import static com.jalrelin.spacedeathmatchrampage.GameTestSupport.tap;
import static com.jalrelin.spacedeathmatchrampage.GameTestSupport.touch;
import static com.jalrelin.spacedeathmatchrampage.GameTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.jalrelin.IRTData;
import com.jalrelin.Jalrelin;
import com.jalrelin.JalrelinInstance;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import org.andengine.audio.sound.Sound;
import org.andengine.entity.IEntity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.HttpStandIn;
import standin.RealTimeServer;

/**
 * The match as it is played: the player's GameActivity on the static Jalrelin connection, in
 * GameFinder's room, against a second player "bob" (a JalrelinInstance in the same room), on the
 * real-time and score stand-ins. Touches go through the render view.
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	/**
	 * The player's user id, passed to Jalrelin and in the game intent; the game's broadcasts carry
	 * it as userId.
	 */
	private static final String PLAYER = "4242";
	private static final String BOB = "bob";
	/**
	 * Milliseconds each waitFor in these tests may take before failing.
	 */
	private static final long LIMIT = 15000;

	/**
	 * The channel both players join; the game gets it as the roomName extra.
	 */
	private final String room = GameFinder.gameRoomName;
	/**
	 * Every game startGame builds, so tearDown can end those a test did not remove itself.
	 */
	private final List<ActivityController<GameActivity>> games = new ArrayList<ActivityController<GameActivity>>();
	/**
	 * Filled by bob's channel callbacks while the test thread polls them, hence copy-on-write
	 * lists.
	 */
	private final List<PositionData> positions = new CopyOnWriteArrayList<PositionData>();
	private final List<FireData> fires = new CopyOnWriteArrayList<FireData>();
	private final List<ShipDiedData> deaths = new CopyOnWriteArrayList<ShipDiedData>();
	private final List<String> left = new CopyOnWriteArrayList<String>();
	/**
	 * Set by bob's connection callback; a field because bob connects once per test while startGame
	 * may run more than once.
	 */
	private final AtomicBoolean bobUp = new AtomicBoolean();
	private RealTimeServer server;
	private ActivityController<MainActivity> menu;
	private JalrelinInstance bob;

	@Before
	public void setUp() throws IOException {
		server = RealTimeServer.start(RealTimeServer.TCP_PORT, RealTimeServer.UDP_PORT, MainActivity.APPLICATION_ID);
		// Stopped, then started, so each test begins with HttpStandIn freshly up.
		HttpStandIn.stop();
		HttpStandIn.start();
		// The menu stays underneath, as in the app; the game tells it when focus goes.
		menu = Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void tearDown() {
		// Games end before the connections and servers they use go away.
		for (ActivityController<GameActivity> game : games) {
			game.pause().stop().destroy();
		}
		// Null when the test never reached startGame.
		if (bob != null) {
			bob.disableRealTime();
		}
		menu.pause().stop().destroy();
		Jalrelin.disableRealTime();
		// The static client keeps its callbacks across tests; clearing them stops this test's
		// lambdas from firing in the next one.
		Jalrelin.setConnectionEstablishedCallback(null);
		Jalrelin.setConnectionDropCallback(null);
		HttpStandIn.stop();
		server.stop();
		// Static flags outlive the test instance, so upgrades and drone mode would leak into the
		// next test.
		MainActivity.hasLaserUpgrade = false;
		MainActivity.TEST_DRONE_MODE = false;
	}

	@Test
	public void theStickFliesTheShipAcrossTheEdgeAndPositionsGoBothWays() {
		GameActivity game = startGame();
		// The player's ship is the one child Ship whose user data is "player".
		Ship ship = ships(game, "player").get(0);
		// The stick's top-left corner: thrust up and to the left.
		touch(game, MotionEvent.ACTION_DOWN, 2, 322);
		// Thrust up takes the ship over the top edge: y first drops below 100, then jumps above
		// 300 once it wraps in at the bottom.
		waitFor("the ship to near the top edge", LIMIT, () -> ship.getY() < 100);
		waitFor("the ship to come in at the bottom", LIMIT, () -> ship.getY() > 300);
		touch(game, MotionEvent.ACTION_UP, 2, 322);
		// The leftward part of the thrust keeps x left of 400.
		assertTrue(ship.getX() < 400);
		// Bob's copy of the player's position must show it high on screen and still climbing, that
		// is a negative velocityY.
		waitFor("bob to see the ship fly up", LIMIT,
				() -> positions.stream().anyMatch(p -> PLAYER.equals(p.userId) && p.positionY < 100 && p.velocityY < 0));

		// Bob's first position creates his enemy ship at (100, 100); the next moves it.
		bob.broadcastToChannel(position(100, 100), room, "shipPosition");
		waitFor("bob's ship to appear", LIMIT, () -> enemyAt(game, 100, 100));
		PositionData turned = position(300, 200);
		turned.angle = 90;
		bob.broadcastToChannel(turned, room, "shipPosition");
		// Both coordinates must match within one unit, see enemyAt.
		waitFor("bob's ship to follow him", LIMIT, () -> enemyAt(game, 300, 200));
		// The body turns with the sprite, in radians.
		Ship enemy = ships(game, "enemy").get(0);
		assertEquals(90, enemy.getRotation(), 0);
		// 90 degrees is PI/2 radians, checked to 1e-4.
		assertEquals(Math.PI / 2, enemy.getPhysicsBody().getAngle(), 1e-4);
	}

	@Test
	public void theShipWrapsAtTheRightAndBottomEdgesOntoTheScreenOnItsLine() {
		// Two passes, each on a fresh game: right thrusts along x to the right edge, the other
		// along y to the bottom edge.
		for (boolean right : new boolean[] { true, false }) {
			GameActivity game = startGame();
			Ship ship = ships(game, "player").get(0);
			// along reads the axis of travel, across the other one, which the wrap must not
			// change.
			Function<Ship, Float> along = right ? Ship::getX : Ship::getY;
			Function<Ship, Float> across = right ? Ship::getY : Ship::getX;
			// The ship's line before thrusting; after wrapping it must come back on it.
			float line = across.apply(ship);
			// The stick's right edge, then in a new game its bottom edge: thrust along one axis.
			touch(game, MotionEvent.ACTION_DOWN, right ? 158 : 80, right ? 400 : 478);
			// Along passes 450, wraps below 200, then climbs past 20: the ship came in at the far
			// edge and kept flying.
			waitFor("the ship to near the edge", LIMIT, () -> along.apply(ship) > 450);
			waitFor("the ship to come in at the other side", LIMIT, () -> along.apply(ship) < 200);
			waitFor("the ship to fly on", LIMIT, () -> along.apply(ship) > 20);
			// Within half a unit the cross coordinate held through the wrap.
			assertEquals(line, across.apply(ship), 0.5f);
			// Removed from games so tearDown does not end this game a second time.
			games.remove(0).pause().stop().destroy();
		}
	}

	@Test
	public void fireButtonFiresOneLaserOrTwoWithTheUpgradeAndBobsFireShows() {
		GameActivity game = startGame();
		Ship ship = ships(game, "player").get(0);
		// The scene's first touch area is taken as the fire button; tap hits its centre.
		tap(game, (IEntity) game.getEngine().getScene().getTouchAreas().get(0));
		waitFor("a laser", LIMIT, () -> lasers(game, "playerLaser").size() == 1);
		Laser laser = lasers(game, "playerLaser").get(0);
		// The laser starts level with the middle of the ship: ship top plus half its height, minus
		// half the laser's height.
		float startY = ship.getY() + ship.getHeight() / 2 - laser.getHeight() / 2;
		waitFor("bob to get the fire", LIMIT, () -> fires.size() == 1);
		assertEquals(PLAYER, fires.get(0).userId);
		// An invisible laser is back in its pool; by then it must have travelled at least 400
		// units upward.
		waitFor("the laser to go back to its pool", LIMIT, () -> !laser.isVisible());
		assertTrue(startY - laser.getY() >= 400);

		// Set after the first shot so only the second tap fires the twin lasers.
		MainActivity.hasLaserUpgrade = true;
		tap(game, (IEntity) game.getEngine().getScene().getTouchAreas().get(0));
		// Two lasers, one of them the pooled one: two in the scene, not three.
		waitFor("the twin lasers", LIMIT, () -> lasers(game, "playerLaser").size() >= 2);
		assertEquals(2, lasers(game, "playerLaser").size());
		waitFor("bob to get the twin fire", LIMIT, () -> fires.size() == 2);
		// The second broadcast carries the upgrade flag, so bob sees twin lasers too.
		assertTrue(fires.get(1).lsrUpg);

		// Angle 90 points right, so bob's laser from (100, 100) must show up within the camera
		// width.
		bob.broadcastToChannel(fire(100, 100, 90), room, "shipFire");
		waitFor("bob's laser on screen", LIMIT, () -> lasers(game, "enemyLaser").stream()
				.anyMatch(l -> l.isVisible() && l.getX() > 0 && l.getX() < MainActivity.CAMERA_WIDTH));
	}

	@Test
	public void bobsLasersKillThePlayerWhoSeesGameOverWithTheBannerAndRespawns() {
		GameActivity game = startGame();
		Scene scene = game.getEngine().getScene();
		Ship ship = ships(game, "player").get(0);
		Sprite health = healthBar(game);
		// content's first child is the activity's root layout; its second child is the banner.
		View banner = ((ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		assertTrue(banner instanceof AdView);
		// Hidden while playing.
		assertEquals(View.INVISIBLE, banner.getVisibility());

		// Point-blank from bob: 5 hitpoints a laser, 100 of health.
		float x = ship.getX() + ship.getWidth() / 2, y = ship.getY() + ship.getHeight() / 2;
		// A shot from the ship's own centre at angle 0 hits at once: 100 health minus 5 leaves a
		// bar 95 wide.
		bob.broadcastToChannel(fire(x, y, 0), room, "shipFire");
		waitFor("the health bar to shrink", LIMIT, () -> health.getWidth() == 95);
		// 19 more hits make 20 in all, 20 times 5 is exactly the 100 of health.
		for (int i = 0; i < 19; i++) {
			bob.broadcastToChannel(fire(x, y, 0), room, "shipFire");
		}
		waitFor("bob to hear of the kill", LIMIT, () -> !deaths.isEmpty());
		// The kill report names bob as attacker and the player as the ship lost.
		assertEquals(BOB, deaths.get(0).attackerId);
		assertEquals(PLAYER, deaths.get(0).shipId);
		// Game over shows the banner and this match's and the total counts together.
		waitFor("the game over figures and the banner", LIMIT, () -> banner.getVisibility() == View.VISIBLE
				&& shows(scene, "Frags: 0\nDeaths: 1\n\nTotal frags: 0\nTotal deaths: 1"));
		// The dead ship has left the scene.
		assertTrue(ships(game, "player").isEmpty());
		assertTrue(sound(game, "mfx/explosion.ogg").getPlayCount() > 0);
		// The death total is kept in spacePreferences across games.
		SharedPreferences settings = game.getSharedPreferences("spacePreferences", 0);
		assertEquals(1, settings.getInt("totalDeaths", 0));
		// The score submission gives the player a userSubmitId; "none" is only the read default.
		waitFor("the score server's id", LIMIT, () -> !"none".equals(settings.getString("userSubmitId", "none")));

		// The first UIButton in the scene is taken as respawn.
		tap(game, children(game, UIButton.class, null).get(0));
		// The countdown text is on screen before the new ship arrives.
		waitFor("the countdown", LIMIT, () -> shows(scene, "Respawning in...1"));
		waitFor("a new ship", LIMIT, () -> !ships(game, "player").isEmpty());
		waitFor("the banner to go", LIMIT, () -> banner.getVisibility() == View.INVISIBLE);
		// Respawn restores the full 100-wide bar.
		assertEquals(100f, health.getWidth(), 0);
	}

	@Test
	public void fragsCountWithFirstBloodAndABetterRankShowsRankUp() throws IOException {
		// Another pilot has two frags on the score server.
		try (InputStream in = new URL("http://scores.example/sdr/data.php?action=submit&d=0&f=2").openStream()) {
			// Reading the answer to its end makes sure the submission is finished before the game
			// starts.
			in.readAllBytes();
		}
		GameActivity game = startGame();
		Scene scene = game.getEngine().getScene();
		SharedPreferences settings = game.getSharedPreferences("spacePreferences", 0);
		// Bob's ship must exist for his death to remove it.
		bob.broadcastToChannel(position(100, 100), room, "shipPosition");
		waitFor("bob's ship", LIMIT, () -> ships(game, "enemy").size() == 1);

		// Bob's death changes the scene on the update thread alone: nothing while it is held.
		ReentrantLock lock = game.getEngine().getEngineLock();
		lock.lock();
		try {
			// Counted under the lock, so this count and the one below see the same frozen scene.
			int sprites = children(game, AnimatedSprite.class, null).size();
			bob.broadcastToChannel(died(), room, "enemyDied");
			long end = System.currentTimeMillis() + 1000;
			// A full second in which the main looper keeps idling and the death message can
			// arrive.
			waitFor("a second", LIMIT, () -> System.currentTimeMillis() > end);
			// Same number of animated sprites and the frag still 0: nothing changed off the update
			// thread.
			assertEquals(sprites, children(game, AnimatedSprite.class, null).size());
			assertTrue(shows(scene, "Frags: 0"));
		} finally {
			lock.unlock();
		}
		// Once unlocked, the update thread removes bob's ship and counts the frag, the first of
		// the match.
		waitFor("the frag", LIMIT, () -> ships(game, "enemy").isEmpty() && shows(scene, "Frags: 1")
				&& shows(scene, "First blood!"));
		waitFor("the score server's answer", LIMIT, () -> !"none".equals(settings.getString("userSubmitId", "none")));
		// The frag total is kept in spacePreferences.
		assertEquals(1, settings.getInt("totalFrags", 0));

		// Two frags tie the other pilot: rank 2 becomes rank 1.
		bob.broadcastToChannel(died(), room, "enemyDied");
		// All four texts must show at once.
		waitFor("the rank up", LIMIT, () -> shows(scene, "Frags: 2") && shows(scene, "Rank Up!")
				&& shows(scene, "New rank: 1") && shows(scene, "NUMBER ONE!"));
	}

	@Test
	public void backAsksThenLeavesTheRoomAndALostConnectionIsShown() throws IOException {
		GameActivity game = startGame();
		// A full back press: key down, then key up.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		waitFor("the exit question", LIMIT, () -> dialogTitled("Exit game?"));
		// Confirming the exit question leaves the room and finishes the game.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the game to end", LIMIT, game::isFinishing);
		// Bob's userLeftChannel callback receives the player's id.
		waitFor("bob to see the player leave", LIMIT, () -> left.contains(PLAYER));
		// Ended here so tearDown does not end it again; the next game reuses bob.
		games.remove(0).pause().stop().destroy();

		startGame();
		// Stopping the server under a running game must bring up the lost-connection dialog.
		server.stop();
		waitFor("the lost connection dialog", LIMIT, () -> dialogTitled("Connection lost"));

		// The clients retry every 2 s. A retry's lookup of server.example in the hosts file that
		// the teardown interrupts is cached as unknown for 10 s, keeping the next test off the
		// server, so the server comes back and the teardown finds them connected.
		server = RealTimeServer.start(RealTimeServer.TCP_PORT, RealTimeServer.UDP_PORT, MainActivity.APPLICATION_ID);
		// Both user ids back on the new server means both clients reconnected before tearDown.
		waitFor("the clients to reconnect", LIMIT, () -> server.users().containsAll(List.of(PLAYER, BOB)));
	}

	@Test
	public void droneModeFliesAndFiresByItself() {
		// Set before the game starts so the game runs in drone mode.
		MainActivity.TEST_DRONE_MODE = true;
		GameActivity game = startGame();
		Ship ship = ships(game, "player").get(0);
		float x = ship.getX(), y = ship.getY();
		// Summed distance on both axes above 10 from the start counts as moving.
		waitFor("the drone to move", LIMIT, () -> Math.abs(ship.getX() - x) + Math.abs(ship.getY() - y) > 10);
		waitFor("the drone to fire", LIMIT, () -> !lasers(game, "playerLaser").isEmpty()
				&& fires.stream().anyMatch(f -> PLAYER.equals(f.userId)));
	}

	// Helpers

	/**
	 * Connects the player as GameFinder does and puts them with bob (connected once per test) in
	 * GameFinder's room, then starts the game and waits until bob sees the player's ship, which
	 * also means the game's subscriptions have reached the server.
	 */
	private GameActivity startGame() {
		// A fresh flag per call, since the static client reconnects on every call.
		AtomicBoolean up = new AtomicBoolean();
		// Drops any connection a previous startGame in this test left, so init and enableRealTime
		// start clean.
		Jalrelin.disableRealTime();
		Jalrelin.init(MainActivity.APPLICATION_ID);
		Jalrelin.setConnectionEstablishedCallback(() -> up.set(true));
		Jalrelin.enableRealTime(PLAYER);
		// bob is created once per test; a second startGame reuses him and his callbacks.
		boolean newBob = bob == null;
		if (newBob) {
			bob = new JalrelinInstance();
			bob.init(MainActivity.APPLICATION_ID);
			bob.setConnectionEstablishedCallback(() -> bobUp.set(true));
			bob.enableRealTime(BOB);
		}
		// Joining needs both players connected.
		waitFor("both players to connect", LIMIT, () -> up.get() && bobUp.get());
		Jalrelin.createPublicChannel(room);
		// Both joins must succeed, so the room holds both players before the game starts.
		assertTrue(Jalrelin.joinChannel(room));
		assertTrue(bob.joinChannel(room));
		// Callbacks are registered only for a new bob, so a second game does not record each
		// message twice.
		if (newBob) {
			bob.registerChannelCallback(PositionData.class, "shipPosition", room, into(positions));
			bob.registerChannelCallback(FireData.class, "shipFire", room, into(fires));
			bob.registerChannelCallback(ShipDiedData.class, "enemyDied", room, into(deaths));
			bob.registerChannelCallback(String.class, "JalrelinEvent_userLeftChannel", room, into(left));
			// The leave-channel subscription is registered last; the server having received it is
			// taken as all four being in place.
			waitFor("bob's subscriptions", LIMIT, () -> serverGot("JalrelinEvent_userLeftChannel"));
		}
		// Positions from an earlier game are dropped, so the wait below sees only this game's.
		positions.clear();
		Intent intent = new Intent().putExtra("roomName", room).putExtra("userId", PLAYER).putExtra("userName", "Pilot");
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent);
		games.add(controller);
		GameActivity game = controller.setup().get();
		// The first position bob receives from the player shows the game is broadcasting in the
		// room.
		waitFor("bob to see the player's ship", LIMIT, () -> positions.stream().anyMatch(p -> PLAYER.equals(p.userId)));
		return game;
	}

	/**
	 * Adapts a list to a channel callback: each item received is appended.
	 */
	private static <T> IRTData<T> into(List<T> list) {
		return list::add;
	}

	/**
	 * Scans every raw JSON message the server received for a subscribeChMsg whose data is the tag.
	 */
	private boolean serverGot(String tag) {
		for (String json : server.received()) {
			RealTimeServer.Message m = new Gson().fromJson(json, RealTimeServer.Message.class);
			if ("subscribeChMsg".equals(m.action) && tag.equals(m.data)) {
				return true;
			}
		}
		return false;
	}

	/** The scene's children of a type (with the given user data unless null), under the engine lock. */
	private static <T> List<T> children(GameActivity game, Class<T> type, Object userData) {
		List<T> ret = new ArrayList<T>();
		Scene scene = game.getEngine().getScene();
		// The lock keeps the update thread from changing the child list during the loop.
		game.getEngine().getEngineLock().lock();
		try {
			for (int i = 0; i < scene.getChildCount(); i++) {
				IEntity child = scene.getChildByIndex(i);
				// A null userData matches any child of the type.
				if (type.isInstance(child) && (userData == null || userData.equals(child.getUserData()))) {
					ret.add(type.cast(child));
				}
			}
		} finally {
			game.getEngine().getEngineLock().unlock();
		}
		return ret;
	}

	/**
	 * kind is the ships' user data, "player" or "enemy".
	 */
	private static List<Ship> ships(GameActivity game, String kind) {
		return children(game, Ship.class, kind);
	}

	private static List<Laser> lasers(GameActivity game, String kind) {
		return children(game, Laser.class, kind);
	}

	private static boolean enemyAt(GameActivity game, float x, float y) {
		// Within one unit on both axes.
		return ships(game, "enemy").stream().anyMatch(s -> Math.abs(s.getX() - x) < 1 && Math.abs(s.getY() - y) < 1);
	}

	/** The health bar: the sprite drawn from gfx/health.png (100 x 10). */
	private static Sprite healthBar(GameActivity game) {
		// Only the exact Sprite class, not subclasses, with a 100 by 10 region; get() fails the
		// test when none is found.
		return children(game, Sprite.class, null).stream().filter(s -> s.getClass() == Sprite.class
				&& s.getTextureRegion().getWidth() == 100 && s.getTextureRegion().getHeight() == 10).findFirst().get();
	}

	private static Sound sound(GameActivity game, String asset) {
		// get() fails the test when no loaded sound comes from the asset.
		return game.getEngine().getSoundManager().getSounds().stream().filter(s -> asset.equals(s.getAssetPath())).findFirst().get();
	}

	/** Whether a visible Text under the entity (itself visible all the way down) reads the text. */
	private static boolean shows(IEntity entity, String text) {
		// An invisible entity hides its whole subtree, so the search stops there.
		if (!entity.isVisible()) {
			return false;
		}
		if (entity instanceof Text && text.equals(((Text) entity).getText().toString())) {
			return true;
		}
		for (int i = 0; i < entity.getChildCount(); i++) {
			if (shows(entity.getChildByIndex(i), text)) {
				return true;
			}
		}
		return false;
	}

	private static boolean dialogTitled(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only the latest dialog counts, and only while showing.
		return dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle().toString());
	}

	private static PositionData position(float x, float y) {
		// Angle and velocities stay at their defaults unless the caller sets them.
		PositionData data = new PositionData();
		data.userId = BOB;
		data.userName = "Bob";
		data.positionX = x;
		data.positionY = y;
		return data;
	}

	/** Bob fires from (x, y); angle 0 points up, 90 to the right. */
	private static FireData fire(float x, float y, float angle) {
		FireData data = new FireData();
		data.userId = BOB;
		data.userName = "Bob";
		data.originX = x;
		data.originY = y;
		data.angle = angle;
		return data;
	}

	/** Bob's ship went down to the player. */
	private static ShipDiedData died() {
		// The player as attacker and bob as the ship lost.
		ShipDiedData data = new ShipDiedData();
		data.attackerId = PLAYER;
		data.shipId = BOB;
		return data;
	}
}
