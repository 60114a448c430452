/*
 * Checks each real-time feature between two clients, asserting on what arrives or on what the
 * server recorded. The features are tagged and untagged broadcasts, callback removal, direct
 * sends, channels, user queries, sync calls under load, large messages, backend sends, UDP, ping,
 * time sync and encryption. Most tests wait with serverGot until the server holds a subscription
 * before anything is broadcast to it. Tests that change shared state, such as user ids or the
 * encryption settings, restore it in a finally block because the clients stay connected for later
 * tests.
 */
package com.jalrelin;

import static com.jalrelin.RealTimeWait.APP_ID;
import static com.jalrelin.RealTimeWait.into;
import static com.jalrelin.RealTimeWait.list;
import static com.jalrelin.RealTimeWait.serverGot;
import static com.jalrelin.RealTimeWait.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.google.gson.Gson;
import com.jalrelin.data.DataEncryption;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.RealTimeServer;

/**
 * The library's real-time calls against the stand-in server, with two clients sharing it for the
 * whole class: "alice" through the static Jalrelin facade and "bob" as a JalrelinInstance. Each
 * test uses its own tags and channels.
 */
@RunWith(RobolectricTestRunner.class)
public class RealTimeTest {

	/**
	 * Typed payload sent as JSON and rebuilt on arrival; the backend and encryption tests also
	 * handle it with Gson.
	 */
	public static class Note {
		String text;
		int n;

		Note(String text, int n) {
			this.text = text;
			this.n = n;
		}
	}

	/**
	 * Static, so one server and one connected pair of clients serve every test in the class.
	 */
	private static RealTimeServer server;
	private static JalrelinInstance bob;

	/**
	 * Runs before every test, but only the first call connects; later calls return at once because
	 * server is already set.
	 */
	@Before
	public void connect() throws Exception {
		if (server != null) {
			return;
		}
		server = RealTimeServer.start(RealTimeServer.TCP_PORT, RealTimeServer.UDP_PORT, APP_ID);
		// Both clients share this counter, so a value of 2 means both have connected.
		AtomicInteger up = new AtomicInteger();
		Jalrelin.init(APP_ID);
		Jalrelin.setConnectionEstablishedCallback(up::incrementAndGet);
		Jalrelin.enableRealTime("alice");
		bob = new JalrelinInstance();
		bob.init(APP_ID);
		bob.setConnectionEstablishedCallback(up::incrementAndGet);
		bob.enableRealTime("bob");
		until("both clients to connect", () -> up.get() == 2);
	}

	@AfterClass
	public static void disconnect() {
		Jalrelin.disableRealTime();
		bob.disableRealTime();
		server.stop();
	}

	@Test
	public void broadcastByTagAndWithoutTag() {
		List<Note> aliceGot = list();
		List<String> bobGot = list();
		Jalrelin.registerRealTimeCallback(Note.class, "note", into(aliceGot));
		// Registering without a tag subscribes with empty data, which the next wait checks and
		// which receives untagged broadcasts.
		bob.registerRealTimeCallback(String.class, into(bobGot));
		serverGot(server, "subscribe", "note");
		serverGot(server, "subscribe", "");

		bob.broadcast("note", new Note("hello", 7));
		Jalrelin.broadcast("untagged");
		until("both broadcasts", () -> aliceGot.size() == 1 && bobGot.size() == 1);
		assertEquals("hello", aliceGot.get(0).text);
		assertEquals(7, aliceGot.get(0).n);
		assertEquals("untagged", bobGot.get(0));
	}

	@Test
	public void removeCallbacks() {
		List<String> byCallback = list(), byTag = list(), byChannel = list(), marker = list();
		// Kept in a variable so removeRealTimeCallback gets the same object that was registered.
		IRTData<String> callback = byCallback::add;
		Jalrelin.createPublicChannel("removeRoom");
		Jalrelin.joinChannel("removeRoom");
		Jalrelin.registerRealTimeCallback(String.class, "rm1", callback);
		Jalrelin.registerRealTimeCallback(String.class, "rm2", into(byTag));
		Jalrelin.registerChannelCallback(String.class, "rm3", "removeRoom", into(byChannel));
		Jalrelin.registerRealTimeCallback(String.class, "rmMarker", into(marker));
		Jalrelin.removeRealTimeCallback(callback);
		Jalrelin.removeCallbacksForTag("rm2");
		Jalrelin.removeChannelCallbacksForTag("rm3", "removeRoom");
		// Waits for the last subscription and the channel unsubscribe to reach the server, so the
		// removals are in effect before any sending starts.
		serverGot(server, "subscribe", "rmMarker");
		serverGot(server, "unsubscribeChMsg", "rm3");

		bob.broadcast("rm1", "a");
		bob.broadcast("rm2", "b");
		bob.broadcastToChannel("c", "removeRoom", "rm3");
		bob.broadcast("rmMarker", "d");
		// The marker is sent last, so once it arrives the three earlier messages, sent in order,
		// would have arrived too; all three lists must then be empty.
		until("the marker", () -> marker.size() == 1);
		assertTrue(byCallback.isEmpty() && byTag.isEmpty() && byChannel.isEmpty());
	}

