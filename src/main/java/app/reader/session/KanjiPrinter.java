/*
 * Implements the ReceiptPrinter session built when a UsbLink reports mode 2. The constructor maps
 * the requested encoding to 932, 65001 or 0 using the platform's Shift_JIS and UTF-8 alias sets,
 * copies state from the link, and sets geometry keyed on the link's model value. Style requests
 * become ESC-prefixed "|" sequences handed to printText, while raw writes, status probes and reads
 * use the link's settings object directly. getModel runs probeStatus and caches its byte in
 * lastStatus, which getHeight masks, so getHeight reports 0 until a successful getModel.
 */
package app.reader.session;

import errors.SnmpException;
import printer.escpos.EscPosCommands2;
import printer.escpos.PrintState;
import jpos.connection.JposException;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.Vector;

public final class KanjiPrinter extends ReceiptPrinter {
    public String encodingName = "";
    /**
     * Built once per class load and shared by all instances. The constructor scans it for the
     * Shift_JIS and UTF-8 entries.
     */
    public static SortedMap charsets = Charset.availableCharsets();
    public ArrayList shiftJisAliases = new ArrayList();
    public ArrayList utf8Aliases = new ArrayList();
    public int lastStatus = 0;

    public KanjiPrinter(String encoding, UsbLink link) {
        boolean foundShiftJis = false;
        boolean foundUtf8 = false;
        Iterator it = charsets.values().iterator();
        // For each of the two target charsets, the first entry whose lowercased name matches has
        // its lowercased name and aliases collected. This lets the encoding test below compare
        // case-insensitively.
        while (it.hasNext()) {
            Charset charset = (Charset) it.next();
            if (!foundShiftJis && charset.name().toLowerCase().equals("shift_jis")) {
                this.shiftJisAliases.add(charset.name().toLowerCase());
                Object[] temp = charset.aliases().toArray();
                for (Object add : temp) {
                    this.shiftJisAliases.add(((String) add).toLowerCase());
                }
                foundShiftJis = true;
            } else if (!foundUtf8 && charset.name().toLowerCase().equals("utf-8")) {
                this.utf8Aliases.add(charset.name().toLowerCase());
                Object[] temp2 = charset.aliases().toArray();
                for (Object add2 : temp2) {
                    this.utf8Aliases.add(((String) add2).toLowerCase());
                }
                foundUtf8 = true;
            }
        }
        if (!"".equals(encoding)) {
            this.fontFamily = encoding;
            this.encodingName = encoding;
            // 932 is chosen when the encoding matches a Shift_JIS alias and 65001 when it matches
            // a UTF-8 alias, otherwise 0. Example: "UTF-8" lowercases to "utf-8", which is in
            // utf8Aliases, so the value is 65001.
            if (this.shiftJisAliases.contains(encoding.toLowerCase())) {
                this.leftMargin = 932;
            } else if (this.utf8Aliases.contains(this.fontFamily.toLowerCase())) {
                this.leftMargin = 65001;
            } else {
                this.leftMargin = 0;
            }
        } else {
            // An empty encoding falls back to the JVM's file.encoding property, and leftMargin is
            // left at 0.
            String property = System.getProperty("file.encoding");
            this.fontFamily = property;
            this.encodingName = property;
            this.leftMargin = 0;
        }
        this.settings = link.settings;
        this.charSpacing = link.model;
        this.lineSeparator = link.usbTimeout;
        resetDefaults();
        this.stream = new EscPosCommands2();
        this.printerInfo = new PrintState((EscPosCommands2) this.stream);
        this.timeoutMs = 8000;
        this.fontSize = 12;
        this.lineWidth = 24;
        this.recLineSpacing = 34;
        this.widthList = "12,9,8";
        this.heightList = "24,24,16";
        this.statusText = "34,34,18";
        this.paperWidth = 938;
        this.verbose = false;
        this.graphicsMode = false;
        this.storageMode = 1;
        this.bufferSize = 256 * 1024;
        this.bitmapMode = 0;
        String graphicsWidth;
        // The link's model value, copied into charSpacing above, picks leftOffset, the "a,b,c"
        // list stored in textData, and autoFeed. 11003 gives 832, 11001 and 12001 give 384, and
        // 12002 and any unknown value give 576. Only 11003, 12001 and 12002 set autoFeed.
        switch (this.charSpacing) {
            case 11001:
                this.leftOffset = 384;
                graphicsWidth = "32,42,48";
                this.autoFeed = false;
                break;
            case 11003:
                this.leftOffset = 832;
                graphicsWidth = "69,92,104";
                this.autoFeed = true;
                break;
            case 12001:
                this.leftOffset = 384;
                graphicsWidth = "32,42,48";
                this.autoFeed = true;
                break;
            case 12002:
                this.leftOffset = 576;
                graphicsWidth = "48,64,72";
                this.autoFeed = true;
                break;
            default:
                this.leftOffset = 576;
                graphicsWidth = "48,64,72";
                this.autoFeed = false;
                break;
        }
        this.textData = graphicsWidth;
        this.printerInfo.setDensity(100);
        this.initialized = true;
        this.supportsRaster = false;
        this.capabilities = 2;
        this.cutSupported = true;
        this.rasterSupported = false;
        this.rotation = 3;
        this.printerInfo.scaleX = 203;
        this.printerInfo.scaleY = 203;
        this.printerInfo.widthMultiplier = 1;
        this.printerInfo.heightMultiplier = 1;
        // This replaces the rotation of 3 assigned a few lines above, so the final value comes
        // from scaleForDpi(34).
        this.rotation = ReceiptPrinter.scaleForDpi(this.recLineSpacing);
        this.scale = scaleFor(this.fontSize);
        // With the default model this is calcOffset(576, 24, 24, 34).
        calcOffset(this.leftOffset, this.lineWidth, this.lineWidth, this.recLineSpacing);
        this.lowDensity = true;
    }

