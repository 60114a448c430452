package com.jalrelin.sync;

/*
 * resulting value objects, used for (de)serializing object to transport over network
 */
public class SyncResultObject {

	// sync done
	public boolean synced;

	// the primary key for this item
	public String key;

	// timestamp of saving this data
	public String timeStamp;

}// SyncResultObject
