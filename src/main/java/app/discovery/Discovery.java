/*
 * Finds devices on the local network over UDP and reads or changes their network settings.
 * ReceiveLoop and SendLoop run on separate threads and coordinate only through the shared volatile
 * flags: ReceiveLoop drains replies from the sockets array into devices, while SendLoop keeps
 * sending a probe to port 22093 as long as ReceiveLoop is active. Each loop clears the flags in
 * its finally block, so whichever loop ends first stops the other. requestDevice sends a search
 * naming one device by MAC and serial number, then waits about two seconds for a reply;
 * BroadcastSender pushes a DHCP or static-address packet. Packets are built from a header followed
 * by key, padded value and line-end chunks, and extractField reads replies back by searching for
 * the same keys.
 */
package app.discovery;

import android.content.Context;
import android.util.Log;

import app.common.util.log.Logger;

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
import java.util.Enumeration;
import java.util.List;

public class Discovery {
    public Thread receiveThread;
    public Thread sendThread;
    /**
     * Sockets iterated by both loops. Null entries are skipped by both, and SendLoop stops if the
     * array itself is null.
     */
    public MulticastSocket[] sockets = null;
    /**
     * Pause in milliseconds between SendLoop rounds. Each round sends one probe per non-null
     * socket and broadcast address.
     */
    public int sendIntervalMs = 1200;
    /**
     * Starts ReceiveLoop's main loop, and either loop's finally block clears it. It is volatile
     * because different threads read and write it.
     */
    public volatile boolean receiving = false;
    /**
     * True while ReceiveLoop runs. SendLoop checks it before every round, so ReceiveLoop must
     * already have set it or SendLoop exits at once.
     */
    public volatile boolean receiveActive = false;
    public volatile boolean sending = false;
    public volatile boolean sendActive = false;
    /**
     * Set after the first probe is sent, and forced true when SendLoop ends, so it ends up true
     * whether or not a probe went out.
     */
    public volatile boolean probeSent = false;
    /**
     * Used with lastActivityTime by isTimedOut to bound ReceiveLoop. While lastActivityTime is 0,
     * no timeout ever fires.
     */
    public int timeoutSeconds = 10;
    public long lastActivityTime = 0;
    /**
     * Status codes written by the loops. ReceiveLoop sets 1 on start, 0 after draining a socket
     * and 2003 on an I/O error. SendLoop sets 0 on start and after each send, and 2002 on an
     * error.
     */
    public int receiveState = 2000;
    public int sendState = 2000;
    /**
     * Sender addresses already handled in this run, so only the first reply from each device is
     * parsed into devices.
     */
    public ArrayList<String> seenAddresses = new ArrayList<>();
    public ArrayList<DeviceInfo2> devices = new ArrayList<>();
    /**
     * Sent unchanged by SendLoop as its probe. It shares its first six bytes with the four headers
     * below.
     */
    public static final byte[] endMarker = {0, 13, -84, 0, 13, -84, 0, 1, 0, 0, 0, 42, 69, 78, 68, 42, 32, 61, 32, 13, 10};
    /**
     * replyMagic and replyHeader are compared with the first 11 bytes of received datagrams, while
     * searchHeader and wakeHeader start outgoing packets. All four differ only in the bytes at
     * index 6 and 7.
     */
    public static final byte[] replyMagic = {0, 13, -84, 0, 13, -84, -1, 1, 0, 0, 0};
    public static final byte[] searchHeader = {0, 13, -84, 0, 13, -84, 0, 2, 0, 0, 0};
    public static final byte[] replyHeader = {0, 13, -84, 0, 13, -84, -1, 2, 0, 0, 0};
    public static final byte[] wakeHeader = {0, 13, -84, 0, 13, -84, 0, 3, 0, 0, 0};
    /**
     * Reply fields are searched from this offset (11), just past the header.
     */
    public static final int replyHeaderLength = replyMagic.length;
    public static final byte[] lineEnd = {13, 10};
    /**
     * Each key is written before its value by the packet builders and searched for by extractField
     * in replies. Every value is followed by lineEnd.
     */
    public static final byte[] devKey = {68, 69, 86, 32, 61, 32};
    public static final byte[] verKey = {86, 69, 82, 32, 61, 32};
    public static final byte[] macKey = {77, 65, 67, 32, 61, 32};
    public static final byte[] ethSpeedKey = {69, 78, 69, 84, 95, 83, 80, 68, 32, 61, 32};
    public static final byte[] dhcpKey = {68, 72, 67, 80, 32, 61, 32};
    public static final byte[] ipKey = {73, 80, 32, 61, 32};
    public static final byte[] subnetMaskKey = {83, 85, 66, 78, 69, 84, 95, 77, 65, 83, 75, 32, 61, 32};
    public static final byte[] gatewayKey = {71, 65, 84, 69, 87, 65, 89, 32, 61, 32};
    public static final byte[] defaultIpKey = {73, 80, 95, 68, 70, 76, 84, 32, 61, 32};
    public static final byte[] snmpServerKey = {83, 78, 77, 80, 95, 83, 69, 82, 86, 69, 82, 32, 61, 32};
    public static final byte[] snmpCommunityKey = {83, 78, 77, 80, 95, 67, 79, 77, 77, 85, 78, 73, 84, 89, 32, 61, 32};
    public static final byte[] snmpPortKey = {83, 78, 77, 80, 95, 80, 79, 82, 84, 32, 61, 32};
    public static final byte[] snmpUserKey = {83, 78, 77, 80, 95, 85, 83, 69, 82, 32, 61, 32};
    public static final byte[] snmpPasswordKey = {83, 78, 77, 80, 95, 80, 65, 83, 83, 87, 79, 82, 68, 32, 61, 32};
    public static final byte[] portKey = {80, 82, 78, 84, 95, 80, 79, 82, 84, 32, 61, 32};
    public static final byte[] receiveTimeoutKey = {80, 82, 78, 84, 95, 82, 67, 86, 95, 84, 77, 79, 32, 61, 32};
    public static final byte[] manufacturerKey = {77, 65, 78, 85, 70, 65, 67, 84, 85, 82, 69, 82, 32, 61, 32};
    public static final byte[] hostNameKey = {72, 79, 83, 84, 95, 78, 65, 77, 69, 32, 61, 32};
    public static final byte[] serialNumKey = {83, 69, 82, 73, 65, 76, 95, 78, 85, 77, 32, 61, 32};
    public static final byte[] endKey = {42, 69, 78, 68, 42, 32, 61, 32};

