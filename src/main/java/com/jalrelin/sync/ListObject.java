package com.jalrelin.sync;

/*
 * Value objects, used for (de)serializing object to transport over network
 */

public class ListObject {

	//the primary key for this item
	public String key;
	
	//timestamp of the last update, compared with the one in the local db
	public String updated;

}// ListObject
