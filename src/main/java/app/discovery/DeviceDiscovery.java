/*
 * Finds devices on the local network and exchanges command packets with them over UDP broadcasts
 * to port 7303. In the discovery path, SendTask repeatedly broadcasts a message that starts with
 * queryMagic and carries the local Wi-Fi MAC and the current time, while ReceiveTask collects
 * replies that start with replyMagic and parses fixed offsets into WsDevice entries, kept once per
 * sender IP. The two tasks share the sockets array and the volatile flags listening, broadcasting
 * and receiverRunning, and the sender loops only while the receiver is running. In the per-device
 * path, SearchTask, QueryTask and ProbeTask each send a 52- or 148-byte packet built from a
 * six-byte device ID, an eight-byte command ID and a MAC, then wait up to 2 s for a reply that
 * echoes the first 14 bytes, recording 0 on success or another status code. searchDevice runs
 * SearchTask on a thread and blocks until it finishes.
 */
package app.discovery;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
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
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;

/**
 * LAN 内の Wi-Fi デバイスをローカルネットワーク上で UDP（ポート7303）で発見・設定するクラス
 */
public class DeviceDiscovery {
    /**
     * Copied byte for byte to the start of every message SendTask builds, so its 19-byte length
     * puts the local MAC at offset 19 of that message.
     */
    public static final byte[] queryMagic = new byte[]{  // iF-WH83D の探索要求パケット
            0x57, 0x48, 0x45, 0x52, 0x45, 0x20,
            0x41, 0x52, 0x45, 0x20, 0x59, 0x4f, 0x55, 0x20,
            0x4b, 0x43, 0x33, 0x30, 0x30
            // "WHERE ARE YOU KC300"
    };
    /**
     * isDiscoveryReply compares the first replyMagicLength bytes of a received buffer with this
     * array, and its 13-byte length is the base of every reply field offset below.
     */
    public static final byte[] replyMagic = new byte[]{  // iF-WH83D の探索応答パケット
            0x54, 0x48, 0x49, 0x53, 0x20,
            0x49, 0x53, 0x20, 0x4b, 0x43, 0x33, 0x30, 0x30
            // "THIS IS KC300"
    };
    /**
     * Worth 13, so macOffset starts at 13 and every later offset moves if this array changes
     * length.
     */
    public static final int replyMagicLength = replyMagic.length;

    // 応答されてくるパケットのフィールドの位置と長さを固定値設定
    // MAC
    public static final int macOffset = replyMagicLength + 0;
    // NAME
    public static final int nameOffset = macOffset + 6;
    // MODEL
    public static final int modelOffset = nameOffset + 16;
    /**
     * The offsets chain from the previous field's width: macOffset 13 (6 bytes), nameOffset 19 (16
     * bytes), modelOffset 35 (20 bytes), so descriptionOffset is 55 and holds 32 bytes.
     */
    public static final int descriptionOffset = modelOffset + 20;
    // VERSION
    public static final int versionOffset = descriptionOffset + 32;
    /**
     * Works out to 87 + 8 = 95; parseDevice reads four bytes here as the status text.
     */
    public static final int statusOffset = versionOffset + 8;
    /**
     * Works out to 99; parseDevice reads six bytes here as the serial number, so counter1Offset is
     * 105 and the five 4-byte counters run through byte 124, inside the 173-byte minimum that
     * replies must meet.
     */
    public static final int extraOffset = statusOffset + 4;
    // counter1
    public static final int counter1Offset = extraOffset + 6;
    // counter2
    public static final int counter2Offset = counter1Offset + 4;
    // counter3
    public static final int counter3Offset = counter2Offset + 4;
    // counter4
    public static final int counter4Offset = counter3Offset + 4;
    // counter5
    public static final int counter5Offset = counter4Offset + 4;