    public Discovery(Context context) {
    }

    public class BroadcastSender implements Runnable {
        public String macAddress;
        public String gateway;
        public String ipAddress;
        public String localAddress;
        public int resultCode;
        public String subnetMask;
        public boolean useDhcp;

        public BroadcastSender(String localAddress, String macAddress, String ipAddress, String subnetMask, String gateway, boolean useDhcp) {
            this.localAddress = localAddress;
            this.macAddress = macAddress;
            this.ipAddress = ipAddress;
            this.subnetMask = subnetMask;
            this.gateway = gateway;
            this.useDhcp = useDhcp;
        }

        @Override
        public void run() {
            // Runs sendConfig on this thread and keeps its code: 0 when sent, 2000 when no address
            // is available, 2002 on an exception.
            this.resultCode = Discovery.this.sendConfig(this.localAddress, this.macAddress, this.ipAddress, this.subnetMask, this.gateway, this.useDhcp);
        }
    }

    public class ReceiveLoop implements Runnable {
        @Override
        public void run() {
            // Marks the loop active before the wait below, so SendLoop, which requires
            // receiveActive, can run once this thread has started.
            Discovery.this.receiveState = 1;
            Discovery.this.receiveActive = true;
            byte[] buffer = new byte[1024];
            // Busy-wait until receiving is enabled or the timeout has passed.
            while (!Discovery.this.receiving && !Discovery.isTimedOut(Discovery.this, Discovery.this.timeoutSeconds)) {
            }
            try {
                try {
                    // Each pass drains every socket in turn, then checks the timeout. Passes
                    // repeat until receiving is cleared or the timeout passes.
                    while (Discovery.this.receiving) {
                        for (MulticastSocket socket : Discovery.this.sockets) {
                            int length = -1;
                            // Drains one socket. length is reset to 0 before each receive, so a
                            // receive timeout or an empty datagram leaves 0 and ends the drain.
                            // Any other datagram, matching or not, keeps the drain going.
                            while (socket != null && length != 0) {
                                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                                length = 0;
                                try {
                                    socket.receive(packet);
                                    length = packet.getLength();
                                } catch (SocketTimeoutException e) {
                                }
                                // The packet length enforces the 188-byte minimum, because
                                // isDiscoveryReply's own length check sees the whole 1024-byte
                                // buffer.
                                if (length >= 188 && Discovery.isDiscoveryReply(packet.getData())) {
                                    String hostAddress = packet.getAddress().getHostAddress();
                                    // Deduplicates by sender address, so a device that answers
                                    // every probe round is added only once.
                                    if (Discovery.this.seenAddresses.isEmpty() || !Discovery.this.seenAddresses.contains(hostAddress)) {
                                        Discovery.this.seenAddresses.add(hostAddress);
                                        DeviceInfo2 device = Discovery.parseDevice(hostAddress, packet.getData());
                                        // Tags the device with the first IPv4 address of the
                                        // interface the reply arrived on. A SocketException here
                                        // ends the loop with state 2003.
                                        String[] ipv4Addresses = Discovery.getIpv4Addresses(socket.getNetworkInterface());
                                        if (ipv4Addresses != null && ipv4Addresses.length > 0 && !ipv4Addresses[0].isEmpty()) {
                                            device.localAddress = ipv4Addresses[0];
                                        }
                                        Discovery.this.devices.add(device);
                                    }
                                }
                            }
                            if (socket != null) {
                                // 0 records that a socket was drained without error in this pass.
                                Discovery.this.receiveState = 0;
                            }
                        }
                        if (Discovery.isTimedOut(Discovery.this, Discovery.this.timeoutSeconds)) {
                            break;
                        }
                    }
                } catch (SocketException e) {
                    Log.e("IF1_ET01", "recvUDP SocketException:" + e.getMessage());
                    // Either error ends both loops, because the finally block below clears the
                    // flags.
                    Discovery.this.receiveState = 2003;
                } catch (IOException e) {
                    Log.e("IF1_ET01", "recvUDP IOException:" + e.getMessage());
                    Discovery.this.receiveState = 2003;
                }
            } finally {
                // Clearing both flags stops SendLoop at its next check, whether this loop ended by
                // timeout, by flag or by an error.
                Discovery.this.receiving = false;
                Discovery.this.sending = false;
            }
            Discovery.this.receiveActive = false;
        }
    }

