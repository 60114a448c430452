/*
 * Keeps one TCP connection to a real-time server, plus an optional UDP socket, for sending
 * messages and receiving them through registered callbacks. connectToServer starts the receive
 * thread, which connects and runs a Diffie-Hellman handshake. It then sends the application id
 * encrypted with the shared secret, starts the send thread, re-subscribes every registered
 * callback and loops reading lines into handleIncomingData and notifyCallbacks. Outgoing messages
 * wait in two queues that the send thread drains as "length|payload" frames. Blocking requests go
 * through getSyncResponseForData, which briefly takes over the receive loop until an "internal"
 * reply arrives. A dropped or refused connection is retried after RECONNECT_TIMEOUT unless
 * disconnectFromServer has cleared allowConnection.
 */
package com.jalrelin.rt;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.jalrelin.JalrelinException;
import com.jalrelin.ChannelCreationResponse;
import com.jalrelin.IRTData;
import com.jalrelin.data.BrBase64;
import com.jalrelin.data.DataEncryption;
import com.jalrelin.data.DataSerializer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class encapsulating the real time connection creation/disposal/send/receive.
 */
@SuppressLint("NewApi")
public class COSSRt {

	private String applicationId;
	/**
	 * Local subscriptions: notifyCallbacks delivers a message to each entry whose tag and channel
	 * both equal the message's, and reRegisterCallbacks resends all of them after each handshake.
	 */
	private ArrayList<IRTDataCnt> registeredCallbacks;

	/**
	 * Volatile because the receive thread, the send thread and SyncRead threads all read these
	 * streams while the receive thread replaces them on every connect.
	 */
	private volatile Socket rtSocket;
	private volatile BufferedReader rtReader;
	private volatile BufferedWriter rtWriter;

	private OutputStream rtSendStream;

	private String serverAddress;
	private int serverPort;
	private InternalCalls internalCallCallback;

	/**
	 * Stays -1 until a UDP registration datagram has been sent; any other value makes the next
	 * established connection call enableUdp again with this port.
	 */
	private int udpServerPort = -1;
	private IConnectionEstablished connectionEstablishedCallback;
	private IConnectionDrop connectionDropCallback;
	/**
	 * First line the server sends after connecting, parsed as "publicKey|prime|generator" in
	 * decimal.
	 */
	private String serverKey = null;

	private String userTag;

	/**
	 * Partial multipart payloads keyed by multipartId; chunks are appended in arrival order and
	 * the entry is removed once the last packet number arrives.
	 */
	private HashMap<String, String> multipartMessages;

	/**
	 * Length in characters of the encrypted payload above which broadcast splits it into multipart
	 * packets.
	 */
	private final int MAX_REAL_TIME_SIZE = 4000;
	/**
	 * Used both as the TCP connect timeout and as the delay before the connection monitor
	 * reconnects.
	 */
	private final int RECONNECT_TIMEOUT = 2000;
	private final int SYNC_TIMEOUT = 5000;
	/**
	 * Frames each TCP message as its character length, this delimiter and the payload, e.g. a
	 * 7-character payload is written as "7|" followed by the payload.
	 */
	private final String DATA_HEADER_DELIMITER = "|";

	private DataSerializer serializer;

	private RTTaskRunnable rtTaskRunnable;
	private Thread rtTaskThread;
	private Thread rtSendThread;
	private RTSendDataRunnable rtSendRunnable;

	/**
	 * Created on the constructing thread's Looper; callbacks with respondToUI and the
	 * connection-established callback are posted here.
	 */
	private Handler uiHandler = new Handler();
	private ConnectionMonitorRunnable connectionMonitorRunnable;
	private Thread connectionMonitorThread;

	/**
	 * Gates enableConnectionMonitor, so automatic reconnects happen only between connectToServer
	 * and disconnectFromServer.
	 */
	private boolean allowConnection = false;

	private Timer pingMonitor;
	/**
	 * Time the last ping was queued; the ping response callback measures against it.
	 */
	private long lastPingBroadcastTimestamp;
	private long currentPing = 0;

	private Timer timeSyncMonitor;

	/**
	 * Milliseconds between time-sync requests.
	 */
	private int timeSyncInterval = 3000;

	/**
	 * Period of the time-sync timer in milliseconds; currentTimeTick advances by this much per
	 * tick.
	 */
	private int timeSyncTickInterval = 10;

	/**
	 * Milliseconds counted since the last time-sync request; reaching timeSyncInterval triggers
	 * the next one.
	 */
	private int timeSyncIntervalTimer;

	private long lastTimeRequestTimestamp;

	/**
	 * Local estimate of the server's time tick, corrected by each sync reply and advanced between
	 * replies.
	 */
	private long currentTimeTick;

	DatagramSocket udpSocket = null;

	private boolean udpEnabled = false;

	/**
	 * FIFO of framed-to-be TCP messages; the send thread writes index 0 and removes it only after
	 * the write returns.
	 */
	private List<String> dataToSendSrv = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * FIFO of UDP payloads; entries stay queued while no UDP socket is connected.
	 */
	private List<String> udpDataToSendSrv = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Set true by the send thread when it starts; false ends its loop and tells the receive thread
	 * to join the old send thread before starting a new one.
	 */
	private boolean runSendDataThread = false;
	private int aliveCheckCounter = 0;
	/**
	 * True only after the handshake and callback re-registration; SyncRead sends nothing while it
	 * is false.
	 */
	public volatile boolean connectionIsReady = false;
	/**
	 * Single-slot hand-off from the receive thread to a waiting SyncRead; null means no reply has
	 * arrived yet.
	 */
	private String dataIncOverride = null;

	/**
	 * Threads are only created here; nothing connects until connectToServer is called.
	 */
	public COSSRt(String serverAddress, int port, DataSerializer serializer, String appId) {
		registeredCallbacks = new ArrayList<IRTDataCnt>();
		this.serverAddress = serverAddress;
		this.serverPort = port;
		this.serializer = serializer;
		this.applicationId = appId;
		this.rtTaskRunnable = new RTTaskRunnable();
		this.rtTaskThread = new Thread(rtTaskRunnable);
		this.rtSendRunnable = new RTSendDataRunnable();
		this.rtSendThread = new Thread(rtSendRunnable);
		this.connectionMonitorRunnable = new ConnectionMonitorRunnable();
		multipartMessages = new HashMap<String, String>();
	}

