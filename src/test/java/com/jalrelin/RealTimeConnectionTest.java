/*
 * Tests the connection lifecycle: two clients connect, detect a server stop, fail their retries,
 * and reconnect on their own with their subscriptions restored. A client with an unknown
 * application id is dropped before it ever connects. A server can also tell a client to move to
 * another server. Each test shares one RealTimeServer started before it, and the established and
 * dropped counters track the JalrelinInstance callbacks.
 */
package com.jalrelin;

import static com.jalrelin.RealTimeWait.APP_ID;
import static com.jalrelin.RealTimeWait.into;
import static com.jalrelin.RealTimeWait.list;
import static com.jalrelin.RealTimeWait.serverGot;
import static com.jalrelin.RealTimeWait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.RealTimeServer;

/**
 * Connecting, dropping, reconnecting, a refused application id and a server move.
 */
@RunWith(RobolectricTestRunner.class)
public class RealTimeConnectionTest {

	private RealTimeServer server;
	private RealTimeServer otherServer;
	private JalrelinInstance instance;
	/**
	 * Count the instance's connection-established and connection-drop callbacks; the assertions
	 * rely on exact values.
	 */
	private final AtomicInteger established = new AtomicInteger();
	private final AtomicInteger dropped = new AtomicInteger();

	@Before
	public void startServer() throws Exception {
		server = RealTimeServer.start(RealTimeServer.TCP_PORT, RealTimeServer.UDP_PORT, APP_ID);
	}

	/**
	 * Shuts down both clients before the servers; the static Jalrelin facade outlives this test
	 * object, so it must be disabled here too.
	 */
	@After
	public void stopAll() {
		Jalrelin.disableRealTime();
		if (instance != null) {
			instance.disableRealTime();
		}
		server.stop();
		if (otherServer != null) {
			otherServer.stop();
		}
	}

	private JalrelinInstance instance(String appId, String user) {
		instance = new JalrelinInstance();
		instance.init(appId);
		// Both callbacks are set before enableRealTime, so the first connection attempt is already
		// counted.
		instance.setConnectionEstablishedCallback(established::incrementAndGet);
		instance.setConnectionDropCallback(dropped::incrementAndGet);
		instance.enableRealTime(user);
		return instance;
	}

	@Test
	public void connectDropAndReconnect() throws Exception {
		AtomicInteger carolUp = new AtomicInteger(), carolDropped = new AtomicInteger();
		Jalrelin.init(APP_ID);
		Jalrelin.setConnectionEstablishedCallback(carolUp::incrementAndGet);
		Jalrelin.setConnectionDropCallback(carolDropped::incrementAndGet);
		Jalrelin.enableRealTime("carol");
		instance(APP_ID, "erin");
		until("the connections", () -> carolUp.get() == 1 && established.get() == 1);
		assertTrue(Jalrelin.isRealTimeEnabled());
		assertEquals("carol", Jalrelin.getUserId());
		List<String> carolGot = list(), erinGot = list();
		Jalrelin.registerRealTimeCallback(String.class, "toCarol", into(carolGot));
		instance.registerRealTimeCallback(String.class, "toErin", into(erinGot));

		server.stop();
		long stopped = System.currentTimeMillis();
		until("the drop to show", () -> !Jalrelin.isRealTimeEnabled());
		// Seen as it happens, before the first retry 2 s later.
		assertTrue(System.currentTimeMillis() - stopped < 1500);
		// Waits until each client has failed at least two reconnects, so the restart tests
		// recovery after repeated failures, not just one.
		until("reconnects that failed twice", () -> carolDropped.get() >= 2 && dropped.get() >= 2);
		// Restarts on the same ports the clients keep trying.
		server = RealTimeServer.start(RealTimeServer.TCP_PORT, RealTimeServer.UDP_PORT, APP_ID);
		// Counts of exactly 2 mean each client reconnected once, with no duplicate connections.
		until("both to reconnect by themselves", () -> carolUp.get() == 2 && established.get() == 2);
		assertEquals("carol", Jalrelin.getUserId());
		// Subscriptions made before the drop must reach the restarted server without the test
		// registering them again.
		serverGot(server, "subscribe", "toCarol");
		serverGot(server, "subscribe", "toErin");
		Jalrelin.broadcast("toErin", "hello erin");
		instance.broadcast("toCarol", "hello carol");
		until("a broadcast each way", () -> carolGot.size() == 1 && erinGot.size() == 1);
		assertEquals("hello erin", erinGot.get(0));
		assertEquals("hello carol", carolGot.get(0));
	}

	@Test
	public void wrongApplicationIdIsRefused() {
		instance("NOT_OUR_APPLICATION", "mallory");
		// A refused id fires the drop callback once; the zero established count and the user list
		// show it never joined.
		until("the refusal", () -> dropped.get() == 1);
		assertEquals(0, established.get());
		assertFalse(server.users().contains("mallory"));
	}

	@Test
	public void changeConfigurationMovesTheClient() throws Exception {
		// A second server on ports offset by 10, ready before the move is ordered.
		otherServer = RealTimeServer.start(RealTimeServer.TCP_PORT + 10, RealTimeServer.UDP_PORT + 10, APP_ID);
		instance(APP_ID, "dave");
		until("the connection", () -> established.get() == 1);

		// The first server tells the connected client to reconnect at the given host and TCP port.
		server.changeConfiguration("dave", "server.example", RealTimeServer.TCP_PORT + 10);
		until("the move", () -> established.get() == 2 && otherServer.users().contains("dave"));
		// After the move, the first server no longer lists the user.
		until("the old server to let go", () -> !server.users().contains("dave"));
		assertEquals("dave", instance.getUserTag());
		instance.broadcast("moved", "here");
		// Null data matches any broadcast, which proves the client now sends to the new server.
		serverGot(otherServer, "broadcast", null);
	}
}