    // コマンドID（8バイト）
    public static final byte[] cmdHello = new byte[]{
            0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    /**
     * Placed at bytes 6–13 of a scan packet by buildPacket; replies are matched by echoing these
     * bytes back.
     */
    public static final byte[] cmdScan = new byte[]{
            0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    /**
     * Used by buildConfigPackets as the command ID of the 148-byte configuration packet.
     */
    public static final byte[] cmdConfig = new byte[]{
            0x33, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00
    };

    /**
     * Used by buildQueryPackets; like every command ID it must be exactly eight bytes or
     * buildPacket returns an empty array.
     */
    public static final byte[] cmdQuery = new byte[]{
            0x51, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    // 制御用
    public volatile boolean listening;
    /**
     * Both flags start false. ReceiveTask waits for listening and stops when it is cleared, while
     * SendTask loops only while broadcasting is true. Each task clears both flags in its finally
     * block, so the end of either one stops the other.
     */
    public volatile boolean broadcasting;
    /**
     * Seconds allowed for discovery, checked through isTimedOut. It has no effect while startTime
     * is 0.
     */
    public int timeoutSeconds;
    /**
     * Milliseconds SendTask sleeps between broadcast rounds.
     */
    public int sendInterval;
    /**
     * Epoch milliseconds that isTimedOut measures from. A value of 0 disables the timeout
     * entirely.
     */
    public long startTime;

    /**
     * Set by ReceiveTask as it starts. SendTask's loop checks it, so the receiver must already be
     * running when the sender reaches its loop, or no broadcast is sent.
     */
    public volatile boolean receiverRunning;
    public volatile boolean senderRunning;
    /**
     * Starts at 2000, becomes 1 when ReceiveTask starts, 0 after any non-null socket has been
     * drained, and 2003 on a socket I/O error.
     */
    public int receiveStatus;
    /**
     * Starts at 2000, becomes 0 when SendTask starts and after each send, and 2002 when sending
     * fails or the sleep is interrupted.
     */
    public int sendStatus;
    /**
     * Cleared when SendTask starts and set after the first send. The finally block also sets it,
     * so it is true whenever the sender has ended, even with nothing sent.
     */
    public volatile boolean broadcastSent;
    /**
     * Used only by getMacAddress to reach the Wi-Fi service.
     */
    public Context context;

    /**
     * Iterated by both ReceiveTask and SendTask, and null entries are skipped. The sender's loop
     * stops when this is null.
     */
    public MulticastSocket[] sockets = null;

    /**
     * Host strings of senders already turned into devices, so a repeated reply from the same IP
     * adds nothing to devices.
     */
    public ArrayList<String> foundAddresses;
    // 探索結果
    public ArrayList<WsDevice> devices;

    public Thread receiveThread;
    public Thread sendThread;

    // 送信内容
    public byte[] macAddress = new byte[6];
    /**
     * SendTask fills these little-endian 4-byte fields from the current time just before building
     * the message. Year uses two bytes and the other fields use one, with the remaining bytes
     * zero.
     */
    public byte[] yearBytes = new byte[4];
    public byte[] monthBytes = new byte[4];
    public byte[] dayBytes = new byte[4];
    public byte[] hourBytes = new byte[4];
    public byte[] minuteBytes = new byte[4];
    public byte[] secondBytes = new byte[4];
    /**
     * Holds the sum of the six date and time values as a full 4-byte little-endian int.
     */
    public byte[] checksumBytes = new byte[4];


    /**
     * コンストラクタ
     */
    public DeviceDiscovery(Context context) {
        // Only the context comes from the caller. Every other field gets a fixed default and both
        // result lists start empty.
        this.context = context;
        sendInterval = 1200;
        listening = false;
        receiverRunning = false;
        broadcasting = false;
        senderRunning = false;
        broadcastSent = false;
        // Default discovery window of 10 seconds. It only applies once startTime is set to a
        // nonzero value.
        timeoutSeconds = 10;
        sendInterval = 1200;
        startTime = 0;
        // Both statuses start at 2000 until a task overwrites them.
        receiveStatus = 2000;
        sendStatus = 2000;

        foundAddresses = new ArrayList<>();
        devices = new ArrayList<>();
    }

    /**
     * 開始時刻が設定されていて、そこから指定秒数が経過したか調べる
     */
    public static boolean isTimedOut(DeviceDiscovery discovery, int seconds) {
        // True only when startTime is nonzero and at least seconds × 1000 ms have passed. For
        // example, startTime 5000 with seconds 10 returns true once the clock reaches 15000. The
        // multiplication is done in int arithmetic.
        return discovery.startTime != 0 && System.currentTimeMillis() >= discovery.startTime + seconds * 1000;
    }

    /**
     * ローカルネットワーク上の機器の状態設定の確認処理
     */
    public synchronized ServiceInfo searchDevice(String localAddress, String deviceId, String deviceMac, int[] statusQuery) {
        // The caller must pass an array of at least one element. Element 0 is preset here and then
        // overwritten by SearchTask after each of its attempts.
        statusQuery[0] = 2000;
        SearchTask task = new SearchTask(localAddress, deviceId, deviceMac, statusQuery);
        Thread thread = new Thread(task);
        // The search runs on its own thread, but join below makes this call block until all
        // retries are done. Because the method is synchronized, concurrent calls on one instance
        // run one after another.
        thread.start();

        ServiceInfo result;
        try {
            thread.join();
            result = task.result;
        } catch (InterruptedException e) {
            Log.e("IF1_WF01", e.getMessage());
            result = null;
        }

        return result;
    }

    /**
     * IPv4アドレスの配列を返す
     */
    public static String[] getLocalIpv4Addresses() {
        // Collects every non-loopback IPv4 literal across all interfaces, in enumeration order.
        ArrayList<String> addresses = new ArrayList<>();
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // getHostAddress gives a literal address, and isIpv4Address rejects IPv6 ones,
                    // so only dotted IPv4 strings are added.
                    if (!inetAddress.isLoopbackAddress() && isIpv4Address(inetAddress.getHostAddress())) {
                        addresses.add(inetAddress.getHostAddress());
                    }
                }
            }
        } catch (SocketException ex) {
            // On failure, the addresses gathered so far are still returned, which may be an empty
            // array.
            Log.e("getLocalIpv4Address", ex.getMessage());
        }

        return addresses.toArray(new String[0]);
    }

