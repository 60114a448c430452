package standin;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Jalrelin real-time server (server.example, TCP 43554 and UDP 43558) on
 * loopback. It speaks the protocol of com.jalrelin.rt.COSSRt: a Diffie-Hellman handshake that
 * checks the application id, "length|json" frames in, one JSON message per line out, and
 * datagrams of the same JSON once a client has registered for UDP. It keeps the users, their
 * subscriptions and the channels, relays what clients send, and records what its backend gets.
 * It runs on a plain JVM (Gson and the JDK only).
 */
public class RealTimeServer {

	public static final int TCP_PORT = 43554;
	public static final int UDP_PORT = 43558;
	public static final String DEFAULT_APPLICATION_ID = "YOUR_APPLICATION_ID";

	/**
	 * One message as it goes over the wire, in both directions.
	 */
	public static class Message {
		public String action;
		public String tag;
		public List<String> recipients;
		public String data;
		public String packetNumber;
		public String totalPackets;
		public String multipartId;
		public String channelName;
		public String visibility;
		public String[] members;
	}

	private class Client {
		final Socket socket;
		final OutputStream out;
		String userTag = "";
		final Set<String> tags = new HashSet<String>();
		final Set<String> channelTags = new HashSet<String>();
		SocketAddress udpAddress;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		void send(Message m, boolean overUdp) {
			String json = gson.toJson(m);
			try {
				if (overUdp && udpAddress != null) {
					byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
					udpSocket.send(new DatagramPacket(bytes, bytes.length, udpAddress));
				} else {
					// The whole line in one write: the client's reader loses a line that comes
					// in pieces across its read timeout.
					synchronized (this) {
						out.write((json + "\n").getBytes(StandardCharsets.UTF_8));
						out.flush();
					}
				}
			} catch (IOException e) {
				// The client is going away; its reader thread cleans up.
			}
		}
	}

	private static class Channel {
		final boolean isPrivate;
		final Set<String> allowed = new HashSet<String>();
		final List<Client> members = new ArrayList<Client>();

		Channel(boolean isPrivate, String[] users) {
			this.isPrivate = isPrivate;
			if (users != null) {
				allowed.addAll(Arrays.asList(users));
			}
		}
	}

	private final Gson gson = new Gson();
	private final Set<String> applicationIds;
	private final BigInteger prime;
	private final BigInteger generator = BigInteger.valueOf(2);
	private final ServerSocket serverSocket;
	private final DatagramSocket udpSocket;

	private final List<Client> clients = new ArrayList<Client>();
	private final Map<String, Channel> channels = new HashMap<String, Channel>();
	private final Map<String, Client> udpIds = new HashMap<String, Client>();
	private final List<String> received = new ArrayList<String>();
	private final List<Message> backend = new ArrayList<Message>();
	private int generatedChannels = 0;