    public class SearchTask implements Runnable {
        public String localAddress;
        public String macAddress;
        public NetworkInfo result;
        /**
         * Caller's array; sendSearch writes its final status into element 0.
         */
        public int[] resultCode;
        public String serialNumber;

        public SearchTask(String localAddress, String macAddress, String serialNumber, int[] resultCode) {
            this.localAddress = localAddress;
            this.macAddress = macAddress;
            this.serialNumber = serialNumber;
            this.resultCode = resultCode;
        }

        @Override
        public void run() {
            this.result = Discovery.this.sendSearch(this.localAddress, this.macAddress, this.serialNumber, this.resultCode);
        }
    }

    public class SendLoop implements Runnable {
        @Override
        public void run() {
            Discovery.this.sendState = 0;
            Discovery.this.sendActive = true;
            Discovery.this.probeSent = false;
            // The probe is endMarker, sent byte for byte.
            byte[] probe = Discovery.endMarker;
            try {
                try {
                    // Runs only while sending is set, sockets exist and ReceiveLoop is still
                    // active, so probing stops once ReceiveLoop finishes.
                    while (Discovery.this.sending && Discovery.this.sockets != null && Discovery.this.receiveActive) {
                        for (MulticastSocket socket : Discovery.this.sockets) {
                            if (socket != null) {
                                for (String address : Discovery.this.getBroadcastAddresses()) {
                                    // An exception from any send ends the whole loop, not just
                                    // this socket.
                                    socket.send(new DatagramPacket(probe, probe.length, new InetSocketAddress(address, 22093)));
                                    Discovery.this.sendState = 0;
                                    Discovery.this.probeSent = true;
                                }
                            }
                        }
                        // An interrupt during this sleep is caught below and sets sendState to
                        // 2002.
                        Thread.sleep((long) Discovery.this.sendIntervalMs);
                    }
                } catch (InterruptedException e) {
                    Log.e("IF1_ET01", "sendUDP InterruptedException:" + e.getMessage());
                    Discovery.this.sendState = 2002;
                } catch (SocketException e) {
                    Log.e("IF1_ET01", "sendUDP SocketException:" + e.getMessage());
                    Discovery.this.sendState = 2002;
                } catch (IOException e) {
                    Log.e("IF1_ET01", "sendUDP IOException:" + e.getMessage());
                    Discovery.this.sendState = 2002;
                }
            } finally {
                // Also clears receiving, so ReceiveLoop stops after its current pass.
                Discovery.this.probeSent = true;
                Discovery.this.receiving = false;
                Discovery.this.sending = false;
            }
            Discovery.this.sendActive = false;
        }
    }

