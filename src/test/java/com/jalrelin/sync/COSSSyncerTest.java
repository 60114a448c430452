/*
 * Tests COSSSyncer against the HTTP server that HttpStandIn runs, seeding values in LocalDBStorage
 * or on the server and then polling until both sides agree. Each test sets the static checkToSync
 * flag and builds the syncer through newSyncer, which stores the ids first, then enables sync and
 * waits with waitFor. serverPost and serverData reach the server through POSTRequest without the
 * syncer, so tests can seed and read it directly. tearDown disables the syncer and stops the
 * server so no task runs on into the next test.
 */
package com.jalrelin.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import com.jalrelin.data.DataSerializer;
import com.jalrelin.localstorage.LocalDBStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.HttpStandIn;

@RunWith(RobolectricTestRunner.class)
public class COSSSyncerTest {
	private static final String POST = "http://server.example/coss/post.php";
	private static final String GET = "http://server.example/coss/get.php";
	private static final String LIST = "http://server.example/coss/list.php";

	private LocalDBStorage db;
	private COSSSyncer syncer;

	@Before
	public void setUp() throws Exception {
		HttpStandIn.start();
		db = LocalDBStorage.getInstance(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		if (syncer != null) {
			// Called before the server stops, so the syncer's tasks stop making requests before
			// the server goes away.
			syncer.disableSync();
		}
		HttpStandIn.stop();
	}

	/** Sets the ids the syncer reads when it is made, then makes it. */
	private COSSSyncer newSyncer(String appId, String postUrl) {
		// Each test passes its own appId, and every server call here sends it, which keeps one
		// test's server keys apart from another's.
		db.setSettingsValue("applicationId", appId);
		db.setSettingsValue("userId", "u1");
		syncer = new COSSSyncer(RuntimeEnvironment.getApplication(), postUrl, LIST, GET, new DataSerializer());
		return syncer;
	}

	private static String serverPost(String appId, String key, String data, String updated) {
		POSTRequest post = new POSTRequest();
		post.addNameValuePair("appid", appId);
		post.addNameValuePair("key", key);
		post.addNameValuePair("data", data);
		post.addNameValuePair("updated", updated);
		return post.executeAndGetResponse(POST);
	}

	private static String serverData(String appId, String key) {
		POSTRequest post = new POSTRequest();
		post.addNameValuePair("appid", appId);
		post.addNameValuePair("userid", "u1");
		post.addNameValuePair("key", key);
		// A response that does not deserialize gives null here, so a waitFor caller simply polls
		// again.
		RetrieveDTO got = new DataSerializer().deserializeObject(post.executeAndGetResponse(GET), RetrieveDTO.class);
		return got == null ? null : got.data;
	}

	/**
	 * Waits until done or 10 s have passed, with the main looper, where the upload task reports
	 * progress, left busy: the tasks work on without it.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			// Fails the test as soon as the ten-second deadline passes with the condition still
			// false.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	@Test
	public void syncUpSendsValuesSavedBeforeStartAndMarksThemSynced() throws Exception {
		db.setValue("up1", "one");
		db.setValue("up2", "two");
		newSyncer("up", POST);
		// The flag is static and outlives a test, so every test sets it before enabling sync.
		COSSSyncer.checkToSync = true;
		syncer.enableSync();
		// A null unsynced key means every local value has been marked synced.
		waitFor(() -> "one".equals(serverData("up", "up1")) && "two".equals(serverData("up", "up2"))
				&& db.getUnSyncedKey(null) == null);
	}

	@Test
	public void unconfirmedUploadIsTriedAgainAfterTheWait() throws Exception {
		db.setValue("wait1", "one");
		COSSSyncer.checkToSync = true;
		newSyncer("wait", "http://server.example/coss/missing.php").enableSync();
		// With retries spaced out, 2.5 seconds stays well under 10 requests; retrying back to back
		// would pass that bound.
		Thread.sleep(2500);
		syncer.disableSync();
		// A list and a refused post a second.
		assertTrue(HttpStandIn.requests() < 10);
	}

	@Test
	public void syncDownTakesMissingAndNewerKeysOnly() throws Exception {
		db.setValue("newer", "local");
		db.setValue("same", "local");
		db.setValue("older", "local");
		assertTrue(serverPost("down", "missing", "\u00fcn\u00ef \u2713 \u6771\u4eac", "2001-01-01 00:00:00").contains("\"synced\":true"));
		// A far-future time is newer than the local write, so this key is fetched.
		serverPost("down", "newer", "server", "2999-01-01 00:00:00");
		// The same time as the local write is not newer, so the local value stays.
		serverPost("down", "same", "server", db.getUpdatedValue("same"));
		serverPost("down", "older", "server", "2000-01-01 00:00:00");
		COSSSyncer.checkToSync = false;
		newSyncer("down", POST).enableSync();
		// One pass compares every listed key before fetching any.
		waitFor(() -> db.getValue("missing") != null && "server".equals(db.getValue("newer")));
		// The non-ASCII value must arrive unchanged through the server and local storage.
		assertEquals("\u00fcn\u00ef \u2713 \u6771\u4eac", db.getValue("missing"));
		// The fetched key also takes the server's updated time.
		assertEquals("2999-01-01 00:00:00", db.getUpdatedValue("newer"));
		assertEquals("local", db.getValue("same"));
		assertEquals("local", db.getValue("older"));
	}

	@Test
	public void syncDownGoesOnOnceTheServerIsBack() throws Exception {
		// With the server down, the first attempts fail; the 1.5-second sleep lets them fail
		// before the restart.
		HttpStandIn.stop();
		COSSSyncer.checkToSync = false;
		newSyncer("back", POST).enableSync();
		Thread.sleep(1500);
		HttpStandIn.start();
		serverPost("back", "backKey", "server", "2001-01-01 00:00:00");
		waitFor(() -> "server".equals(db.getValue("backKey")));
	}

	@Test
	public void disableSyncStopsRequests() throws Exception {
		COSSSyncer.checkToSync = false;
		newSyncer("off", POST).enableSync();
		serverPost("off", "offKey", "server", "2001-01-01 00:00:00");
		waitFor(() -> "server".equals(db.getValue("offKey")));
		syncer.disableSync();
		// Running, the download task lists every second; stopped, the server stays quiet.
		long[] quietSince = {System.currentTimeMillis()};
		int[] seen = {HttpStandIn.requests()};
		waitFor(() -> {
			if (HttpStandIn.requests() != seen[0]) {
				seen[0] = HttpStandIn.requests();
				quietSince[0] = System.currentTimeMillis();
			}
			// Passes once no request has arrived for over three seconds; steady requests instead
			// run into waitFor's ten-second limit.
			return System.currentTimeMillis() - quietSince[0] > 3000;
		});
	}
}
