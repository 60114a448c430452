/*
 * Static, process-wide front end to one shared COSSRt connection object, which init creates and
 * enableRealTime connects or rebuilds. Nearly every method first checks that the object exists and
 * is connected, then forwards to it. If either check fails, the method does nothing or returns a
 * fixed default: "" for channel names, "0" for the user id, FAILED, false, 0 or null. The
 * connection-drop and connection-established callbacks are kept in static fields, so they survive
 * disableRealTime. When enableRealTime builds a new COSSRt, it reattaches them. The required order
 * is init, then enableRealTime, then registering callbacks and sending once the connection is up.
 */
package com.jalrelin;

import com.jalrelin.data.DataEncryption;
import com.jalrelin.data.DataSerializer;
import com.jalrelin.rt.COSSRt;
import com.jalrelin.rt.IConnectionDrop;
import com.jalrelin.rt.IConnectionEstablished;

public class Jalrelin {
	private static final String SERVER_POST_URL = "http://server.example/coss/post.php";
	private static final String SERVER_GET_URL = "http://server.example/coss/get.php";
	private static final String SERVER_LIST_URL = "http://server.example/coss/list.php";
	
	/**
	 * Null before init and again after disableRealTime; the connected check in most methods guards
	 * against calls before the socket is up.
	 */
	private static COSSRt cossRt;
	
	private static String applicationId = null;
	private static String userId = null;
	private static boolean syncEnabled = false;
	private static boolean hasDataToSync = false;

	
	/**
	 * Replaced in init, and the same instance is handed to every COSSRt built later, so a rebuilt
	 * connection keeps the serializer chosen at init.
	 */
	private static DataSerializer serializer = new DataSerializer();
	/**
	 * Kept here as well as on the COSSRt, because disableRealTime throws that object away and
	 * enableRealTime must attach these again to the new one.
	 */
	private static IConnectionDrop connectionDroppedClb;
	private static IConnectionEstablished connectionEstablishedClb;
	
	private static String RT_SERVER_URL = "server.example";
	private static int RT_SERVER_PORT = 43554;
	private static int TIME_SERVER_PORT = 43557;
	private static int UDP_SERVER_PORT = 43558;
	
	
	/**
	 * Set once and never cleared, so after disableRealTime the rebuild path in enableRealTime is
	 * what creates a new connection, not init.
	 */
	private static boolean hasBeenInited = false;
	
	/**
	 * Only the first call has any effect; later calls, even with a different application id, are
	 * ignored. It builds the connection object but does not call connectToServer.
	 */
	public static void init(String applicationId) {
		if(hasBeenInited == false) {
			Jalrelin.applicationId = applicationId;
			serializer = new DataSerializer();
			
			// Only the server, port, serializer and application id are passed here; the stored
			// connection callbacks reach this object through the setters or the rebuild branch of
			// enableRealTime.
			cossRt = new COSSRt(RT_SERVER_URL, RT_SERVER_PORT, serializer, applicationId);
			hasBeenInited = true;
		}
	}
	
	public static void enableEncryption(String key) {
		// encryptionKey is a static field of DataEncryption, so the key applies to Jalrelin and
		// every JalrelinInstance in the process.
		DataEncryption.encryptionKey = key;
	}

	/**
	 * Passes a null user tag on to COSSRt.setUserTag.
	 */
	public static void enableRealTime() {
		enableRealTime(null);
	}
	
	/**
	 * With an existing object it just sets the tag and connects. After disableRealTime it builds a
	 * fresh one, wires the stored callbacks before connecting, and then connects.
	 */
	public static void enableRealTime(String userId) {
		if(cossRt != null) {
			cossRt.setUserTag(userId);
			cossRt.connectToServer();
		} else {
			// The rebuild needs the application id from init, so before init this whole call does
			// nothing.
			if(hasBeenInited == true) {
				cossRt = new COSSRt(RT_SERVER_URL, RT_SERVER_PORT, serializer, applicationId);
				cossRt.setConnectionDropCallback(connectionDroppedClb);
				cossRt.setConnectionEstablishedCallback(connectionEstablishedClb);
				cossRt.setUserTag(userId);
				cossRt.connectToServer();
			}
		}
	}

	/**
	 * Reflects the live socket state, so it can turn false after a drop even though cossRt is
	 * still set.
	 */
	public static boolean isRealTimeEnabled() {
		boolean retVal = false;
		if(cossRt != null) {
			retVal = cossRt.isConnected();
		}
		
		return retVal;
	}
	
