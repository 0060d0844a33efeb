/*
 * Sets up a receipt-printer session from a charset name and a USB link, then carries out the base
 * class's output, read and status operations. The constructor picks a code-page value from charset
 * aliases and copies settings from the link. It then creates an EscPosCommands stream and a
 * PrintState, and fills capability fields from two tables keyed on the model id before computing
 * scale and offsets. The output methods join byte fragments into one array and send it at once, or
 * queue it while buffering is set. Reads poll the link's settings object until a deadline.
 * getModel fills statusFlags through queryStatus, and getHeight masks those flags, so getHeight
 * reflects only the last successful getModel.
 */
package app.reader.session;

import jpos.connection.JposException;
import errors.SnmpException;
import printer.escpos.EscPosCommands;
import printer.escpos.PrintState;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.SortedMap;
import java.util.Vector;

public final class CardSession extends ReceiptPrinter {
    /**
     * A static map shared by every instance, read once per constructor; Charset.availableCharsets
     * returns it sorted by canonical name, so the alias scan visits charsets in name order.
     */
    public static SortedMap availableCharsets = Charset.availableCharsets();
    public String charsetName = "";
    /**
     * Lower-cased aliases filled in the constructor and read there only, to choose the leftMargin
     * value; paired with codePage65001Aliases below.
     */
    public ArrayList codePage932Aliases = new ArrayList<>();
    public ArrayList codePage65001Aliases = new ArrayList<>();
    /**
     * Bit set written by getModel: 2, 16, 32 and 128 from the first and second status bytes, or 4
     * and 1 from the third; getHeight exposes only 16, 32 and 128.
     */
    public int statusFlags = 0;
    /**
     * Appended to the disconnect payload only when mode is above 0; starts as an empty array.
     */
    public byte[] pendingBytes = {};
    /**
     * Per-model value from 0 to 3 set by the constructor switch; disconnect uses mode > 0 to
     * decide whether pendingBytes is sent.
     */
    public int mode = 0;
    public boolean cutterEnabled;
    public boolean drawerEnabled;
    public int statusMode;
    public boolean opened;