	@Test
	public void sendToRecipientsWithAndWithoutResponse() {
		List<String> bobGot = list();
		List<String[]> reached = list();
		bob.registerRealTimeCallback(String.class, "direct", into(bobGot));
		serverGot(server, "subscribe", "direct");

		Jalrelin.broadcastToRecipients("direct", "one", new String[] { "bob" });
		until("the first message", () -> bobGot.size() == 1);
		// The response lists only the recipients reached: "nobody" is not online, so the result is
		// just "bob".
		Jalrelin.broadcastToRecipientsResp("direct", "two", new String[] { "bob", "nobody" }, into(reached));
		until("the response", () -> reached.size() == 1 && bobGot.size() == 2);
		assertEquals(Arrays.asList("one", "two"), bobGot);
		assertArrayEquals(new String[] { "bob" }, reached.get(0));
	}

	@Test
	public void publicAndPrivateChannels() {
		assertEquals(ChannelCreationResponse.OK, Jalrelin.createPublicChannel("lobby"));
		// Creating a name that already exists returns EXISTS rather than joining the channel.
		assertEquals(ChannelCreationResponse.EXISTS, bob.createPublicChannel("lobby"));
		assertTrue(bob.joinChannel("lobby"));
		String generated = Jalrelin.generateChannel();
		assertNotEquals("", generated);
		assertNotEquals(generated, bob.generatePrivateChannel(new String[] { "bob" }));
		assertTrue(bob.joinChannel(generated));

		assertEquals(ChannelCreationResponse.OK, Jalrelin.createPrivateChannel("secret", new String[] { "alice" }));
		assertTrue(Jalrelin.joinChannel("secret"));
		// A private channel admits only its listed users until addUserToChannelSync adds one.
		assertFalse(bob.joinChannel("secret"));
		assertTrue(Jalrelin.addUserToChannelSync("secret", "bob"));
		assertTrue(bob.joinChannel("secret"));

		List<String> left = list();
		// A user leaving fires this event tag on the channel, with the leaving user's id as the
		// data.
		Jalrelin.registerChannelCallback(String.class, "JalrelinEvent_userLeftChannel", "secret", into(left));
		serverGot(server, "subscribeChMsg", "JalrelinEvent_userLeftChannel");
		bob.leaveChannel("secret");
		until("the left event", () -> left.size() == 1);
		assertEquals("bob", left.get(0));
		assertArrayEquals(new String[] { "alice" }, Jalrelin.getChannelUsersSync("secret"));
	}

	@Test
	public void channelCallbacksAndBroadcasts() {
		Jalrelin.createPublicChannel("arena");
		Jalrelin.joinChannel("arena");
		bob.joinChannel("arena");
		List<Note> bobGot = list();
		List<String> aliceGot = list();
		List<Boolean> bobOnMain = list(), aliceOnMain = list();
		// respondToUI: alice's callback runs on the main thread, bob's (false) where it arrives.
		bob.registerChannelCallback(Note.class, "pos", "arena", note -> {
			bobOnMain.add(Looper.myLooper() == Looper.getMainLooper());
			bobGot.add((Note) note);
		});
		Jalrelin.registerChannelCallback(String.class, "", "arena", text -> {
			aliceOnMain.add(Looper.myLooper() == Looper.getMainLooper());
			aliceGot.add((String) text);
		}, true);
		serverGot(server, "subscribeChMsg", "pos");
		serverGot(server, "subscribeChMsg", "");

		Jalrelin.broadcastToChannel(new Note("moved", 3), "arena", "pos");
		// Without a tag this message reaches the callback registered under the empty tag.
		bob.broadcastToChannel("hi arena", "arena");
		until("both channel messages", () -> bobGot.size() == 1 && aliceGot.size() == 1);
		assertEquals("moved", bobGot.get(0).text);
		assertEquals("hi arena", aliceGot.get(0));
		assertEquals(Arrays.asList(false), bobOnMain);
		assertEquals(Arrays.asList(true), aliceOnMain);
	}