    @Override
    public final int createFont(String name, int size, int flags, int direction) throws SnmpException {
        if (name == null) {
            return 1101;
        }
        // Size must be 0, 1 or 2. Flags pass when they are 0 or have at least one of the bits 1,
        // 2, 8, 16 or 128 set, so flags of 4 are rejected while 5 passes.
        if (!(size == 0 || 1 == size || 2 == size)) {
            return 1101;
        }
        if (!(flags == 0 || 1 == (flags & 1) || 2 == (flags & 2) || 8 == (flags & 8) || 16 == (flags & 16) || 128 == (flags & 128))) {
            return 1101;
        }
        // Direction must fit in one byte with each nibble at most 7.
        if (255 < direction || 112 < (240 & direction) || 7 < (15 & direction)) {
            return 1101;
        }
        String escStr = new String("");
        if (1 == size) {
            escStr = escStr + '\u001b' + "|cA";
        } else if (2 == size) {
            escStr = escStr + '\u001b' + "|rA";
        }
        // Bit 1 takes priority over bit 2. With neither set, the "|1fT" sequence is still emitted.
        if (1 == (flags & 1)) {
            escStr = escStr + '\u001b' + "|2fT";
        } else if (2 == (flags & 2)) {
            escStr = escStr + '\u001b' + "|3fT";
        } else {
            escStr = escStr + '\u001b' + "|1fT";
        }
        if (8 == (flags & 8)) {
            escStr = escStr + '\u001b' + "|bC";
        }
        if (16 == (flags & 16)) {
            escStr = escStr + '\u001b' + "|rvC";
        }
        if (128 == (flags & 128)) {
            escStr = escStr + '\u001b' + "|uC";
        }
        // Each nibble plus one gives a multiplier, emitted only when above 1. Example: direction
        // 0x12 gives mHeight 2 and wHeight 3, appending ESC "|2hC" and ESC "|3vC".
        int mHeight = 1 + (240 & direction) / 16;
        int wHeight = 1 + (15 & direction);
        if (mHeight > 1) {
            escStr = escStr + '\u001b' + String.format("|%dhC", new Object[]{Integer.valueOf(mHeight)});
        }
        if (wHeight > 1) {
            escStr = escStr + '\u001b' + String.format("|%dvC", new Object[]{Integer.valueOf(wHeight)});
        }
        // The name is printed as text after all the style sequences, so those sequences apply to
        // it.
        printText(escStr + name);
        return 0;
    }

    @Override
    public final int writeRaw(byte[] data) throws SnmpException {
        if (data != null) {
            try {
                sendData(data);
                return 0;
            } catch (JposException e) {
                // 1009 becomes 108, 1010 becomes 112 and anything else 111. These are codes that
                // CsjposPrinter.mapErrorCode knows how to translate.
                if (e.code == 1009) {
                    throw new SnmpException(108);
                } else if (e.code == 1010) {
                    throw new SnmpException(112);
                } else {
                    throw new SnmpException(111);
                }
            }
        } else {
            throw new SnmpException(1101);
        }
    }

