/*
 * Discovers devices on the local network over UDP multicast to port 427. AnnounceTask resends one
 * fixed request on every socket in the shared sockets array every sleepInterval ms. ReceiveTask
 * reads replies from the same sockets, checks them with isValidResponse, parses them with
 * parseDevice and skips source addresses it has already seen. The volatile flags, startTime and
 * sockets tie the two tasks together: the announce loop runs only while receiving and sending are
 * both true, and the task that ends first clears sending and running and closes the sockets, which
 * stops the other. SendTask is separate: it sends one configured request through sendUDP on a
 * socket of its own.
 */
package app.discovery;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * @~japanese
 * サービス探索機能を実装したクラスです。
 *
 * @~english
 * This class implements the service discovery function.
 */
public class ServiceDiscovery {
	// インナークラス
	// Inner class
	public class SendTask implements Runnable {
		public String localAddress;
		public String serviceName;
		public String ip;
		public String mask;
		public String gateway;
		/**
		 * Holds the return value of sendUDP: 0 once a datagram was sent, otherwise 2000. The field
		 * is not volatile, so another thread should read it only after joining the thread that ran
		 * this task.
		 */
		public int resultCode;

		public SendTask(String localAddress, String serviceName, String ip, String mask, String gateway) {
			this.localAddress = localAddress;
			this.serviceName = serviceName;
			this.ip = ip;
			this.mask = mask;
			this.gateway = gateway;
		}

		public void run() {
			resultCode = sendUDP(localAddress, serviceName, ip, mask, gateway);
		}
	}

	public class AnnounceTask implements Runnable {
		public void run() {
			// Starts as a failure and is reset to 0 only after a successful send, so a loop that
			// never sends leaves 2002 in place.
			sendStatus = STATUS_IF1_ES02;
			announcing = true;
			announced = false;
			String request = RequestString + "://";
			byte[] data = request.getBytes();
			int len = data.length + 16;
			byte[] sendDatagram = new byte[len];
			sendDatagram[0] = (byte) 0x01; // Version
			sendDatagram[1] = (byte) 0x01; // Function
			sendDatagram[2] = (byte) (len >> 8); // Length
			sendDatagram[3] = (byte) len;
			sendDatagram[4] = 0x00; // Flag
			sendDatagram[5] = 0x00;
			sendDatagram[6] = 0x65; // Language code "en"
			sendDatagram[7] = 0x6e;
			sendDatagram[8] = 0x00;
			sendDatagram[9] = 0x00;
			sendDatagram[10] = 0x00;
			sendDatagram[11] = 0x00;
			sendDatagram[12] = 0x00;
			sendDatagram[13] = 0x00;
			sendDatagram[14] = (byte) (data.length >> 8); // request string length
			sendDatagram[15] = (byte) data.length;
			System.arraycopy(data, 0, sendDatagram, 16, data.length);

			try {
				// ReceiveTask clears sending and nulls sockets in its finally block, so this test
				// ends the loop once the receiver is done.
				while ((sending == true) && (sockets != null) && (receiving)) {
					for (MulticastSocket socket : sockets) {
						if (socket != null) {
							for (String multicastAddr : getMulticastAddresses()) {
								InetSocketAddress address = new InetSocketAddress(multicastAddr, Port);
								DatagramPacket dp = new DatagramPacket(sendDatagram, len, address);
								socket.send(dp);
								// A single successful send is enough to report success and set
								// announced.
								sendStatus = 0;
								announced = true;
							}
						}
					}
					// Waits sleepInterval ms (1200 by default) between rounds. An interrupt goes
					// to the InterruptedException handler and ends the announce.
					Thread.sleep(sleepInterval);
				}
			} catch (InterruptedException e) {
				Log.e(TAG, "sendUDP InterruptedException:" + e.getMessage());
				sendStatus = STATUS_IF1_ES02;
			} catch (SocketException e) {
				Log.e(TAG, "sendUDP SocketException:" + e.getMessage());
				sendStatus = STATUS_IF1_ES02;
			} catch (IOException e) {
				Log.e(TAG, "sendUDP IOException:" + e.getMessage());
				sendStatus = STATUS_IF1_ES02;
			} finally {
				// Runs on every exit. It clears running and sending and closes the shared sockets,
				// so the receiver stops as well.
				announced = true;
				running = false;
				sending = false;
				closeSockets();
			}
			announcing = false;
		}
	}