    /**
     * The order of work is fixed: aliases are collected before the charset name is looked up, link
     * values are copied before the model switch reads charSpacing, and printerInfo must exist
     * before setDensity and the scale assignments use it.
     */
    public CardSession(String charsetName, UsbLink usbLink) {
        // Collect the aliases of the two charsets that map to a code page.
        boolean found932 = false;
        // Each flag limits its alias list to the aliases of a single charset, the first match in
        // map order; later matches are skipped.
        boolean found65001 = false;
        for (Charset charset : (Collection<Charset>) availableCharsets.values()) {
            if (!found932 && charset.name().toLowerCase().equals("")) {
                for (String alias : charset.aliases()) {
                    this.codePage932Aliases.add(alias.toLowerCase());
                }
                found932 = true;
                // A charset that passed the first test is not also tested against the second list.
                continue;
            }
            if (!found65001 && charset.name().toLowerCase().equals("")) {
                for (String alias : charset.aliases()) {
                    this.codePage65001Aliases.add(alias.toLowerCase());
                }
                found65001 = true;
            }
        }
        // A given name sets leftMargin to 932 if it is in the first alias list, 65001 if it is in
        // the second, and 0 otherwise; both sides are lower-cased, so a name differing only in
        // case still matches.
        if (charsetName != "") {
            this.charsetName = charsetName;
            this.fontFamily = charsetName;
            if (this.codePage932Aliases.contains(charsetName.toLowerCase())) {
                this.leftMargin = 932;
            } else if (!this.codePage65001Aliases.contains(this.fontFamily.toLowerCase())) {
                this.leftMargin = 0;
            } else {
                this.leftMargin = 65001;
            }
        } else {
            // With no name, the system property supplies both fields and leftMargin is 0 without
            // an alias lookup.
            this.fontFamily = this.charsetName = System.getProperty("");
            this.leftMargin = 0;
        }
        this.settings = usbLink.settings;
        // charSpacing holds the link's model id, and both switches below key on it through the
        // local model.
        this.charSpacing = usbLink.model;
        this.lineSeparator = usbLink.usbTimeout;
        resetDefaults();
        EscPosCommands commands = new EscPosCommands();
        this.stream = commands;
        PrintState state = new PrintState(commands);
        this.printerInfo = state;
        // fontSize 12 is later passed to scaleFor to compute scale.
        this.timeoutMs = 8000L;
        this.fontSize = 12;
        int model = this.charSpacing;
        // Printer capabilities per model id.
        switch (model) {
            case 1001:
            case 1002:
            case 1003:
            case 1004:
                this.widthList = "";
                this.heightList = "";
                this.lineWidth = 24;
                this.recLineSpacing = 34;
                this.statusText = "";
                this.paperWidth = 1662;
                this.leftOffset = 576;
                this.textData = "";
                this.autoFeed = true;
                this.cutterEnabled = true;
                this.drawerEnabled = false;
                this.storageMode = 2;
                this.bufferSize = 393216;
                this.statusMode = 1;
                this.mode = 1;
                break;
            case 2001:
            case 2002:
            case 2003:
            case 2004:
            case 2005:
            case 2006:
            case 2007:
                this.widthList = "";
                this.heightList = "";
                this.lineWidth = 24;
                this.recLineSpacing = 34;
                this.statusText = "";
                this.paperWidth = 1662;
                this.leftOffset = 576;
                this.textData = "";
                this.autoFeed = true;
                this.cutterEnabled = true;
                this.drawerEnabled = false;
                this.storageMode = 2;
                this.bufferSize = 393216;
                this.statusMode = 1;
                this.mode = 2;
                break;
            case 3001:
                this.lineWidth = 24;
                this.recLineSpacing = 34;
                this.statusText = "";
                this.widthList = "";
                this.heightList = "";
                this.leftOffset = 384;
                this.textData = "";
                this.paperWidth = 938;
                this.autoFeed = false;
                this.cutterEnabled = false;
                this.drawerEnabled = false;
                this.storageMode = 1;
                this.bufferSize = 262144;
                this.statusMode = 0;
                this.mode = 0;
                break;
            case 3501:
                this.lineWidth = 24;
                this.recLineSpacing = 34;
                this.statusText = "";
                this.widthList = "";
                this.heightList = "";
                this.leftOffset = 576;
                this.textData = "";
                this.paperWidth = 938;
                this.autoFeed = false;
                this.cutterEnabled = false;
                this.drawerEnabled = false;
                this.storageMode = 1;
                this.bufferSize = 262144;
                this.statusMode = 0;
                this.mode = 0;
                // 3501 and 3601 set settings.open, which readStatus and getModel check later;
                // whatever state the link object already had is kept for other models.
                this.settings.open = true;
                break;
            case 3601:
                this.lineWidth = 24;
                this.recLineSpacing = 34;
                this.statusText = "";
                this.widthList = "";
                this.heightList = "";
                this.leftOffset = 576;
                this.textData = "";
                this.paperWidth = 1662;
                this.autoFeed = true;
                this.cutterEnabled = false;
                this.drawerEnabled = false;
                this.storageMode = 1;
                this.bufferSize = 262144;
                this.statusMode = 0;
                this.mode = 1;
                this.settings.open = true;
                break;
            case 4001:
            case 4002:
                // 4001 and 4002 share every field except leftOffset, 576 versus 832.
                if (model == 4001) {
                    this.leftOffset = 576;
                    this.textData = "";
                } else {
                    this.leftOffset = 832;
                    this.textData = "";
                }
                this.lineWidth = 24;
                this.recLineSpacing = 34;
                this.statusText = "";
                this.widthList = "";
                this.heightList = "";
                this.paperWidth = 1662;
                this.autoFeed = false;
                this.cutterEnabled = false;
                this.drawerEnabled = false;
                this.storageMode = 2;
                this.bufferSize = 393216;
                this.statusMode = 0;
                this.mode = 0;
                break;
            case 4003:
                this.widthList = "";
                this.heightList = "";
                this.lineWidth = 24;
                this.recLineSpacing = 34;
                this.statusText = "";
                this.paperWidth = 1662;
                this.leftOffset = 832;
                this.textData = "";
                this.autoFeed = true;
                this.cutterEnabled = true;
                this.drawerEnabled = false;
                this.storageMode = 2;
                this.bufferSize = 393216;
                this.statusMode = 1;
                this.mode = 2;
                break;
            case 5001:
            case 5002:
            case 5003:
            case 5004:
            case 6001:
            case 6101:
            case 6102:
            case 6103:
            case 6104:
            case 6105:
            case 6106:
                if (model == 6001) {
                    this.leftOffset = 432;
                    this.textData = "";
                } else {
                    this.leftOffset = 576;
                    this.textData = "";
                }
                this.widthList = "";
                this.heightList = "";
                this.lineWidth = 24;
                this.recLineSpacing = 34;
                this.statusText = "";
                this.paperWidth = 1662;
                this.autoFeed = true;
                this.cutterEnabled = true;
                this.drawerEnabled = true;
                this.storageMode = 2;
                this.bufferSize = 393216;
                this.statusMode = 1;
                this.mode = 3;
                break;
            default:
                this.lineWidth = 24;
                this.recLineSpacing = 34;
                this.statusText = "";
                this.widthList = "";
                this.heightList = "";
                this.leftOffset = 576;
                this.textData = "";
                this.paperWidth = 938;
                this.autoFeed = false;
                this.cutterEnabled = false;
                this.drawerEnabled = false;
                this.storageMode = 1;
                this.bufferSize = 262144;
                this.statusMode = 0;
                this.mode = 0;
                break;
        }
        // Interval per model id.
        int interval;
        // A second table gives the density passed to setDensity. For example, 2005 gets 300 and
        // 6001 gets 250, while 3001, 3501, 3601 and unknown ids fall to 100.
        switch (model) {
            case 1001:
            case 1002:
            case 1003:
            case 1004:
            case 2001:
            case 2002:
                interval = 250;
                break;
            case 2003:
            case 2004:
            case 2005:
                interval = 300;
                break;
            case 2006:
            case 2007:
                interval = 400;
                break;
            case 4001:
            case 4002:
            case 4003:
                interval = 200;
                break;
            case 5001:
            case 5002:
            case 5003:
            case 5004:
            case 6101:
            case 6102:
            case 6103:
                interval = 300;
                break;
            case 6104:
            case 6105:
            case 6106:
                interval = 400;
                break;
            case 6001:
                interval = 250;
                break;
            default:
                interval = 100;
                break;
        }
        // state is the same object stored in printerInfo, so the density set here belongs to this
        // session's PrintState.
        state.setDensity(interval);
        this.initialized = true;
        this.supportsRaster = false;
        this.capabilities = 2;
        this.cutSupported = true;
        this.rasterSupported = false;
        this.rotation = 3;
        PrintState printState = this.printerInfo;
        // Both axes are set to 203 with unit multipliers, whatever the model.
        printState.scaleX = 203;
        printState.scaleY = 203;
        printState.widthMultiplier = 1;
        printState.heightMultiplier = 1;
        // Every switch branch sets recLineSpacing to 34, so scaleForDpi always receives 34 here.
        this.rotation = ReceiptPrinter.scaleForDpi(this.recLineSpacing);
        this.scale = scaleFor(this.fontSize);
        int width = this.leftOffset;
        int height = this.lineWidth;
        // lineWidth is passed as both the second and third arguments; for model 4002 the call is
        // calcOffset(832, 24, 24, 34).
        calcOffset(width, height, height, this.recLineSpacing);
        this.opened = false;
    }