    // Polls the real-time status (DLE EOT 5) until the same single-byte reply repeats.
    public final int probeStatus() throws Exception {
        int i;
        byte[] writeBuff = new byte[]{(byte) 16, (byte) 4, (byte) 5};
        // The first send is the three command bytes followed by eight zero bytes. Every later poll
        // sends only the three command bytes.
        byte[] partBuff = new byte[(writeBuff.length + 8)];
        System.arraycopy(writeBuff, 0, partBuff, 0, writeBuff.length);
        try {
            sendWithDelay(null, partBuff, false);
        } catch (SnmpException e) {
            throw new Exception("Send Error");
        }
        byte[] readBuff = new byte[64];
        int readLen = 0;
        byte lastReadCode = 0;
        int readSameCount = 0;
        for (int poll = 0; poll < 8; poll++) {
            try {
                sendWithDelay(null, writeBuff, false);
                long time = System.currentTimeMillis() + 2000;
                // The continue jumps to the loop condition, so the read is retried without pause
                // until data arrives or 2000 ms pass. detectMode sees every non-empty reply.
                do {
                    try {
                        readLen = this.settings.read(readBuff, readBuff.length);
                        if (readLen > 0) {
                            this.settings.detectMode(readBuff, readLen);
                            break;
                        }
                        continue;
                    } catch (JposException e) {
                        throw new Exception("Receive Error");
                    }
                } while (System.currentTimeMillis() < time);
                // A reply made of one byte repeated is collapsed to that single byte, so bursts of
                // the same status count as one answer.
                if (readLen > 1) {
                    i = 1;
                    while (i < readLen) {
                        if (readBuff[0] != readBuff[i]) {
                            break;
                        }
                        i++;
                    }
                    if (i == readLen) {
                        readLen = 1;
                    }
                }
                // The poll stops once the same single byte has been seen three times in a row; a
                // byte equal to the initial lastReadCode of 0 needs only two. A differing byte
                // resets the count and sets readLen to 0, so ending on it reports Timeout.
                if (readLen == 1) {
                    if (readBuff[0] == lastReadCode) {
                        readSameCount++;
                        if (readSameCount > 1) {
                            break;
                        }
                    } else {
                        readLen = 0;
                        readSameCount = 0;
                    }
                    lastReadCode = readBuff[0];
                } else {
                    lastReadCode = 0;
                    readSameCount = 0;
                }
            } catch (SnmpException e2) {
                throw new Exception("Send Error");
            }
        }
        if (readLen != 1) {
            throw new Exception("Timeout");
        }
        byte[] data = new byte[]{readBuff[0]};
        // The signed byte is widened to 0 to 255. When bit 0x10 or 0x20 is set, bit 0x80 is
        // cleared. Example: reply 0xB0 is 176, 176 & 48 is nonzero, so 48 is returned.
        if (data[0] < (byte) 0) {
            i = 256 + data[0];
        } else {
            i = data[0];
        }
        if ((i & 48) != 0) {
            i &= -129;
        }
        return i;
    }

    @Override
    public final byte[] readBytes(int timeout) throws SnmpException {
        byte[] CARD_BUFF = new byte[1024];
        byte[] mCardBuff = new byte[0];
        // A negative timeout throws with code 1101. A timeout of 0 still allows one read before
        // the deadline check stops the loop.
        if (timeout >= 0) {
            long time = System.currentTimeMillis() + ((long) timeout);
            int totalReadSize = 0;
            while (true) {
                try {
                    int readSize = this.settings.read(CARD_BUFF, 1024);
                    if (readSize > 0) {
                        totalReadSize += readSize;
                        byte[] addData = new byte[totalReadSize];
                        System.arraycopy(mCardBuff, 0, addData, 0, mCardBuff.length);
                        System.arraycopy(CARD_BUFF, 0, addData, mCardBuff.length, readSize);
                        mCardBuff = addData;
                    }
                    // Reading stops after a chunk shorter than the 1024-byte buffer, or after an
                    // empty read once some data has arrived. Example: reads of 1024 then 300
                    // return 1324 bytes. With no data the loop waits out the timeout and returns
                    // an empty array.
                    if ((readSize > 0 && readSize < 1024) || (readSize == 0 && totalReadSize > 0)) {
                        break;
                    }
                } catch (JposException e) {
                    // 1010 is not rethrown: the loop sleeps 5 ms and polls again until the
                    // deadline. 1009 and every other code throw 108 and 111.
                    if (e.code == 1009) {
                        throw new SnmpException(108);
                    } else if (e.code != 1010) {
                        throw new SnmpException(111);
                    }
                }
                try {
                    Thread.sleep(5);
                } catch (Exception e2) {
                }
                if (System.currentTimeMillis() >= time) {
                    break;
                }
            }
            return mCardBuff;
        }
        throw new SnmpException(1101);
    }

