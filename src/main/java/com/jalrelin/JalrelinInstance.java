/*
 * Each object holds its own COSSRt, built by its own init, so separate objects keep separate
 * connection objects and callback sets. Encryption settings, by contrast, go to static
 * DataEncryption fields and stay process-wide. Calls forward directly to COSSRt without checking
 * the connection. The guarded methods only check that init has run, and return FAILED, false, "0"
 * or 0 otherwise.
 */
package com.jalrelin;

import com.jalrelin.data.DataEncryption;
import com.jalrelin.data.DataSerializer;
import com.jalrelin.rt.COSSRt;
import com.jalrelin.rt.IConnectionDrop;
import com.jalrelin.rt.IConnectionEstablished;
import com.jalrelin.sync.COSSSyncer;

/**
 * Per-object variant of Jalrelin. Its methods skip the connected check that Jalrelin makes. Those
 * without a null check throw NullPointerException when called before init.
 */
public class JalrelinInstance {
	/**
	 * Null until init. disableRealTime never clears it, so the object keeps working after a
	 * reconnect.
	 */
	private COSSRt cossRt;
	private COSSSyncer syncer;
	
	private String applicationId = null;
	private String userId = null;
	private boolean syncEnabled = false;
	private boolean hasDataToSync = false;

	
	/**
	 * Replaced by a fresh serializer in init, which is the one handed to COSSRt.
	 */
	private DataSerializer serializer = new DataSerializer();
	
	private final String SERVER_POST_URL = "http://server.example/coss/post.php";
	private final String SERVER_GET_URL = "http://server.example/coss/get.php";
	private final String SERVER_LIST_URL = "http://server.example/coss/list.php";
	private String RT_SERVER_URL = "server.example";
	private int RT_SERVER_PORT = 43554;
	private int TIME_SERVER_PORT = 43557;
	
	
	/**
	 * Makes init run only once per object; later calls keep the first application id.
	 */
	private boolean hasBeenInited = false;
	
	/**
	 * Builds the COSSRt but does not connect; enableRealTime must follow.
	 */
	public void init(String applicationId) {
		if(hasBeenInited == false) {
			this.applicationId = applicationId;
			serializer = new DataSerializer();
			
			cossRt = new COSSRt(RT_SERVER_URL, RT_SERVER_PORT, serializer, applicationId);
			hasBeenInited = true;
		}
	}
	
	/**
	 * No null check, so calling this before init throws NullPointerException.
	 */
	public void getChannelUsers(String channelName, IRTData<String[]> callback) {
		cossRt.getChannelUsers(channelName, callback);
	}	

	public void setConnectionEstablishedCallback(IConnectionEstablished clb) {
		if(cossRt != null) {
			cossRt.setConnectionEstablishedCallback(clb);
		}
	}
	
	public String generateChannel() {
		return cossRt.generateChannel("public", null);
	}
	
	public String generatePrivateChannel(String users[]) {
		return cossRt.generateChannel("private", users);
	}
	

	/**
	 * Static field: this sets the key for every instance and for Jalrelin too.
	 */
	public void enableEncryption(String key) {
		DataEncryption.encryptionKey = key;
	}
	
	/**
	 * Also a static field shared by all instances and by Jalrelin.
	 */
	public void setEncryptionKeySize(int size) {
		DataEncryption.keySize = size;
	}

	public void enableRealTime() {
		enableRealTime(null);
	}
	
	/**
	 * Unlike Jalrelin, the same COSSRt object is reused after disableRealTime; nothing is rebuilt.
	 */
	public void enableRealTime(String userTag) {
		cossRt.setUserTag(userTag);
		cossRt.connectToServer();
	}
	
	/**
	 * Uses setUserTagExp, while enableRealTime sets the tag through setUserTag before connecting.
	 */
	public void setUserTag(String tag) {
		cossRt.setUserTagExp(tag);
	}


	/**
	 * Empty channel name and respondToUI false.
	 */
	public void registerRealTimeCallback(Class<?> dataClass, String tag, IRTData callback) {
		cossRt.addCallback(callback, tag, dataClass, "", false);
	}
	
	public void registerChannelCallback(Class<?> dataClass, String tag, String channelName, IRTData callback) {
		if(cossRt != null) {
			cossRt.addCallback(callback, tag, dataClass, channelName, false);
		}
	}
	
	public void removeChannelCallback(IRTData callback) {
		if(cossRt != null) {
			cossRt.removeChannelCallback(callback);
		}
	}
	
	public void removeCallbacksForTag(String tag) {
		cossRt.removeCallbacksForTag(tag);
	}
	
	public void removeChannelCallbacksForTag(String tag, String channelName) {
		cossRt.removeChannelCallbacksForTag(tag, channelName);
	}

	public void registerRealTimeCallback(Class<?> dataClass, IRTData callback) {
		cossRt.addCallback(callback, "", dataClass, "", false);
	}