	public class ReceiveTask implements Runnable {
		public void run() {
			// A value of 1 marks the receiver as started. It becomes 0 after a socket is drained,
			// or 2003 if an I/O error ends the loop.
			receiveStatus = 1;
			receiving = true;
			// One 1024-byte buffer is reused for every receive, and each reply is copied out
			// before the next one arrives.
			byte[] bufs = new byte[1024];

			// 開始またはタイムアウトまで待機 | Wait until the scan is started or timed out
			while (!running && !isTimedOut(ServiceDiscovery.this, timeoutSeconds)) {
			}

			// Each pass visits every socket and reads until receive times out. The passes repeat
			// until isTimedOut reports the deadline.
			try {
				do {
					// If the wait ended on the deadline rather than on running being set, the task
					// exits without reading.
					if (!running) break;
					for (MulticastSocket socket : sockets) {
						int len = -1;
						// Starting len at -1 forces the first receive. A SocketTimeoutException
						// sets len to 0, which fails the short-packet check and then ends draining
						// for this socket.
						while ((socket != null) && (len != 0)) {
    						DatagramPacket dp = new DatagramPacket(bufs, bufs.length);
							try {
								socket.receive(dp);
								len = dp.getLength();
							} catch (SocketTimeoutException e) {
								len = 0;
							}

							// 短すぎるパケットは無視 | Ignore short packet
							if (len < 20) continue;

							// Copies only the bytes of this datagram, because the shared buffer
							// may still hold bytes from a longer earlier packet.
							byte[] packet = Arrays.copyOfRange(dp.getData(), dp.getOffset(), dp.getOffset() + len);

							// 無効な応答は無視 | Ignore invalid response
							if (!isValidResponse(packet)) continue;

							String ip = dp.getAddress().getHostAddress();

							// 既に検出している場合は無視 | Ignore if already detected
							if (!seenAddresses.isEmpty() && seenAddresses.contains(ip)) continue;
							seenAddresses.add(ip);

							// 情報抽出 | Information Extraction
							DeviceInfo deviceInfo = parseDevice(ip, packet);

							// 検出したインターフェースの IPAddress を取得 | Get IPAddress of the detected interface
							String[] ifarray = getInterfaceIpv4Addresses(socket.getNetworkInterface());
							// Records the first non-loopback IPv4 address of the receiving
							// interface, which shows the local network the device answered on.
							if ((ifarray != null) && (ifarray.length > 0) && (!ifarray[0].isEmpty())) {
								deviceInfo.interfaceAddress = ifarray[0];
							}
		
							// 結果を格納 | Stored results
							devices.add(deviceInfo);
						}
						if (socket != null) {
							receiveStatus = STATUS_IF1_ER00;
						}
					}
				} while (!isTimedOut(ServiceDiscovery.this, timeoutSeconds));
			} catch (SocketException e) {
				Log.e(TAG, "recvUDP SocketException:" + e.getMessage());
				receiveStatus = STATUS_IF1_ER03;
			} catch (IOException e) {
				Log.e(TAG, "recvUDP IOException:" + e.getMessage());
				receiveStatus = STATUS_IF1_ER03;
			} finally {
				// Clearing sending stops AnnounceTask's loop, and closing the sockets ends any
				// send it has in progress.
				running = false;
				sending = false;
				closeSockets();
			}
			receiving = false;
		}
	}

	//
	// Public fields
	//

    // ステータス定数 | Status constants
    private static final int STATUS_IF1_ES02 = 2002; // IF1_ES02  failed to send a packet
    private static final int STATUS_IF1_ER00 = 0; // normal complete
    private static final int STATUS_IF1_ER03 = 2003; // IF1_ER03  failed to receive a packet
    private static final int STATUS_IFAPI_INIT = 2000; // initial status