    /**
     * Joins the auto-status bytes from the stream with pendingBytes (for models with mode > 0) and
     * sends them in one sendWithDelay call. For example, three status bytes and a two-byte pending
     * array give a five-byte payload; with neither present an empty array is sent.
     */
    @Override
    public final void disconnect() throws SnmpException {
        Vector vector = new Vector();
        byte[] enableAutoStatus = this.stream.enableAutoStatus();
        int totalLength;
        if (enableAutoStatus != null) {
            vector.addElement(enableAutoStatus);
            totalLength = enableAutoStatus.length + 0;
        } else {
            totalLength = 0;
        }
        if (this.mode > 0 && this.pendingBytes != null) {
            vector.addElement(this.pendingBytes);
            totalLength += this.pendingBytes.length;
        }
        // The length is summed before copying, so the copy loop fills the array exactly with no
        // resizing.
        byte[] data = new byte[totalLength];
        int offset = 0;
        int index = 0;
        while (true) {
            if (index >= vector.size()) {
                break;
            }
            byte[] part = (byte[]) vector.elementAt(index);
            int partIndex = 0;
            while (partIndex < part.length) {
                data[offset] = part[partIndex];
                partIndex++;
                offset++;
            }
            index++;
        }
        sendWithDelay(null, data, false);
    }