    /**
     * 指定したネットワークインタフェースのIPv4アドレスの配列を返す
     */
    public static String[] getInterfaceIpv4Addresses(NetworkInterface networkInterface) {
        ArrayList<String> addresses = new ArrayList<>();
        try {
                // Same filter as getLocalIpv4Addresses, but limited to one interface. Any
                // exception is caught and the partial list is returned.
                for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && isIpv4Address(inetAddress.getHostAddress())) {
                        addresses.add(inetAddress.getHostAddress());
                    }
                }
        } catch (Exception ex) {
            Log.e("getLocalIpv4Address", ex.getMessage());
        }

        return addresses.toArray(new String[0]);
    }

    /**
     * 半角コロン":"で区切られたMACアドレスの形式で文字列を返す
     */
    public static String getLocalMacAddress(String selectedIpAddress) {
        // Returned unchanged as an empty string when no interface matches or none has a hardware
        // address.
        String macAddress = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && isIpv4Address(inetAddress.getHostAddress())) {
                        // A null selectedIpAddress matches every address. Later matches overwrite
                        // macAddress, so the last matching interface in enumeration order wins.
                        if (selectedIpAddress != null && ! selectedIpAddress.equals(inetAddress.getHostAddress())) {
                            continue;
                        }
                        byte[] macBytes = intf.getHardwareAddress();
                        // Interfaces without a hardware address are skipped rather than producing
                        // an empty entry.
                        if (macBytes == null) continue;
                        StringBuilder str = new StringBuilder(18);
                        for (byte each : macBytes) {
                            if (str.length() > 0) str.append(':');
                            // Formatting a negative byte with %02x prints its unsigned value, so
                            // (byte) 0xAB becomes "ab", and the six pairs are joined with colons.
                            str.append(String.format("%02x", each));
                        }
                        macAddress = str.toString();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("getLocalIpv4Address", ex.getMessage());
        }
        return macAddress;
    }

    /**
     * Maps a nibble to a lowercase ASCII hex digit. For example, 11 gives 'W' + 11 = 'b'. Values
     * of 16 or more give '?'. Callers mask with 0x0f, so they always pass 0 to 15.
     */
    public static byte toHexChar(byte value) {
        if (value < 10) {
            return (byte) ('0' + value);
        } else if (value < 16) {
            return (byte) ('W' + value); // 'W' + 10 = 'a'
        } else {
            return '?';
        }
    }

    /**
     * 半角ピリオド"."で区切られている文字列がIPv4アドレスであるか調べる
     */
    public static boolean isIpv4Address(String hostString) {
        // A literal parses without a lookup. A failure of any kind, including an unresolvable
        // name, returns false, and an IPv6 result also returns false.
        try {
            InetAddress address = InetAddress.getByName(hostString);
            return Inet4Address.class.isInstance(address);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 探索応答パケットを受信して、検出した機器を一覧に登録する
     */
        class ReceiveTask implements Runnable {
        @Override
        public void run() {
            // Status 1 marks the receiver as started but not yet done with a socket pass.
            receiveStatus = 1;
            receiverRunning = true;

            // One 1024-byte buffer is reused for every packet, and a datagram longer than that is
            // cut off to the buffer size.
            byte[] buffer = new byte[1024];

            // 受信開始要求、または受信タイムアウトまで待つ
            while (!listening && !isTimedOut(DeviceDiscovery.this, timeoutSeconds)) {
            }

            // Reached once listening is set or the timeout expires. If listening is still false,
            // the first check in the loop breaks out at once.
            try {
                // 受信停止要求、または受信タイムアウトタイムが経過するまでループする
                do {
                    // Checked once per pass over all sockets, so a stop request takes effect only
                    // after the current pass has drained every socket.
                    if (!listening) {
                        break;
                    }
                    // Each socket is read repeatedly until one receive times out. bytesRead starts
                    // at -1 so that at least one receive is attempted.
                    for (MulticastSocket socket : sockets) {
                        int bytesRead = -1;
                        while (socket != null && bytesRead != 0) {
                            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                            // Resetting to 0 before receiving means a SocketTimeoutException
                            // leaves 0, which ends the while loop for this socket.
                            bytesRead = 0;
                            try {
                                socket.receive(packet);
                                bytesRead = packet.getLength();
                            } catch (SocketTimeoutException ex) {
                                // 規定時間内に着信が無かった場合、ここの処理を通る
                            }

                            // bytesRead is the true datagram length, and 22 + 151 = 173 bytes is
                            // the minimum. isDiscoveryReply only sees the 1024-byte buffer, so
                            // this length test is what rejects short replies.
                            if (bytesRead >= 22 + 151 && isDiscoveryReply(packet.getData())) {
                                WsDevice device;
                                String remoteAddr = packet.getAddress().getHostAddress();

                                // 既に同じIPアドレスの機器を一覧に登録済みであればスキップ
                                if (foundAddresses.isEmpty() || !foundAddresses.contains(remoteAddr)) {
                                    foundAddresses.add(remoteAddr);
                                    device = parseDevice(remoteAddr, packet.getData());
                                    // device.network records the first IPv4 address of the
                                    // interface the reply arrived on.
                                    String[] localAddresses = getInterfaceIpv4Addresses(socket.getNetworkInterface());
                                    if (localAddresses != null && ! localAddresses[0].isEmpty()) {
                                        device.network = localAddresses[0];
                                    }
                                    devices.add(device);
                                }
                            }
                        }
                        if (socket != null){
                            // Set after each non-null socket is drained, replacing the start value
                            // 1.
                            receiveStatus = 0;
                        }
                    }
                } while (!isTimedOut(DeviceDiscovery.this, timeoutSeconds));
            } catch (SocketException e) {
                Log.e("IF1_WF01", "recvUDP SocketException:" + e.getMessage());
                // 2003 marks a socket error during receive.
                receiveStatus = 2003;
            } catch (IOException e) {
                Log.e("IF1_WF01", "recvUDP IOException:" + e.getMessage());
                receiveStatus = 2003;
            } finally {
                // Clearing both flags here also makes SendTask's loop end at its next check.
                listening = false;
                broadcasting = false;
            }
            receiverRunning = false;
        }
    }
    /**
     * LAN上にWi-Fi機器を探すためのUDPパケットを一定間隔で送信する。
     */
    class SendTask implements Runnable {
        @Override
        public void run() {
            // Resets the sender's state so that broadcastSent only reports sends from this run.
            sendStatus = 0;
            senderRunning = true;
            broadcastSent = false;

            // Fills macAddress from the Wi-Fi connection before the message is built. If that
            // fails to yield six parts, the previous bytes remain, which are zeros on the first
            // run.
            getMacAddress();

            // The time is read once, so every broadcast in this run carries the same timestamp and
            // checksum.
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, hence the +1.
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DATE);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            int second = cal.get(Calendar.SECOND);
            // Example: values summing to 2100 = 0x0834 give checksumBytes 0x34, 0x08, 0x00, 0x00.
            int sum = year + month + day + hour + minute + second;

            // Low byte first. A year value of 0x0ABC would be stored as 0xBC, 0x0A, 0, 0.
            yearBytes[0] = (byte) ((year & 0x000000ff));
            yearBytes[1] = (byte) ((year & 0x0000ff00) >> 8);
            yearBytes[2] = 0;
            yearBytes[3] = 0;
            // Month, day, hour, minute and second all fit in one byte, since each is at most 59,
            // so the upper three bytes stay zero.
            monthBytes[0] = (byte) ((month & 0x000000ff));
            monthBytes[1] = 0;
            monthBytes[2] = 0;
            monthBytes[3] = 0;
            dayBytes[0] = (byte) ((day & 0x000000ff));
            dayBytes[1] = 0;
            dayBytes[2] = 0;
            dayBytes[3] = 0;
            hourBytes[0] = (byte) ((hour & 0x000000ff));
            hourBytes[1] = 0;
            hourBytes[2] = 0;
            hourBytes[3] = 0;
            minuteBytes[0] = (byte) ((minute & 0x000000ff));
            minuteBytes[1] = 0;
            minuteBytes[2] = 0;
            minuteBytes[3] = 0;
            secondBytes[0] = (byte) ((second & 0x000000ff));
            secondBytes[1] = 0;
            secondBytes[2] = 0;
            secondBytes[3] = 0;
            checksumBytes[0] = (byte) ((sum & 0x000000ff));
            checksumBytes[1] = (byte) ((sum & 0x0000ff00) >> 8);
            checksumBytes[2] = (byte) ((sum & 0x00ff0000) >> 16);
            checksumBytes[3] = (byte) ((sum & 0xff000000) >> 24);

            // Capacity is 19 + 6 + 7 × 4 = 53 bytes.
            ByteBuffer bb = ByteBuffer.allocate(queryMagic.length +
                    macAddress.length + yearBytes.length + monthBytes.length +
                    dayBytes.length + hourBytes.length + minuteBytes.length + secondBytes.length + checksumBytes.length);
            int idx = 0;
            // Absolute puts by idx do not move the buffer's position. array() returns the whole
            // backing array, which the nine loops fill exactly.
            for (byte b : queryMagic) bb.put(idx++, b);
            for (byte b : macAddress) bb.put(idx++, b);
            for (byte b : yearBytes) bb.put(idx++, b);
            for (byte b : monthBytes) bb.put(idx++, b);
            for (byte b : dayBytes) bb.put(idx++, b);
            for (byte b : hourBytes) bb.put(idx++, b);
            for (byte b : minuteBytes) bb.put(idx++, b);
            for (byte b : secondBytes) bb.put(idx++, b);
            for (byte b : checksumBytes) bb.put(idx++, b);
            byte[] message = bb.array();

            try {
                // Rechecked after every round, so the receiver finishing, which clears
                // broadcasting and receiverRunning, ends the sender within one sendInterval.
                while (broadcasting && sockets != null && receiverRunning) {
                    for (MulticastSocket socket : sockets) {
                        if (socket == null)
                            continue;
                        // Every non-null socket sends the same message to each broadcast address
                        // on port 7303.
                        for (String hostName : getBroadcastAddresses()) {
                            InetSocketAddress broadcastAddress = new InetSocketAddress(hostName, 7303);
                            DatagramPacket packet = new DatagramPacket(message, message.length, broadcastAddress);

                            socket.send(packet);
                            sendStatus = 0;
                            broadcastSent = true;
                        }
                    }
                    // Sleeps 1200 ms by default. An interrupt lands in the InterruptedException
                    // handler with status 2002.
                    Thread.sleep(sendInterval);
                }
            } catch (InterruptedException iex) {
                Log.e("IF1_WF01", "sendUDP InterruptedException:" + iex.getMessage());
                sendStatus = 2002;
            } catch (SocketException sex) {
                Log.e("IF1_WF01", "sendUDP SocketException:" + sex.getMessage());
                sendStatus = 2002;
            } catch (IOException iox) {
                Log.e("IF1_WF01", "sendUDP IOException:" + iox.getMessage());
                sendStatus = 2002;
            } finally {
                // Runs on both success and error, so broadcastSent becomes true and the receiver
                // is told to stop in every case.
                broadcastSent = true;
                listening = false;
                broadcasting = false;
            }
            senderRunning = false;
        }
    }

    /**
     * 探索パケットを送信し、応答から機器のアドレス情報を取得する
     */
    public class SearchTask implements Runnable {
        /**
         * Holds the ServiceInfo parsed from a successful reply, and null otherwise.
         */
        public ServiceInfo result;
        public String localAddress;
        public String deviceId;
        public String deviceMac;
        /**
         * The caller's array. Element 0 receives this task's status after each attempt.
         */
        public int[] statusHolder;

        public SearchTask(String localAddress, String deviceId, String deviceMac, int[] statusQuery) {
            this.localAddress = localAddress;
            this.deviceId = deviceId;
            this.deviceMac = deviceMac;
            this.statusHolder = statusQuery;
        }

        /**
         * Makes up to three attempts, each with its own socket. It stops early when an attempt
         * ends with status 0.
         */
        @Override
        public void run() {
            // 最大3回まで再試行する
            for (int i = 0; i < 3; i++) {
                MulticastSocket socket = null;
                int statusSearch;
                ServiceInfo deviceSearch = null;

                try {
                    // An unbound socket. Its first send binds it to an ephemeral local port, and
                    // receives come back on that same port.
                    socket = new MulticastSocket(null);
                    socket.setReuseAddress(true);
                    socket.setBroadcast(true);
                    // The 200 ms timeout bounds each single receive, so the inner loop ends
                    // whenever 200 ms pass with nothing arriving.
                    socket.setSoTimeout(200);
                    // The socket's multicast interface is set from localAddress. An unresolvable
                    // address throws, which makes the status 2002.
                    socket.setInterface(InetAddress.getByName(localAddress));
                    // An invalid device ID or MAC yields an empty array, so nothing is sent and
                    // statusSearch stays 2000.
                    byte[][] packets = buildScanPackets(deviceMac, deviceId);
                    // Only the first broadcast address is used here.
                    String broadcast = getBroadcastAddresses()[0];
                    statusSearch = 2000;

                    // broadcastで送信
                    for (byte[] message : packets) {
                        InetSocketAddress bindAddress = new InetSocketAddress(broadcast, 7303);
                        DatagramPacket sPacket = new DatagramPacket(message, message.length, bindAddress);
                        // send
                        socket.send(sPacket);

                        // receive で受信開始
                        long end = System.currentTimeMillis() + 2000;
                        byte[] buffer = new byte[1024];
                        // -1 means "no matching reply yet" and drives the retry check below. The
                        // deadline on the previous line allows 2000 ms per packet.
                        statusSearch = -1;
                        while (true) {
                            int bytesRead = -1;
                            // Keeps receiving while packets arrive. A non-matching or short packet
                            // loops back for another receive, a timeout leaves bytesRead 0 and
                            // exits, and a matching reply breaks out.
                            while (bytesRead != 0) {
                                DatagramPacket rPacket = new DatagramPacket(buffer, buffer.length);
                                bytesRead = 0;
                                try {
                                    socket.receive(rPacket);
                                    bytesRead = rPacket.getLength();
                                } catch (SocketTimeoutException tex) {
                                    // 着信無し
                                }
                                // A reply matches only if its first 14 bytes, the device ID and
                                // the command ID, equal the request's bytes.
                                if (bytesRead < 22 || !isMatchingReply(message, buffer)) {
                                    continue;
                                }
                                // Byte 14, right after the echoed header, is the reply's status
                                // byte, and 0 is success.
                                if (buffer[14] == (byte) 0x00) {  // 0 で正常に応答が取れた
                                    deviceSearch = parseDeviceReply(buffer);
                                    statusSearch = 0;
                                } else {  // 0 で正常に応答が取れなかった場合
                                    statusSearch = 2000;
                                }
                                break;
                            }
                            // 応答が無ければ受信期限まで待って受信し直す
                            if (statusSearch == -1) {
                                // Before the deadline, sleeps 200 ms and listens again. Each round
                                // costs about 400 ms, so roughly five rounds fit in 2 s before the
                                // status falls back to 2000.
                                if (end >= System.currentTimeMillis()) {
                                    Thread.sleep(200);
                                    continue;
                                }
                                statusSearch = 2000;
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Any exception, from socket setup, send, receive or the interrupted sleep,
                    // replaces the status with 2002.
                    statusSearch = 2002;
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
                // Both values are overwritten on every attempt, so after three failed attempts
                // result is null and the status is the last attempt's.
                statusHolder[0] = statusSearch;
                result = deviceSearch;

                // 正常に応答が取れた場合はループ処理を抜ける
                if (statusHolder[0] == 0){
                    break;
                }
            }
        }
    }

    /**
     * 問い合わせパケットを送信し、応答のステータスを result に設定する
     */
    public class QueryTask implements Runnable {
        /**
         * Status of the single attempt: 0 on success, 2000 for no reply or a nonzero status byte,
         * 2002 on an exception.
         */
        public int result;
        public String localAddress;
        public String deviceId;
        public String deviceMac;

        public QueryTask(String aLocalAddress, String anId, String aMac) {
            this.localAddress = aLocalAddress;
            this.deviceId = anId;
            this.deviceMac = aMac;
        }

        @Override
        public void run() {
            MulticastSocket socket = null;
            int status;
            try {
                socket = new MulticastSocket(null);
                // ソケットはバインドしない
                socket.setReuseAddress(true);
                socket.setBroadcast(true);
                socket.setSoTimeout(200);
                socket.setInterface(InetAddress.getByName(localAddress));

                // This list always holds one entry. If building fails, that entry is zero-length
                // and is still sent, but isMatchingReply rejects every reply to a request shorter
                // than 14 bytes, so the status ends as 2000 after the deadline.
                byte[][] packets = buildQueryPackets(deviceMac, deviceId);
                status = 2000;
                for (byte[] message : packets) {
                    // The broadcast address is read again for each packet, so a change to the
                    // system property between packets takes effect.
                    InetSocketAddress bindAddress = new InetSocketAddress(getBroadcastAddresses()[0], 7303);
                    DatagramPacket sPacket = new DatagramPacket(message, message.length, bindAddress);
                    // send
                    socket.send(sPacket);

                    long end = System.currentTimeMillis() + 2000;
                    byte[] buffer = new byte[1024];
                    // Same -1 sentinel as in SearchTask. There is no outer retry loop here, so a
                    // single timeout is final.
                    status = -1;
                    while (true) {
                        int bytesRead = -1;
                        while (bytesRead != 0) {
                            DatagramPacket rPacket = new DatagramPacket(buffer, buffer.length);
                            bytesRead = 0;
                            try {
                                socket.receive(rPacket);
                                bytesRead = rPacket.getLength();
                            } catch (SocketTimeoutException ex) {
                                // 規定時間内に着信が無かった場合、ここの処理を通る
                            }
                            if (bytesRead < 22 || !isMatchingReply(message, buffer)) {
                                continue;
                            }
                            // As in SearchTask, byte 14 of the matched reply decides between 0 and
                            // 2000.
                            if (buffer[14] == (byte) 0x00) {  // 0 で正常に応答が取れた
                                status = 0;
                            } else {
                                status = 2000;
                            }
                            break;
                        }
                        // 応答が無ければ受信期限まで待って受信し直す
                        if (status == -1) {
                            // Keeps polling in 200 ms sleeps until 2000 ms after the send.
                            if (end >= System.currentTimeMillis()) {
                                Thread.sleep(200);
                                continue;
                            }
                            status = 2000;
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                // Any exception makes the result 2002.
                status = 2002;
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
            result = status;
        }
    }

    /**
     * 設定パケットを送信し、応答のステータスを result に設定する
     */
    public class ProbeTask implements Runnable {
        /**
         * Status of the single configuration attempt, with the same codes as QueryTask.
         */
        public int result;
        public String localAddress;
        public String deviceId;
        public String deviceMac;
        public String ipAddress;
        public String gatewayAddress;
        public String dnsAddress;
        /**
         * Passed to buildConfigPackets as isAddressGiven, where it sets byte 76 to 1 or 0.
         */
        public boolean enabled;

        public ProbeTask(String localAddress, String deviceId, String deviceMac,
                         String ipAddress, String gatewayAddress, String dnsAddress,
                         boolean enabled) {
            this.localAddress = localAddress;
            this.deviceId = deviceId;
            this.deviceMac = deviceMac;
            this.ipAddress = ipAddress;
            this.gatewayAddress = gatewayAddress;
            this.dnsAddress = dnsAddress;
            this.enabled = enabled;
        }

        @Override
        public void run() {
            MulticastSocket socket = null;
            int status;
            try {
                socket = new MulticastSocket(null);

                socket.setReuseAddress(true);
                socket.setBroadcast(true);
                socket.setSoTimeout(200);
                socket.setInterface(InetAddress.getByName(localAddress));

                // Returns no packets when the ID, the MAC or any of the three addresses is
                // invalid. In that case nothing is sent and the status stays 2000.
                byte[][] packets = buildConfigPackets(
                        deviceMac, deviceId,
                        ipAddress, gatewayAddress, dnsAddress,
                        enabled
                );
                status = 2000;
                for (byte[] message : packets) {
                    InetSocketAddress socketAddress = new InetSocketAddress(getBroadcastAddresses()[0], 7303);
                    DatagramPacket sendPacket = new DatagramPacket(message, message.length, socketAddress);

                    // One send per packet, with no retry. A missed reply is reported only through
                    // the status.
                    socket.send(sendPacket);

                    long end = System.currentTimeMillis() + 2000;
                    byte[] buffer = new byte[1024];
                    status = -1;
                    while (true) {
                        int bytesRead = -1;
                        while (bytesRead != 0) {
                            DatagramPacket recvPacket = new DatagramPacket(buffer, buffer.length);
                            bytesRead = 0;
                            try {
                                socket.receive(recvPacket);
                                bytesRead = recvPacket.getLength();
                            } catch (SocketTimeoutException ex) {
                                // 規定時間内に着信が無かった場合、ここの処理を通る
                            }
                            // The reply must echo the device ID and the config command ID in its
                            // first 14 bytes.
                            if (bytesRead < 22 || !isMatchingReply(message, buffer)) {
                                continue;
                            }
                            // Status byte 0 confirms the device accepted the packet.
                            if (buffer[14] == (byte) 0x00) {  // 0 で正常に応答が取れた
                                status = 0;
                            } else {
                                status = 2000;
                            }
                            break;
                        }
                        // 応答が無ければ受信期限まで待って受信し直す
                        if (status == -1) {
                            // Same 2000 ms window with 200 ms sleeps as the other tasks.
                            if (end >= System.currentTimeMillis()) {
                                Thread.sleep(200);
                                continue;
                            }
                            status = 2000;
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                // Setup, send, receive or sleep failures all end as 2002.
                status = 2002;
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
            // The socket is already closed by the finally block when the result is published.
            result = status;
        }
    }

    /**
     * The system property discovery.address overrides the limited broadcast default
     * 255.255.255.255. The result is always a new one-element array.
     */
    public final String[] getBroadcastAddresses() {
        return new String[]{
                System.getProperty("discovery.address", "255.255.255.255")
        };
    }

    /**
     * バイト配列の指定位置から4バイトをリトルエンディアンの整数値として読む
     */
    public static int readIntLE(byte[] to, int offset) {
        // Little-endian: bytes 0x01, 0x02, 0x00, 0x00 give 0x0201 = 513. Fewer than four bytes
        // remaining gives -1, the same value as four 0xFF bytes.
        if (to.length >= offset + 4) {
            offset += 0;
            int n;
            n = ((to[offset + 0] & 0xff) << 0);
            n += ((to[offset + 1] & 0xff) << 8);
            n += ((to[offset + 2] & 0xff) << 16);
            n += ((to[offset + 3] & 0xff) << 24);
            return n;
        } else {
            return -1;
        }
    }

    /**
     * Checks the array length, not the datagram length, so callers must test the received length
     * themselves, as ReceiveTask does.
     */
    public static boolean isDiscoveryReply(byte[] buffer) {
        if (buffer.length >= 22 + 151) {
            for (int i = 0; i < replyMagicLength; i++) {
                if (replyMagic[i] != buffer[i]) return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares the first 14 bytes, the device ID (0–5) and the command ID (6–13). Byte 14 onward,
     * where the request holds the MAC, is left for the reply's status.
     */
    public static boolean isMatchingReply(byte[] request, byte[] response) {
        if (request.length < 22 - 8) return false;
        if (response.length < 22) return false;
        for (int i = 0; i < 22 - 8; i++) {
            if (request[i] != response[i]) return false;
        }
        return true;
    }

    /**
     * 探索応答パケットから機器情報を取得する
     */
    public static WsDevice parseDevice(String remoteAddr, byte[] datagram) {
        // Each text field is decoded with the platform default charset and trimmed. trim strips
        // characters up to U+0020, which removes zero-byte padding as well as spaces.
        WsDevice device = new WsDevice();
        device.ip = remoteAddr;

        // 文字列に変換
        device.model = (new String(datagram, modelOffset, 20)).trim();

        // MACアドレスを "xx:xx:xx:xx:xx:xx" 形式の文字列にする
        byte[] deviceMacHex = new byte[]{
                '?', '?', ':', '?', '?', ':', '?', '?', ':', '?', '?', ':', '?', '?', ':', '?', '?'
        };
        int idx = 0;
        for (int i = macOffset; i < macOffset + 6; i++) {
            byte[] m = new byte[]{
                    toHexChar((byte) ((datagram[i] >> 4) & 0x0f)), toHexChar((byte) ((datagram[i] >> 0) & 0x0f))
            };
            deviceMacHex[idx++] = m[0];
            deviceMacHex[idx++] = m[1];
            idx++;
        }
        device.mac = new String(deviceMacHex);

        // The 16 name bytes at offset 19 are read right after the 6-byte MAC.
        device.name = (new String(datagram, nameOffset, 16)).trim();

        device.description = (new String(datagram, descriptionOffset, 32)).trim();
        device.version = (new String(datagram, versionOffset, 8)).trim();
        device.status = (new String(datagram, statusOffset, 4)).trim();
        // serialNumber comes from the six bytes at extraOffset (99).
        device.serialNumber = (new String(datagram, extraOffset, 6)).trim();
        // Each counter is a little-endian int. The 173-byte minimum covers all five, so -1 here
        // means the bytes themselves were 0xFF.
        device.counter1 = readIntLE(datagram, counter1Offset);
        device.counter2 = readIntLE(datagram, counter2Offset);
        device.counter3 = readIntLE(datagram, counter3Offset);
        device.counter4 = readIntLE(datagram, counter4Offset);
        device.counter5 = readIntLE(datagram, counter5Offset);
        return device;
    }

    /**
     * 4バイトのアドレスを半角ピリオド"."区切りの文字列にする
     */
    public final String toIpString(byte[] bytes) {
        // Any array not exactly four bytes long gives an empty string. Masking with 0xff turns
        // byte -1 into 255.
        String s = "";
        if (bytes.length == 4) {
            for (int i = 0; i < 4; i++) {
                Integer value = bytes[i] & 0xff;
                s = s + value.toString();
                if (i < 3) {
                    s = s + ".";
                }
            }
        }
        return s;
    }

    /**
     * 探索要求への応答パケットからアドレス情報を取得する
     */
    public final ServiceInfo parseDeviceReply(byte[] reply) {
        // Bytes 22–25, 26–29 and 30–33 hold the IP, gateway and DNS addresses, and byte 46 is
        // returned as a decimal string. One scratch array is reused because toIpString copies its
        // values into a new string.
        ServiceInfo info = new ServiceInfo();
        byte[] address = new byte[4];
        System.arraycopy(reply, 22, address, 0, 4);
        info.ipAddress = toIpString(address);
        System.arraycopy(reply, 26, address, 0, 4);
        info.gatewayAddress = toIpString(address);
        System.arraycopy(reply, 30, address, 0, 4);
        info.dnsAddress = toIpString(address);
        info.flag = Integer.valueOf(reply[46] & 0xff).toString();
        return info;
    }

/**
 * デバイスID(6バイト)、コマンドID(8バイト)、MACアドレス(6バイト)から52バイトのパケットを作る
 */
public final byte[] buildPacket(String macAddr, String deviceID, byte[] bCmd) {
    // Layout: device ID at 0–5, command ID at 6–13, MAC at 14–19, and bytes 20–51 left zero.
    // Callers treat any length other than 52 as failure.
    byte[] message = new byte[52];
          byte[] deviceIDBytes;
          int offset;

          try {
              // getBytes uses the default charset and must yield exactly six bytes, for example
              // six ASCII characters. A null ID throws, which is caught below and returns an empty
              // array.
              deviceIDBytes = deviceID.getBytes();

              if (deviceIDBytes == null || deviceIDBytes.length != 6) {
                  return new byte[0];
              }
              offset = 0;
              System.arraycopy(deviceIDBytes, 0, message, offset + 0, deviceIDBytes.length);

              byte[] commandID = bCmd;
              if (commandID.length != 8) {
                  return new byte[0];
              }
              offset = 6;
              System.arraycopy(commandID, 0, message, offset + 0, commandID.length);

              byte[] deviceMacAddress;
              // macToBytes returns an empty array for any malformed MAC, which the length check
              // then rejects.
              deviceMacAddress = macToBytes(macAddr);
              if (deviceMacAddress.length != 6) {
                  return new byte[0];
              }
              offset += 8;
              System.arraycopy(deviceMacAddress, 0, message, offset + 0, deviceMacAddress.length);
          } catch (Exception e) {
              String str = e.getMessage();
              // Every failure path returns a zero-length array rather than throwing.
              return new byte[0];
          }

          return message;
 }

    /**
     * Returns either one 52-byte scan packet or an empty array, so callers that loop over the
     * result send nothing on failure.
     */
    public final byte[][] buildScanPackets(String macAddr, String deviceID){
        byte[] message = new byte[52];
        ArrayList<byte[]> packets = new ArrayList<byte[]>();
        // Starts as the zero-length array that the failure branch returns.
        byte[][] bytesArray = packets.toArray(new byte[packets.size()][]);


        try {
            byte[] buf = buildPacket(macAddr, deviceID, cmdScan);
            if (buf.length != 52) {
                message = new byte[0];
            } else {
                System.arraycopy(buf, 0, message, 0, buf.length);
            }
        } catch (Exception ex) {
            String str = ex.getMessage();
            message = new byte[0];
        }
        if (message.length == 0) {
            return bytesArray; // 失敗時は空の配列を返す
        } else {  // 正常
            packets.add(message);
            bytesArray = packets.toArray(new byte[packets.size()][]);
        }
            return bytesArray;
    }

    /**
     * Unlike buildScanPackets, this always adds the message, even when it is zero-length after a
     * failure.
     */
    public final byte[][] buildQueryPackets(String macAddr, String deviceID) {
        ArrayList<byte[]> packets = new ArrayList<byte[]>();
        byte[] message = new byte[52];

        try {
            byte[] buf = buildPacket(macAddr, deviceID, cmdQuery);
            if (buf.length != 52) {
                message = new byte[0];
            } else {
                System.arraycopy(buf, 0, message, 0, buf.length);
            }
        } catch (Exception ex) {
            String str = ex.getMessage();
            message = new byte[0];
        }
        packets.add(message);
        // Convert ArrayList to 2-d array
        return packets.toArray(new byte[packets.size()][]);
    }
    /**
     * Builds a single 148-byte packet: the 52-byte header, the IP at 52–55, the gateway at 56–59,
     * the DNS at 60–63, an automatic-address flag at 76–79 and zeros at 84–87. It returns an empty
     * array if any step fails.
     */
    public final byte[][] buildConfigPackets(
            String macAddr,
            String deviceID,
            String ipAddr,
            String gatewayAddr,
            String dnsAddr,
            boolean isAddressGiven
    ) {
        ArrayList<byte[]> packets = new ArrayList<byte[]>();
        byte[][] bytesArray = packets.toArray(new byte[packets.size()][]);
        // Bytes not written below, such as 64–75, stay zero.
        byte[] message = new byte[148];

        byte[] deviceAddress, gatewayAddress, dnsAddress;
        byte[] autoIp, fixedIp;

        try {
            byte[] buf = buildPacket(macAddr, deviceID, cmdConfig);
            if (buf.length != 52) {
                message = new byte[0];
            } else {
                System.arraycopy(buf, 0, message, 0, buf.length);

                // Each address must resolve to exactly four bytes. An IPv6 result is 16 bytes and
                // is rejected, and a failed resolution is 0 bytes and is also rejected.
                deviceAddress = resolveAddress(ipAddr);
                if (deviceAddress == null || deviceAddress.length != 4) {
                    message = new byte[0];
                } else {
                    // デバイスのIPアドレスを設定
                    System.arraycopy(deviceAddress, 0, message, 52, deviceAddress.length);

                    gatewayAddress = resolveAddress(gatewayAddr);
                    if (gatewayAddress == null || gatewayAddress.length != 4) {
                        message = new byte[0];
                    } else {
                        // ゲートウェイアドレスを設定
                        System.arraycopy(gatewayAddress, 0, message, 56, gatewayAddress.length);

                        dnsAddress = resolveAddress(dnsAddr);
                        if (dnsAddress == null || dnsAddress.length != 4) {
                            message = new byte[0];
                        } else {
                            System.arraycopy(dnsAddress, 0, message, 60, dnsAddress.length);

                            // auto ip
                            if (isAddressGiven) {
                                // isAddressGiven true writes 1 to byte 76. Otherwise the field
                                // stays all zeros.
                                autoIp = new byte[]{1, 0, 0, 0};
                            } else {
                                autoIp = new byte[]{0, 0, 0, 0};
                            }
                            // Always zero. The fixed-IP field carries no caller input.
                            fixedIp = new byte[]{0, 0, 0, 0};

                            System.arraycopy(autoIp, 0, message, 76, autoIp.length);
                            System.arraycopy(fixedIp, 0, message, 84, fixedIp.length);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            String str = ex.getMessage();
            message = new byte[0];
        }

        if (message.length == 0) {
            return bytesArray; // 失敗時は空の配列を返す
        } else {  // 正常
            packets.add(message);
            bytesArray = packets.toArray(new byte[packets.size()][]);
        }
        return bytesArray;
    }
    /**
     * Returns the raw address bytes, 4 for IPv4 and 16 for IPv6, or an empty array when resolution
     * throws. A non-literal string may trigger a name lookup.
     */
    public final byte[] resolveAddress(String ipAddr) {
        byte[] ipAddressBytes;
        try {
            InetAddress deviceAddress = InetAddress.getByName(ipAddr);
            ipAddressBytes = deviceAddress.getAddress();

        } catch (Exception e) {
            String str = e.getMessage();
            ipAddressBytes = new byte[0];
        }

        return ipAddressBytes;
    }

    /**
     * 入力されたMACアドレス(12桁、またはコロン区切りの17文字)を6バイトの配列に変換する
     */
    public final byte[] macToBytes(String macAddress) {
        String macHex;
        byte[] macArray;

        try {
            // The && binds tighter than ||, so this rejects null or any length other than 12 or
            // 17.
            if (macAddress == null || macAddress.length() != 12 && macAddress.length() != 17) {
                return new byte[0];
            } else {
                // コロン区切りを除去する
                macHex = macAddress.replace(":", "");
                // A 17-character string using a separator other than ':' still has 17 characters
                // here and is rejected.
                if (macHex.length() != 12) {
                    return new byte[0];
                }
                // コロン区切りを除去した文字列を6Byte (Hex)の配列として宣言する
                macArray = new byte[6];
                // 配列の各要素に値を入れていく (Hex→int)
                for (int ix = 0; ix < 6; ix++) {
                    int pos = ix * 2;
                    // Each pair of characters is parsed as hex. "0a" decodes to 10. A non-hex pair
                    // throws and the method returns an empty array.
                    macArray[ix] = (byte) (Integer.decode("0x" + macHex.substring(pos, pos + 2)) & 0x000000FF);
                }
                return macArray;
            }
        } catch (Exception e) {
            String str = e.getMessage();
            return new byte[0];
        }
    }

    /**
     * Fills the shared macAddress field from the current Wi-Fi connection, for SendTask to put
     * into its discovery message.
     */
    private void getMacAddress() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        final String macAddrWithColon = wifiInfo.getMacAddress();
        // Splitting on ':' with limit 0 drops trailing empty strings. Only a result of exactly six
        // parts is used.
        String[] macAddrHex = macAddrWithColon.split(":", 0);

        if (macAddrHex.length == 6) {
            int macAddr;
            for (int i = 0; i < 6; i++) {
                // Each part is parsed as hex and truncated to a byte. "3f" becomes 63. A non-hex
                // part throws, and nothing here catches it.
                macAddr = Integer.decode("0x" + macAddrHex[i]);
                macAddress[i] = (byte) (macAddr & 0x000000FF);
            }
        }
    }
}