    public Thread receiveThread;
    public Thread announceThread;
    /**
     * These flags are volatile because the two tasks read and write them from different threads.
     */
    public volatile boolean announced = false;
    public volatile boolean announcing = false;   // during announce
    public volatile boolean sending = false;  // during send
    public volatile boolean receiving = false; // during receive
    public volatile boolean running = false;   // during scan
    /**
     * sleepInterval is in milliseconds; timeoutSeconds is in seconds.
     */
    public int sleepInterval = 1200;  // send interval 1200ms
    public int timeoutSeconds = 10;  // timeout 10s
    public MulticastSocket[] sockets = null;   // opened sockets
    /**
     * Both lists are plain ArrayLists and are appended to by the receiving thread, so read them
     * after that thread finishes.
     */
    public ArrayList<String> seenAddresses;
    public ArrayList<DeviceInfo> devices;
    /**
     * Holds epoch milliseconds. A value of 0 means not started, and while it is 0 isTimedOut never
     * reports a timeout.
     */
    public long startTime = 0;

    /**
     * Both start at 2000, which is STATUS_IFAPI_INIT, and the constructor sets them again.
     */
    public int receiveStatus = 2000;
    public int sendStatus = 2000;

    // 定数 | Constants
    private static final String RequestString = "service:x-sehps";
    private static final String TAG = "IF1_ES01";
    private static final int Port = 427;

    /**
     * Example: with startTime 1,000,000 and timeoutSeconds 10, this returns true from 1,010,000 ms
     * onward.
     */
    public static boolean isTimedOut(ServiceDiscovery discovery, int timeoutSeconds) {
        return ((discovery.startTime != 0) && (System.currentTimeMillis() >= discovery.startTime + timeoutSeconds * 1000));
    }

    /**
     * Reads a big-endian string length from bytes 18-19; the string starts at byte 20. Example:
     * 0x00 0x2A gives 42, which is accepted only if the packet has at least 62 bytes. Any other
     * case returns -1.
     */
    private static int responseLength(byte[] data) {
        if (data.length < 20) return -1;
        int len = (data[18] & 0xff) << 8 | data[19] & 0xff; // string length
        return (len <= data.length - 20) ? len : -1;
    }

    /**
     * Accepts a reply only if it has version 1, function 2, a zero error code in bytes 12-13, and
     * a declared string length that fits in the packet.
     */
    public static boolean isValidResponse(byte[] data) {
        boolean valid = false;
        if ((data.length >= 20) &&
        		(data[0] == (byte) 0x01) &&
        		(data[1] == (byte) 0x02) &&  // SrvRply header
        		(data[12] == (byte) 0x00) && (data[13] == (byte) 0x00)) { // reply error code
        	int len = responseLength(data); // string length
        	if (len >= 0) {
        		byte[] response = new byte[len];
        		System.arraycopy(data, 20, response, 0, len);
        		new String(response).endsWith(";"); // the result is not checked
        		valid = true;
        	}
        }
        return valid;
    }

    public static DeviceInfo parseDevice(String ip, byte[] data) {
        DeviceInfo deviceInfo = new DeviceInfo();
        // An invalid length is clamped to 0, so every extracted field becomes an empty string.
        int len = Math.max(responseLength(data), 0);
        byte[] responseBytes = new byte[len];
        if (len > 0) {
            System.arraycopy(data, 20, responseBytes, 0, len);
        }
    	String response = new String(responseBytes);
        deviceInfo.ipAddress = ip;
        deviceInfo.product = extractField(response, "x-seh-product");
        deviceInfo.name = extractField(response, "x-seh-name");
        deviceInfo.mode = extractField(response, "x-seh-mode");
        deviceInfo.version = extractField(response, "x-seh-ver");
        deviceInfo.netType = extractField(response, "x-seh-nettype");
        // model and product are both read from the x-seh-product field.
        deviceInfo.model = extractField(response, "x-seh-product");

        deviceInfo.macAddress = "";
        // Builds a MAC address from an 8-character name that starts with "IC". Example: "IC1A2B3C"
        // gives s = "1A2B3C", then "1A:2B:3C", then "00:C0:EB:1A:2B:3C".
        if ((deviceInfo.name != null) && (deviceInfo.name.length() == 8)) {
        	if(deviceInfo.name.startsWith("IC")) {
        		String s = deviceInfo.name.substring(2);
        		s = s.substring(0, 2) + ":" + s.substring(2, 4) + ":" + s.substring(4);
        		deviceInfo.macAddress = "00:C0:EB:" + s;
        	}
        }
        return deviceInfo;
    }

