package com.jalrelin.sync;

public class RetrieveDTO {
	
	//applicationId of the app this data corresponds to
	public String applicationId;
	
	//UserId of the user that this info belongs to
	public String userId;
	
	//the primary key for this item
	public String key;
	
	//datetime value of the last update
	public String updated;
	
	/**
	 * Item payload; the response holding it is decrypted first.
	 */
	public String data;

}// RetrieveDTO
