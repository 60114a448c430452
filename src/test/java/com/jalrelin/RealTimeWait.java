package com.jalrelin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.RealTimeServer;

/**
 * Waiting for the real-time client: polls with a deadline, running what the client posted to the
 * main looper in between.
 */
final class RealTimeWait {

	static final String APP_ID = "YOUR_APPLICATION_ID";

	private RealTimeWait() {
	}

	static void until(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("Timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T> List<T> list() {
		return Collections.synchronizedList(new ArrayList<T>());
	}

	static <T> IRTData<T> into(List<T> list) {
		return list::add;
	}

	/**
	 * Waits until the server has received the action with the given data (e.g. a subscription).
	 */
	static void serverGot(final RealTimeServer server, final String action, final String data) {
		until("the server to get " + action + " " + data, () -> {
			for (String json : server.received()) {
				RealTimeServer.Message m = new Gson().fromJson(json, RealTimeServer.Message.class);
				if (action.equals(m.action) && (data == null || data.equals(m.data))) {
					return true;
				}
			}
			return false;
		});
	}
}