    /**
     * Finds the first "name=" and returns the text up to the next ';' or to the end of the string.
     * Example: in "x-seh-name=IC1A2B3C;x-seh-mode=1", the field x-seh-name yields "IC1A2B3C". A
     * field that is absent yields "".
     */
    public static String extractField(String response, String fieldName) {
    	String fld = "";
    	
    	if (fieldName != "") {
    		int n0 = response.indexOf(fieldName + "=");
    		if (n0 != -1) {
    			n0 += fieldName.length() + 1;
    			int n1 = response.indexOf(";", n0);
    			fld = response.substring(n0, (n1 == -1) ? response.length() : n1);
    		}
    	}
    	return fld;
    }

	/**
	 * List all local IPv4 addresses except loopback.
	 */
    public static String[] getLocalIpv4Addresses() {
    	// If enumeration throws SocketException, the addresses collected so far are returned,
    	// possibly none.
    	ArrayList<String> ifArray = new ArrayList<String>();
    	try {
    		for (Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces(); nets.hasMoreElements();) {
   	    		Enumeration<InetAddress> inetAddresses = nets.nextElement().getInetAddresses();
   	    		while (inetAddresses.hasMoreElements()) {
   	    			InetAddress inetAddress = inetAddresses.nextElement();
   	    			// isIpv4Address parses the literal again to drop IPv6 addresses.
   	    			if (!inetAddress.isLoopbackAddress() && isIpv4Address(inetAddress.getHostAddress())) {
   	    				ifArray.add(inetAddress.getHostAddress());
                        inetAddress.getHostAddress();
   	    			}
   	    		}
   	    	}
   		} catch (SocketException e) {
   	        Log.e("getLocalIpv4Address", e.getMessage());
   		}
    	return ifArray.toArray(new String[0]);
    }

	/**
	 * List the IPv4 addresses of the given interface except loopback.
	 */
    public static String[] getInterfaceIpv4Addresses(NetworkInterface iface) {
    	// Any exception, including one from a null iface, is logged and leads to the addresses
    	// gathered so far being returned.
    	ArrayList<String> ifArray = new ArrayList<String>();
    	try {
    		Enumeration<InetAddress> inetAddresses =  iface.getInetAddresses();
    		while (inetAddresses.hasMoreElements()) {
    			InetAddress inetAddress = inetAddresses.nextElement();
    			if (!inetAddress.isLoopbackAddress() && isIpv4Address(inetAddress.getHostAddress())) {
    				ifArray.add(inetAddress.getHostAddress());
                    inetAddress.getHostAddress();
    			}
    		}
    	} catch (Exception e) {
    		Log.e("getLocalIpv4Address", e.getMessage());
    	}
    	return ifArray.toArray(new String[0]);
    }

	/**
	 * Check if the string is an IPv4.
	 */
    public static boolean isIpv4Address(String address) {
        // Any failure to resolve returns false. Otherwise only an Inet4Address result counts as
        // IPv4.
        try {
        	InetAddress iAddress = InetAddress.getByName(address);
     		return ( Inet4Address.class.isInstance(iAddress) );
        } catch (Exception e) {
     		return false;
        }
    }

    /**
     * Returns one address, which the system property discovery.address can override; the default
     * is 224.0.1.22.
     */
    public final String[] getMulticastAddresses() {
    	String[] ai = new String[1];
    	ai[0] = System.getProperty("discovery.address", "224.0.1.22");
    	return ai;
    }