	public boolean isConnected() {
		boolean retVal = false;
		if (rtSocket != null) {
			retVal = rtSocket.isConnected() && !rtSocket.isClosed();
		}
		return retVal;
	}

	public void setConnectionEstablishedCallback(IConnectionEstablished ce) {
		this.connectionEstablishedCallback = ce;
	}

	/**
	 * Reuses the same RTTaskRunnable instance on a fresh thread, so run() resets stopExecution
	 * itself; an older receive thread is interrupted first.
	 */
	public void connectToServer() {
		allowConnection = true;
		if (this.rtTaskThread.isAlive()) {
			this.rtTaskThread.interrupt();
		}
		this.rtTaskThread = new Thread(rtTaskRunnable);
		Log.e("JALRELIN", "Connecting to server...");
		this.rtTaskThread.start();
	}

	/**
	 * The pending reconnect is interrupted before disconnecting so it cannot reconnect afterwards,
	 * and callbacks are cleared so no subscriptions are resent on a later connect.
	 */
	public void disableRealTime() {
		if (this.connectionMonitorThread != null && this.connectionMonitorThread.isAlive()) {
			this.connectionMonitorThread.interrupt();
		}
		disconnectFromServer();
		this.clearAllCallbacks();
	}

	/**
	 * Clearing allowConnection first stops the ending receive thread from scheduling a reconnect;
	 * closing the reader unblocks a pending readLine, and the send loop ends on its next pass once
	 * runSendDataThread is false.
	 */
	private void disconnectFromServer() {
		allowConnection = false;
		this.rtTaskRunnable.stopExecution();
		if (this.rtReader != null) {
			try {
				this.rtReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.rtTaskThread.interrupt();
		this.rtSendThread.interrupt();
		runSendDataThread = false;
		try {
			if (this.rtWriter != null) {
				this.rtWriter.close();
			}
			if (this.rtReader != null) {
				this.rtReader.close();
			}
			if (this.rtSocket != null) {
				this.rtSocket.close();
			}
			if (udpSocket != null && udpSocket.isConnected()) {
				udpSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setConnectionDropCallback(IConnectionDrop callback) {
		this.connectionDropCallback = callback;
	}

	/**
	 * Only stored locally; the handshake in RTTaskRunnable sends it on the next connect. A null
	 * tag leaves the previous value.
	 */
	public void setUserTag(String tag) {
		if (tag != null) {
			this.userTag = tag;
		}
	}

	/**
	 * An entry counts as a duplicate when callback, tag, dataClass and channel are all equal, so
	 * tag and channel must be non-null ("" for no channel). A new entry is appended and its
	 * subscription queued for the server right away, even while disconnected.
	 */
	public void addCallback(IRTData callback, String tag, Class<?> dataClass,
			String channel, boolean respondToUI) {
		IRTDataCnt clb = new IRTDataCnt();
		clb.callback = callback;
		clb.tag = tag;
		clb.dataClass = dataClass;
		clb.channel = channel;
		clb.respondToUI = respondToUI;

		boolean callbackExists = false;
		for (IRTDataCnt cl : this.registeredCallbacks) {
			if (cl.callback.equals(callback) && cl.tag.equals(tag)
					&& cl.dataClass.equals(dataClass)
					&& cl.channel.equals(channel)) {
				callbackExists = true;
			}
		}

		if (!callbackExists) {
			this.registeredCallbacks.add(clb);
			this.registerCallbackWithServer(clb.tag, clb.channel);
			clb.subscribed = true;
		}

		// Reached for a duplicate only when the freshly built clb still has subscribed false, in
		// which case the subscription is queued again without adding a second entry.
		if (!clb.subscribed) {
			this.registerCallbackWithServer(clb.tag, clb.channel);
			clb.subscribed = true;
		}
	}

	/**
	 * Matches by reference and queues one unsubscribe per removed entry, so two entries with the
	 * same tag send two unsubscribe messages.
	 */
	public void removeCallback(IRTData callback) {
		String tag;
		Iterator<IRTDataCnt> it = this.registeredCallbacks.iterator();
		while (it.hasNext()) {
			IRTDataCnt clb = it.next();
			if (clb.callback == callback) {
				tag = clb.tag;
				it.remove();
				this.unregisterCallbackWithServer(tag);
			}
		}
	}

	/**
	 * Like removeCallback but sends unsubscribeChMsg with the entry's tag and channel instead of a
	 * plain unsubscribe.
	 */
	public void removeChannelCallback(IRTData callback) {
		Iterator<IRTDataCnt> it = this.registeredCallbacks.iterator();
		while (it.hasNext()) {
			IRTDataCnt clb = it.next();
			if (clb.callback == callback) {
				it.remove();
				this.unsubscribeFromChannelMessage(clb.tag, clb.channel);
			}
		}
	}

	/**
	 * Only enqueues; the send thread writes it once rtSocket is connected, so data queued while
	 * offline is sent after reconnecting.
	 */
	public void sendData(String data) {
		this.dataToSendSrv.add(data);
	}

	public void sendUdpData(String data) {
		this.udpDataToSendSrv.add(data);
	}

	@SuppressWarnings("rawtypes")
	public void broadcast(Object data, String tag, String[] recipients) {
		this.broadcast(data, tag, recipients, false, "", false);
	}

	/**
	 * Any earlier handler for the internal response tag is removed first, so only the latest
	 * caller receives the String[] response.
	 */
	@SuppressWarnings("rawtypes")
	public void broadcastToUsersResp(Object data, String tag,
			String[] recipients, IRTData callback) {
		this.removeCallbacksForTag("Jalrelin_internal_sendToUsersResp");
		this.addCallback(callback, "Jalrelin_internal_sendToUsersResp",
				String[].class, "", false);
		this.broadcast(data, tag, recipients, false, "", true);
	}

	@SuppressWarnings("rawtypes")
	public void broadcast(Object data, String tag, String[] recipients,
			boolean sendToBackend, String channelName) {
		this.broadcast(data, tag, recipients, sendToBackend, channelName, false);
	}

	/**
	 * The payload is serialized, Base64-encoded as UTF-8 and encrypted before wrapping.
	 * sendToBackend overrides the recipient and broadcast actions, and a non-empty channelName
	 * overrides the action again in both send paths. channelName must be non-null.
	 */
	@SuppressWarnings("rawtypes")
	public void broadcast(Object data, String tag, String[] recipients,
			boolean sendToBackend, String channelName, boolean returnResponse) {
		String serializedData = serializer.serializeObject(data);

		try {
			serializedData = Base64.encodeToString(
					serializedData.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		serializedData = DataEncryption.encryptData(serializedData);

		TransferObject obj = new TransferObject();

		boolean realTimeSend = true;

		// A payload of exactly 4000 characters still goes out as one message; only longer ones are
		// split.
		if (serializedData.length() > MAX_REAL_TIME_SIZE) {
			realTimeSend = false;
		}

		obj.setData(serializedData);
		obj.setTag(tag);

		if (recipients != null) {
			obj.setAction(TransferObject.Actions.sendToUsers);
			for (String recipient : recipients) {
				obj.addUserRecipient(recipient);
			}
			if (returnResponse) {
				obj.setAction(TransferObject.Actions.sendToUsersResp);
			}
		} else {
			obj.setAction(TransferObject.Actions.broadcast);
		}

		if (sendToBackend) {
			obj.setAction(TransferObject.Actions.sendToBackend);
		}

		if (!realTimeSend) {
			TransferObjectDTO objDto = obj.getDTO();

			// Integer division, with the last packet taking the remainder: 9500 characters give 2
			// packets, 0..3999 and 4000..9499 (5500 characters).
			int numberOfPackets = objDto.data.length() / MAX_REAL_TIME_SIZE;

			// All packets of one message share this id so the receiver can reassemble them in
			// multipartMessages.
			String multipartId = this.generateMultipartId();

			ArrayList<String> packetsToSend = new ArrayList<String>();

			for (int i = 0; i < numberOfPackets; i++) {
				TransferObjectDTO o = new TransferObjectDTO();
				o.action = "multipart";
				if (sendToBackend) {
					o.action = "sendToBackendM";
				}
				o.packetNumber = Integer.toString(i);
				o.totalPackets = Integer.toString(numberOfPackets);
				o.multipartId = multipartId;
				o.recipients = objDto.recipients;
				o.tag = objDto.tag;
				if (i < numberOfPackets - 1) {
					o.data = objDto.data.substring(i * MAX_REAL_TIME_SIZE, i
							* MAX_REAL_TIME_SIZE + MAX_REAL_TIME_SIZE);
				} else {
					o.data = objDto.data.substring(i * MAX_REAL_TIME_SIZE,
							objDto.data.length());
				}

				if (!channelName.equals("")) {
					o.action = "broadcastToChannelMultipart";
					o.channelName = channelName;
				}

				// The chunks are slices of the encrypted string; the receiver concatenates them
				// and decrypts the whole.
				packetsToSend.add(serializer.serializeObject(o));
			}

			for (String d : packetsToSend) {
				this.sendData(d);
			}

		} else {
			if (!channelName.equals("")) {
				obj.setAction(TransferObject.Actions.broadcastToChannel);
				obj.setChannel(channelName);
			}

			String toServerData = serializer.serializeObject(obj.getDTO());
			this.sendData(toServerData);
		}
	}

	/**
	 * Same encoding pipeline as broadcast but never split, and queued for UDP; a non-empty
	 * channelName replaces the user or broadcast action.
	 */
	@SuppressWarnings("rawtypes")
	public void broadcastUdp(Object data, String tag, String[] recipients,
			String channelName) {
		String serializedData = serializer.serializeObject(data);

		try {
			serializedData = Base64.encodeToString(
					serializedData.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		serializedData = DataEncryption.encryptData(serializedData);

		TransferObject obj = new TransferObject();
		obj.setData(serializedData);
		obj.setTag(tag);

		if (recipients != null) {
			obj.setAction(TransferObject.Actions.sendToUsersUDP);
			for (String recipient : recipients) {
				obj.addUserRecipient(recipient);
			}
		} else {
			obj.setAction(TransferObject.Actions.broadcastUDP);
		}

		if (!channelName.equals("")) {
			obj.setAction(TransferObject.Actions.broadcastToChannelUDP);
			obj.setChannel(channelName);
		}

		String toServerData = serializer.serializeObject(obj.getDTO());
		this.sendUdpData(toServerData);
	}

	/**
	 * Combines the application id, current milliseconds and a random 0-999, then hashes with MD5
	 * and encodes via BrBase64; if MD5 is unavailable the unhashed concatenation is returned.
	 */
	private String generateMultipartId() {
		String id = "" + this.applicationId
				+ Calendar.getInstance().getTimeInMillis()
				+ new Random().nextInt(1000);
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			id = BrBase64.encodeToString(md.digest(id.getBytes()));
		} catch (NoSuchAlgorithmException e) {
		}
		return id;
	}

	/**
	 * A non-empty channel turns the plain subscribe into subscribeChMsg with the tag as data and
	 * the channel name set.
	 */
	private void registerCallbackWithServer(String tag, String channel) {
		TransferObject obj = new TransferObject();
		obj.setAction(TransferObject.Actions.subscribe);
		obj.setData(tag);

		TransferObjectDTO dto = obj.getDTO();
		dto.channelName = channel;
		if (!channel.equals("")) {
			dto.action = "subscribeChMsg";
		}

		String dt = serializer.serializeObject(dto);
		this.dataToSendSrv.add(dt);
	}

	private void unregisterCallbackWithServer(String tag) {
		TransferObject obj = new TransferObject();
		obj.setAction(TransferObject.Actions.unsubscribe);
		obj.setData(tag);
		String dt = serializer.serializeObject(obj.getDTO());

		this.dataToSendSrv.add(dt);
	}

	/**
	 * Does nothing after disconnectFromServer, which is how an explicit disconnect suppresses
	 * reconnects.
	 */
	private void enableConnectionMonitor() {
		if (allowConnection) {
			Log.d("", "Connection monitor started...");
			this.connectionMonitorThread = new Thread(this.connectionMonitorRunnable);
			this.connectionMonitorThread.start();
		}
	}

	/**
	 * Blocks on a synchronous udpRegister request; the returned id becomes the first datagram,
	 * sent on a separate thread to srvPort. Returns true and sets udpEnabled as soon as an id
	 * arrives, before the datagram is sent; a null reply (timeout or not ready) returns false.
	 */
	public boolean enableUdp(int srvPort) {
		boolean retVal = false;
		try {
			TransferObjectDTO obj = new TransferObjectDTO();
			obj.action = "udpRegister";

			String udpId = this.getSyncResponseForData(serializer
					.serializeObject(obj));
			if (udpId != null) {
				final byte[] data = udpId.getBytes("utf-8");

				Runnable udpRunnable = new Runnable() {

					@Override
					public void run() {
						try {
							InetAddress host = InetAddress
									.getByName(serverAddress);
							if (udpSocket != null
									&& udpSocket.isConnected()) {
								udpSocket.close();
							}
							udpSocket = new DatagramSocket();

							DatagramPacket packet = new DatagramPacket(data,
									data.length);
							udpSocket.connect(host, srvPort);
							udpSocket.send(packet);
							udpServerPort = srvPort;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				};

				Thread udpTh = new Thread(udpRunnable);
				udpTh.start();

				this.udpEnabled = true;
				retVal = true;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Waits RECONNECT_TIMEOUT, then re-allows connecting and reboots; an interrupt during the
	 * wait, as from disableRealTime, cancels the reconnect.
	 */
	private class ConnectionMonitorRunnable implements Runnable {

		@Override
		public void run() {
			try {
				Thread.sleep(RECONNECT_TIMEOUT);
				allowConnection = true;
				COSSRt.this.rebootConnection();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only refused connections and unknown hosts schedule a retry, and only when the receive loop
	 * was not stopped deliberately; the drop callback runs for every exception passed in.
	 */
	private void handleConnectException(Exception e, boolean stopExecution) {
		e.printStackTrace();
		if ((e instanceof ConnectException || e instanceof UnknownHostException) && stopExecution == false) {
			this.enableConnectionMonitor();
		}
		if (connectionDropCallback != null) {
			connectionDropCallback.connectionDrop();
		}
	}

	private class RTTaskRunnable implements Runnable {

		private boolean stopExecution = false;
		private boolean lockRead = false;
		private boolean pauseOperations = false;
		private RedirectIncoming redirectIncomingCallback = null;

		public RTTaskRunnable() {

		}

		/**
		 * While locked, each line read is handed to the callback and the loop pauses itself
		 * instead of dispatching it.
		 */
		public void lockRead(RedirectIncoming callback) {
			this.redirectIncomingCallback = callback;
			this.lockRead = true;
		}

		public void unlockRead() {
			this.lockRead = false;
			this.redirectIncomingCallback = null;
		}

		/**
		 * Paused, the outer loop only sleeps in 40 ms steps and reads nothing.
		 */
		public void pauseThread() {
			this.pauseOperations = true;
		}

		public void resumeThread() {
			this.pauseOperations = false;
		}

		public void stopExecution() {
			this.stopExecution = true;
		}

		/**
		 * Order matters: connect, handshake, register the app id, optional user tag, send thread,
		 * re-subscribe, mark ready, then read until stopped.
		 */
		@Override
		public void run() {
			try {
				connectionIsReady = false;
				this.stopExecution = false;
				rtSocket = new Socket();
				rtSocket.connect(new InetSocketAddress(serverAddress,
						serverPort), RECONNECT_TIMEOUT);
				rtSocket.setTcpNoDelay(true);

				rtReader = new BufferedReader(new InputStreamReader(
						rtSocket.getInputStream()));
				rtWriter = new BufferedWriter(new OutputStreamWriter(
						rtSocket.getOutputStream()));

				rtSendStream = rtSocket.getOutputStream();

				serverKey = rtReader.readLine();
				System.out.println("Server Key: " + serverKey);

				// Private Diffie-Hellman exponent for this session
				byte[] array = new byte[32];
				new SecureRandom().nextBytes(array);

				// The signum 1 keeps the 256-bit exponent non-negative.
				BigInteger secret = new BigInteger(1, array);
				String serverPublicKeyStr = "";
				String serverPrimeStr = "";
				String serverGeneratorStr = "";

				// With anything other than three parts the strings stay "", the BigInteger
				// constructors throw NumberFormatException, and the generic catch reports a drop
				// without scheduling a reconnect.
				String[] keyData = serverKey.split("\\|");
				if (keyData.length == 3) {
					serverPublicKeyStr = keyData[0];
					serverPrimeStr = keyData[1];
					serverGeneratorStr = keyData[2];
				}

				BigInteger srvPublicKey = new BigInteger(serverPublicKeyStr);
				BigInteger srvPrime = new BigInteger(serverPrimeStr);
				BigInteger srvGenerator = new BigInteger(serverGeneratorStr);

				// Parameters a party on the path could have weakened are refused: a prime of at
				// least 512 bits, and a generator and public key from 2 to prime - 2.
				BigInteger two = BigInteger.valueOf(2);
				BigInteger srvPrimeLess2 = srvPrime.subtract(two);
				if (srvPrime.bitLength() < 512 || !srvPrime.isProbablePrime(64)
						|| srvGenerator.compareTo(two) < 0 || srvGenerator.compareTo(srvPrimeLess2) > 0
						|| srvPublicKey.compareTo(two) < 0 || srvPublicKey.compareTo(srvPrimeLess2) > 0) {
					rtSocket.close();
					throw new JalrelinException("Unusable key exchange parameters from the server");
				}

				// The server gets g^secret mod p; both sides then compute the same
				// serverPublic^secret mod p, whose decimal form keys encryptForServer.
				BigInteger publicKey = srvGenerator.modPow(secret, srvPrime);
				System.out.println("Public key: " + publicKey.toString());

				BigInteger sharedSecret = srvPublicKey
						.modPow(secret, srvPrime);

				String sharedSecretStr = sharedSecret.toString();

				String appIdEnc = DataEncryption.encryptForServer(
						applicationId, sharedSecretStr);

				// Reply line format is "clientPublicKey|encryptedAppId" terminated by CRLF.
				rtWriter.write(publicKey.toString() + "|" + appIdEnc + "\r\n");
				rtWriter.flush();

				String registrationResult = "";

				// The registration reply must arrive within one second; a timeout leaves
				// registrationResult empty, which fails the REG_OK check and aborts the
				// connection.
				rtSocket.setSoTimeout(1000);

				try {
					registrationResult = rtReader.readLine();
				} catch (SocketTimeoutException ex) {

				}

				if (!registrationResult.equalsIgnoreCase("REG_OK")) {
					rtSocket.close();
					throw new JalrelinException(
							"Could not connect to Jalrelin. Check your Application ID!");
				}

				// The tag is sent framed like queued data, and the server's reply line is read
				// here so the main loop never dispatches it; its content does not affect the
				// handshake.
				if (userTag != null && !userTag.equals("")) {
					TransferObject obj = new TransferObject();
					obj.setAction(TransferObject.Actions.setUserTag);
					obj.setData(BrBase64.encodeString(userTag));

					String serializedObj = serializer.serializeObject(obj
							.getDTO());
					serializedObj = serializedObj.length()
							+ DATA_HEADER_DELIMITER + serializedObj;
					rtWriter.write(serializedObj);
					rtWriter.flush();

					String res = rtReader.readLine();
					res.equals("OK");
				}

				// After a disconnect the old send thread is joined so that two send loops never
				// drain the queues at once.
				if (!runSendDataThread) {
					rtSendThread.join();
				}
				if (!rtSendThread.isAlive()) {
					Log.d("", "Starting the send thread");
					rtSendThread = new Thread(rtSendRunnable);
					rtSendThread.start();
				}

				// Subscriptions are queued before connectionIsReady turns true, so they precede
				// any synchronous request.
				reRegisterCallbacks();
				connectionIsReady = true;

				if (connectionEstablishedCallback != null) {
					// Posted to uiHandler so the callback runs on the handler's thread; UDP is
					// re-registered there if it had been established before.
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							connectionEstablishedCallback
									.connectionEstablished();
							if (udpServerPort != -1) {
								enableUdp(udpServerPort);
							}
						}
					});
				}

				while (!stopExecution) {

					if (pauseOperations) {
						try {
							Thread.sleep(40);
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}

						continue;
					}

					String incoming = null;
					while (!stopExecution) {

						// With UDP connected, each pass tries a 35 ms UDP receive and then a 5 ms
						// TCP read; without UDP the TCP read waits 40 ms. Every TCP timeout sleeps
						// 10 ms and retries, and the top of the loop sets the timeouts again.
						if (udpSocket != null && udpSocket.isConnected()) {
							rtSocket.setSoTimeout(5);
							udpSocket.setSoTimeout(35);

							try {
								byte[] udpReceiveData = new byte[2048];
								DatagramPacket receivePacket = new DatagramPacket(
										udpReceiveData, udpReceiveData.length);
								// Each datagram is treated as one complete serialized
								// TransferObjectDTO of at most 2048 bytes.
								udpSocket.receive(receivePacket);

								byte[] incomingUdpData = Arrays.copyOf(
										receivePacket.getData(),
										receivePacket.getLength());

								String receivedData = new String(
										incomingUdpData, "utf-8");
								if (receivedData != null) {
									TransferObjectDTO dataObject = serializer
											.deserializeObject(receivedData,
													TransferObjectDTO.class);
									handleIncomingData(dataObject);
								}
							} catch (SocketTimeoutException ex) {

							}
						} else {
							rtSocket.setSoTimeout(40);
						}

						try {
							incoming = rtReader.readLine();
							break;
						} catch (SocketTimeoutException sTime) {
							try {
								Thread.sleep(10);
							} catch (InterruptedException eo) {
								eo.printStackTrace();
								stopExecution = true;
								if (COSSRt.this.rtSocket.isConnected()) {
									COSSRt.this.rtSocket.close();
								}
								if (COSSRt.this.udpSocket != null
										&& COSSRt.this.udpSocket.isConnected()) {
									COSSRt.this.udpSocket.close();
								}
								break;
							}
							rtSocket.setSoTimeout(0);
							continue;
						}
					}

					// Under a SyncRead lock the line goes to the waiting request and this loop
					// pauses until SyncRead resumes it; with no redirect callback set the line is
					// dropped.
					if (lockRead && incoming != null) {
						if (redirectIncomingCallback != null) {
							this.pauseOperations = true;
							redirectIncomingCallback.incomingData(incoming);
						}
						continue;
					}

					if (!stopExecution) {
						// A null line means the server closed the stream: the socket is closed,
						// the send thread interrupted and a reconnect scheduled.
						if (incoming != null) {

							TransferObjectDTO dataObject = serializer
									.deserializeObject(incoming,
											TransferObjectDTO.class);

							handleIncomingData(dataObject);
						} else {
							rtSocket.close();
							rtSendThread.interrupt();
							COSSRt.this.enableConnectionMonitor();
							break;
						}
					}

				}

			} catch (UnknownHostException e) {
				COSSRt.this.handleConnectException(e, this.stopExecution);
			} catch (Exception e) {
				COSSRt.this.handleConnectException(e, this.stopExecution);
			}
			Log.d("", "Receive thread stopped");
		}
	}

	/**
	 * Each pass sends at most one UDP and one TCP message, then sleeps 40 ms, so each queue drains
	 * at most about 25 messages per second.
	 */
	private class RTSendDataRunnable implements Runnable {

		public RTSendDataRunnable() {
		}

		@Override
		public void run() {

			runSendDataThread = true;
			while (runSendDataThread) {

				if (rtSocket != null && rtSocket.isConnected()) {
					if (udpDataToSendSrv.size() > 0) {
						if (udpSocket != null && udpSocket.isConnected()) {
							String data = udpDataToSendSrv.get(0);
							if (data != null) {
								try {
									byte[] sData = data
											.getBytes("utf-8");
									DatagramPacket sendPacket = new DatagramPacket(
											sData, sData.length);
									udpSocket.send(sendPacket);
									// Removed only after a successful send, so a failed datagram
									// is retried on the next pass.
									udpDataToSendSrv.remove(0);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}

					if (dataToSendSrv.size() > 0) {
						try {
							String data = dataToSendSrv.get(0);

							if (data != null) {
								data = Integer.toString(data.length())
										+ DATA_HEADER_DELIMITER + data;
								rtWriter.write(data);
								rtWriter.flush();
							} else {
								Log.d("ERROR", "Data queue was null!");
							}
							// A null entry is logged and dropped; an IOException from the write
							// skips this removal, so that message is retried.
							dataToSendSrv.remove(0);

						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				try {
					Thread.sleep(40);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}

	}

	private interface RedirectIncoming {
		public void incomingData(String data);
	}

	/**
	 * The 40 ms pause lets the old threads see their stop flags before connectToServer sets
	 * allowConnection again and starts a new receive thread.
	 */
	private void rebootConnection() {
		this.disconnectFromServer();
		try {
			Thread.sleep(40);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		this.connectToServer();

	}

	/**
	 * Base64-decodes the payload as UTF-8 once, then deserializes it separately into each matching
	 * callback's dataClass. A decode failure is logged and the undecoded string is used. Each
	 * callback's exceptions are caught so the others still run, but a concurrent change to the
	 * list aborts delivery of this message.
	 */
	private void notifyCallbacks(TransferObjectDTO dataObject, String data) {
		try {
			if (data != null && data != "") {
				data = new String(Base64.decode(data, Base64.NO_WRAP),
						"UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DECODER", "Decoding failed for data: " + data);
		}

		try {
			for (IRTDataCnt callback : registeredCallbacks) {
				if (callback.tag.equals(dataObject.tag)
						&& (callback.channel.equals(dataObject.channelName))) {

					try {
						final Object object = serializer.deserializeObject(data,
								callback.dataClass);
						final IRTDataCnt fCallback = callback;
						if (!fCallback.respondToUI) {
							fCallback.callback.incomingData(object);
						} else {
							uiHandler.post(new Runnable() {

								@Override
								public void run() {
									fCallback.callback.incomingData(object);
								}
							});
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (ConcurrentModificationException me) {
			me.printStackTrace();
		}
	}

	/**
	 * Index-based so callbacks added during the loop are also registered.
	 */
	private void reRegisterCallbacks() {
		for (int i = 0; i < registeredCallbacks.size(); i++) {
			IRTDataCnt clb = registeredCallbacks.get(i);
			this.registerCallbackWithServer(clb.tag, clb.channel);
		}
	}

	/**
	 * Blocking call; the reply is BrBase64-decoded.
	 */
	public String getUserTag() {
		TransferObject obj = new TransferObject();
		obj.setAction(TransferObject.Actions.getUserTag);

		String serializedObj = serializer.serializeObject(obj.getDTO());
		return BrBase64.decodeString(this.getSyncResponseForData(serializedObj));
	}

	/**
	 * Frames the request and runs SyncRead on a new thread, joining it so the caller blocks until
	 * a reply or timeout; the result is null when no "internal" reply arrived.
	 */
	private String getSyncResponseForData(String serializedObj) {
		String retVal = "";
		String s = serializedObj.length() + DATA_HEADER_DELIMITER
				+ serializedObj;

		SyncRead st = new SyncRead();
		st.setData(s);

		Thread stR = new Thread(st);
		stR.start();
		try {
			stR.join();
			retVal = st.getResponse();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Runs one request-reply exchange on the shared TCP connection by redirecting the receive
	 * loop's lines to itself.
	 */
	private class SyncRead implements Runnable {

		private String sendData;
		private String retData;

		public SyncRead() {
		}

		@Override
		public void run() {
			int counter = 0;
			// Waits up to 100 × 40 ms = 4 s for a writer, then does nothing unless the connection
			// is ready, leaving retData null.
			while (counter < 100 && rtWriter == null) {
				try {
					Thread.sleep(40);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				counter++;
			}
			if (rtWriter != null && connectionIsReady) {
				dataIncOverride = null;
				rtTaskRunnable.lockRead(new RedirectIncoming() {

					@Override
					public void incomingData(String data) {

						dataIncOverride = data;
					}
				});

				try {
					rtWriter.write(this.sendData);
					rtWriter.flush();
					// Each reply wait lasts up to 100 × 40 ms = 4 s. Non-"internal" messages are
					// dispatched normally and waiting starts over; an "internal" one supplies the
					// answer, and a timeout ends with no answer.
					while (true) {
						int i = 0;
						while (dataIncOverride == null && i < 100) {
							try {
								Thread.sleep(40);
								i++;
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						String incoming = dataIncOverride;
						// Keeps the receive loop paused while this message is handled; it is
						// resumed before waiting again and always resumed and unlocked before run
						// returns.
						rtTaskRunnable.pauseThread();
						dataIncOverride = null;

						if (incoming != null) {
							TransferObjectDTO dataObject = serializer.deserializeObject(incoming,
											TransferObjectDTO.class);
							if (dataObject.action.equals("internal")) {
								this.retData = dataObject.data;
								break;
							} else {
								handleIncomingData(dataObject);
							}
						} else {
							break;
						}

						rtTaskRunnable.resumeThread();
						continue;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				rtTaskRunnable.resumeThread();
				rtTaskRunnable.unlockRead();
			}
		}

		public void setData(String d) {
			this.sendData = d;
		}

		public String getResponse() {
			return this.retData;
		}
	}

	/**
	 * True only for a case-insensitive "OK"; a timeout returns false.
	 */
	public boolean joinChannel(String channelName) {
		boolean retVal = false;
		TransferObject tr = new TransferObject();
		tr.setData(channelName);
		tr.setAction(TransferObject.Actions.joinChannel);
		String dat = serializer.serializeObject(tr.getDTO());
		String resp = this.getSyncResponseForData(dat);
		if (resp != null) {
			retVal = resp.equalsIgnoreCase("OK");
		}
		return retVal;
	}

	/**
	 * Unlike setUserTag, waits for the server and stores the tag only on "OK", so later reconnects
	 * resend the confirmed tag.
	 */
	public void setUserTagExp(String tag) {
		TransferObject obj = new TransferObject();
		obj.setAction(TransferObject.Actions.setUserTag);
		obj.setData(BrBase64.encodeString(tag));

		String serializedObj = serializer.serializeObject(obj.getDTO());
		String resp = this.getSyncResponseForData(serializedObj);

		if (resp != null && resp.equals("OK")) {
			this.userTag = tag;
		}
	}

	/**
	 * A timeout (null reply) and any unrecognized reply both yield FAILED.
	 */
	public ChannelCreationResponse createChannel(String channelName,
			String visibility, String[] members) {
		ChannelCreationResponse retVal = ChannelCreationResponse.FAILED;

		ChannelDTO ch = new ChannelDTO();
		ch.channelName = channelName;
		ch.visibility = visibility;
		ch.members = members;
		ch.action = "createChannel";

		String objStr = serializer.serializeObject(ch);
		String resp = this.getSyncResponseForData(objStr);

		if (resp != null) {
			if (resp.equalsIgnoreCase("OK")) {
				retVal = ChannelCreationResponse.OK;
			} else if (resp.equalsIgnoreCase("ALREADY_EXISTS")) {
				retVal = ChannelCreationResponse.EXISTS;
			} else {
				retVal = ChannelCreationResponse.FAILED;
			}
		}
		return retVal;
	}

	/**
	 * Requires the exact reply "YES"; anything else, including no reply, is false.
	 */
	public boolean isUserOnline(String user) {
		boolean retVal = false;
		TransferObject trObj = new TransferObject();
		trObj.setAction(TransferObject.Actions.isUserOnline);
		trObj.setData(user);

		String objStr = serializer.serializeObject(trObj.getDTO());
		String resp = this.getSyncResponseForData(objStr);

		if (resp != null) {
			retVal = resp.equals("YES");
		}

		return retVal;
	}

	/**
	 * Returns the server's reply unchanged, or null on timeout.
	 */
	public String generateChannel(String visibility, String[] members) {
		ChannelDTO ch = new ChannelDTO();
		ch.action = "generateChannel";
		ch.channelName = "";
		ch.visibility = visibility;
		ch.members = members;

		String dat = serializer.serializeObject(ch);

		return this.getSyncResponseForData(dat);
	}

	/**
	 * Asynchronous: any earlier local handler for the tag is dropped without an unsubscribe, and
	 * the reply reaches the new callback as a String[].
	 */
	public void getChannelUsers(String channelName,
			IRTData<String[]> callback) {
		this.removeCallbacksForTag("Jalrelin_getChannelUsers", false);
		this.addCallback(callback, "Jalrelin_getChannelUsers", String[].class, "",
				false);

		TransferObject tr = new TransferObject();
		tr.setAction(TransferObject.Actions.getChannelUsers);
		tr.setChannel(channelName);

		this.sendData(serializer.serializeObject(tr.getDTO()));
	}

	/**
	 * The reply is Base64-decoded to UTF-8 before being deserialized into a String[].
	 */
	public String[] getChannelUsersSync(String channelName) {
		this.removeCallbacksForTag("Jalrelin_getChannelUsers", false);
		TransferObject tr = new TransferObject();
		tr.setAction(TransferObject.Actions.getChannelUsersSync);
		tr.setChannel(channelName);

		String resp = this.getSyncResponseForData(serializer
				.serializeObject(tr.getDTO()));

		if (resp != null) {
			try {
				if (resp != "") {
					resp = new String(Base64.decode(resp,
							Base64.NO_WRAP), "UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("DECODER", "Decoding failed for data: " + resp);
			}
		}

		return serializer.deserializeObject(resp, String[].class);
	}

	public void removeCallbacksForTag(String tag) {
		this.removeCallbacksForTag(tag, true);
	}

	/**
	 * The index advances only when nothing was removed, so adjacent matches are not skipped; no
	 * unsubscribe is sent.
	 */
	private void removeAllCallbacksFromChannel(String chName) {
		int i = 0;
		while (i < this.registeredCallbacks.size()) {
			if (this.registeredCallbacks.get(i).channel.equals(chName)) {
				this.registeredCallbacks.remove(i);
			} else {
				i++;
			}
		}
	}

	private void clearAllCallbacks() {
		this.registeredCallbacks.clear();
	}

	/**
	 * With unregisterFromServer, one unsubscribe is queued per matching entry.
	 */
	private void removeCallbacksForTag(String tag, boolean unregisterFromServer) {
		int i = 0;
		while (i < this.registeredCallbacks.size()) {
			if (this.registeredCallbacks.get(i).tag.equals(tag)) {
				if (unregisterFromServer) {
					this.unregisterCallbackWithServer(tag);
				}
				this.registeredCallbacks.remove(i);
			} else {
				i++;
			}
		}
	}

	/**
	 * Dispatches on the action: "internalCallback" payloads are delivered without decryption,
	 * "callback" payloads are decrypted first. Multipart chunks are buffered until the last one,
	 * and "changeConfiguration" moves to a new server; other actions are ignored.
	 */
	private void handleIncomingData(TransferObjectDTO dataObject) {
		if (dataObject != null) {
			if (dataObject.action.equals("internalCallback")) {
				this.notifyCallbacks(dataObject, dataObject.data);
			} else if (dataObject.action.equals("callback")) {
				String objectSerialized = dataObject.data;
				objectSerialized = DataEncryption
						.decryptData(objectSerialized);
				this.notifyCallbacks(dataObject, objectSerialized);
			} else if (dataObject.action.equals("multipart")) {
				String objectSerialized = dataObject.data;
				String restOfMessage = "";

				if (multipartMessages.containsKey(dataObject.multipartId)) {
					restOfMessage = multipartMessages
							.get(dataObject.multipartId);
				}

				multipartMessages.put(dataObject.multipartId,
						restOfMessage + objectSerialized);

				int messageNumber = Integer.parseInt(dataObject.packetNumber);
				int totalMessages = Integer.parseInt(dataObject.totalPackets);

				Log.w("MULTIPART", "Message no: " + messageNumber);

				// With totalPackets "3", packets 0 and 1 are only buffered and packet 2 triggers
				// decryption and delivery of the concatenation.
				if (messageNumber == totalMessages - 1) {
					String message = multipartMessages
							.get(dataObject.multipartId);
					message = DataEncryption.decryptData(message);
					this.notifyCallbacks(dataObject, message);
					multipartMessages.remove(dataObject.multipartId);
				}
			} else if (dataObject.action.equals("changeConfiguration")) {
				String objectSerialized = dataObject.data;
				ConfigurationObject conf = serializer.deserializeObject(objectSerialized, ConfigurationObject.class);
				serverAddress = conf.serverAddress;
				serverPort = conf.serverPort;
				// The reboot runs on its own thread because disconnectFromServer interrupts and
				// stops the receive thread that is executing this code.
				new Thread(new Runnable() {

					@Override
					public void run() {
						rebootConnection();
					}
				}).start();
			}
		}
	}

	/**
	 * Only tells the server; no local callback is added, so messages arrive only if one is
	 * registered with the same tag and channel.
	 */
	public void subscribeToChannelMessage(String message, String channel) {
		ChannelDTO obj = new ChannelDTO();
		obj.channelName = channel;
		obj.data = message;
		obj.action = "subscribeChMsg";
		String dt = serializer.serializeObject(obj);
		this.sendData(dt);
	}

	public void removeChannelCallbacksForTag(String tag, String channel) {
		int i = 0;
		while (i < this.registeredCallbacks.size()) {
			IRTDataCnt clb = this.registeredCallbacks.get(i);
			if (clb.channel.equals(channel)
					&& clb.tag.equals(tag)) {
				this.registeredCallbacks.remove(i);
				this.unsubscribeFromChannelMessage(tag, channel);
			} else {
				i++;
			}
		}
	}

	public void unsubscribeFromChannelMessage(String message, String channel) {
		ChannelDTO obj = new ChannelDTO();
		obj.channelName = channel;
		obj.action = "unsubscribeChMsg";
		obj.data = message;
		String dt = serializer.serializeObject(obj);
		this.sendData(dt);
	}

	/**
	 * Local callbacks for the channel are removed without sending unsubscribe messages.
	 */
	public void leaveChannel(String channelName) {
		TransferObjectDTO obj = new TransferObjectDTO();
		obj.action = "leaveChannel";
		obj.data = channelName;
		String dt = serializer.serializeObject(obj);
		this.sendData(dt);
		this.removeAllCallbacksFromChannel(channelName);
	}

	public String addUserToChannelSync(String channel, String user) {
		return this.getSyncResponseForData(this.getAddUserToChannelContents(
				channel, user));
	}

	/**
	 * Returns 0 when the reply is missing or not a number, since parseInt throws
	 * NumberFormatException for both.
	 */
	public int getUsersConnected() {
		int retVal = 0;

		TransferObjectDTO obj = new TransferObjectDTO();
		obj.action = "getUsersNum";
		String dt = serializer.serializeObject(obj);

		String ret = this.getSyncResponseForData(dt);
		try {
			retVal = Integer.parseInt(ret);
		} catch (NumberFormatException e) {
		}

		return retVal;
	}

	public void addUserToChannel(String channel, String user) {
		this.sendData(this.getAddUserToChannelContents(channel, user));
	}

	private String getAddUserToChannelContents(String channel, String user) {
		TransferObjectDTO obj = new TransferObjectDTO();
		obj.action = "addUserToChannel";
		obj.channelName = channel;
		obj.data = user;

		return serializer.serializeObject(obj);
	}

	/**
	 * Queues a ping immediately and then every second, over UDP once enabled; the reply handler
	 * stores half the round trip, e.g. sent at 1000 ms and answered at 1080 ms gives 40.
	 */
	public void enablePingMonitor() {
		this.disablePingMonitor();
		this.removeCallbacksForTag("Jalrelin_internal_pingResp");
		this.addCallback(new IRTData<String>() {

			@Override
			public void incomingData(String object) {
				currentPing = (System.currentTimeMillis() - lastPingBroadcastTimestamp) / 2;
			}
		}, "Jalrelin_internal_pingResp", String.class, "", false);

		pingMonitor = new Timer();
		pingMonitor.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				TransferObjectDTO obj = new TransferObjectDTO();
				obj.action = "ping";
				String dt = serializer.serializeObject(obj);
				if (!udpEnabled) {
					COSSRt.this.sendData(dt);
				} else {
					COSSRt.this.sendUdpData(dt);
				}
				lastPingBroadcastTimestamp = System.currentTimeMillis();
			}
		}, 0, 1000);
	}

	public void disablePingMonitor() {
		if (pingMonitor != null) {
			pingMonitor.cancel();
			pingMonitor = null;
			this.removeCallbacksForTag("Jalrelin_internal_pingResp");
		}
	}

	public long getPing() {
		return this.currentPing;
	}

	/**
	 * Every 10 ms tick adds 10 to currentTimeTick. The counter starts at the interval, so the
	 * first request goes out at once and the next after 301 ticks (about 3010 ms). A reply sets
	 * the tick to the server value plus half the round trip, e.g. 123456 answered 60 ms after the
	 * request gives 123486.
	 */
	public void enableTimeSync() {
		this.disableTimeSync();

		this.removeCallbacksForTag("Jalrelin_internal_timeSyncResp");
		this.addCallback(new IRTData<Long>() {

			@Override
			public void incomingData(Long tick) {
				long latency = (System.currentTimeMillis() - lastTimeRequestTimestamp) / 2;
				currentTimeTick = tick + latency;
			}
		}, "Jalrelin_internal_timeSyncResp", Long.class, "", false);

		timeSyncIntervalTimer = timeSyncInterval;

		timeSyncMonitor = new Timer();

		timeSyncMonitor.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				if (timeSyncIntervalTimer >= timeSyncInterval) {
					TransferObjectDTO obj = new TransferObjectDTO();
					obj.action = "timeSync";
					String dt = serializer.serializeObject(obj);
					lastTimeRequestTimestamp = System.currentTimeMillis();
					if (!udpEnabled) {
						COSSRt.this.sendData(dt);
					} else {
						COSSRt.this.sendUdpData(dt);
					}
					timeSyncIntervalTimer = 0;
				} else {
					timeSyncIntervalTimer += timeSyncTickInterval;
				}
				currentTimeTick += timeSyncTickInterval;
			}
		}, 0, timeSyncTickInterval);
	}

	public long getTimeTick() {
		return currentTimeTick;

	}

	/**
	 * Cancelling the timer also removes the local response callback and queues its unsubscribe.
	 */
	public void disableTimeSync() {
		if (timeSyncMonitor != null) {
			timeSyncMonitor.cancel();
			timeSyncMonitor = null;
			this.removeCallbacksForTag("Jalrelin_internal_timeSyncResp");
		}
	}

}