	private RealTimeServer(int tcpPort, int udpPort, String[] applicationIds) throws IOException {
		this.applicationIds = new HashSet<String>(Arrays.asList(applicationIds));
		this.prime = BigInteger.probablePrime(512, new SecureRandom());
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(loopback, tcpPort));
		udpSocket = new DatagramSocket(new InetSocketAddress(loopback, udpPort));
	}

	/**
	 * Starts listening on 127.0.0.1; only clients sending one of the given application ids are
	 * let in.
	 */
	public static RealTimeServer start(int tcpPort, int udpPort, String... applicationIds) throws IOException {
		final RealTimeServer server = new RealTimeServer(tcpPort, udpPort, applicationIds);
		server.thread(new Runnable() {
			@Override
			public void run() {
				server.acceptLoop();
			}
		});
		server.thread(new Runnable() {
			@Override
			public void run() {
				server.udpLoop();
			}
		});
		return server;
	}

	public static void main(String[] args) throws Exception {
		String[] ids = args.length > 0 ? args : new String[] { DEFAULT_APPLICATION_ID };
		start(TCP_PORT, UDP_PORT, ids);
		System.out.println("Real-time stand-in on 127.0.0.1: TCP " + TCP_PORT + ", UDP " + UDP_PORT
				+ ", application ids " + Arrays.toString(ids));
		Thread.currentThread().join();
	}

	/**
	 * Closes the sockets; the clients see their connection drop.
	 */
	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
		udpSocket.close();
		synchronized (this) {
			for (Client c : clients) {
				try {
					c.socket.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Every message the clients sent after their handshake, as its JSON text.
	 */
	public synchronized List<String> received() {
		return new ArrayList<String>(received);
	}

	/**
	 * What reached the backend (sendToBackend, and each packet of sendToBackendM).
	 */
	public synchronized List<Message> backend() {
		return new ArrayList<Message>(backend);
	}

	/**
	 * The user tags of the connected clients ("" for a client without one).
	 */
	public synchronized List<String> users() {
		List<String> ret = new ArrayList<String>();
		for (Client c : clients) {
			ret.add(c.userTag);
		}
		return ret;
	}

	public synchronized boolean hasUdp(String userTag) {
		for (Client c : clients) {
			if (c.userTag.equals(userTag) && c.udpAddress != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tells the user's clients to move to another server.
	 */
	public synchronized void changeConfiguration(String userTag, String address, int port) {
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("serverAddress", address);
		conf.put("serverPort", port);
		Message m = new Message();
		m.action = "changeConfiguration";
		m.data = gson.toJson(conf);
		for (Client c : clients) {
			if (c.userTag.equals(userTag)) {
				c.send(m, false);
			}
		}
	}

	/**
	 * Reads the application id the way DataEncryption.encryptForServer wrote it: BrBase64 text of
	 * the JSON {iv, data}, AES/CBC under SHA-256 of the shared secret. Null when it can't.
	 */
	public static String decryptFromClient(String text, String sharedSecret) {
		try {
			String json = new String(Base64.getDecoder().decode(text.replace('-', '+').replace('_', '/')),
					StandardCharsets.UTF_8);
			Encrypted enc = new Gson().fromJson(json, Encrypted.class);
			byte[] key = MessageDigest.getInstance("SHA-256").digest(sharedSecret.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(enc.iv));
			return new String(cipher.doFinal(enc.data), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private static class Encrypted {
		byte[] iv;
		byte[] data;
	}

	private void thread(Runnable r) {
		Thread t = new Thread(r, "RealTimeServer");
		t.setDaemon(true);
		t.start();
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				thread(new Runnable() {
					@Override
					public void run() {
						serve(socket);
					}
				});
			} catch (IOException e) {
				// Closed by stop.
			}
		}
	}

	private void serve(Socket socket) {
		Client client = null;
		try {
			client = new Client(socket);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			if (!handshake(client, in)) {
				socket.close();
				return;
			}
			synchronized (this) {
				clients.add(client);
			}
			String frame;
			while ((frame = readFrame(in)) != null) {
				Message m = gson.fromJson(frame, Message.class);
				synchronized (this) {
					received.add(frame);
					handle(client, m, false);
				}
			}
		} catch (Exception e) {
			// The connection is gone or sent something that isn't a frame.
		}
		if (client != null) {
			disconnected(client);
		}
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	private boolean handshake(Client client, BufferedReader in) throws IOException {
		BigInteger secret = new BigInteger(256, new SecureRandom());
		String hello = generator.modPow(secret, prime) + "|" + prime + "|" + generator + "\n";
		client.out.write(hello.getBytes(StandardCharsets.UTF_8));
		client.out.flush();

		String answer = in.readLine();
		if (answer == null || answer.indexOf('|') < 0) {
			return false;
		}
		int bar = answer.indexOf('|');
		BigInteger clientPublic = new BigInteger(answer.substring(0, bar).trim());
		String sharedSecret = clientPublic.modPow(secret, prime).toString();
		String appId = decryptFromClient(answer.substring(bar + 1).trim(), sharedSecret);
		boolean ok = appId != null && applicationIds.contains(appId);
		client.out.write((ok ? "REG_OK\n" : "REG_FAILED\n").getBytes(StandardCharsets.UTF_8));
		client.out.flush();
		return ok;
	}

	/**
	 * One "length|json" frame, the length counting the JSON's characters; null at the end.
	 */
	private static String readFrame(BufferedReader in) throws IOException {
		StringBuilder length = new StringBuilder();
		int ch;
		while ((ch = in.read()) != '|') {
			if (ch < 0) {
				return null;
			}
			length.append((char) ch);
		}
		char[] buf = new char[Integer.parseInt(length.toString().trim())];
		int off = 0;
		while (off < buf.length) {
			int n = in.read(buf, off, buf.length - off);
			if (n < 0) {
				return null;
			}
			off += n;
		}
		return new String(buf);
	}

	private void udpLoop() {
		byte[] buf = new byte[65536];
		while (!udpSocket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				udpSocket.receive(packet);
				String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				synchronized (this) {
					Client registering = udpIds.remove(text);
					if (registering != null) {
						registering.udpAddress = packet.getSocketAddress();
						continue;
					}
					for (Client c : clients) {
						if (packet.getSocketAddress().equals(c.udpAddress)) {
							received.add(text);
							handle(c, gson.fromJson(text, Message.class), true);
						}
					}
				}
			} catch (Exception e) {
				// Closed by stop, or a datagram that isn't a message.
			}
		}
	}

	private synchronized void disconnected(Client client) {
		clients.remove(client);
		udpIds.values().remove(client);
		for (Map.Entry<String, Channel> e : channels.entrySet()) {
			if (e.getValue().members.remove(client)) {
				userLeft(e.getKey(), e.getValue(), client);
			}
		}
	}

	private void handle(Client c, Message m, boolean cameOverUdp) {
		String action = m.action == null ? "" : m.action;
		boolean udp = action.endsWith("UDP");
		if (udp) {
			action = action.substring(0, action.length() - 3);
		}
		Channel ch;
		switch (action) {
		case "setUserTag":
			c.userTag = m.data;
			reply(c, "OK");
			break;
		case "getUserTag":
			reply(c, c.userTag);
			break;
		case "isUserOnline":
			reply(c, clientsOf(Arrays.asList(m.data)).isEmpty() ? "NO" : "YES");
			break;
		case "getUsersNum":
			reply(c, Integer.toString(clients.size()));
			break;
		case "subscribe":
			c.tags.add(m.data);
			break;
		case "unsubscribe":
			c.tags.remove(m.data);
			break;
		case "subscribeChMsg":
			c.channelTags.add(m.data + "\n" + m.channelName);
			break;
		case "unsubscribeChMsg":
			c.channelTags.remove(m.data + "\n" + m.channelName);
			break;
		case "broadcast":
			relay(c, m, "callback", "", subscribers(c, m.tag), udp);
			break;
		case "sendToUsers":
		case "sendToUsersResp":
			List<Client> reached = clientsOf(m.recipients);
			relay(c, m, "callback", "", reached, udp);
			if (action.equals("sendToUsersResp")) {
				List<String> users = new ArrayList<String>();
				for (Client r : reached) {
					if (!users.contains(r.userTag)) {
						users.add(r.userTag);
					}
				}
				internalCallback(c, "Jalrelin_internal_sendToUsersResp", "", users.toArray(new String[0]), false);
			}
			break;
		case "broadcastToChannel":
			relay(c, m, "callback", m.channelName, channelSubscribers(c, m.tag, m.channelName), udp);
			break;
		case "multipart":
			List<Client> audience = m.recipients == null || m.recipients.isEmpty()
					? subscribers(c, m.tag) : clientsOf(m.recipients);
			relay(c, m, "multipart", "", audience, false);
			break;
		case "broadcastToChannelMultipart":
			relay(c, m, "multipart", m.channelName, channelSubscribers(c, m.tag, m.channelName), false);
			break;
		case "sendToBackend":
		case "sendToBackendM":
			backend.add(m);
			break;
		case "createChannel":
			if (channels.containsKey(m.channelName)) {
				reply(c, "ALREADY_EXISTS");
			} else {
				channels.put(m.channelName, new Channel("private".equals(m.visibility), m.members));
				reply(c, "OK");
			}
			break;
		case "generateChannel":
			String name;
			do {
				generatedChannels++;
				name = "channel" + generatedChannels;
			} while (channels.containsKey(name));
			channels.put(name, new Channel("private".equals(m.visibility), m.members));
			reply(c, name);
			break;
		case "joinChannel":
			ch = channels.get(m.data);
			if (ch == null) {
				reply(c, "NO_SUCH_CHANNEL");
			} else if (ch.isPrivate && !ch.allowed.contains(c.userTag)) {
				reply(c, "NOT_ALLOWED");
			} else {
				if (!ch.members.contains(c)) {
					ch.members.add(c);
				}
				reply(c, "OK");
			}
			break;
		case "addUserToChannel":
			ch = channels.get(m.channelName);
			if (ch == null) {
				reply(c, "NO_SUCH_CHANNEL");
			} else {
				ch.allowed.add(m.data);
				for (Client added : clientsOf(Arrays.asList(m.data))) {
					if (!ch.members.contains(added)) {
						ch.members.add(added);
					}
				}
				reply(c, "OK");
			}
			break;
		case "leaveChannel":
			ch = channels.get(m.data);
			if (ch != null && ch.members.remove(c)) {
				userLeft(m.data, ch, c);
			}
			break;
		case "getChannelUsers":
			internalCallback(c, "Jalrelin_getChannelUsers", "", channelUsers(m.channelName), false);
			break;
		case "getChannelUsersSync":
			reply(c, base64(gson.toJson(channelUsers(m.channelName))));
			break;
		case "ping":
			Message pong = new Message();
			pong.action = "internalCallback";
			pong.tag = "Jalrelin_internal_pingResp";
			c.send(pong, cameOverUdp);
			break;
		case "timeSync":
			internalCallback(c, "Jalrelin_internal_timeSyncResp", "", System.currentTimeMillis(), cameOverUdp);
			break;
		case "udpRegister":
			String id = UUID.randomUUID().toString();
			udpIds.put(id, c);
			reply(c, id);
			break;
		default:
			break;
		}
	}

	/**
	 * The answer to a synchronous call.
	 */
	private void reply(Client c, String data) {
		Message m = new Message();
		m.action = "internal";
		m.data = data;
		c.send(m, false);
	}

	/**
	 * The server's own data for a callback: Base64 of its JSON.
	 */
	private void internalCallback(Client c, String tag, String channel, Object data, boolean overUdp) {
		Message m = new Message();
		m.action = "internalCallback";
		m.tag = tag;
		m.channelName = channel;
		m.data = base64(gson.toJson(data));
		c.send(m, overUdp);
	}

	/**
	 * Sends the sender's data on untouched.
	 */
	private void relay(Client from, Message m, String action, String channel, List<Client> to, boolean overUdp) {
		Message out = new Message();
		out.action = action;
		out.tag = m.tag;
		out.channelName = channel;
		out.data = m.data;
		if (action.equals("multipart")) {
			out.packetNumber = m.packetNumber;
			out.totalPackets = m.totalPackets;
			out.multipartId = m.multipartId;
		}
		for (Client c : to) {
			c.send(out, overUdp);
		}
	}

	private void userLeft(String channelName, Channel ch, Client left) {
		for (Client c : ch.members) {
			internalCallback(c, "JalrelinEvent_userLeftChannel", channelName, left.userTag, false);
		}
	}

	private List<Client> subscribers(Client sender, String tag) {
		List<Client> ret = new ArrayList<Client>();
		for (Client c : clients) {
			if (c != sender && c.tags.contains(tag)) {
				ret.add(c);
			}
		}
		return ret;
	}

	private List<Client> channelSubscribers(Client sender, String tag, String channelName) {
		List<Client> ret = new ArrayList<Client>();
		Channel ch = channels.get(channelName);
		if (ch != null) {
			for (Client c : ch.members) {
				if (c != sender && c.channelTags.contains(tag + "\n" + channelName)) {
					ret.add(c);
				}
			}
		}
		return ret;
	}

	private List<Client> clientsOf(List<String> users) {
		List<Client> ret = new ArrayList<Client>();
		for (Client c : clients) {
			if (users != null && users.contains(c.userTag)) {
				ret.add(c);
			}
		}
		return ret;
	}

	private String[] channelUsers(String channelName) {
		Channel ch = channels.get(channelName);
		List<String> ret = new ArrayList<String>();
		if (ch != null) {
			for (Client c : ch.members) {
				ret.add(c.userTag);
			}
		}
		return ret.toArray(new String[0]);
	}

	private static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