    /**
     * The payload carries the target ip, name, mask and gateway as "x-seh-... == value" terms
     * joined by commas. The 16-byte header has the same layout as in AnnounceTask.
     */
    public final byte[] buildRequest(String serviceName, String ip, String mask, String gateway) {
        String request = RequestString + "://"
                + "x-seh-ip == " + ip + ", "
                + "x-seh-name == " + serviceName + ","
                + "x-seh-ipmask == " + mask + ","
                + "x-seh-ipgate == " + gateway;

        byte[] data = request.getBytes();
        int len = data.length + 16;
        byte[] sendDatagram = new byte[len];
        sendDatagram[0] = (byte) 0x01; // Version
        sendDatagram[1] = (byte) 0x01; // Function
        sendDatagram[2] = (byte) (len >> 8); // Length
        sendDatagram[3] = (byte) len;
        sendDatagram[4] = 0x00; // Flag
        sendDatagram[5] = 0x00;
        sendDatagram[6] = 0x65; // Language code "en"
        sendDatagram[7] = 0x6e;
        sendDatagram[8] = 0x00;
        sendDatagram[9] = 0x00;
        sendDatagram[10] = 0x00;
        sendDatagram[11] = 0x00;
        sendDatagram[12] = 0x00;
        sendDatagram[13] = 0x00;
        sendDatagram[14] = (byte) (data.length >> 8); // request string length
        sendDatagram[15] = (byte) data.length;
        System.arraycopy(data, 0, sendDatagram, 16, data.length);

        return sendDatagram;
    }

    /**
     * Close all open sockets
     */
    public final void closeSockets() {
    	// Nulling the field makes repeated calls do nothing, and the loop guards in both tasks see
    	// null.
    	if (sockets != null) {
            for (MulticastSocket socket : sockets) {
            	if (socket != null) {
            		socket.close();
            	}
            }
            sockets = null;
    	}
    }

    /**
     * Uses its own socket rather than the shared array. It returns 0 if a datagram went out,
     * otherwise 2000; on an exception it also sets sendStatus to 2002.
     */
    private int sendUDP(String localAddress, String serviceName, String ip, String mask, String gateway) {
    	// port:427(0x1AB)
    	int status = STATUS_IFAPI_INIT;
        MulticastSocket multicastSocket = null;
        try {
        	// Passing null creates an unbound socket, so the reuse option takes effect before the
        	// send binds it to an ephemeral port.
        	multicastSocket = new MulticastSocket(null);
        	multicastSocket.setReuseAddress(true);
        	multicastSocket.setBroadcast(true);
        	// Chooses the local interface that carries the outgoing multicast datagram.
        	multicastSocket.setInterface(InetAddress.getByName(localAddress));

        	byte[] sendDatagram = buildRequest(serviceName, ip, mask, gateway);
        	for (String multicastAddr : getMulticastAddresses()) {
        		InetSocketAddress address = new InetSocketAddress(multicastAddr, Port);
        		DatagramPacket dp = new DatagramPacket(sendDatagram, sendDatagram.length, address);
        		multicastSocket.send(dp);
        		status =STATUS_IF1_ER00;
        		// Sends to the first multicast address only, then stops.
        		break;
        	}
        } catch (SocketException e) {
        	Log.e("IF1_ES01", "sendUDP SocketException:" + e.getMessage());
        	sendStatus = STATUS_IF1_ES02;
        } catch (IOException e) {
        	Log.e("IF1_ES01", "sendUDP IOException:" + e.getMessage());
        	sendStatus = STATUS_IF1_ES02;
        } finally {
        	// The socket is closed on every path, including failures.
        	if (multicastSocket != null) {
        		multicastSocket.close();
        	}
        }
        return status;
    }

    /**
     * sockets stays null here, and the result lists start out empty.
     */
    public ServiceDiscovery(Context context) {
        sleepInterval = 1200;
    	startTime = 0;
        receiveStatus = STATUS_IFAPI_INIT;
        sendStatus = STATUS_IFAPI_INIT;
        seenAddresses = new ArrayList<>();
        devices = new ArrayList<>();
    }
}