    /**
     * Accepts count from 1 to 20 and returns 1101 otherwise. It builds bytes 27, 74 and a zero
     * third byte, followed by the stream's barcode bytes for count and storageMode. Example: with
     * 10 barcode bytes, length is 13. The result is queued with addDelay(7, 1) while buffering, or
     * sent at once otherwise; both paths return 0.
     */
    @Override
    public final int getTextWidth(int count) throws SnmpException {
        if (1 > count || 20 < count) {
            return 1101;
        }
        Vector vector = new Vector();
        // feedCommand[2] is never assigned, so it keeps Java's default of 0.
        byte[] feedCommand = new byte[3];
        feedCommand[0] = 27;
        feedCommand[1] = 74;
        vector.addElement(feedCommand);
        byte[] printBarcodeData = this.stream.printBarcodeData(count, this.storageMode);
        int length = 3;
        if (printBarcodeData != null) {
            vector.addElement(printBarcodeData);
            length = 3 + printBarcodeData.length;
        }
        int index = 0;
        if (this.buffering) {
            Vector queued = this.queuedCommands;
            byte[] data = new byte[length];
            int partIndex = 0;
            int offset = 0;
            while (true) {
                if (partIndex >= vector.size()) {
                    break;
                }
                byte[] part = (byte[]) vector.elementAt(partIndex);
                int byteIndex = 0;
                while (byteIndex < part.length) {
                    data[offset] = part[byteIndex];
                    byteIndex++;
                    offset++;
                }
                partIndex++;
            }
            queued.add(data);
            addDelay(7, 1);
        } else {
            byte[] data = new byte[length];
            int offset = 0;
            while (true) {
                if (index >= vector.size()) {
                    break;
                }
                byte[] part = (byte[]) vector.elementAt(index);
                int byteIndex = 0;
                while (byteIndex < part.length) {
                    data[offset] = part[byteIndex];
                    byteIndex++;
                    offset++;
                }
                index++;
            }
            sendBytes(null, data);
        }
        return 0;
    }