	@Test
	public void channelUsersAsyncAndSync() {
		Jalrelin.createPublicChannel("counted");
		Jalrelin.joinChannel("counted");
		// The async add returns before the server applies it, so the test polls the sync count
		// until both users are listed.
		bob.addUserToChannel("counted", "bob");
		List<String[]> async = list();
		until("bob in the channel", () -> Jalrelin.getChannelUsersSync("counted").length == 2);
		bob.getChannelUsers("counted", into(async));
		until("the async users", () -> async.size() == 1);
		assertArrayEquals(new String[] { "alice", "bob" }, async.get(0));
		assertArrayEquals(new String[] { "alice", "bob" }, Jalrelin.getChannelUsersSync("counted"));
		// An unknown channel gives an empty array, not null.
		assertEquals(0, Jalrelin.getChannelUsersSync("noSuchRoom").length);
	}

	@Test
	public void userIdAndOnlineUsers() {
		assertEquals("alice", Jalrelin.getUserId());
		// Renames the shared client; the finally block restores both ids for later tests.
		bob.setUserTag("robert");
		try {
			assertEquals("robert", bob.getUserTag());
			assertTrue(Jalrelin.isUserOnline("robert"));
			assertFalse(bob.isUserOnline("nobody"));
			assertEquals(server.users().size(), Jalrelin.getUsersOnline());
			Jalrelin.setUserId("alicia");
			assertEquals("alicia", Jalrelin.getUserId());
		} finally {
			bob.setUserTag("bob");
			Jalrelin.setUserId("alice");
		}
	}

	@Test
	public void syncCallsGetTheirOwnAnswersWhileMessagesArrive() throws Exception {
		List<String> got = list();
		Jalrelin.registerRealTimeCallback(String.class, "busy", into(got));
		serverGot(server, "subscribe", "busy");
		// Counts earlier generateChannel requests, so the final check can see exactly one more.
		long generations = generateRequests();
		// Thirty broadcasts arrive from another thread while the sync calls below wait for
		// replies, so each sync call must pick out its own answer among incoming messages.
		Thread sender = new Thread(() -> {
			for (int i = 0; i < 30; i++) {
				bob.broadcast("busy", "m" + i);
			}
		});
		sender.start();
		for (int i = 0; i < 3; i++) {
			assertEquals("alice", Jalrelin.getUserId());
			assertTrue(Jalrelin.isUserOnline("bob"));
			assertEquals(server.users().size(), Jalrelin.getUsersOnline());
		}
		String generated = Jalrelin.generateChannel();
		assertTrue(Jalrelin.joinChannel(generated));
		sender.join();
		until("all the messages", () -> got.size() == 30);
		// Exactly one new generateChannel request means the single call was sent once and its
		// reply was matched.
		assertEquals(generations + 1, generateRequests());
	}

	private static long generateRequests() {
		// Matches the action name as a quoted substring of the raw JSON.
		return server.received().stream().filter(json -> json.contains("\"generateChannel\"")).count();
	}