	public void removeRealTimeCallback(IRTData callback) {
		cossRt.removeCallback(callback);
	}
	
	/**
	 * The same COSSRt stays in place, so a later enableRealTime reconnects it without a new init.
	 */
	public void disableRealTime() {
		cossRt.disableRealTime();
	}
	
	
	/**
	 * Gets its null check from the two-argument broadcast it delegates to.
	 */
	public void broadcast(Object data) {
		broadcast("", data);
	}
	
	
	public void broadcast(String tag, Object data) {
		if(cossRt != null) {
			cossRt.broadcast(data, tag, null);
		}
	}
	
	
	public void broadcastToRecipientsResp(String tag, Object data, String[] recipients, IRTData callback) {
		if(cossRt != null) {
			cossRt.broadcastToUsersResp(data, tag, recipients, callback);
		}	
	}
	
	public void broadcastToRecipientsResp(Object data, String[] recipients, IRTData callback) {
		if(cossRt != null) {
			cossRt.broadcastToUsersResp(data, "", recipients, callback);
		}	
	}
	
	
	public void broadcastToRecipients(String tag, Object data, String[] recipients) {
		if(cossRt != null) {
			cossRt.broadcast(data, tag, recipients);
		}	
	}

	/**
	 * Send the data to the backend for processing
	 * 
	 * @param tag Tag of the message.
	 * @param data Data to send.
	 */
	public void sendToBackend(String tag, Object data) {
		if(cossRt != null) {
			// true marks the backend target, with an empty channel name.
			cossRt.broadcast(data, tag, null, true, "");
		}
	}

	
	public void broadcastToRecipients(Object data, String[] recipients) {
		if(cossRt != null) {
			cossRt.broadcast(data, "", recipients);
		}	
	}

	public void broadcastToChannel(Object data, String channelName, String tag) {
		if(cossRt != null) {
			cossRt.broadcast(data, tag, null, false, channelName);
		}	
	}

	public void broadcastToChannel(Object data, String channelName) {
		if(cossRt != null) {
			cossRt.broadcast(data, "", null, false, channelName);
		}	
	}
	
	
	/**
	 * The "0" default appears only before init; afterwards the tag comes from COSSRt whether
	 * connected or not.
	 */
	public String getUserTag() {
		String retVal = "0";
		if(cossRt != null) {
			retVal = cossRt.getUserTag();
		}	

		return retVal;
	}
	
	/**
	 * FAILED here means either init has not run or COSSRt reported failure.
	 */
	public ChannelCreationResponse createPublicChannel(String channelName) {
		ChannelCreationResponse retVal = ChannelCreationResponse.FAILED;
		
		if(cossRt != null) {
			retVal = cossRt.createChannel(channelName, "public", null);
		}
		
		return retVal;
	}
	
	public ChannelCreationResponse createPrivateChannel(String channelName, String[] users) {
		ChannelCreationResponse retVal = ChannelCreationResponse.FAILED;
		
		if(cossRt != null) {
			retVal = cossRt.createChannel(channelName, "private", users);
		}
		
		return retVal;
	}
	

	/**
	 * Unlike Jalrelin, the callback is not stored, so it must be set after init.
	 */
	public void setConnectionDropCallback(IConnectionDrop clb) {
		cossRt.setConnectionDropCallback(clb);
	}
	
	public boolean joinChannel(String channelName) {
		boolean retVal = false;
		
		if(cossRt != null) {
			retVal = cossRt.joinChannel(channelName);
		}
		
		return retVal;
	}

	
	public boolean addUserToChannelSync(String channelName, String userTag) {
		boolean retVal = false;
		
		if(cossRt != null) {
			// True only for the exact reply "OK".
			retVal = cossRt.addUserToChannelSync(channelName, userTag).equals("OK");
		}
		
		return retVal;
	}
	
	public void addUserToChannel(String channelName, String userTag) {
		if(cossRt != null) {
			cossRt.addUserToChannel(channelName, userTag);
		}		
	}
	
	public void enableTimeSync() {
		if(cossRt != null) {
			cossRt.enableTimeSync();
		}		
	}
	
	public void disableTimeSync() {
		if(cossRt != null) {
			cossRt.disableTimeSync();
		}		
	}	
	
	/**
	 * Returns 0 only before init; otherwise whatever COSSRt reports.
	 */
	public long getTick() {
		long tick = 0;
		if(cossRt != null) {
			tick = cossRt.getTimeTick();
		}
		
		return tick;
	}

	
	public void leaveChannel(String channelName) {
		if(cossRt != null) {
			cossRt.leaveChannel(channelName);
		}
	}
	
	
	/**
	 * No null check, unlike most methods here.
	 */
	public boolean isUserOnline(String tag) {
		return cossRt.isUserOnline(tag);
	}	
}
