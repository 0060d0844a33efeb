package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/**
 * Stand-in for the receipt printer (a device, not rebuilt): it takes the bytes the app sends over
 * TCP on loopback (or handed in by the USB host), keeps them for inspection, and answers from its
 * own state what the app asks whose bytes the tree holds: DLE EOT status, automatic status after
 * GS a, the NV logo key-code list that its FS q definitions fill, and the memory-switch reads
 * (GS ( E 4). On loopback it also answers
 * the three UDP discovery protocols (ports 22093, 7303 and SLP 427) with its own name, address and
 * MAC, and takes the network settings they send.
 */
public class PrinterStandIn {
	/** Every byte received, in order. */
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	/** Memory switches 1..8: bit n-1 is the value of switch n. */
	public final int[] memorySwitches = new int[9];
	/** NV logos by key code ("01".."20"): width and height in dots. */
	public final TreeMap<String, int[]> logos = new TreeMap<>();
	/** Logo numbers printed with FS p. */
	public final List<Integer> printedLogos = new ArrayList<>();
	public volatile boolean coverOpen;
	public volatile boolean paperEmpty;
	private byte[] pending = new byte[0];
	private ServerSocket server;
	private final List<DatagramSocket> udp = new ArrayList<>();
	public String name = "Receipt Printer";
	public String version = "1.00";
	public String serialNumber = "SN000001";
	/** The 6-character device ID of the port 7303 protocol. */
	public String deviceId = "KC0001";
	/** The MAC address as 12 hex digits. */
	public String mac = "0001902A3B4C";
	public volatile String ipAddress = "127.0.0.1";
	public volatile String subnetMask = "255.0.0.0";
	public volatile String gateway = "127.0.0.1";
	public volatile boolean dhcp;

