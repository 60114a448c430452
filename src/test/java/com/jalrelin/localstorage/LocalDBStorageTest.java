/*
 * Checks LocalDBStorage on a Robolectric application. Settings are overwritten by a later write
 * and read null when absent, and values round-trip. A local change marks its key unsynced again
 * after every key was synced. A retrieved object replaces the value and the updated stamp without
 * leaving the key unsynced.
 */
package com.jalrelin.localstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalrelin.sync.RetrieveDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalDBStorageTest {

	@Test
	public void savesChangesAndReadsBackValuesAndSettings() {
		LocalDBStorage db = LocalDBStorage.getInstance(RuntimeEnvironment.getApplication());
		db.setSettingsValue("userId", "u1");
		db.setSettingsValue("userId", "u2");
		assertEquals("u2", db.getSettingsValue("userId"));
		assertNull(db.getSettingsValue("missing"));

		db.setValue("lives", "3");
		assertEquals("3", db.getValue("lives"));
		// Once every key is synced none is offered; a change marks the key unsynced again.
		String key;
		// The assignment in the condition hands each offered key to setSyncToTrue; the cap of 100
		// ends the loop even if keys kept being offered.
		for (int i = 0; i < 100 && (key = db.getUnSyncedKey(null)) != null; i++) {
			db.setSyncToTrue(key);
		}
		assertNull(db.getUnSyncedKey(null));
		db.setValue("lives", "2");
		assertEquals("2", db.getValue("lives"));
		assertEquals("lives", db.getUnSyncedKey(null));
		assertEquals("2", db.getSyncDTO("lives").value);

		RetrieveDTO retrieved = new RetrieveDTO();
		retrieved.key = "lives";
		retrieved.data = "5";
		retrieved.updated = "2030-01-02 03:04:05";
		// Unlike setValue, saving a retrieved object takes the server's data and stamp as already
		// synced, so nothing is offered afterwards.
		db.saveRetrievedObject(retrieved);
		assertEquals("5", db.getValue("lives"));
		assertEquals("2030-01-02 03:04:05", db.getUpdatedValue("lives"));
		assertNull(db.getUnSyncedKey(null));
	}
}
