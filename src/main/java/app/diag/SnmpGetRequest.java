/*
 * Builds an SNMPv1 GetRequest for one OID in BER encoding, sends it over UDP to port 161 of the
 * given host, and checks the single reply against the community, request id and OID that were
 * sent. run() assembles the message with the static helpers tlv, header, encodeInt, encodeOid and
 * toBytes, and joins the parts with flatten. It stores the raw reply in response and the value
 * element of the returned varbind in result. Exceptions during the run are logged rather than
 * thrown, so result stays null on a timeout or a mismatched reply and callers must check it after
 * run() returns.
 */
package app.diag;

import android.util.Log;

import app.common.util.log.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class SnmpGetRequest implements Runnable {
    /**
     * Inputs read by run(); community and oid must be non-empty, because toBytes and encodeOid
     * throw on null or empty text.
     */
    public String oid, host, community;
    /**
     * Reply bytes trimmed to the datagram length; set before any check, so it may hold a reply
     * that was later rejected.
     */
    public byte[] response;
    /**
     * Tag, length and content bytes of the returned value, or null when nothing arrived, a check
     * failed or the run threw.
     */
    public byte[] result;
    /**
     * Receive timeout for the socket; 0 means wait without limit, as with
     * DatagramSocket.setSoTimeout.
     */
    public int timeoutMs;
    /**
     * Supplies the request id through its id field, which run() reads both to build the request
     * and to check the reply.
     */
    public SnmpClient config = null;

    public SnmpGetRequest(SnmpClient config, String host, String community, String oid, int timeoutMs, byte ignored) {
        this.config = config;
        this.response = null;
        this.result = null;

        this.host = host;
        this.community = community;
        this.oid = oid;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public final void run() {
        try {
            String community = this.community;
            int id = this.config.id;
            String oid = this.oid;
            byte[] snmps;
            List<byte[]> bytes = new ArrayList<byte[]>();
            DatagramSocket socket = null;
            // The message is built from the innermost element outwards.
            bytes.add(0, tlv((byte)0x05, null));
            bytes.add(0, tlv((byte)0x06, encodeOid(oid)));
            // Each header is added at index 0 while the list holds only the parts it encloses, so
            // encodedLength gives exactly its content size; here OID and NULL become one varbind
            // SEQUENCE, and the next header wraps that in the varbind list.
            bytes.add(0, header((byte)0x30, encodedLength(bytes)));
            bytes.add(0, header((byte)0x30, encodedLength(bytes)));
            // Error-index and then error-status, both 0; prepending puts the request id from the
            // following step in front of them.
            bytes.add(0, tlv((byte)0x02, encodeInt(0)));
            bytes.add(0, tlv((byte)0x02, encodeInt(0)));
            bytes.add(0, tlv((byte)0x02, encodeInt(id)));
            // 0xA0 is the GetRequest-PDU tag; its length covers request id, error status, error
            // index and the varbind list.
            bytes.add(0, header((byte)0xA0, encodedLength(bytes)));
            bytes.add(0, tlv((byte)0x04, toBytes(community)));
            // Version 0 marks SNMPv1; the outer SEQUENCE then wraps version, community and PDU.
            // Any part over 255 bytes makes header or tlv throw before anything is sent.
            bytes.add(0, tlv((byte)0x02, encodeInt(0)));
            bytes.add(0, header((byte)0x30, encodedLength(bytes)));
            snmps = flatten(bytes);

            try {
                // Created unbound so the reuse option can be set first; the first send binds it to
                // an ephemeral local port.
                socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                socket.setSoTimeout(this.timeoutMs);

                // 161 is the standard SNMP agent port.
                InetSocketAddress name = new InetSocketAddress(this.host, 161);
                DatagramPacket snmpPacket =  new DatagramPacket(snmps, snmps.length, name);
                // A reply longer than 2048 bytes is cut to the buffer size by the datagram API.
                byte[] receiveBuffer = new byte[2048];
                DatagramPacket receivedPacket = new DatagramPacket(receiveBuffer, 2048);
                int attempts = 1;

                // attempts starts at 1, so the request goes out once and nothing is resent after a
                // timeout.
                while (attempts-- > 0) {
                    socket.send(snmpPacket);
                }

                // Blocks up to timeoutMs; on timeout a SocketTimeoutException ends the run through
                // the outer catch, leaving response and result null.
                socket.receive(receivedPacket);
                int len = receivedPacket.getLength();
                if (len > 0) {
                    byte[] dataPacket = new byte[len];
                    System.arraycopy(receiveBuffer, 0, dataPacket, 0, len);
                    this.response = dataPacket;
                    byte[] packet = this.response;
                    String expectedCommunity = this.community;
                    int expectedId = this.config.id;
                    String expectedOid = this.oid;

                    if (packet == null || expectedCommunity == null || expectedOid == null) {
                        throw new IllegalArgumentException("Illegal Argument, Argument is null.");
                    } else if (packet[0] != 0x30 || packet[1] != packet.length - 2) {
                        throw new IllegalArgumentException("Illegal Argument, Packet is not SNMP.");
                    } else {
                        byte[] communityBytes = SnmpGetRequest.toBytes(expectedCommunity);
                        byte[] idBytes = SnmpGetRequest.encodeInt(expectedId);
                        byte[] oidBytes = SnmpGetRequest.encodeOid(expectedOid);
                        // A lower bound on the size of a reply carrying these fields, checked
                        // before the fixed-offset reads that follow.
                        if (packet.length < communityBytes.length + 23 + idBytes.length + oidBytes.length) {
                            throw new IllegalArgumentException("Illegal Argument, Packet length is insufficient.");
                        } else if (!SnmpClient.matchPrefix(packet, 7, communityBytes, communityBytes.length)) {
                            throw new IllegalArgumentException("Illegal Argument, Community does not match.");
                        } else {
                            // length byte of the Request-ID
                            int pos = packet[6] + 2 + 2 + 6;
                            // pos is the community length plus 10: for "public" (6 bytes) the
                            // community ends at 12, the PDU header takes 13-14, the request-id tag
                            // sits at 15 and its length byte at 16, so the id value starts at pos
                            // + 1.
                            if (!SnmpClient.matchPrefix(packet, pos + 1, idBytes, idBytes.length)) {
                                throw new IllegalArgumentException("Illegal Argument, Request-ID does not match.");
                            } else {
                                // Each step moves from one element's length byte past its value
                                // and the next tag onto the next length byte, so after the skips
                                // below pos sits on the OID's length byte and pos + 1 starts the
                                // OID value.
                                pos += packet[pos] + 2; // Request-ID
                                pos += packet[pos] + 2; // Error-Status
                                pos += packet[pos] + 2; // Error-Index
                                pos += 2; // VarBind list header
                                pos += 2; // VarBind header
                                if (!SnmpClient.matchPrefix(packet, pos + 1, oidBytes, oidBytes.length)) {
                                    throw new IllegalArgumentException("Illegal Argument, Object-ID(OID) does not match.");
                                } else {
                                    // From the OID length byte this lands on the value's tag, and
                                    // the value is copied with its tag and length byte, e.g. an
                                    // INTEGER 5 in the reply gives result 02 01 05.
                                    pos += packet[pos] + 1; // Value
                                    if (pos > 0) {
                                        this.result = new byte[packet[pos + 1] + 2];
                                        // System.arraycopy checks bounds before copying, so a
                                        // value length running past the packet leaves result
                                        // allocated but all zero.
                                        try {
                                            System.arraycopy(packet, pos, this.result, 0, this.result.length);
                                            new StringBuilder("snmpGetRequest() result:").append(this.result.length)
                                                    .append("[bytes]");
                                        } catch (IndexOutOfBoundsException e) {
                                            Log.e("SNMP", e.getMessage());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // Wrapped so the outer catch logs it; the finally block closes the socket before
                // that.
                throw new IOException(e);
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        } catch (Exception e) {
            // Validation failures and I/O errors both end here, so they are logged instead of
            // propagating to the thread running this.
            Logger.error(e, new StringBuilder("GetRequestRunnable Error :"), "SNMP");
        }
    }

    /**
     * Encodes a dotted OID as BER content bytes: the first two arcs as 40 * first + second in one
     * byte, each later arc in base-128 groups with the high bit set on all but the last group;
     * e.g. "1.3.6.1.2.1.1.1.0" gives 2B 06 01 02 01 01 01 00. A leading dot is dropped; fewer than
     * two arcs or a non-numeric arc throws.
     */
    public static byte[] encodeOid(String oid) {
        byte[] encoded;
        if (oid == null || oid.isEmpty()) {
            throw new IllegalArgumentException("Illegal Argument, Argument is empty.");
        }
        if (oid.startsWith(".")) {
            oid = oid.substring(1);
        }
        // Pattern.quote is needed because split takes a regex, and a bare dot would match every
        // character.
        String[] parts = oid.split(Pattern.quote("."));
        if (parts.length < 2) {
            throw new IllegalArgumentException("Illegal Argument, Argument is out of range.");
        }
        long[] values = new long[parts.length];
        for (int i = 0; i < parts.length; ) {
            try {
                values[i] = Long.parseLong(parts[i]);
                i++;
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Illegal Argument, Argument is out of range.");
            }
        }
        ArrayList<Byte> list = new ArrayList<Byte>();
        if (values.length > 1) {
            // The first two arcs share one byte.
            list.add(Byte.valueOf((byte)(int)(values[0] * 40L + values[1])));
            for (int j = 2; j < values.length; j++) {
                // Base-128 groups, leading empty groups skipped.
                int mask = 15;
                int shift;
                for (shift = 28; shift > 0 && (values[j] >> shift & mask) == 0L; shift -= 7, mask = 127) {}
                for (; shift >= 0; shift -= 7) {
                    // For arc 300 the skip stops at shift 7, giving 82 and then 2C.
                    list.add(Byte.valueOf((byte)(int)((values[j] >> shift & mask) | ((shift > 0) ? 128 : 0))));
                    mask = 127;
                }
            }
        }
        encoded = new byte[list.size()];
        int index = 0;
        for (Byte value : list) {
            encoded[index] = value.byteValue();
            index++;
        }
        return encoded;
    }

    /**
     * Builds a two-byte tag and length header for a constructed element whose content is added
     * separately; the length is one byte, so only 0 to 255 is accepted.
     */
    public static byte[] header(byte tag, int length) {
        if (length < 0 || 255 < length) {
            throw new IllegalArgumentException("Illegal Argument, Length is out of range.");
        }
        return new byte[]{tag, (byte)length};
    }

    /**
     * Builds tag, one length byte and the value; a null value gives an empty element such as the
     * NULL 05 00 used as the varbind value.
     */
    public static byte[] tlv(byte tag, byte[] value) {
        int length;
        if (value != null) {
            length = value.length;
        } else {
            length = 0;
        }
        if (length < 0 || 255 < length) {
            throw new IllegalArgumentException("Illegal Argument, Length is out of range.");
        }
        byte[] encoded = new byte[length + 2];
        encoded[0] = tag;
        encoded[1] = (byte)length;
        if (length > 0) {
            try {
                System.arraycopy(value, 0, encoded, 2, value.length);
            } catch (IndexOutOfBoundsException indexOutOfBoundsException) {
                Log.e("SNMP", indexOutOfBoundsException.getMessage());
            }
        }
        return encoded;
    }

    /**
     * Gives the shortest big-endian two's-complement form that BER INTEGER content needs: a byte
     * is added while the remaining value lies outside -128..127, so 0 gives 00, 200 gives 00 C8
     * (the 00 keeps it positive) and -1 gives FF.
     */
    public static byte[] encodeInt(int value) {
        int count = 1;
        for (int rest = value; (rest & 0xFFFFFF80) != 0 && (rest | 0x7F) != -1; rest >>= 8) {
            count++;
        }
        byte[] encoded = new byte[count];
        for (int j = 0; j < count; j++) {
            encoded[count - 1 - j] = (byte)value;
            value >>= 8;
        }
        return encoded;
    }

    /**
     * Concatenates the parts in list order into one array; returns null for a null or empty list,
     * which encodedLength turns into 0.
     */
    public static byte[] flatten(List<byte[]> parts) {
        if (parts == null || parts.isEmpty())
            return null;
        byte[][] arrays = (byte[][])parts.toArray(new byte[parts.size()][]);
        ArrayList<Byte> list = new ArrayList<Byte>();
        for (byte[] array : arrays) {
            for (byte b : array)
                list.add(Byte.valueOf(b));
        }
        byte[] joined = new byte[list.size()];
        for (int i = 0; i < list.size(); i++)
            joined[i] = ((Byte)list.get(i)).byteValue();
        return joined;
    }

    /**
     * Total byte count of all parts, used by run() as the content length of each header.
     */
    public static int encodedLength(List<byte[]> parts) {
        byte[] joined = flatten(parts);
        return (joined == null) ? 0 : joined.length;
    }

    /**
     * Converts with the platform default charset; null or empty text throws, so an empty community
     * cannot be sent.
     */
    public static byte[] toBytes(String text) {
        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException("Illegal Argument, Argument is empty.");
        }
        return text.getBytes();
    }
}