	public static void removeCallbacksForTag(String tag) {
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				cossRt.removeCallbacksForTag(tag);
			}
		}
	}
	
	public static void removeChannelCallbacksForTag(String tag, String channelName) {
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				cossRt.removeChannelCallbacksForTag(tag, channelName);
			}
		}
	}
	
	/**
	 * Uses setUserTagExp rather than the setUserTag used by enableRealTime, and only while
	 * connected; otherwise the id is dropped silently.
	 */
	public static void setUserId(String userId) {
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				cossRt.setUserTagExp(userId);
			}
		}
	}
	
	/**
	 * Returns "" when not connected, so callers can test for an empty name before using the
	 * channel.
	 */
	public static String generateChannel() {
		String retVal = "";
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				retVal = cossRt.generateChannel("public", null);
			}
		}

		return retVal;
	}
	
	/**
	 * Same as generateChannel but with the private type and the given user list; also "" when not
	 * connected.
	 */
	public static String generatePrivateChannel(String users[]) {
		String retVal = "";
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				retVal = cossRt.generateChannel("private", users);
			}
		}

		return retVal;
	}



	/**
	 * Registration happens only while connected. A callback registered before the connection is up
	 * is silently lost, so register from the connection-established callback or after checking
	 * isRealTimeEnabled.
	 */
	public static void registerRealTimeCallback(Class<?> dataClass, String tag, IRTData callback) {
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				cossRt.addCallback(callback, tag, dataClass, "", false);
			}
		}		
	}

	public static void registerChannelCallback(Class<?> dataClass, String tag, String channelName, IRTData callback) {
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				cossRt.addCallback(callback, tag, dataClass, channelName, false);
			}
		}		
	}
	
	/**
	 * respondToUI is passed straight to COSSRt.addCallback; the other registration methods always
	 * pass false.
	 */
	public static void registerChannelCallback(Class<?> dataClass, String tag, String channelName, IRTData callback, boolean respondToUI) {
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				cossRt.addCallback(callback, tag, dataClass, channelName, respondToUI);
			}
		}		
	}
	
	public static void removeChannelCallback(IRTData callback) {
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				cossRt.removeChannelCallback(callback);
			}
		}		
	}
	
	
	/*
	 * Registers a callback for messages that carry the empty string as tag.
	 */
	public static void registerRealTimeCallback(Class<?> dataClass, IRTData callback) {
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				cossRt.addCallback(callback, "", dataClass, "", false);
			}
		}		
	}
	
	/*
	 * Removes a callback registered with registerRealTimeCallback(Class<?> dataClass, IRTData callback)
	 */
	public static void removeRealTimeCallback(IRTData callback) {
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				cossRt.removeCallback(callback);
			}
		}		
	}

	
	/**
	 * Dropping the reference makes the next enableRealTime build a new COSSRt. Only the two stored
	 * connection callbacks are reattached there.
	 */
	public static void disableRealTime() {
		if(cossRt != null) {
			cossRt.disableRealTime();
			
			cossRt = null;
		}
	}
	
	
	/**
	 * Delegates with the empty tag, which the two-argument registerRealTimeCallback listens on.
	 */
	public static void broadcast(Object data) {
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				broadcast("", data);
			}
		}
	}

	public static void getChannelUsers(String channelName, IRTData<String[]> callback) {
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				cossRt.getChannelUsers(channelName, callback);
			}
		}
	}	
	
	/**
	 * Returns null, not an empty array, when not connected.
	 */
	public static String[] getChannelUsersSync(String channelName) {
		String[] retVal = null;
		
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				retVal = cossRt.getChannelUsersSync(channelName);
			}
		}
		
		return retVal;
	}	

	
	/**
	 * Null recipients; the broadcastToRecipients variants put their array in this slot.
	 */
	public static void broadcast(String tag, Object data) {
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				cossRt.broadcast(data, tag, null);
			}
		}
	}
	
	
	public static void broadcastToRecipients(String tag, Object data, String[] recipients) {

		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				cossRt.broadcast(data, tag, recipients);
			}
		}	
	}
	
	/**
	 * Send the data to the backend for processing
	 * 
	 * @param tag Tag of the message.
	 * @param data Data to send.
	 */
	public static void sendToBackend(String tag, Object data) {
		// The fourth argument true marks the backend target, and the channel is "";
		// broadcastToChannel passes false there with a channel name.
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				cossRt.broadcast(data, tag, null, true, "");
			}
		}
	}

	
	public static void broadcastToRecipients(Object data, String[] recipients) {
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				cossRt.broadcast(data, "", recipients);
			}
		}	
	}
	
	/**
	 * Uses broadcastToUsersResp, which also receives the callback; the plain broadcast variants
	 * have no callback.
	 */
	public static void broadcastToRecipientsResp(String tag, Object data, String[] recipients, IRTData callback) {
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				cossRt.broadcastToUsersResp(data, tag, recipients, callback);
			}
		}	
	}
	
	public static void broadcastToRecipientsResp(Object data, String[] recipients, IRTData callback) {
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				cossRt.broadcastToUsersResp(data, "", recipients, callback);
			}
		}	
	}

	public static void broadcastToChannel(Object data, String channelName, String tag) {
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				cossRt.broadcast(data, tag, null, false, channelName);
			}
		}	
	}
	public static void broadcastToChannel(Object data, String channelName) {
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				cossRt.broadcast(data, "", null, false, channelName);
			}
		}	
	}

	
	
	/**
	 * Sends through broadcastUdp instead of broadcast; enableUdpBroadcast is the method here that
	 * hands COSSRt the UDP port.
	 */
	public static void udpBroadcastToChannel(Object data, String channelName, String tag) {
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				cossRt.broadcastUdp(data, tag, null, channelName);
			}
		}	
	}
	
	public static void udpBroadcastToRecipients(String tag, Object data, String[] recipients) {

		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				cossRt.broadcastUdp(data, tag, recipients, "");
			}
		}	
	}
	
	public static void udpBroadcast(String tag, Object data) {
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				cossRt.broadcastUdp(data, tag, null, "");
			}
		}
	}	
	
	/**
	 * The default "0" is returned whenever not connected, even if a user tag was set before.
	 */
	public static String getUserId() {
		String retVal = "0";
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				retVal = cossRt.getUserTag();
			}
		}	

		return retVal;
	}
	
	
	/**
	 * FAILED is also returned without any server call when not connected, so it does not always
	 * mean the server refused.
	 */
	public static ChannelCreationResponse createPublicChannel(String channelName) {
		ChannelCreationResponse retVal = ChannelCreationResponse.FAILED;
		
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				retVal = cossRt.createChannel(channelName, "public", null);
			}
		}
		
		return retVal;
	}
	
	public static ChannelCreationResponse createPrivateChannel(String channelName, String[] users) {
		ChannelCreationResponse retVal = ChannelCreationResponse.FAILED;
		
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				retVal = cossRt.createChannel(channelName, "private", users);
			}
		}
		
		return retVal;
	}
	
	/*
	 * Joins the given channel
	 */
	public static boolean joinChannel(String channelName) {
		boolean retVal = false;
		
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				retVal = cossRt.joinChannel(channelName);
			}
		}
		
		return retVal;
	}
	
	
	/*
	 * Adds a user to the given channel and waits for the server's answer.
	 * Returns true only if the server answered "OK".
	 */

	public static boolean addUserToChannelSync(String channelName, String userTag) {
		boolean retVal = false;
		
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				// The reply must equal "OK" exactly; any other text, including a different case,
				// gives false.
				retVal = cossRt.addUserToChannelSync(channelName, userTag).equals("OK");
			}
		}
				
		return retVal;
	}
	
	public static void addUserToChannel(String channelName, String userTag) {
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				cossRt.addUserToChannel(channelName, userTag);
			}
		}		
	}
	
	
	/**
	 * Stored even when cossRt is null, so a later rebuild in enableRealTime attaches it.
	 */
	public static void setConnectionDropCallback(IConnectionDrop clb) {
		if(cossRt != null) {
			cossRt.setConnectionDropCallback(clb);
		}

		connectionDroppedClb = clb;
	}
	
	/*
	 * Leaves the given channel.
	 */
	public static void leaveChannel(String channelName) {
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				cossRt.leaveChannel(channelName);
			}
		}
	}
	
	
	/**
	 * Same storing rule as setConnectionDropCallback.
	 */
	public static void setConnectionEstablishedCallback(IConnectionEstablished clb) {
		if(cossRt != null) {
			cossRt.setConnectionEstablishedCallback(clb);
		} 


		connectionEstablishedClb = clb;
	}


	/*
	 * Check if the given user is online at the moment
	 */
	public static boolean isUserOnline(String tag) {
		boolean retVal = false;
		
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				retVal = cossRt.isUserOnline(tag);			
			}
		}
		
		return retVal;
	}

	/**
	 * Returns 0 when not connected, which cannot be told apart from an empty server.
	 */
	public static int getUsersOnline() {
		int retVal = 0;
		
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				retVal = cossRt.getUsersConnected();
			}
		}

		return retVal;
	}
	
	/*
	 * Starts the ping monitor, which measures how long the
	 * communication to the server and back takes.
	 */
	public static void enablePingMonitor() {
		// Needs only the object to exist, not a live connection, so it can be enabled before
		// enableRealTime.
		if(cossRt != null) {
			cossRt.enablePingMonitor();
		}
	}
	
	/*
	 * Disables the ping monitor again.
	 */
	public static void disablePingMonitor() {
		if(cossRt != null) {
			cossRt.disablePingMonitor();
		}
	}

	
	/*
	 * Get the ping to the server, or 0 when not connected.
	 */
	public static long getPing() {
		long retVal = 0;

		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				retVal = cossRt.getPing();
			}
		}

		return retVal;
	}
	
	/**
	 * Only checks that the object exists; the UDP port constant is passed here.
	 */
	public static void enableUdpBroadcast() {
		if(cossRt != null) {
			cossRt.enableUdp(UDP_SERVER_PORT);
		}
	}
	
	/**
	 * Like the ping monitor, time sync can be switched on before connecting.
	 */
	public static void enableTimeSync() {
		if(cossRt != null) {
			cossRt.enableTimeSync();
		}		
	}
	
	public static void disableTimeSync() {
		if(cossRt != null) {
			cossRt.disableTimeSync();
		}		
	}	
	
	/**
	 * Returns 0 when not connected.
	 */
	public static long getTick() {
		long tick = 0;
		if(cossRt != null) {
			if(cossRt.isConnected() == true) {
				tick = cossRt.getTimeTick();
			}
		}
		
		return tick;
	}
	

	
	/**
	 * Always throws.
	 */
	private static void noContextException() {
		throw new JalrelinException("No context given. Call the setContext method first.");
	}
	
}