	/** Listens on 127.0.0.1 at the port, one thread per connection. */
	public PrinterStandIn start(int port) throws IOException {
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		server.setReuseAddress(true);
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket client = server.accept();
					new Thread(() -> serve(client), "printer-client").start();
				} catch (IOException e) {
					return;
				}
			}
		}, "printer-accept");
		accept.setDaemon(true);
		accept.start();
		return this;
	}

	public void stop() throws IOException {
		server.close();
		for (DatagramSocket socket : udp) {
			socket.close();
		}
	}

	/** Answers the discovery protocols on 127.0.0.1: ports 22093, 7303 and 427. */
	public PrinterStandIn startDiscovery() throws IOException {
		for (int port : new int[]{22093, 7303, 427}) {
			DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
			udp.add(socket);
			Thread thread = new Thread(() -> {
				byte[] buffer = new byte[2048];
				while (!socket.isClosed()) {
					try {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						socket.receive(packet);
						byte[] reply = answer(port, Arrays.copyOf(buffer, packet.getLength()));
						if (reply != null) {
							socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
						}
					} catch (IOException e) {
						return;
					}
				}
			}, "printer-udp-" + port);
			thread.setDaemon(true);
			thread.start();
		}
		return this;
	}

	private static String field(String text, String key) {
		int at = text.indexOf("\r\n" + key + " = ");
		if (at < 0) return null;
		int start = at + key.length() + 5;
		return text.substring(start, text.indexOf("\r\n", start)).trim();
	}

	private static byte[] padded(byte[] data, int size) {
		return Arrays.copyOf(data, Math.max(size, data.length));
	}

	private static byte[] address(String ip) throws IOException {
		return InetAddress.getByName(ip).getAddress();
	}

	/** The answer to one discovery datagram, or null. */
	synchronized byte[] answer(int port, byte[] data) throws IOException {
		String text = new String(data, "ISO-8859-1");
		if (port == 22093 && data.length > 11 && text.startsWith("\0\r\u00ac\0\r\u00ac\0")) {
			String header = "\0\r\u00ac\0\r\u00ac\u00ff" + (char) data[7] + "\0\0\0";
			String device = "DEV = " + name + "\r\nVER = " + version + "\r\nMAC = " + mac + "\r\n";
			if (data[7] == 1) {
				return padded((header + device + "IP = " + ipAddress + "\r\nHOST_NAME = " + name
					+ "\r\nSERIAL_NUM = " + serialNumber + "\r\n*END* = \r\n").getBytes("ISO-8859-1"), 188);
			}
			if (!mac.equals(field("\r\n" + text.substring(11), "MAC"))) return null;
			if (data[7] == 2) {
				return padded((header + device + "DHCP = " + (dhcp ? 1 : 0) + "\r\nIP = " + ipAddress
					+ "\r\nSUBNET_MASK = " + subnetMask + "\r\nGATEWAY = " + gateway
					+ "\r\n*END* = \r\n").getBytes("ISO-8859-1"), 337);
			}
			if (data[7] == 3) {
				text = "\r\n" + text.substring(11);
				dhcp = "1".equals(field(text, "DHCP"));
				if (!dhcp) {
					ipAddress = field(text, "IP");
					subnetMask = field(text, "SUBNET_MASK");
					gateway = field(text, "GATEWAY");
				}
			}
			return null;
		}
		if (port == 7303 && text.startsWith("WHERE ARE YOU KC300")) {
			byte[] reply = new byte[173];
			System.arraycopy("THIS IS KC300".getBytes("ISO-8859-1"), 0, reply, 0, 13);
			for (int i = 0; i < 6; i++) {
				reply[13 + i] = (byte) Integer.parseInt(mac.substring(2 * i, 2 * i + 2), 16);
			}
			System.arraycopy(name.getBytes("ISO-8859-1"), 0, reply, 19, Math.min(16, name.length()));
			System.arraycopy(name.getBytes("ISO-8859-1"), 0, reply, 35, Math.min(20, name.length()));
			System.arraycopy(version.getBytes("ISO-8859-1"), 0, reply, 87, Math.min(8, version.length()));
			System.arraycopy(deviceId.getBytes("ISO-8859-1"), 0, reply, 99, 6);
			return reply;
		}
		if (port == 7303 && data.length >= 52 && text.startsWith(deviceId)
				&& mac.equalsIgnoreCase(String.format("%02x%02x%02x%02x%02x%02x",
				data[14], data[15], data[16], data[17], data[18], data[19]))) {
			byte[] reply = Arrays.copyOf(data, 52);
			reply[14] = 0;
			if (data[6] == 0x33 && data.length >= 80) {
				ipAddress = InetAddress.getByAddress(Arrays.copyOfRange(data, 52, 56)).getHostAddress();
				gateway = InetAddress.getByAddress(Arrays.copyOfRange(data, 56, 60)).getHostAddress();
				dhcp = data[76] == 1;
			}
			System.arraycopy(address(ipAddress), 0, reply, 22, 4);
			System.arraycopy(address(gateway), 0, reply, 26, 4);
			reply[46] = (byte) (dhcp ? 1 : 0);
			return reply;
		}
		if (port == 427 && data.length > 16 && data[0] == 1 && data[1] == 1) {
			String slpName = "IC" + mac.substring(6);
			if (text.contains("x-seh-ip == ")) {
				if (text.contains("x-seh-name == " + slpName + ",")) {
					ipAddress = text.replaceAll(".*x-seh-ip == ([^,]*),.*", "$1").trim();
					subnetMask = text.replaceAll(".*x-seh-ipmask == ([^,]*),.*", "$1").trim();
					gateway = text.replaceAll(".*x-seh-ipgate == (.*)$", "$1").trim();
				}
				return null;
			}
			byte[] body = ("x-seh-product=" + name + ";x-seh-name=" + slpName + ";x-seh-ver=" + version + ";")
				.getBytes("ISO-8859-1");
			byte[] reply = new byte[20 + body.length];
			reply[0] = 1;
			reply[1] = 2;
			reply[18] = (byte) (body.length >> 8);
			reply[19] = (byte) body.length;
			System.arraycopy(body, 0, reply, 20, body.length);
			return reply;
		}
		return null;
	}

	private void serve(Socket client) {
		try (Socket socket = client; InputStream in = socket.getInputStream()) {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) >= 0) {
				byte[] reply = take(Arrays.copyOf(buffer, n));
				if (reply.length > 0) {
					socket.getOutputStream().write(reply);
					socket.getOutputStream().flush();
				}
			}
		} catch (IOException e) {
			// the app closed the connection
		}
	}

	public synchronized byte[] received() {
		return received.toByteArray();
	}

	/** Takes bytes from the app and returns the printer's answer to the commands they complete. */
	public synchronized byte[] take(byte[] data) {
		received.write(data, 0, data.length);
		byte[] buf = new byte[pending.length + data.length];
		System.arraycopy(pending, 0, buf, 0, pending.length);
		System.arraycopy(data, 0, buf, pending.length, data.length);
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		int pos = 0;
		while (pos < buf.length) {
			int len = command(buf, pos, reply);
			if (len < 0) {
				break;
			}
			pos += len;
		}
		pending = Arrays.copyOfRange(buf, pos, buf.length);
		return reply.toByteArray();
	}

	private static int u(byte[] b, int i) {
		return b[i] & 0xff;
	}

	/** Handles the command at pos; returns its length, or -1 when it is not complete yet. */
	private int command(byte[] b, int pos, ByteArrayOutputStream reply) {
		int have = b.length - pos;
		int c0 = u(b, pos);
		if (c0 != 0x10 && c0 != 0x1b && c0 != 0x1c && c0 != 0x1d) {
			return 1;
		}
		if (have < 2) {
			return -1;
		}
		int c = c0 << 8 | u(b, pos + 1);
		switch (c) {
			case 0x1d0c: case 0x1c26: case 0x1b40:
				return 2;
			case 0x1b57: case 0x1014:
				// DLE DC4 is always taken as 10 bytes here; in ESC/POS only function 8 has that
				// length, while functions 1 and 2 take 5.
				return have < 10 ? -1 : 10;
			case 0x1d4c: case 0x1d50: case 0x1d5c: case 0x1b24: case 0x1b5c:
				return have < 4 ? -1 : 4;
			case 0x1d2a: {
				if (have < 4) return -1;
				int len = 4 + u(b, pos + 2) * u(b, pos + 3) * 8;
				return have < len ? -1 : len;
			}
			case 0x1c70:
				if (have < 4) return -1;
				printedLogos.add(u(b, pos + 2));
				return 4;
			case 0x1d56:
				if (have < 3) return -1;
				return u(b, pos + 2) >= 0x41 ? (have < 4 ? -1 : 4) : 3;
			case 0x1004:
				if (have < 3) return -1;
				int status = (coverOpen ? 0x10 : 0) | (paperEmpty ? 0x20 : 0);
				// DLE EOT 2, 3 and 4 get no byte here, while an ESC/POS printer answers each of
				// them with one status byte.
				if (u(b, pos + 2) == 5) reply.write(status);
				if (u(b, pos + 2) == 1) reply.write(0x12 | (coverOpen || paperEmpty ? 0x08 : 0));
				return 3;
			case 0x1d61:
				if (have < 3) return -1;
				if (u(b, pos + 2) != 0) reply.write(asb(), 0, 4);
				return 3;
			case 0x1b2a: {
				if (have < 5) return -1;
				int bytesPerColumn = u(b, pos + 2) >= 32 ? 3 : 1;
				int len = 5 + bytesPerColumn * (u(b, pos + 3) | u(b, pos + 4) << 8);
				return have < len ? -1 : len;
			}
			case 0x1d76: {
				if (have < 8) return -1;
				int len = 8 + (u(b, pos + 4) | u(b, pos + 5) << 8) * (u(b, pos + 6) | u(b, pos + 7) << 8);
				return have < len ? -1 : len;
			}
			case 0x1c71:
				return defineLogos(b, pos, have);
			case 0x1d28: {
				if (have < 5) return -1;
				int len = 5 + (u(b, pos + 3) | u(b, pos + 4) << 8);
				if (have < len) return -1;
				request(u(b, pos + 2), Arrays.copyOfRange(b, pos + 5, pos + len), reply);
				return len;
			}
			case 0x1d38: {
				if (have < 7) return -1;
				long len = 7 + (u(b, pos + 3) | u(b, pos + 4) << 8 | u(b, pos + 5) << 16 | (long) u(b, pos + 6) << 24);
				if (have < len) return -1;
				request(0x4c, Arrays.copyOfRange(b, pos + 7, pos + (int) len), reply);
				return (int) len;
			}
			// Variable-length commands missing from this switch, such as GS k, are cut after three
			// bytes here, whereas an ESC/POS printer reads their whole data.
			default:
				// other ESC, FS and GS commands take one parameter byte
				return c0 == 0x10 ? 1 : have < 3 ? -1 : 3;
		}
	}

	/** The automatic status word: cover open and paper end bits over the fixed bits. */
	private byte[] asb() {
		return new byte[]{(byte) (0x10 | (coverOpen ? 0x20 : 0)), 0, (byte) (paperEmpty ? 0x0c : 0), 0};
	}

	/** FS q n, then n times xL xH yL yH and x*y*8 bytes: replaces every NV logo. */
	private int defineLogos(byte[] b, int pos, int have) {
		if (have < 3) return -1;
		int count = u(b, pos + 2);
		int at = pos + 3;
		TreeMap<String, int[]> defined = new TreeMap<>();
		for (int k = 1; k <= count; k++) {
			if (b.length - at < 4) return -1;
			int x = u(b, at) | u(b, at + 1) << 8;
			int y = u(b, at + 2) | u(b, at + 3) << 8;
			at += 4 + x * y * 8;
			if (at > b.length) return -1;
			defined.put(String.format("%02d", k), new int[]{x * 8, y * 8});
		}
		logos.clear();
		logos.putAll(defined);
		return at - pos;
	}

	/** A GS ( x or GS 8 L request with its payload. */
	private void request(int function, byte[] payload, ByteArrayOutputStream reply) {
		if (function == 0x45 && payload.length == 2 && payload[0] == 4 && payload[1] >= 1 && payload[1] <= 8) {
			// memory switch read: 37 21, switch 8 down to switch 1 as "0"/"1", NUL
			reply.write(0x37);
			reply.write(0x21);
			for (int bit = 7; bit >= 0; bit--) {
				reply.write('0' + (memorySwitches[payload[1]] >> bit & 1));
			}
			reply.write(0);
		}
		if (function == 0x4c && payload.length >= 4 && u(payload, 0) == 0x30 && u(payload, 1) == 0x40
				&& u(payload, 2) == 0x4b && u(payload, 3) == 0x43) {
			// key-code list: 37 72 40 (last block) then two ASCII digits per logo, then NUL
			reply.write(0x37);
			reply.write(0x72);
			reply.write(0x40);
			for (String key : logos.keySet()) {
				reply.write(key.charAt(0));
				reply.write(key.charAt(1));
			}
			reply.write(0);
		}
	}
}