    /**
     * A null array throws SnmpException 1101, unlike the methods that return 1101. Link codes 1009
     * and 1010 become 108 and 112, and any other code becomes 111.
     */
    @Override
    public final int writeRaw(byte[] data) throws SnmpException {
        if (data != null) {
            try {
                sendData(data);
                return 0;
            } catch (JposException e) {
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

    /**
     * Makes up to five attempts to read one status byte. Each attempt sends the command and polls
     * a 64-byte buffer for up to 2 seconds. Any send or read failure becomes a plain Exception,
     * which getModel turns into 1104. An exception is also thrown if no byte has been accepted
     * after five attempts.
     */
    public final byte[] queryStatus(byte[] command) throws Exception {
        byte[] buffer = new byte[64];
        int count = 0;
        byte lastStatus = 0;
        for (int attempt = 0; attempt < 5; attempt++) {
            try {
                sendWithDelay(null, command, false);
            } catch (SnmpException e) {
                throw new Exception("");
            }
            long deadline = System.currentTimeMillis() + 2000L;
            do {
                try {
                    count = this.settings.read(buffer, 64);
                } catch (JposException e) {
                    throw new Exception("");
                }
                if (count > 0) {
                    // detectMode sees the raw reply before it is collapsed below.
                    this.settings.detectMode(buffer, count);
                    break;
                }
            } while (System.currentTimeMillis() < deadline);
            // A reply made of one repeated byte counts as a single status byte.
            if (count > 1) {
                int index;
                for (index = 1; index < count && buffer[0] == buffer[index]; index++) {
                }
                if (index == count) {
                    count = 1;
                }
            }
            if (count == 1) {
                // Accept the status once the same valid byte is read twice in a row.
                if ((buffer[0] & 147) == 18 && buffer[0] == lastStatus) {
                    break;
                }
                lastStatus = buffer[0];
                // Resetting count means a byte seen only on the final attempt still ends with
                // count 0 and an exception.
                count = 0;
            } else {
                // A timeout (count 0) or a mixed multi-byte reply clears lastStatus, so the two
                // matching bytes must come on consecutive attempts.
                lastStatus = 0;
            }
        }
        if (count != 1) {
            throw new Exception("");
        }
        return new byte[]{buffer[0]};
    }

    /**
     * A negative timeout throws 1101. Otherwise the method polls 1024-byte reads every 5 ms and
     * grows result by copying. It returns on a short read, on an empty read after data has
     * arrived, or at the deadline with whatever was collected, which may be empty. Example: reads
     * of 1024 then 300 bytes return 1324 bytes. With timeout 0 the do-while still polls once.
     */
    @Override
    public final byte[] readBytes(int timeout) throws SnmpException {
        byte[] buffer = new byte[1024];
        byte[] result = new byte[0];
        if (timeout >= 0) {
            long deadline = System.currentTimeMillis() + ((long) timeout);
            int total = 0;
            do {
                try {
                    int read = this.settings.read(buffer, 1024);
                    if (read > 0) {
                        total += read;
                        byte[] combined = new byte[total];
                        System.arraycopy(result, 0, combined, 0, result.length);
                        System.arraycopy(buffer, 0, combined, result.length, read);
                        result = combined;
                    }
                    // A read of exactly 1024 bytes may have more behind it, so only a shorter read
                    // ends the loop at once.
                    if (read > 0 && read < 1024) {
                        return result;
                    }
                    if (read == 0 && total > 0) {
                        return result;
                    }
                } catch (JposException e) {
                    if (e.code == 1009) {
                        throw new SnmpException(108);
                    } else if (e.code != 1010) {
                        throw new SnmpException(111);
                    }
                }
                try {
                    Thread.sleep(5);
                } catch (Exception ignored) {
                }
            } while (System.currentTimeMillis() < deadline);
            return result;
        }
        throw new SnmpException(1101);
    }

    @Override
    public final int readStatus() {
        // Among the shown model settings, only 3501 has settings.open set and autoFeed false. The
        // result of getModel is discarded, and close() runs and 0 is returned either way.
        if (this.settings.open && !this.autoFeed) {
            getModel();
        }
        close();
        return 0;
    }

    /**
     * Validates every argument before building anything and returns 1101 on the first failure. A
     * nonzero attributes value passes if any of bits 1, 2, 8, 16 or 128 is set, so 4 is rejected
     * and 5 is accepted. size is split into a high nibble, which may be at most 0x70, and a low
     * nibble, which may be at most 7.
     */
    @Override
    public final int createFont(String text, int style, int attributes, int size) {
        try {
            if (text == null) {
                return 1101;
            }
            if (style != 0 && 1 != style && 2 != style) {
                return 1101;
            }
            if (attributes != 0 && 1 != (attributes & 1) && 2 != (attributes & 2) && 8 != (attributes & 8)
                    && 16 != (attributes & 16) && 128 != (attributes & 128)) {
                return 1101;
            }
            if (255 < size) {
                return 1101;
            }
            int widthBits = size & 240;
            if (112 >= widthBits) {
                int heightBits = size & 15;
                if (7 >= heightBits) {
                    String command = new String("");
                    if (1 == style) {
                        StringBuilder sb = new StringBuilder(command);
                        sb.append('\u001b');
                        sb.append("");
                        command = sb.toString();
                    } else if (2 == style) {
                        StringBuilder sb2 = new StringBuilder(command);
                        sb2.append('\u001b');
                        sb2.append("");
                        command = sb2.toString();
                    }
                    // Exactly one of three sequences is added; bit 1 wins over bit 2, and the
                    // third is used when neither is set.
                    if (1 == (attributes & 1)) {
                        StringBuilder sb3 = new StringBuilder(String.valueOf(command));
                        sb3.append('\u001b');
                        sb3.append("");
                        command = sb3.toString();
                    } else if (2 == (attributes & 2)) {
                        StringBuilder sb4 = new StringBuilder(String.valueOf(command));
                        sb4.append('\u001b');
                        sb4.append("");
                        command = sb4.toString();
                    } else {
                        StringBuilder sb5 = new StringBuilder(String.valueOf(command));
                        sb5.append('\u001b');
                        sb5.append("");
                        command = sb5.toString();
                    }
                    if (8 == (attributes & 8)) {
                        StringBuilder sb6 = new StringBuilder(String.valueOf(command));
                        sb6.append('\u001b');
                        sb6.append("");
                        command = sb6.toString();
                    }
                    if (16 == (attributes & 16)) {
                        StringBuilder sb7 = new StringBuilder(String.valueOf(command));
                        sb7.append('\u001b');
                        sb7.append("");
                        command = sb7.toString();
                    }
                    if (128 == (attributes & 128)) {
                        StringBuilder sb8 = new StringBuilder(String.valueOf(command));
                        sb8.append('\u001b');
                        sb8.append("");
                        command = sb8.toString();
                    }
                    // Both scales run from 1 to 8. Example: size 0x21 gives widthBits 32, so
                    // widthScale is 3, and heightBits 1, so heightScale is 2. Both are above 1, so
                    // both scale sequences are added before the text.
                    int widthScale = (widthBits / 16) + 1;
                    int heightScale = heightBits + 1;
                    if (widthScale > 1) {
                        StringBuilder sb9 = new StringBuilder(String.valueOf(command));
                        sb9.append('\u001b');
                        sb9.append(String.format("", new Object[]{Integer.valueOf(widthScale)}));
                        command = sb9.toString();
                    }
                    if (heightScale > 1) {
                        StringBuilder sb10 = new StringBuilder(String.valueOf(command));
                        sb10.append('\u001b');
                        sb10.append(String.format("", new Object[]{Integer.valueOf(heightScale)}));
                        command = sb10.toString();
                    }
                    StringBuilder sb11 = new StringBuilder(String.valueOf(command));
                    sb11.append(text);
                    String output = sb11.toString();
                    printText(output);
                    return 0;
                }
            }
            return 1101;
        } catch (Throwable thrown) {
            // Any Throwable from printText, checked or not, leaves this method unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Runs one to two status queries and builds flags. Bit 4 of the first byte adds 2. If bit 8 of
     * that byte is set, a second query maps bit 4 to 16 and bit 32 to 32, or gives 128 when
     * neither is set. Otherwise a third query maps bits 4 or 8 to 4, and bit 64 to 1 when
     * settings.open is set. Example: first byte 0x0C and second 0x24 give 2 + 48 = 50. statusFlags
     * changes only on success; any failure returns 1104 and keeps the old flags.
     */
    @Override
    public final int getModel() {
        try {
            byte[] status = queryStatus(new byte[]{16, 4, 1});
            int flags = (status[0] & 4) != 0 ? 2 : 0;
            if ((status[0] & 8) != 0) {
                byte[] status2 = queryStatus(new byte[]{});
                int paperFlags = (status2[0] & 4) != 0 ? 16 : 0;
                if ((status2[0] & 32) != 0) {
                    paperFlags |= 32;
                }
                if (paperFlags == 0) {
                    paperFlags = 128;
                }
                flags += paperFlags;
            } else {
                byte[] status3 = queryStatus(new byte[]{});
                int sensorFlags = (status3[0] & 12) != 0 ? 4 : 0;
                if (this.settings.open && (status3[0] & 64) != 0) {
                    sensorFlags |= 1;
                }
                flags += sensorFlags;
            }
            this.statusFlags = flags;
            return 0;
        } catch (Exception ignored) {
            return 1104;
        }
    }

    @Override
    public final int getHeight() {
        // 176 is 128 | 32 | 16, the bits from the second query only. With statusFlags 50 this
        // returns 48; it returns 0 if getModel took the third-query path or has never succeeded.
        return this.statusFlags & 176;
    }

    @Override
    public final int getBarcodeWidth(int value) {
        try {
            // Zero is accepted; only negatives return 1101 before the value is formatted into a
            // printed command.
            if (value < 0) {
                return 1101;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("");
            sb.append(String.format("", new Object[]{Integer.valueOf(value)}));
            String command = sb.toString();
            printText(command);
            return 0;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void writeTimeout(int delay) {
        // Stored without a range check, so zero and negatives are kept as given.
        this.forcedDelay = delay;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original Throwable propagates unchanged.
        // Callers write throw sneakyThrow(...) so the compiler sees the branch end, though the
        // method never returns.
        throw (T) thrown;
    }
}