    /**
     * Example: with lastActivityTime 5000 and seconds 10, this returns true once currentTimeMillis
     * reaches 15000. A lastActivityTime of 0 returns false at any time.
     */
    public static boolean isTimedOut(Discovery discovery, int seconds) {
        return discovery.lastActivityTime != 0 && System.currentTimeMillis() >= discovery.lastActivityTime + seconds * 1000;
    }

    /**
     * Compares only the first 11 bytes with replyMagic. The size check applies to the array passed
     * in, not to the received length.
     */
    public static boolean isDiscoveryReply(byte[] data) {
        if (data.length < 188) {
            return false;
        }
        for (int i = 0; i < replyMagic.length; i++) {
            if (replyMagic[i] != data[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each field is searched from the same offset, so field order in the reply does not matter. A
     * missing field yields null.
     */
    public static DeviceInfo2 parseDevice(String address, byte[] data) {
        DeviceInfo2 deviceInfo = new DeviceInfo2();
        deviceInfo.address = address;
        int offset = replyHeaderLength;
        deviceInfo.device = extractField(data, offset, devKey, lineEnd);
        deviceInfo.version = extractField(data, offset, verKey, lineEnd);
        StringBuffer stringBuffer = new StringBuffer(extractField(data, offset, macKey, lineEnd));
        // Format the raw 12-digit MAC as colon-separated pairs.
        for (int position = 2; position <= 15; position += 3) {
            // Inserts colons at 2, 5, 8, 11 and 14, each counted after the earlier inserts. For
            // example, 001122334455 becomes 00:11:22:33:44:55.
            stringBuffer.insert(position, ':');
        }
        deviceInfo.macAddress = stringBuffer.toString();
        deviceInfo.ipAddress = extractField(data, offset, ipKey, lineEnd);
        deviceInfo.hostName = extractField(data, offset, hostNameKey, lineEnd);
        deviceInfo.serialNumber = extractField(data, offset, serialNumKey, lineEnd);
        return deviceInfo;
    }

    /**
     * Walks every interface and every address on it, skipping loopback addresses and keeping IPv4
     * ones, in enumeration order.
     */
    public static String[] getLocalIpv4Addresses() {
        ArrayList addresses = new ArrayList();
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress address = inetAddresses.nextElement();
                    if (!address.isLoopbackAddress()) {
                        String hostAddress = address.getHostAddress();
                        boolean isIpv4 = false;
                        try {
                            // Re-parses the address text and checks the resulting type. Any
                            // exception from the parse counts as not IPv4.
                            isIpv4 = Inet4Address.class.isInstance(InetAddress.getByName(hostAddress));
                        } catch (Exception ignored) {
                        }
                        if (isIpv4) {
                            addresses.add(address.getHostAddress());
                            address.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) {
            // On this error the addresses collected so far are still returned, possibly none.
            Log.e("getLocalIpv4Address", e.getMessage());
        }
        return (String[]) addresses.toArray(new String[0]);
    }

    /**
     * Same filter as getLocalIpv4Addresses, but for one interface. ReceiveLoop uses the first
     * result as a device's localAddress.
     */
    public static String[] getIpv4Addresses(NetworkInterface networkInterface) {
        ArrayList addresses = new ArrayList();
        try {
            Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
            while (inetAddresses.hasMoreElements()) {
                InetAddress address = inetAddresses.nextElement();
                if (!address.isLoopbackAddress()) {
                    String hostAddress = address.getHostAddress();
                    boolean isIpv4 = false;
                    try {
                        isIpv4 = Inet4Address.class.isInstance(InetAddress.getByName(hostAddress));
                    } catch (Exception ignored) {
                    }
                    if (isIpv4) {
                        addresses.add(address.getHostAddress());
                        address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("getLocalIpv4Address", e.getMessage());
        }
        return (String[]) addresses.toArray(new String[0]);
    }

    /**
     * Synchronized, so only one search per instance runs at a time. The search runs on its own
     * thread, but join makes this call blocking.
     */
    public synchronized NetworkInfo requestDevice(String localAddress, String macAddress, String serialNumber, int[] resultCode) {
        // Preset so the array holds a status even if the search thread never writes one.
        resultCode[0] = 2000;
        SearchTask searchTask = new SearchTask(localAddress, macAddress, serialNumber, resultCode);
        Thread thread = new Thread(searchTask);
        thread.start();
        NetworkInfo result;
        try {
            thread.join();
            // Null when no matching reply arrived or sendSearch failed. resultCode[0] then tells
            // which.
            result = searchTask.result;
        } catch (InterruptedException e) {
            Log.e("IF1_ET01", e.getMessage());
            result = null;
        }
        int code = resultCode[0];
        return result;
    }

    /**
     * Returns the trimmed text that follows the first occurrence of key at or after offset,
     * up to the next terminator, or null if either is not found.
     */
    public static String extractField(byte[] data, int offset, byte[] key, byte[] terminator) {
        // valueStart stays 0 until the key matches. A match always sets it to at least key.length,
        // so 0 reliably means not found yet.
        int valueStart = 0;
        for (; offset < data.length; offset++) {
            int k = 0;
            if (valueStart == 0) {
                // Matches the key byte by byte at this offset. The bounds check stops a key that
                // would run past the end of data.
                for (; k < key.length && key.length + offset <= data.length && data[offset + k] == key[k]; k++) {
                    if (k == key.length - 1) {
                        valueStart = key.length + offset;
                    }
                }
            } else {
                // After the key, each following offset is tested for the terminator, and the first
                // hit ends the value. Example: a 6-byte key matched at 20 gives valueStart 26, so
                // a terminator at 31 returns bytes 26 to 30, trimmed.
                for (; k < terminator.length && terminator.length + offset <= data.length && data[offset + k] == terminator[k]; k++) {
                    if (k == terminator.length - 1) {
                        return new String(data, valueStart, offset - valueStart).trim();
                    }
                }
            }
        }
        // Reached when the key or the terminator after it is absent.
        return null;
    }

    /**
     * Always returns exactly one address, so callers reading index 0 get the property value or the
     * limited broadcast address.
     */
    public final String[] getBroadcastAddresses() {
        // The system property discovery.address points the probes elsewhere, e.g. at this machine.
        return new String[]{System.getProperty("discovery.address", "255.255.255.255")};
    }

    /**
     * Like isDiscoveryReply, but it matches replyHeader and requires 337 bytes. Those are the
     * search replies sendSearch waits for.
     */
    public static boolean isSearchReply(byte[] data) {
        if (data.length < 337) {
            return false;
        }
        for (int i = 0; i < replyHeader.length; i++) {
            if (replyHeader[i] != data[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pads with spaces up to width and never truncates. padRight("ABC", 16) adds 13 spaces, while
     * padRight("1", 1) adds none.
     */
    public static String padRight(String text, int width) {
        StringBuilder builder = Logger.builder(text);
        for (int length = text.length(); length < width; length++) {
            builder.append(" ");
        }
        return builder.toString();
    }

    /**
     * Sends one packet and does not wait for a reply. It returns 0 when sent and 2002 on any
     * exception, and the socket is closed in every case.
     */
    private int sendConfig(String localAddress, String macAddress, String ipAddress, String subnetMask, String gateway, boolean useDhcp) {
        int result = 2002;
        MulticastSocket socket = null;
        try {
            // The socket is created unbound so reuse is enabled before it binds. The send then
            // binds it to any free port.
            socket = new MulticastSocket(null);
            socket.setReuseAddress(true);
            socket.setBroadcast(true);
            // Selects the outgoing interface by the local address text, for example one found by
            // getIpv4Addresses.
            socket.setInterface(InetAddress.getByName(localAddress));
            byte[] packet;
            // DHCP mode sends only the MAC and a DHCP value of 1. Static mode adds IP, mask and
            // gateway with a DHCP value of 0.
            if (useDhcp) {
                packet = buildWakePacket(macAddress);
            } else {
                packet = buildConfigPacket(macAddress, ipAddress, subnetMask, gateway);
            }
            String[] broadcastAddresses = getBroadcastAddresses();
            if (broadcastAddresses.length > 0) {
                socket.send(new DatagramPacket(packet, packet.length, new InetSocketAddress(broadcastAddresses[0], 22093)));
                result = 0;
            } else {
                result = 2000;
            }
        } catch (SocketException e) {
            // Exceptions are swallowed, so result keeps its initial 2002.
            e.getMessage();
        } catch (Exception e) {
            e.getMessage();
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return result;
    }

    /**
     * Broadcasts one search and polls for a matching reply for up to two seconds. It returns the
     * parsed settings or null, and reports 0 on a reply, 2000 on timeout and 2002 on any
     * exception.
     */
    private NetworkInfo sendSearch(String localAddress, String macAddress, String serialNumber, int[] resultCode) {
        int result = 2002;
        NetworkInfo networkInfo = null;
        MulticastSocket socket = null;
        try {
            try {
                // Binding port 22093 lets replies sent to that port arrive here. If the port is
                // taken, an ephemeral port is used instead.
                socket = new MulticastSocket(22093);
            } catch (SocketException e) {
                e.getMessage();
                // The port is taken; fall back to any free port.
                socket = new MulticastSocket(0);
            }
            socket.setReuseAddress(true);
            socket.setBroadcast(true);
            // The 200 ms timeout makes receive return, so the deadline below gets checked.
            socket.setSoTimeout(200);
            socket.setInterface(InetAddress.getByName(localAddress));
            byte[] searchPacket = buildSearchPacket(macAddress, serialNumber);
            String[] broadcastAddresses = getBroadcastAddresses();
            int status = 2000;
            int sendResult;
            if (broadcastAddresses.length > 0) {
                socket.send(new DatagramPacket(searchPacket, searchPacket.length, new InetSocketAddress(broadcastAddresses[0], 22093)));
                sendResult = 0;
            } else {
                sendResult = 2000;
            }
            if (sendResult == 0) {
                // Deadline for the whole wait. With no traffic, each round costs about 200 ms of
                // receive timeout plus 200 ms of sleep, giving roughly five rounds.
                long deadline = System.currentTimeMillis() + 2000L;
                byte[] buffer = new byte[1024];
                while (true) {
                    int length = -1;
                    // Reads datagrams until a receive times out or a matching reply arrives.
                    // Non-matching datagrams are skipped.
                    while (length != 0) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        length = 0;
                        try {
                            socket.receive(packet);
                            length = packet.getLength();
                        } catch (SocketTimeoutException ignored) {
                        }
                        // The first matching reply wins, and later ones are never read.
                        if (length >= 337 && isSearchReply(packet.getData())) {
                            packet.getAddress().getHostAddress();
                            networkInfo = parseReply(packet.getData());
                            status = 0;
                            break;
                        }
                    }
                    // status becomes the result only here, so an exception before this point,
                    // including an interrupted sleep, leaves 2002.
                    if (status == 0 || deadline < System.currentTimeMillis()) {
                        result = status;
                        break;
                    }
                    Thread.sleep(200L);
                }
            } else {
                result = sendResult;
            }
        } catch (SocketException e) {
            e.getMessage();
        } catch (Exception e) {
            e.getMessage();
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        // Written after the socket is closed, so the caller sees the final status once the thread
        // ends.
        resultCode[0] = result;
        return networkInfo;
    }

    public final NetworkInfo parseReply(byte[] data) {
        NetworkInfo networkInfo = new NetworkInfo();
        int offset = replyHeaderLength;
        extractField(data, offset, devKey, lineEnd);
        extractField(data, offset, verKey, lineEnd);
        extractField(data, offset, macKey, lineEnd);
        extractField(data, offset, ethSpeedKey, lineEnd);
        // Only the DHCP, IP, subnet mask and gateway values are stored. Each is null if its key is
        // missing.
        networkInfo.dhcp = extractField(data, offset, dhcpKey, lineEnd);
        networkInfo.ipAddress = extractField(data, offset, ipKey, lineEnd);
        networkInfo.subnetMask = extractField(data, offset, subnetMaskKey, lineEnd);
        networkInfo.gateway = extractField(data, offset, gatewayKey, lineEnd);
        extractField(data, offset, defaultIpKey, lineEnd);
        extractField(data, offset, snmpServerKey, lineEnd);
        extractField(data, offset, snmpCommunityKey, lineEnd);
        extractField(data, offset, snmpPortKey, lineEnd);
        extractField(data, offset, snmpUserKey, lineEnd);
        extractField(data, offset, snmpPasswordKey, lineEnd);
        extractField(data, offset, portKey, lineEnd);
        extractField(data, offset, receiveTimeoutKey, lineEnd);
        extractField(data, offset, manufacturerKey, lineEnd);
        extractField(data, offset, hostNameKey, lineEnd);
        extractField(data, offset, serialNumKey, lineEnd);
        extractField(data, offset, endKey, lineEnd);
        return networkInfo;
    }

    /**
     * Layout: searchHeader, then the MAC and serial fields each as key, padded value and lineEnd,
     * then endKey and lineEnd. For example, 00:11:22:33:44:55 loses its colons to give 12
     * characters, and serial ABC is padded to 16.
     */
    public final byte[] buildSearchPacket(String macAddress, String serialNumber) {
        ArrayList packetParts = new ArrayList();
        packetParts.add(searchHeader);
        packetParts.add(macKey);
        packetParts.add(padRight(macAddress.replace(":", ""), 12).getBytes());
        packetParts.add(lineEnd);
        packetParts.add(serialNumKey);
        packetParts.add(padRight(serialNumber, 16).getBytes());
        packetParts.add(lineEnd);
        packetParts.add(endKey);
        packetParts.add(lineEnd);
        return concatBytes(packetParts);
    }

    /**
     * Same header and MAC field as buildConfigPacket, but it carries only a DHCP value of 1.
     */
    public final byte[] buildWakePacket(String macAddress) {
        ArrayList packetParts = new ArrayList();
        packetParts.add(wakeHeader);
        packetParts.add(macKey);
        packetParts.add(padRight(macAddress.replace(":", ""), 12).getBytes());
        packetParts.add(lineEnd);
        packetParts.add(dhcpKey);
        packetParts.add(padRight("1", 1).getBytes());
        packetParts.add(lineEnd);
        packetParts.add(endKey);
        packetParts.add(lineEnd);
        return concatBytes(packetParts);
    }

    /**
     * Shares wakeHeader with buildWakePacket and is told apart by its DHCP value of 0 and the
     * three address fields.
     */
    public final byte[] buildConfigPacket(String macAddress, String ipAddress, String subnetMask, String gateway) {
        List<byte[]> list = new ArrayList<>();
        list.add(wakeHeader);
        list.add(macKey);
        list.add(padRight(macAddress.replace(":", ""), 12).getBytes());
        list.add(lineEnd);
        list.add(ipKey);
        list.add(padRight(ipAddress, 15).getBytes());
        list.add(lineEnd);
        list.add(subnetMaskKey);
        list.add(padRight(subnetMask, 15).getBytes());
        list.add(lineEnd);
        list.add(gatewayKey);
        list.add(padRight(gateway, 15).getBytes());
        list.add(lineEnd);
        list.add(dhcpKey);
        list.add(padRight("0", 1).getBytes());
        list.add(lineEnd);
        list.add(endKey);
        list.add(lineEnd);
        return concatBytes(list);
    }

    /**
     * Flattens the chunks in list order into one array. An empty list gives an empty array.
     */
    public static byte[] concatBytes(List<byte[]> list) {
        byte[][] chunks = (byte[][]) list.toArray(new byte[list.size()][]);
        ArrayList bytes = new ArrayList();
        for (byte[] chunk : chunks) {
            for (byte value : chunk) {
                bytes.add(Byte.valueOf(value));
            }
        }
        byte[] result = new byte[bytes.size()];
        for (int i = 0; i < bytes.size(); i++) {
            result[i] = ((Byte) bytes.get(i)).byteValue();
        }
        return result;
    }
}