    @Override
    public final void disconnect() throws SnmpException {
        int i = 0;
        // Sends the stream's auto-status enable bytes as one buffer, or an empty buffer when none
        // are returned. CsjposPrinter calls this right after opening the link.
        byte[] buffer = this.stream.enableAutoStatus();
        Vector<byte[]> vec = new Vector();
        if (buffer != null) {
            vec.addElement(buffer);
            i = buffer.length;
        }
        byte[] buff = new byte[i];
        int dPos = 0;
        for (int k = 0; k < vec.size(); k++) {
            byte[] tmp = (byte[]) vec.elementAt(k);
            for (int j = 0; j < tmp.length; j++) {
                buff[dPos++] = tmp[j];
            }
        }
        sendWithDelay(null, buff, false);
    }

    @Override
    public final int readStatus() {
        // Always returns 0, so CsjposPrinter.closeConnection always clears its printer field for
        // this session.
        close();
        return 0;
    }

    @Override
    public final int getHeight() {
        // 176 is 0x80 | 0x20 | 0x10. lastStatus is updated only by a successful getModel, so a
        // failed probe leaves the previous status visible.
        return 176 & this.lastStatus;
    }

    @Override
    public final int getModel() {
        try {
            // Any exception from the probe, including Timeout, becomes 1104 and leaves lastStatus
            // unchanged.
            this.lastStatus = probeStatus();
            return 0;
        } catch (Exception e) {
            return 1104;
        }
    }

    @Override
    public final int getTextWidth(int level) throws SnmpException {
        // Levels outside 1 to 20 return 1101 without sending anything.
        if (level <= 0 || level > 20) {
            return 1101;
        }
        Vector<byte[]> vec = new Vector();
        int i = 3;
        // ESC J with a zero argument byte comes first. The barcode bytes follow it, and i tracks
        // the combined length for the copy.
        byte[] cmd0 = new byte[3];
        cmd0[0] = 27;
        cmd0[1] = 74;
        vec.addElement(cmd0);
        byte[] cmd = this.stream.printBarcodeData(level, this.storageMode);
        if (cmd != null) {
            vec.addElement(cmd);
            i += cmd.length;
        }
        // In buffering mode the combined bytes join queuedCommands along with an addDelay(7, 1)
        // entry instead of being sent. Both branches build the same byte sequence.
        if (this.buffering) {
            byte[] buff = new byte[i];
            int dPos = 0;
            for (int k = 0; k < vec.size(); k++) {
                byte[] tmp = (byte[]) vec.elementAt(k);
                for (int j = 0; j < tmp.length; j++) {
                    buff[dPos++] = tmp[j];
                }
            }
            this.queuedCommands.add(buff);
            addDelay(7, 1);
        } else {
            byte[] buff2 = new byte[i];
            int dPos = 0;
            for (int k = 0; k < vec.size(); k++) {
                byte[] tmp = (byte[]) vec.elementAt(k);
                for (int j = 0; j < tmp.length; j++) {
                    buff2[dPos++] = tmp[j];
                }
            }
            sendBytes(null, buff2);
        }
        return 0;
    }

    @Override
    public final int getBarcodeWidth(int characterMode) throws SnmpException {
        if (characterMode < 0) {
            return 1101;
        }
        // Example: characterMode 3 prints ESC "|3uF".
        printText("\u001b" + String.format("|%duF", new Object[]{Integer.valueOf(characterMode)}));
        return 0;
    }

    @Override
    public final void writeTimeout(int value) {
        // CsjposPrinter sets this to 0 during connect, before any printing.
        this.forcedDelay = value;
    }
}