	@Test
	public void messagesOver4000CharactersArriveWhole() {
		// Ten thousand characters cycling a to z, so any lost or reordered piece changes the
		// string.
		char[] chars = new char[10000];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) ('a' + i % 26);
		}
		String big = new String(chars);
		Jalrelin.createPublicChannel("bigRoom");
		Jalrelin.joinChannel("bigRoom");
		bob.joinChannel("bigRoom");
		List<String> got = list(), gotInChannel = list();
		bob.registerRealTimeCallback(String.class, "big", into(got));
		bob.registerChannelCallback(String.class, "bigCh", "bigRoom", into(gotInChannel));
		serverGot(server, "subscribeChMsg", "bigCh");

		Jalrelin.broadcast("big", big);
		// The extra "!" tells the channel copy apart from the plain broadcast.
		Jalrelin.broadcastToChannel(big + "!", "bigRoom", "bigCh");
		until("both big messages", () -> got.size() == 1 && gotInChannel.size() == 1);
		assertEquals(big, got.get(0));
		assertEquals(big + "!", gotInChannel.get(0));
	}

	@Test
	public void sendToBackend() {
		Jalrelin.sendToBackend("score", new Note("frag", 12));
		until("the backend", () -> !backendData("score").isEmpty());
		Note note = new Gson().fromJson(backendData("score"), Note.class);
		assertEquals("frag", note.text);
		assertEquals(12, note.n);
	}

	/**
	 * Joins the data of every backend message with this tag, in received order, then decodes it as
	 * standard Base64 and UTF-8; returns "" when there are none.
	 */
	private static String backendData(String tag) {
		StringBuilder data = new StringBuilder();
		for (RealTimeServer.Message m : server.backend()) {
			if (tag.equals(m.tag)) {
				data.append(m.data);
			}
		}
		return data.length() == 0 ? "" : new String(Base64.getDecoder().decode(data.toString()), StandardCharsets.UTF_8);
	}

	@Test
	public void udpToAllToChannelAndToRecipients() {
		// Only this client turns on UDP; the wait ensures the server has its UDP endpoint before
		// sending.
		Jalrelin.enableUdpBroadcast();
		until("UDP registration", () -> server.hasUdp("alice"));
		Jalrelin.createPublicChannel("udpRoom");
		Jalrelin.joinChannel("udpRoom");
		bob.joinChannel("udpRoom");
		List<String> all = list(), inChannel = list(), toAlice = list();
		bob.registerRealTimeCallback(String.class, "udpAll", into(all));
		bob.registerChannelCallback(String.class, "udpCh", "udpRoom", into(inChannel));
		Jalrelin.registerRealTimeCallback(String.class, "udpMe", into(toAlice));
		serverGot(server, "subscribeChMsg", "udpCh");

		Jalrelin.udpBroadcast("udpAll", "to all");
		Jalrelin.udpBroadcastToChannel("to channel", "udpRoom", "udpCh");
		Jalrelin.udpBroadcastToRecipients("udpMe", "to me", new String[] { "alice" });
		until("the three UDP messages", () -> all.size() == 1 && inChannel.size() == 1 && toAlice.size() == 1);
		assertEquals(Arrays.asList("to all", "to channel", "to me"),
				Arrays.asList(all.get(0), inChannel.get(0), toAlice.get(0)));
		// Null data matches any message, so this checks that the channel message used the UDP
		// action.
		serverGot(server, "broadcastToChannelUDP", null);
	}

	@Test
	public void pingMonitorGivesAPing() {
		Jalrelin.enablePingMonitor();
		try {
			// A value above zero shows that a ping has been measured; under 1000 ms is expected
			// with the server on the same machine.
			until("a ping", () -> Jalrelin.getPing() > 0);
			assertTrue(Jalrelin.getPing() < 1000);
		} finally {
			Jalrelin.disablePingMonitor();
		}
	}

	@Test
	public void timeSyncGivesTheServersClock() {
		bob.enableTimeSync();
		try {
			// The server runs in this test's process, so its clock and the local clock agree and
			// the tick should land within a second.
			until("a tick near the server's clock", () -> Math.abs(bob.getTick() - System.currentTimeMillis()) < 1000);
		} finally {
			bob.disableTimeSync();
		}
	}

	@Test
	public void encryptedPayloadsArriveAndTheServerSeesOnlyCiphertext() {
		// Key size and key are the static DataEncryption fields, so setting one through bob and
		// the other through the facade configures both clients; finally resets them.
		bob.setEncryptionKeySize(256);
		Jalrelin.enableEncryption("shared by both players");
		try {
			List<Note> got = list();
			bob.registerRealTimeCallback(Note.class, "hidden", into(got));
			serverGot(server, "subscribe", "hidden");
			Jalrelin.broadcast("hidden", new Note("attack at dawn", 1));
			until("the encrypted note", () -> got.size() == 1);
			assertEquals("attack at dawn", got.get(0).text);
			// Neither the plaintext nor the Base64 of the note's JSON may appear in anything the
			// server received.
			String base64 = Base64.getEncoder().encodeToString(
					new Gson().toJson(got.get(0)).getBytes(StandardCharsets.UTF_8));
			for (String json : server.received()) {
				assertFalse(json.contains("attack at dawn") || json.contains(base64));
			}
		} finally {
			DataEncryption.encryptionKey = null;
			DataEncryption.keySize = 128;
		}
	}
}
