/*
 * Turns text, bitmaps, paper feeds and stored-image requests into printer command bytes and
 * delivers them. Bytes go out at once, are held in queuedCommands while buffering is on, or are
 * collected in dataQueue or printLog when state or printMode select those routes. Direct output
 * mostly passes sendBytes (optional file dump), sendWithDelay (timeout choice) and writeAndWait
 * (marker wait under settings.readLock). It ends in sendData, which writes in pieces and parses
 * status bytes read back into settings.readBuffer. Queries such as queryFreeSpace and
 * queryBitmapTable go through sendCommand and transact, which pick one terminated reply out of the
 * incoming stream and leave the rest for status parsing. Shared state includes the inherited
 * settings link, printerInfo for dot scaling and stored images, headerSent, elapsedMs (which sets
 * the wait timeout) and the static commandBuffers.
 */
package app.reader.session;

import android.graphics.Bitmap;

import jpos.connection.JposException;
import errors.SnmpException;
import printer.escpos.AttributeValue;
import printer.escpos.Bmp4Image;
import printer.escpos.ChunkedByteWriter;
import printer.escpos.CommandBase;
import printer.escpos.MonoBitmap;
import printer.escpos.PrintState;
import printer.escpos.PrinterCommandEncoder;
import printer.escpos.PrinterCommands;
import app.diag.ConfigReader;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Subclasses supply the device-specific primitives declared abstract below, while every concrete
 * operation here is final and built on the inherited settings link and printerInfo. The
 * constructor does not set printerInfo, so it must be assigned before any method that scales dots
 * or encodes text or images is called.
 */
public abstract class ReceiptPrinter extends CommandBase {
    /**
     * Static, so one 3 by 16 grid is shared by every instance; each constructor call zeroes the
     * first 14 columns of every row, so creating a second printer object also clears what the
     * first had stored there.
     */
    public static byte[][] commandBuffers = (byte[][]) Array.newInstance(byte.class, 3, 16);
    public PrintState printerInfo;
    /**
     * Selects how printText and cutPaper behave: 257 and 258 divert text into printLog instead of
     * the device, 1 is the plain mode that resetState restores, and cutPaper prints only in mode 1
     * or when all bits of 259 are set.
     */
    public int printMode = 1;
    /**
     * Read by the bitmap encoders and sendBitmap: 259 turns images around and swaps left and right
     * alignment, while 257 or 258 make sendBitmap keep the image in printerInfo and log it instead
     * of printing.
     */
    public int prevMode = 1;
    public int alignment = 0;
    public String fontName = null;
    public PrinterCommands stream = null;
    /**
     * Holds encoded byte arrays while buffering is true; setBufferState(12) concatenates them in
     * insertion order into one send, and resetState discards them.
     */
    public Vector queuedCommands = new Vector();
    public boolean buffering = false;
    /**
     * Set by sendBitmap when it queues an image: true for 8 and 16 bits per pixel, false for the
     * raster encodings; cleared whenever the queue is flushed or reset.
     */
    public boolean cutPending = false;
    /**
     * Set by every printText call; the buffered text path clears it again after queuing its bytes.
     */
    public boolean pageStarted = false;
    /**
     * Chooses how storeBitmap keeps images: 0 only in printerInfo, 1 by resending all stored slots
     * in one block, 2 and any other value by writing the single slot to device memory after a
     * free-space query; reset also tests it for 0.
     */
    public int storageMode = 0;
    /**
     * Upper bound in bytes for a stored-bitmap upload in storeBitmap; the default equals the
     * 393216-byte cap that encodeImage and the BMP upload path apply to their encoded data.
     */
    public int bufferSize = 393216;
    /**
     * When 0, storeBitmap counts each packed image as whole 1020-byte blocks of 1024 bytes when
     * totalling against bufferSize.
     */
    public int bitmapMode = 1;
    public int fontSize = 12;
    public String statusText = null;
    public String heightList = null;
    public String widthList = null;
    public String alignList = null;
    public int barcodeType = 0;
    public String spacingList = null;
    /**
     * Controls writeAndWait: when true a fixed trailer is appended and the marker is empty; when
     * false the lineSeparator bytes are the marker, and with the link open the wait is skipped
     * entirely.
     */
    public boolean autoFeed = true;
    public boolean verbose = true;
    public boolean graphicsMode = false;
    public boolean optionFlag = false;
    public String lineSeparator = null;
    public int optionCode = 0;
    /**
     * Dividend in scaleFor, and the width that reset converts with scaledDots into offsets[1].
     */
    public int paperWidth = 936;
    public boolean initialized = false;
    public boolean supportsRaster = false;
    public int capabilities = 0;
    public boolean cutSupported = false;
    public boolean rasterSupported = false;
    public int leftMargin = 0;
    public int codePage = 0;
    public int lineSpace = 0;
    public String textData = null;
    public int lineWidth = 0;
    public int recLineSpacing = 0;
    public int rotation = 0;
    public int leftOffset = 0;
    public int scale = 0;
    public int[] offsets = new int[2];
    public int barcodeHeight = 0;
    /**
     * Four values used by printText's page-mode path: entries 0 and 2 are converted to dots
     * horizontally, 1 and 3 vertically, and each is sent as a low and high byte; the constructor
     * and reset zero them.
     */
    public int[] barcodeParams = new int[4];
    /**
     * In printText's page-mode path this picks which barcodeParams entry sets pageWidth (entry 2
     * horizontally for 1 or 3, otherwise entry 3 vertically) and whether a direction command is
     * written; reset sets it to 1.
     */
    public int alignMode = 0;
    public ConfigReader connection = null;
    /**
     * Maps with keys PrintData and RecLineSpacing, appended instead of printing while printMode is
     * 257 or 258 (for text) or prevMode is (for images).
     */
    public List printLog = new ArrayList();
    /**
     * Value 1 makes printText and sendBitmap collect page-mode output in dataQueue instead of
     * sending it; resetState restores 3 and empties that queue.
     */
    public int state = 3;
    public Vector dataQueue = new Vector();
    /**
     * Becomes false when text ended mid-line, as reported by the encoder's atLineStart; the next
     * image encoder then prepends feedNoLines and sets it back to true.
     */
    public boolean headerSent = true;
    public String fontFamily = "";
    /**
     * Base wait in milliseconds for sendWithDelay; elapsedMs is added to it unless forcedDelay is
     * non-zero, which replaces the sum.
     */
    public long timeoutMs = 8000L;
    /**
     * Running estimate of print time in milliseconds: setDelay replaces it, addDelay adds to it,
     * and a flush or resetState sets it back to 0.
     */
    public long elapsedMs = 0L;
    public long forcedDelay = 0L;
    /**
     * Picks the encodeImage variant: true sends the rotated BMP wrapped in two extra command
     * blocks, false the 4-bit rotated form; sendBitmap sets it from bits per pixel 16 versus 8.
     */
    public boolean highDensity = false;
    /** The model code from the link. */
    public int charSpacing = 0;
    public boolean lowDensity = false;

    public abstract int getModel();

    public abstract void disconnect() throws SnmpException;

    public abstract int getTextWidth(int value) throws SnmpException;

    public abstract int createFont(String name, int size, int flags, int direction) throws SnmpException;

    public abstract int getHeight();

    public abstract int readStatus();

    public abstract int getBarcodeWidth(int value) throws SnmpException;

    public abstract int writeRaw(byte[] data) throws SnmpException;

    public abstract byte[] readBytes(int timeout) throws SnmpException;

    public abstract void writeTimeout(int value);

    /**
     * Turns raster and cut support on and sets line spacing, code page and storage mode to 1; the
     * list strings get defaults so loadSettings can index the alignment and spacing lists at 0 to
     * 2.
     */
    public ReceiptPrinter() {
        this.connection = new ConfigReader("");
        this.initialized = true;
        this.supportsRaster = true;
        this.capabilities = 0;
        this.cutSupported = true;
        this.rasterSupported = true;
        this.rotation = 0;
        this.lineSpace = 1;
        this.leftMargin = 0;
        this.codePage = 1;
        this.offsets[0] = 0;
        this.offsets[1] = 0;
        this.barcodeHeight = 0;
        this.barcodeParams[0] = 0;
        this.barcodeParams[1] = 0;
        this.barcodeParams[2] = 0;
        this.barcodeParams[3] = 0;
        this.alignMode = 0;
        this.storageMode = 1;
        this.statusText = "";
        this.heightList = "";
        this.widthList = "";
        this.alignList = "0,1,2";
        this.spacingList = "0,0,0";
        // Because commandBuffers is static, this loop also clears values any earlier instance
        // wrote; columns 14 and 15 are left untouched.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 14; j++) {
                commandBuffers[i][j] = 0;
            }
        }
        this.forcedDelay = 0L;
        this.highDensity = false;
    }

    /**
     * Writes data in pieces of at most 3072 bytes, pausing 30 ms before each, and after every full
     * piece reads back up to 256 bytes of status so the printer's reports are consumed while data
     * streams. A 7000-byte array goes out as 3072, 3072 and 856 bytes with two status reads; the
     * short last piece never triggers one because sinceStatus drops back to 0.
     */
    public final void sendData(byte[] data) throws JposException {
        int[] scanCommands = new int[2];
        // readBuffer and count are reset before anything else, so unparsed status from earlier
        // calls is dropped; writeAndWait relies on this to start its marker search from fresh
        // input.
        this.settings.readBuffer = new ChunkedByteWriter();
        this.settings.count = 0;
        byte[] drain = new byte[256];
        // discard pending input before writing
        for (int i = 256; i > 0; i = this.settings.read(drain, i)) {
        }
        // Null data still performs the reset and drain above, so sendData(null) only empties the
        // incoming side.
        if (data == null) {
            return;
        }
        int length = data.length;
        int sinceStatus = 0;
        int offset = 0;
        while (length > 0) {
            try {
                Thread.sleep(30L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With 5000 bytes left the piece is 3072; with 1928 left it is 1928.
            int chunkLength = length >= 3072 ? 3072 : length;
            try {
                byte[] chunk = new byte[chunkLength];
                System.arraycopy(data, offset, chunk, 0, chunkLength);
                this.settings.startSession(chunk);
                sinceStatus += chunkLength;
                // read back the device status after every 3072 bytes written
                if (3072 <= sinceStatus) {
                    byte[] reply = new byte[256];
                    int read = this.settings.read(reply, 256);
                    for (int k = 0; k < read; k++) {
                        this.settings.readBuffer.writeByte(reply[k]);
                    }
                    this.settings.count += read;
                    if (this.settings.count > 0) {
                        scanCommands[0] = 0;
                        scanCommands[1] = 0;
                        // scanCommands returns an error code in element 0 and the number of bytes
                        // it consumed in element 1; the bytes after that point become the new
                        // readBuffer, so a report split across two reads can be completed by the
                        // next one.
                        scanCommands = this.settings.scanCommands(this.settings.readBuffer.toByteArray(), this.settings.count);
                        this.settings.detectMode(this.settings.readBuffer.toByteArray(), this.settings.count);
                        int remaining = this.settings.count - scanCommands[1];
                        byte[] rest = new byte[remaining];
                        System.arraycopy(this.settings.readBuffer.toByteArray(), scanCommands[1], rest, 0, remaining);
                        this.settings.readBuffer = new ChunkedByteWriter();
                        this.settings.readBuffer.writeChunk(rest);
                        this.settings.count = remaining;
                        // A non-zero code stops the transfer mid-stream: the remaining pieces are
                        // not sent and the code reaches the caller as a JposException.
                        if (scanCommands[0] != 0) {
                            throw new JposException(scanCommands[0]);
                        }
                    }
                    sinceStatus -= 3072;
                }
            } catch (JposException e) {
                throw e;
            } catch (Exception e) {
                // Anything other than a JposException, including failures inside startSession, is
                // reported as code 1009, which writeAndWait and transact translate into
                // SnmpException 108.
                throw new JposException(1009);
            }
            offset += chunkLength;
            length -= chunkLength;
        }
    }

    /**
     * Routes text three ways: with state 1 it builds a complete page-mode job and appends it to
     * dataQueue, with printMode 257 or 258 it only records the text in printLog, and otherwise it
     * encodes the text and sends it, or queues it while buffering. Null text fails in every route;
     * empty text fails only in the direct route.
     */
    public final void printText(String text) throws SnmpException {
        if (text == null) {
            throw new SnmpException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }
        this.pageStarted = true;
        if (this.state == 1) {
            // Page-mode encoder: it starts from mode 1 and unit multipliers, takes its row and
            // font indexes from leftMargin and alignment, and takes pageWidth from
            // barcodeParams[2] in horizontal dots when alignMode is 1 or 3, else from
            // barcodeParams[3] in vertical dots.
            PrinterCommandEncoder encoder = new PrinterCommandEncoder(this.printerInfo.commands, this.settings, this.verbose);
            encoder.configure(this.codePage, 1, this.fontName, this.printerInfo, this.fontFamily);
            encoder.printerProfile = this;
            encoder.pageMode = 1;
            encoder.printMode = 1;
            encoder.widthMultiplier = 1;
            encoder.heightMultiplier = 1;
            encoder.rowIndex = this.leftMargin;
            encoder.fontIndex = this.alignment;
            encoder.pageLineCount = 0;
            encoder.pageWidth = (this.alignMode == 1 || this.alignMode == 3) ? encoder.toHorizontalDots(this.barcodeParams[2]) : encoder.toVerticalDots(this.barcodeParams[3]);
            encoder.pageOutput = new ChunkedByteWriter();
            encoder.lineOutput = new ChunkedByteWriter();
            // The two lineOutput chunks written here reserve the first slots of the first page;
            // after encodeText, slot 0 is blanked and the slot at pageLineCount is replaced by the
            // position command for columnOffset when one is built.
            byte[] feedCommand = new byte[3];
            feedCommand[0] = 27;
            feedCommand[1] = 74;
            encoder.lineOutput.writeChunk(feedCommand);
            encoder.pageLineCount++;
            // The dot count is split into little-endian bytes: 600 dots gives lowByte 88 and
            // highByte 2, because 2 × 256 + 88 = 600.
            int horizontalDots = encoder.toHorizontalDots(0);
            int lowByte = horizontalDots % 256;
            int highByte = horizontalDots / 256;
            encoder.lineOutput.writeChunk(new byte[]{27, 36, 0, 0, 27, 92, (byte) lowByte, (byte) highByte});
            encoder.pages = new ArrayList();
            encoder.pages.add(encoder.lineOutput);
            try {
                // encodeText fills segmentCounts as nested maps keyed by font id, width scale,
                // style and height scale; the loop below walks all four levels.
                encoder.segmentCounts = new HashMap();
                encoder.bottomMargin = encoder.toVerticalDots(encoder.printerProfile.recLineSpacing);
                encoder.encodeText(text, true);
                int verticalDots = encoder.toVerticalDots(encoder.printerProfile.recLineSpacing);
                int[] parseIntList = CommandBase.parseIntList(encoder.printerProfile.heightList);
                CommandBase.parseIntList(encoder.printerProfile.statusText);
                int lineHeight = 24;
                int heightScale = 1;
                int maxHeight = 1;
                // find the largest height used by the encoded text
                for (Integer fontId : (Set<Integer>) encoder.segmentCounts.keySet()) {
                    HashMap byWidth = (HashMap) encoder.segmentCounts.get(fontId);
                    for (Integer widthScale : (Set<Integer>) byWidth.keySet()) {
                        HashMap byStyle = (HashMap) byWidth.get(widthScale);
                        for (Integer styleKey : (Set<Integer>) byStyle.keySet()) {
                            for (Integer scaleKey : (Set<Integer>) ((HashMap) byStyle.get(styleKey)).keySet()) {
                                // Font ids index heightList: with heights 24 and 16, font 1 at
                                // scale 2 gives 32, which beats font 0 at scale 1. An id beyond
                                // the list throws, and the catch below turns that into
                                // SnmpException 106.
                                int fontHeight = parseIntList[fontId.intValue()];
                                if (maxHeight < fontHeight * scaleKey.intValue()) {
                                    maxHeight = scaleKey.intValue() * fontHeight;
                                    heightScale = scaleKey;
                                    lineHeight = fontHeight;
                                }
                            }
                        }
                    }
                }
                encoder.lineOutput.chunks.set(0, new byte[0]);
                byte[] buildPositionCommand = encoder.buildPositionCommand(encoder.columnOffset);
                if (buildPositionCommand != null) {
                    encoder.lineOutput.chunks.set(encoder.pageLineCount, buildPositionCommand);
                }
                // Only alignMode 1 writes a non-empty command here; 2 to 4 write empty chunks and
                // any other value writes nothing, so the setup then starts with the line spacing
                // command.
                int alignMode = encoder.printerProfile.alignMode;
                if (alignMode == 1) {
                    ChunkedByteWriter pageOutput = encoder.pageOutput;
                    byte[] standardMode = new byte[3];
                    standardMode[0] = 27;
                    standardMode[1] = 84;
                    pageOutput.writeChunk(standardMode);
                } else if (alignMode == 2) {
                    encoder.pageOutput.writeChunk(new byte[0]);
                } else if (alignMode == 3) {
                    encoder.pageOutput.writeChunk(new byte[0]);
                } else if (alignMode == 4) {
                    encoder.pageOutput.writeChunk(new byte[0]);
                }
                // The vertical line spacing in dots is sent as one byte, so values above 255 keep
                // only their low 8 bits.
                encoder.pageOutput.writeChunk(new byte[]{27, 51, (byte) verticalDots});
                // Each barcodeParams entry is converted to dots and split into low and high bytes;
                // 520 dots, for example, becomes 8 and 2.
                int horizontalDots2 = encoder.toHorizontalDots(encoder.printerProfile.barcodeParams[0]);
                int verticalDots2 = encoder.toVerticalDots(encoder.printerProfile.barcodeParams[1]);
                int horizontalDots3 = encoder.toHorizontalDots(encoder.printerProfile.barcodeParams[2]);
                int verticalDots3 = encoder.toVerticalDots(encoder.printerProfile.barcodeParams[3]);
                int xLow = horizontalDots2 % 256;
                int xHigh = horizontalDots2 / 256;
                int yLow = verticalDots2 % 256;
                int yHigh = verticalDots2 / 256;
                int widthLow = horizontalDots3 % 256;
                int widthHigh = horizontalDots3 / 256;
                int heightLow = verticalDots3 % 256;
                encoder.pageOutput.writeChunk(new byte[]{27, 87, (byte) xLow, (byte) xHigh, (byte) yLow, (byte) yHigh, (byte) widthLow, (byte) widthHigh, (byte) heightLow, (byte) (verticalDots3 / 256)});
                // Order of the final job: page setup from pageOutput, then each page's lineOutput
                // in list order (null pages skipped), then the trailing feed chunk.
                encoder.output.writeChunk(encoder.pageOutput.toByteArray());
                for (int page = 0; page < encoder.pages.size(); page++) {
                    ChunkedByteWriter lineOutput = (ChunkedByteWriter) encoder.pages.get(page);
                    encoder.lineOutput = lineOutput;
                    if (lineOutput != null) {
                        encoder.output.writeChunk(lineOutput.toByteArray());
                    }
                }
                ChunkedByteWriter output = encoder.output;
                byte[] trailingFeed = new byte[3];
                trailingFeed[0] = 27;
                trailingFeed[1] = 74;
                output.writeChunk(trailingFeed);
            } catch (Exception e) {
                throw new SnmpException(106, e.getMessage());
            } finally {
                // The encoder's modes go back to 0 even when encoding fails, before the job would
                // be appended to dataQueue.
                encoder.pageMode = 0;
                encoder.printMode = 0;
            }
            this.dataQueue.add(encoder.output.toByteArray());
            return;
        }
        int mode = this.printMode;
        if (mode != 258 && mode != 257) {
            if (text.length() <= 0) {
                throw new SnmpException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
            }
            PrinterCommandEncoder encoder2 = new PrinterCommandEncoder(this.printerInfo.commands, this.settings, this.verbose);
            // pageStarted was set to true at the top of this method, so this encoder is configured
            // with printMode, and the branch below depends on buffering alone.
            encoder2.configure(this.codePage, this.pageStarted ? this.printMode : 1, this.fontName, this.printerInfo, this.fontFamily);
            encoder2.printerProfile = this;
            byte[] encodeText = encoder2.encodeText(text, this.headerSent);
            // Unbuffered, elapsedMs is replaced by this job's estimate so the wait timeout in
            // sendWithDelay matches the text just sent; buffered, the estimate is added to the
            // pending total and pageStarted is cleared.
            if (!this.buffering || !this.pageStarted) {
                this.elapsedMs = encoder2.elapsedTime;
                sendBytes(this, encodeText);
            } else {
                this.pageStarted = false;
                this.queuedCommands.add(encodeText);
                this.elapsedMs += encoder2.elapsedTime;
            }
            // Carrying atLineStart over lets the next text call, and the image encoders through
            // their feedNoLines check, know whether the previous output ended mid-line.
            this.headerSent = encoder2.atLineStart;
            return;
        }
        // In this route nothing reaches the device; the entry keeps the text and the spacing that
        // was current when it was logged.
        String empty = new String(new byte[0]);
        HashMap entry = new HashMap();
        String concat = empty.concat(text);
        entry.put("PrintData", concat);
        entry.put("RecLineSpacing", Integer.valueOf(this.recLineSpacing));
        this.printLog.add(entry);
    }

    /**
     * Picks one column at index from the comma-separated lists parsed by CommandBase.parseIntList
     * and derives dot values from it. An index past the end of any list used throws
     * ArrayIndexOutOfBoundsException, so with the default lists only 0 to 2 work for alignment and
     * spacing.
     */
    public final synchronized void loadSettings(int index) {
        CommandBase.parseIntList(this.textData);
        int[] heights = CommandBase.parseIntList(this.heightList);
        int[] widths = CommandBase.parseIntList(this.widthList);
        int[] alignments = CommandBase.parseIntList(this.alignList);
        int[] spacings = CommandBase.parseIntList(this.spacingList);
        this.alignment = alignments[index];
        // The height entry is converted with calcDotsAlt, which scales against
        // printerInfo.targetDpi rather than sourceDpi.
        this.lineWidth = calcDotsAlt(1, this.codePage, heights[index]);
        this.barcodeType = spacings[index];
        int recLineSpacing = this.recLineSpacing;
        int scaleVertical = this.printerInfo.scaleVertical(this.codePage, 1, recLineSpacing);
        int dots = toDots(this.leftOffset);
        int lineWidth = this.lineWidth;
        int lineDots = this.printerInfo.scaleVertical(this.codePage, 1, lineWidth);
        // rotation comes from scaleForDpi of the scaled line spacing and scale from scaleFor of
        // the width entry; a width of 100 gives 936 / 100 = 9 in integer arithmetic before
        // rounding.
        this.rotation = scaleForDpi(scaleVertical);
        this.scale = scaleFor(widths[index]);
        calcOffset(dots, heights[0], lineDots, scaleVertical);
    }

    /**
     * Sends command and collects one reply that begins at the first byte 55 and ends after the
     * next 0 byte, reading for at most 2000 ms. Bytes before the start go to settings.readBuffer
     * for status detection, bytes after the terminator become the new readBuffer, and only the
     * start-to-terminator span is returned. If time runs out first, whatever part of the reply
     * arrived is returned, possibly empty.
     */
    public final byte[] transact(byte[] command) throws SnmpException {
        this.settings.readBuffer = new ChunkedByteWriter();
        this.settings.count = 0;
        ChunkedByteWriter response = new ChunkedByteWriter();
        try {
            sendData(command);
            long start = System.currentTimeMillis();
            // start of the response (byte 55) and the index after its terminating 0
            int replyStart = -1;
            int replyEnd = -1;
            do {
                byte[] buffer = new byte[256];
                int read = 0;
                try {
                    // A failed locked read counts as zero bytes, so the loop simply tries again
                    // until the deadline.
                    read = this.settings.readLocked(buffer, 256);
                } catch (JposException e) {
                }
                if (read > 0) {
                    int k = 0;
                    if (replyStart < 0) {
                        for (; k < read; k++) {
                            if (buffer[k] == 55) {
                                replyStart = k;
                                break;
                            }
                        }
                        if (replyStart < 0) {
                            this.settings.readBuffer.writeByteRange(buffer, read);
                            this.settings.count += read;
                            this.settings.detectMode(this.settings.readBuffer.toByteArray(), this.settings.count);
                        } else {
                            if (replyStart > 0) {
                                this.settings.readBuffer.writeByteRange(buffer, replyStart);
                                this.settings.count += replyStart;
                                this.settings.detectMode(this.settings.readBuffer.toByteArray(), this.settings.count);
                            }
                            // The terminator search begins after the start byte, so the start byte
                            // itself can never end the reply; if it is the last byte read, only
                            // that byte is stored and later reads look for the terminator alone.
                            while (++k < read) {
                                if (buffer[k] == 0) {
                                    replyEnd = k + 1;
                                    break;
                                }
                            }
                            // Example: start at 3 and terminator at 9 in a 12-byte read copies
                            // bytes 3 to 9 (7 bytes) into the reply and keeps bytes 10 and 11 as
                            // status data.
                            if (replyStart < replyEnd) {
                                response.writeRange(buffer, replyStart, replyEnd - replyStart);
                                if (replyEnd < read) {
                                    this.settings.readBuffer = new ChunkedByteWriter();
                                    this.settings.readBuffer.writeRange(buffer, replyEnd, read - replyEnd);
                                    this.settings.count = read - replyEnd;
                                    this.settings.detectMode(this.settings.readBuffer.toByteArray(), this.settings.count);
                                }
                            } else {
                                response.writeRange(buffer, replyStart, read - replyStart);
                            }
                        }
                    } else {
                        // A reply already under way is completed by everything up to and including
                        // the first 0 byte of this read.
                        for (; k < read; k++) {
                            if (buffer[k] == 0) {
                                replyEnd = k + 1;
                                break;
                            }
                        }
                        if (replyEnd < 0) {
                            response.writeByteRange(buffer, read);
                        } else {
                            response.writeByteRange(buffer, replyEnd);
                            if (replyEnd < read) {
                                this.settings.readBuffer = new ChunkedByteWriter();
                                this.settings.readBuffer.writeRange(buffer, replyEnd, read - replyEnd);
                                this.settings.count = read - replyEnd;
                                this.settings.detectMode(this.settings.readBuffer.toByteArray(), this.settings.count);
                            }
                        }
                    }
                }
                if (replyEnd >= 0) {
                    break;
                }
                // While waiting, stored status bytes are checked for printer errors: 201 and 203
                // become SnmpException 114 with that extended code, and any other non-zero code is
                // thrown with the text Timeout.
                if (this.settings.count > 0) {
                    int[] scanCommands = this.settings.scanCommands(this.settings.readBuffer.toByteArray(), this.settings.count);
                    if (scanCommands[0] != 0) {
                        if (scanCommands[0] == 201) {
                            throw new SnmpException(114, 201, "Cover open");
                        }
                        if (scanCommands[0] == 203) {
                            throw new SnmpException(114, 203, "Paper empty");
                        }
                        throw new SnmpException(scanCommands[0], "Timeout");
                    }
                }
            } while (System.currentTimeMillis() - start < 2000);
            return response.toByteArray().clone();
        } catch (JposException e) {
            // Link failures map as follows: 1009 to 108, 1010 to 112, 201 and 203 to 114 with the
            // code kept as extended code, 108 to 108, and all others to 111; writeAndWait uses the
            // same table.
            if (e.code == 1009) {
                throw new SnmpException(108, "The device can not perform the requested operation");
            }
            if (e.code == 1010) {
                throw new SnmpException(112, "The device can not perform the requested operation");
            }
            if (e.code == 201) {
                throw new SnmpException(114, 201);
            }
            if (e.code == 203) {
                throw new SnmpException(114, 203);
            }
            if (e.code == 108) {
                throw new SnmpException(108);
            }
            throw new SnmpException(111, "The device can not perform the requested operation");
        }
    }

    /**
     * A percentage of 0 is treated as 100 and anything outside 0 to 100 is refused. Output happens
     * only in printMode 1 or when all bits of 259 are set, through printText with the percentage
     * as decimal text (50 becomes "50"); in other modes the call returns without output.
     */
    public final void cutPaper(int percentage) throws SnmpException {
        if (!this.cutSupported) {
            throw new SnmpException(106, "The receipt printer does not have paper cutting ability");
        }
        if (percentage == 0) {
            percentage = 100;
        }
        if (percentage < 0 || percentage > 100) {
            throw new SnmpException(106, "The invalid percentage was specified");
        }
        if (this.printMode == 1 || (this.printMode & 259) == 259) {
            printText("" + percentage + "");
        }
    }

    /**
     * Type 2 requires bit 2 of capabilities and uses the two-byte command, type 8 uses the
     * one-byte command unconditionally, and other types are refused with 106. While buffering the
     * command is queued and addDelay(10, 1) adds its estimate; otherwise it goes straight through
     * sendBytes.
     */
    public final void feed(int type) throws SnmpException {
        byte[] command;
        switch (type) {
            case 2:
                if ((this.capabilities & 2) != 2) {
                    throw new SnmpException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
                }
                command = new byte[]{29, 12};
                break;
            case 8:
                command = new byte[]{12};
                break;
            default:
                throw new SnmpException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }
        if (this.buffering) {
            this.queuedCommands.add(command);
            addDelay(10, 1);
        } else {
            sendBytes(this, command);
        }
    }

    /**
     * Holds settings.readLock, the lock writeAndWait also takes, for the whole exchange, so a
     * concurrent write cannot consume bytes of this reply.
     */
    public final byte[] sendCommand(byte[] command, int timeout) throws SnmpException {
        byte[] reply;
        synchronized (this.settings.readLock) {
            reply = transact(command);
        }
        return reply;
    }

    /**
     * State 11 starts buffering with a new empty queue, but a repeated 11 keeps what is already
     * queued; 12 flushes the queue; every other value throws 106.
     */
    public final void setBufferState(int state) throws SnmpException {
        if (state == 11 || state == 12) {
            if (state != 11) {
                if (state == 12) {
                    try {
                        // Null entries are skipped and the rest are joined in order: queued arrays
                        // of 5 and 7 bytes go out as one 12-byte send.
                        int size = this.queuedCommands.size();
                        if (size > 0) {
                            Vector vector = new Vector();
                            int total = 0;
                            for (int k = 0; k < size; k++) {
                                byte[] command = (byte[]) this.queuedCommands.elementAt(k);
                                if (command != null) {
                                    vector.addElement(command);
                                    total += command.length;
                                }
                            }
                            byte[] joined = new byte[total];
                            int pos = 0;
                            for (int m = 0; m < vector.size(); m++) {
                                byte[] part = (byte[]) vector.elementAt(m);
                                for (int j = 0; j < part.length; j++) {
                                    joined[pos] = part[j];
                                    pos++;
                                }
                            }
                            sendBytes(this, joined);
                        }
                        // State is cleared only after a successful send; if sendBytes throws,
                        // buffering stays on and the queue is kept.
                        this.buffering = false;
                        this.cutPending = false;
                        this.queuedCommands.removeAllElements();
                        this.elapsedMs = 0L;
                        return;
                    } catch (SnmpException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new SnmpException(111, "The device can not perform the requested operation");
                    }
                }
                return;
            }
            try {
                if (!this.buffering) {
                    this.buffering = true;
                    this.queuedCommands = new Vector();
                }
                return;
            } catch (Exception e) {
                throw new SnmpException(111, "The device can not perform the requested operation");
            }
        }
        throw new SnmpException(106);
    }

    /**
     * Converts with printerInfo.scaleHorizontal, passing codePage and 1 as its first two
     * arguments; the image encoders use it to turn leftOffset into a dot width when they mirror a
     * numeric alignment.
     */
    public final int toDots(int value) {
        return this.printerInfo.scaleHorizontal(this.codePage, 1, value);
    }

    /**
     * Looks up slot in the table of stored keys that queryBitmapTable returns as consecutive
     * two-byte pairs, and sends a command only when the key is present. The key is the slot as two
     * ASCII decimal digits: slot 7 gives '0','7' and slot 12 gives '1','2'. When the table holds
     * only that entry the first command is sent, otherwise the second, which carries the key.
     */
    public final void selectSlot(int slot) throws SnmpException {
        byte[] table = queryBitmapTable();
        byte[] key = new byte[2];
        key[0] = (byte) ((slot / 10) | 48);
        key[1] = (byte) ((slot % 10) | 48);
        int pos = 0;
        while (true) {
            if (pos >= table.length || (table[pos] == key[0] && table[pos + 1] == key[1])) {
                break;
            }
            pos += 2;
        }
        if (pos < table.length) {
            sendWithTimeout(this, (table.length == 2 && pos == 0) ? new byte[]{27, 61, 1, 29, 40, 76, 5, 0, 48, 65, 67, 76, 82} : new byte[]{27, 61, 1, 29, 40, 76, 4, 0, 48, 66, key[0], key[1]});
        }
    }

    /**
     * Integer division happens before Math.round, so the fraction is dropped: 936 / 100 returns 9,
     * not 9.36 rounded. Without raster support the result is 0, and a width of 0 throws
     * ArithmeticException.
     */
    public final int scaleFor(int width) {
        return (this.supportsRaster || this.rasterSupported) ? Math.round(this.paperWidth / width) : 0;
    }

    /**
     * barcodeHeight starts at 10, and storage mode 0 ORs in 5, giving 15 (binary 1010 | 0101 =
     * 1111); offsets[1] is paperWidth converted with scaledDots.
     */
    public final void reset() {
        this.barcodeHeight = 10;
        this.alignMode = 1;
        this.offsets[0] = this.leftOffset;
        this.offsets[1] = scaledDots(1, this.codePage, this.paperWidth);
        this.barcodeParams[0] = 0;
        this.barcodeParams[1] = 0;
        this.barcodeParams[2] = 0;
        this.barcodeParams[3] = 0;
        if (this.storageMode == 0) {
            this.barcodeHeight |= 5;
        }
    }

    /**
     * Returns the object to idle: it drops page-mode data, buffered commands and the print log,
     * sets both modes back to 1 and elapsedMs to 0. It then sends stream.noCommand() when the
     * stream provides one, pauses about 500 ms, and sends stream.enableAutoStatus().
     */
    public final void resetState() throws SnmpException {
        this.elapsedMs = 0L;
        if (this.state != 3 || this.dataQueue.size() > 0) {
            this.state = 3;
            this.dataQueue.removeAllElements();
        }
        if (this.buffering || this.queuedCommands.size() > 0) {
            this.buffering = false;
            this.cutPending = false;
            this.queuedCommands.removeAllElements();
        }
        if (this.printMode != 1 || this.printLog.size() > 0) {
            this.prevMode = 1;
            this.printMode = 1;
            this.printLog.clear();
            this.printLog = new ArrayList();
        }
        boolean sent = false;
        try {
            byte[] noCommand = this.stream.noCommand();
            if (noCommand != null) {
                sendData(noCommand);
                long start = System.currentTimeMillis();
                long now = System.currentTimeMillis();
                // Sleeps only the remaining part of 500 ms and loops, so an interrupted or short
                // sleep still yields the full pause.
                do {
                    try {
                        Thread.sleep(500 - (now - start));
                    } catch (Exception e) {
                    }
                    now = System.currentTimeMillis();
                } while (now - start < 500);
            }
            // sent is also true when noCommand returns null, in which case enableAutoStatus is
            // sent without a pause; only a JposException from the first write skips it, and errors
            // from the second write are ignored.
            sent = true;
        } catch (JposException e) {
        }
        if (sent) {
            byte[] enableAutoStatus = this.stream.enableAutoStatus();
            try {
                sendData(enableAutoStatus);
            } catch (JposException e) {
            }
        }
    }

    /**
     * fontName ends up as an empty, non-null string, unlike its initial null value.
     */
    public final void resetDefaults() {
        this.codePage = 1;
        this.lineWidth = 0;
        this.recLineSpacing = 0;
        this.fontName = new String(new char[0]);
    }

    /**
     * release is attempted only while the link reports open, and the reference is dropped only if
     * the link reports closed afterwards, so a link that failed to release stays reachable;
     * exceptions from release are ignored.
     */
    public final void close() {
        if (this.settings != null) {
            try {
                if (this.settings.isOpen()) {
                    this.settings.release((byte) 1);
                }
            } catch (Exception e) {
            }
            if (!this.settings.isOpen()) {
                this.settings = null;
            }
        }
    }

    /**
     * Asks the device for free storage and parses the bytes from index 2 up to, but not including,
     * the last one as a decimal number. The excluded last byte is the 0 terminator transact keeps,
     * so a 6-byte reply yields the three digit bytes at 2 to 4. Text that is not a valid integer
     * gives 0.
     */
    public final int queryFreeSpace() throws SnmpException {
        byte[] reply = sendCommand(new byte[]{27, 61, 1, 29, 40, 76, 2, 0, 48, 51}, 10);
        // Replies shorter than three bytes, or with other leading bytes, are reported as 111.
        if (reply.length < 3 || reply[0] != 55 || reply[1] != 49) {
            throw new SnmpException(111);
        }
        Vector vector = new Vector();
        int length = 0;
        for (int k = 2; k < 2 + (reply.length - 3); k++) {
            vector.addElement(new byte[]{reply[k]});
            length++;
        }
        byte[] digits = new byte[length];
        int pos = 0;
        for (int m = 0; m < vector.size(); m++) {
            byte[] part = (byte[]) vector.elementAt(m);
            for (int j = 0; j < part.length; j++) {
                digits[pos] = part[j];
                pos++;
            }
        }
        int freeSpace = 0;
        String text = new String(digits);
        try {
            freeSpace = Integer.parseInt(text);
        } catch (NumberFormatException e) {
        }
        return freeSpace;
    }

    /**
     * Reads the stored-key list block by block: each reply must start with the two expected bytes,
     * its payload is byte 3 up to the last byte, and a third byte of 64 marks the final block.
     * After each non-final block a one-byte acknowledgement fetches the next via sendCommand.
     * After the final block, or when a fetch returns nothing, the acknowledgement is written once
     * more with sendData and the collected payload is returned.
     */
    public final byte[] queryBitmapTable() throws SnmpException {
        byte[] query = new byte[12];
        query[0] = 27;
        query[1] = 61;
        query[2] = 1;
        query[3] = 29;
        query[4] = 40;
        query[5] = 76;
        query[6] = 4;
        query[7] = 0;
        query[8] = 48;
        query[9] = 64;
        query[10] = 75;
        query[11] = 67;
        byte[] ack = {6};
        Vector vector = new Vector();
        byte[] reply = sendCommand(query, 12);
        int count = 0;
        // A first reply, or a fetched block, without the two expected leading bytes ends the loop
        // and throws 106.
        while (reply[0] == 55 && reply[1] == 114) {
            if (reply.length > 4) {
                int length = reply.length - 4;
                // An 8-byte block contributes bytes 3 to 6, that is four payload bytes.
                for (int k = 3; k < 3 + length; k++) {
                    vector.addElement(new byte[]{reply[k]});
                    count++;
                }
            }
            // request the next block until the last one (64) arrives
            if (reply[2] != 64) {
                reply = sendCommand(ack, 1);
                if (reply.length != 0) {
                    continue;
                }
            }
            try {
                sendData(ack);
            } catch (JposException e) {
                if (e.code == 1009) {
                    throw new SnmpException(108, "The device can not perform the requested operation");
                }
                if (e.code == 1010) {
                    throw new SnmpException(112, "The device can not perform the requested operation");
                }
                throw new SnmpException(111, "The device can not perform the requested operation");
            }
            byte[] table = new byte[count];
            int pos = 0;
            for (int m = 0; m < vector.size(); m++) {
                byte[] part = (byte[]) vector.elementAt(m);
                for (int j = 0; j < part.length; j++) {
                    table[pos] = part[j];
                    pos++;
                }
            }
            return table.clone();
        }
        throw new SnmpException(106);
    }

    /**
     * Both scaling helpers call PrintState.scaleDots; this one uses printerInfo.sourceDpi, while
     * calcDotsAlt uses targetDpi.
     */
    public final int scaledDots(int fromDpi, int toDpi, int value) {
        return PrintState.scaleDots(fromDpi, toDpi, value, this.printerInfo.sourceDpi);
    }

    /**
     * Computes floor((position − (total − used)) / divisor) in float: 500, 600, 200 and 30 give
     * 100 / 30 = 3.33, floored to 3, and a numerator of −7 over 2 floors to −4. Without raster
     * support it returns 0.
     */
    public final int calcOffset(int position, int total, int used, int divisor) {
        return (this.supportsRaster || this.rasterSupported) ? (int) Math.floor((position - (total - used)) / Float.valueOf(divisor).floatValue()) : 0;
    }

    /**
     * Converts the bitmap with MonoBitmap and wraps it in an AttributeValue holding either the
     * mono form or a Bmp4Image built from its data. A non-negative maxWidth is scaled to dots and
     * divided by heightMultiplier, and a non-negative alignment is scaled to dots; negative
     * alignment codes (−1, −2, −3) pass through unchanged for the encoders.
     */
    public final AttributeValue loadBitmap(Bitmap bitmap, int maxWidth, int alignment, boolean useLuma, boolean useBmp) throws SnmpException {
        if (bitmap == null) {
            throw new SnmpException(106);
        }
        AttributeValue image = new AttributeValue();
        if (maxWidth >= 0) {
            maxWidth = this.printerInfo.scaleHorizontal(this.codePage, 1, maxWidth) / this.printerInfo.heightMultiplier;
        }
        if (alignment >= 0) {
            alignment = this.printerInfo.scaleHorizontal(this.codePage, 1, alignment);
        }
        try {
            image.useBmp = useBmp;
            MonoBitmap monoBitmap = new MonoBitmap(bitmap, maxWidth, useLuma, useBmp);
            byte[] pixels = monoBitmap.imageData;
            int stride = monoBitmap.stride;
            int rows = monoBitmap.header.height;
            // In mono form the row count is the data length over the stride (4800 bytes at stride
            // 48 gives 100 rows); in BMP form the header height is used.
            if (!image.useBmp) {
                rows = pixels.length / stride;
                image.mono = monoBitmap;
            } else {
                image.bmp = new Bmp4Image(pixels, stride, rows, !useLuma);
            }
            image.rows = rows;
            image.stride = stride;
            image.height = monoBitmap.height;
            image.width = monoBitmap.width;
            image.alignment = alignment;
            return image;
        } catch (SnmpException e) {
            throw e;
        } catch (Exception e) {
            // Failures other than SnmpException are reported as 114 with extended code 207.
            throw new SnmpException(114, 207, "The specifed file is either not a bitmap file, or it is an unsupported format.");
        }
    }

    /**
     * Accepts a plain path or anything java.net.URL can parse; a URL is normalised into a URI and
     * opened as a File. The file must exist and end in bmp, jpg, jpeg, png or gif in any letter
     * case; the rest matches loadBitmap except that MonoBitmap reads from the path.
     */
    public final AttributeValue loadBitmapFile(String fileName, int maxWidth, int alignment, boolean useLuma, boolean useBmp) throws SnmpException {
        if (fileName == null) {
            throw new SnmpException(106, "File name not found.");
        }
        boolean isUrl = false;
        try {
            new URL(fileName);
            isUrl = true;
        } catch (Exception e) {
        }
        File file;
        if (isUrl) {
            URI uri;
            try {
                uri = new URI(fileName.replaceAll("file://", "file:///").replaceAll(" ", "%20")).parseServerAuthority();
            } catch (Exception e) {
                throw new SnmpException(109, "File name not found.");
            }
            file = new File(uri);
        } else {
            file = new File(fileName);
        }
        if (!file.exists()) {
            throw new SnmpException(109, "File name not found.");
        }
        String name = file.getName();
        // The extension is the text after the last '.', lower-cased, so "logo.PNG" gives "png"; a
        // name without a dot is compared whole.
        String extension = name.substring(name.lastIndexOf(46) + 1, name.length()).toLowerCase();
        if (extension.equalsIgnoreCase("bmp") || extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("gif")) {
            AttributeValue image = new AttributeValue();
            if (maxWidth >= 0) {
                maxWidth = this.printerInfo.scaleHorizontal(this.codePage, 1, maxWidth) / this.printerInfo.heightMultiplier;
            }
            if (alignment >= 0) {
                alignment = this.printerInfo.scaleHorizontal(this.codePage, 1, alignment);
            }
            try {
                String path = file.getPath();
                image.useBmp = useBmp;
                MonoBitmap monoBitmap = new MonoBitmap(path, maxWidth, useLuma, useBmp);
                byte[] pixels = monoBitmap.imageData;
                int stride = monoBitmap.stride;
                int rows = monoBitmap.header.height;
                if (!image.useBmp) {
                    rows = pixels.length / stride;
                    image.mono = monoBitmap;
                } else {
                    image.bmp = new Bmp4Image(pixels, stride, rows, !useLuma);
                }
                image.rows = rows;
                image.stride = stride;
                image.height = monoBitmap.height;
                image.width = monoBitmap.width;
                image.alignment = alignment;
                return image;
            } catch (SnmpException e) {
                throw e;
            } catch (Exception e) {
                throw new SnmpException(114, 207, "The specifed file is either not a bitmap file, or it is an unsupported format.");
            }
        }
        throw new SnmpException(114, 207, "The specifed file is either not a bitmap file, or it is an unsupported format.");
    }

    /**
     * Adds to the running total, whereas setDelay replaces it; queued work uses this so the
     * timeout at flush time covers every queued item.
     */
    public final void addDelay(int units, int count) {
        this.elapsedMs += this.printerInfo.computeUnits(units, count);
    }

    /**
     * Stores a file as bitmap number slot (1 to 20) in the way storageMode selects, or deletes it
     * when fileName is an empty string. A bitsPerPixel of 8 requires graphicsMode and selects BMP
     * handling; any other value uses the mono form. A null fileName goes on to loadBitmapFile,
     * which refuses it with 106.
     */
    public final synchronized void storeBitmap(int slot, String fileName, int maxWidth, int bitsPerPixel, boolean useLuma) throws SnmpException {
        boolean useBmp;
        if (bitsPerPixel != 8) {
            useBmp = false;
        } else if (this.graphicsMode) {
            useBmp = true;
        } else {
            throw new SnmpException(106);
        }
        if (slot <= 0 || slot > 20) {
            throw new SnmpException(106, "Bitmap number is invalid.");
        }
        // Storage mode 2 clears highDensity before anything else.
        if (this.storageMode == 2) {
            this.highDensity = false;
        }
        try {
            // Deletion: mode 0 removes the image held in printerInfo, mode 2 sends the slot's
            // command through selectSlot, and mode 1 or any other value refuses with 106.
            if (fileName != null && fileName.length() == 0) {
                switch (this.storageMode) {
                    case 0:
                        this.printerInfo.removeAttribute(slot);
                        break;
                    case 1:
                    default:
                        throw new SnmpException(106, "Delete is not supported.");
                    case 2:
                        selectSlot(slot);
                        break;
                }
            } else {
                AttributeValue image = loadBitmapFile(fileName, maxWidth, -1, useLuma, useBmp);
                switch (this.storageMode) {
                    case 0:
                        // Mode 0 only keeps the image in printerInfo; the limits differ by form,
                        // so a mono image 8184 wide and 2303 tall passes while 2304 tall fails.
                        if ((!useBmp && (image.width > 8184 || image.height > 2303)) || (useBmp && (image.width > 8192 || image.height > 26208))) {
                            throw new SnmpException(206, "Bitmap size is too big.", (byte) 0);
                        }
                        this.printerInfo.setAttribute(slot, image);
                        break;
                    // Mode 1 rewrites the whole set: after storing the new image it sends one
                    // command that gives the count slot and carries images 1 to slot, each as
                    // width and height in bytes followed by its packed bits. Every lower slot must
                    // already hold an image; a gap removes the new image again and throws 106.
                    case 1: {
                        int width = image.width;
                        int height = image.height;
                        if (width > 8184 || height > 2304) {
                            throw new SnmpException(206, "Bitmap size is too big.", (byte) 0);
                        }
                        image.mono.getPackedBits();
                        // getPackedBits runs once before the pause and the store, so an encoding
                        // failure is raised before anything is stored or sent.
                        Thread.sleep(500L);
                        this.printerInfo.setAttribute(slot, image);
                        ChunkedByteWriter command = new ChunkedByteWriter();
                        byte[] standardMode = new byte[3];
                        standardMode[0] = 27;
                        standardMode[1] = 123;
                        command.writeChunk(standardMode);
                        command.writeChunk(new byte[]{28, 113, (byte) slot});
                        int index = 0;
                        int total = 0;
                        // append every stored bitmap up to the slot
                        while (index < slot) {
                            int widthLow;
                            int widthHigh;
                            int heightLow;
                            int heightHigh;
                            byte[] packedBits;
                            int length;
                            try {
                                index++;
                                AttributeValue stored = (AttributeValue) this.printerInfo.attributes.get(index);
                                // Dimensions are rounded up to whole bytes: width 200 gives 25 and
                                // height 300 gives 38.
                                int widthBytes = (stored.width + 7) / 8;
                                int heightBytes = (stored.height + 7) / 8;
                                widthLow = widthBytes % 256;
                                widthHigh = widthBytes / 256;
                                heightLow = heightBytes % 256;
                                heightHigh = heightBytes / 256;
                                packedBits = stored.mono.getPackedBits();
                                length = packedBits.length;
                                // In bitmapMode 0 the length counted against bufferSize is the
                                // number of 1020-byte blocks times 1024: 2000 bytes gives (2000 +
                                // 1019) / 1020 = 2 blocks, so 2048.
                                if (this.bitmapMode == 0) {
                                    length += 1019;
                                    length = (length / 1020) << 10;
                                }
                            } catch (Exception e2) {
                                this.printerInfo.removeAttribute(slot);
                                throw new SnmpException(106, "Bitmap number is invalid.");
                            }
                            total += length;
                            command.writeByte((byte) widthLow);
                            command.writeByte((byte) widthHigh);
                            command.writeByte((byte) heightLow);
                            command.writeByte((byte) heightHigh);
                            command.writeChunk(packedBits);
                        }
                        if (total >= this.bufferSize) {
                            throw new SnmpException(206, "Bitmap size is too big.", (byte) 0);
                        }
                        sendWithTimeout(this, command.toByteArray());
                        // The upload is surrounded by two 500 ms pauses, and sendWithTimeout waits
                        // up to 60 s for completion.
                        Thread.sleep(500L);
                        break;
                    }
                    // Any other mode writes the single slot to device memory: the size is checked
                    // against bufferSize, selectSlot sends the slot's command when the key already
                    // exists, the size is checked against queryFreeSpace, and the upload waits up
                    // to 60 s.
                    default: {
                        Vector vector = new Vector();
                        int length;
                        if (!useBmp) {
                            byte[] header = new byte[0];
                            Vector parts = new Vector();
                            byte[] key = {(byte) ((slot / 10) | 48), (byte) ((slot % 10) | 48)};
                            parts.addElement(new byte[0]);
                            parts.addElement(new byte[]{key[0], key[1], 1});
                            int width = image.width;
                            int height = image.height;
                            // Row width in bits is the image width rounded up to a multiple of 32:
                            // width 100 gives 131 / 32 = 4 words, 16 bytes, 128 bits.
                            int rowBits = (((width + 31) / 32) << 2) << 3;
                            parts.addElement(new byte[]{(byte) (rowBits % 256), (byte) (rowBits / 256), (byte) (height % 256), (byte) (height / 256)});
                            parts.addElement(new byte[0]);
                            int size = 11;
                            byte[] imageData = image.mono.getImageData();
                            if (imageData != null) {
                                parts.addElement(imageData);
                                size = 11 + imageData.length;
                            }
                            if (size > this.bufferSize || rowBits > 8192 || height > 2304) {
                                throw new SnmpException(206, "Bitmap size is too big.", (byte) 0);
                            }
                            selectSlot(slot);
                            if (size > queryFreeSpace()) {
                                throw new SnmpException(206, "Bitmap size is too big.", (byte) 0);
                            }
                            vector.addElement(header);
                            // The size is packed least significant byte first: 1035 becomes 11, 4,
                            // 0, 0, since 4 × 256 + 11 = 1035.
                            vector.addElement(new byte[]{(byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24)});
                            byte[] data = new byte[size];
                            int pos = 0;
                            for (int k = 0; k < parts.size(); k++) {
                                byte[] part = (byte[]) parts.elementAt(k);
                                for (int j = 0; j < part.length; j++) {
                                    data[pos] = part[j];
                                    pos++;
                                }
                            }
                            vector.addElement(data);
                            length = 10 + size;
                        } else {
                            // In BMP form encode1Bit builds the upload for the slot, and an
                            // encoding over 393216 bytes is refused with 114 and 206 before the
                            // bufferSize and free-space checks.
                            byte[] bmpData;
                            if (image.bmp != null) {
                                bmpData = image.bmp.encode1Bit(slot, true);
                                if (bmpData.length > 393216) {
                                    throw new SnmpException(114, 206);
                                }
                            } else {
                                bmpData = null;
                            }
                            if (bmpData.length > this.bufferSize) {
                                throw new SnmpException(206, "Bitmap size is too big.", (byte) 0);
                            }
                            selectSlot(slot);
                            if (bmpData.length > queryFreeSpace()) {
                                throw new SnmpException(206, "Bitmap size is too big.", (byte) 0);
                            }
                            vector.addElement(bmpData);
                            length = bmpData.length;
                        }
                        byte[] joined = new byte[length];
                        int pos = 0;
                        for (int k = 0; k < vector.size(); k++) {
                            byte[] part = (byte[]) vector.elementAt(k);
                            for (int j = 0; j < part.length; j++) {
                                joined[pos] = part[j];
                                pos++;
                            }
                        }
                        sendWithTimeout(this, joined);
                        break;
                    }
                }
            }
        } catch (SnmpException e3) {
            throw e3;
        } catch (Exception e4) {
            // SnmpException passes through unchanged; anything else, including an interrupted
            // sleep, becomes 111.
            throw new SnmpException(111, "The device can not perform the requested operation");
        }
    }

    /**
     * A bitsPerPixel of 8 or 16 selects the BMP form and needs graphicsMode; other values use the
     * mono form. sendBitmap then picks the encoder from the same bitsPerPixel.
     */
    public final void printBitmap(Bitmap bitmap, int maxWidth, int alignment, int bitsPerPixel, boolean useLuma) throws SnmpException {
        boolean useBmp;
        if (bitsPerPixel == 8 || bitsPerPixel == 16) {
            if (!this.graphicsMode) {
                throw new SnmpException(106);
            }
            useBmp = true;
        } else {
            useBmp = false;
        }
        try {
            sendBitmap(loadBitmap(bitmap, maxWidth, alignment, useLuma, useBmp), bitsPerPixel);
        } catch (SnmpException e) {
            throw e;
        } catch (Exception e2) {
            throw new SnmpException(111, "The device can not perform the requested operation");
        }
    }

    /**
     * Three routes: state 1 appends page-mode commands to dataQueue, prevMode 257 or 258 keeps the
     * image in printerInfo under barcodeLimit and logs it, and otherwise the image is encoded and
     * sent or queued. Encoder choice: 8 uses encodeImage at normal density, 16 encodeImage at high
     * density, 2 encodeRaster, and any other value encodeRasterFlip.
     */
    public final void sendBitmap(AttributeValue image, int bitsPerPixel) throws SnmpException {
        try {
            boolean cut = true;
            int length;
            if (this.state == 1) {
                PrinterCommandEncoder encoder = new PrinterCommandEncoder(this.printerInfo.commands, this.settings, this.verbose);
                encoder.configure(this.codePage, 1, this.fontName, this.printerInfo, this.fontFamily);
                encoder.printerProfile = this;
                byte[] commands = encoder.buildPrintCommands(image);
                this.dataQueue.add(commands);
                length = commands.length;
            } else {
                if (this.prevMode == 258 || this.prevMode == 257) {
                    PrintState printState = this.printerInfo;
                    int size = printState.barcodeLimit;
                    // barcodeLimit is the next free index; this image takes it and the counter is
                    // then incremented so the next logged image gets its own entry.
                    printState.setAttribute(size, image);
                    HashMap hashMap = new HashMap();
                    hashMap.put("PrintData", String.format("", Integer.valueOf(size)));
                    hashMap.put("RecLineSpacing", Integer.valueOf(this.recLineSpacing));
                    this.printLog.add(hashMap);
                    this.printerInfo.barcodeLimit++;
                    return;
                }
                byte[] data;
                if (bitsPerPixel == 8) {
                    this.highDensity = false;
                    data = encodeImage(image);
                } else if (bitsPerPixel != 16) {
                    if (bitsPerPixel == 2) {
                        data = encodeRaster(image);
                    } else {
                        data = encodeRasterFlip(image, false);
                    }
                    cut = false;
                } else {
                    this.highDensity = true;
                    data = encodeImage(image);
                }
                // Sent directly, setDelay replaces elapsedMs with this image's estimate so the
                // wait fits this send; queued, cutPending records whether the image allows cutting
                // and addDelay below adds to the total.
                if (!this.buffering) {
                    setDelay(6, data.length);
                    sendBytes(this, data);
                    return;
                }
                this.queuedCommands.add(data);
                this.cutPending = cut;
                length = data.length;
            }
            addDelay(6, length);
        } catch (SnmpException e) {
            throw e;
        } catch (Exception e2) {
            throw new SnmpException(111, "The device can not perform the requested operation");
        }
    }

    /**
     * When connection.enabled is set, a copy of non-empty data is appended to a DumpData file in
     * connection.dumpDir before sending. Any failure there is ignored, so the print still
     * proceeds. Only the dump is serialised on connection; the send itself happens outside that
     * block.
     */
    public final void sendBytes(Object owner, byte[] data) throws SnmpException {
        synchronized (this.connection) {
            // optional dump of the outgoing data
            if (this.connection.enabled && data != null && data.length != 0) {
                FileOutputStream fileOutputStream = null;
                try {
                    String format = new SimpleDateFormat("").format(new Date());
                    fileOutputStream = new FileOutputStream(new StringBuilder(String.valueOf(this.connection.dumpDir)).append("DumpData").append(format).append("").toString(), true);
                    fileOutputStream.write(data);
                    try {
                        fileOutputStream.close();
                    } catch (Exception e) {
                    }
                } catch (Exception e2) {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (Exception e3) {
                        }
                    }
                } catch (Throwable th) {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (Exception e4) {
                        }
                    }
                    throw th;
                }
            }
        }
        sendWithDelay(owner, data, true);
    }

    /**
     * The timeout is timeoutMs plus elapsedMs (8000 + 1200 = 9200 ms, for example) unless
     * forcedDelay is non-zero, which is then used alone.
     */
    public final void sendWithDelay(Object owner, byte[] data, boolean wait) throws SnmpException {
        writeAndWait(data, wait, this.forcedDelay == 0 ? this.timeoutMs + this.elapsedMs : this.forcedDelay);
    }

    /**
     * File counterpart of printBitmap with the same bitsPerPixel rule; loadBitmapFile does the
     * reading and sendBitmap the output.
     */
    public final void printBitmapFile(String fileName, int maxWidth, int alignment, int bitsPerPixel, boolean useLuma) throws SnmpException {
        boolean useBmp;
        if (bitsPerPixel == 8 || bitsPerPixel == 16) {
            if (!this.graphicsMode) {
                throw new SnmpException(106);
            }
            useBmp = true;
        } else {
            useBmp = false;
        }
        try {
            sendBitmap(loadBitmapFile(fileName, maxWidth, alignment, useLuma, useBmp), bitsPerPixel);
        } catch (SnmpException e) {
            throw e;
        } catch (Exception e2) {
            throw new SnmpException(111, "The device can not perform the requested operation");
        }
    }

    /**
     * When waiting, appends a trailer to data and reads replies until the marker appears, a status
     * error shows up or timeout expires. Waiting is skipped when the link is open and autoFeed is
     * off, and the data is then simply written. The whole exchange holds settings.readLock, shared
     * with sendCommand.
     */
    public final void writeAndWait(byte[] data, boolean waitForCompletion, long timeout) throws SnmpException {
        synchronized (this.settings.readLock) {
            boolean wait = this.settings.open && !this.autoFeed ? false : waitForCompletion;
            try {
                if (wait) {
                    this.settings.lastMode = 0;
                    Vector vector = new Vector();
                    int length;
                    if (data != null) {
                        vector.addElement(data);
                        length = data.length;
                    } else {
                        length = 0;
                    }
                    int total;
                    byte[] marker;
                    // With autoFeed the trailer bytes are fixed and the marker is empty; without
                    // it the marker is the bytes of lineSeparator, which must be set by then.
                    if (this.autoFeed) {
                        byte[] trailer = {};
                        vector.addElement(new byte[0]);
                        vector.addElement(new byte[]{6, 0, 48, 48});
                        vector.addElement(trailer);
                        total = length + 3 + 4 + 4;
                        marker = new byte[0];
                    } else {
                        vector.addElement(new byte[0]);
                        total = length + 3;
                        marker = this.lineSeparator.getBytes();
                    }
                    byte[] joined = new byte[total];
                    int pos = 0;
                    for (int k = 0; k < vector.size(); k++) {
                        byte[] part = (byte[]) vector.elementAt(k);
                        for (int m = 0; m < part.length; m++) {
                            joined[pos] = part[m];
                            pos++;
                        }
                    }
                    // sendData clears readBuffer and count first, so the search below sees only
                    // status kept during this send and the replies read afterwards.
                    sendData(joined);
                    long start = System.currentTimeMillis();
                    int status;
                    // wait until the completion marker arrives, a status error is reported or the time runs out
                    do {
                        byte[] buffer = new byte[256];
                        int read = 0;
                        try {
                            read = this.settings.readLocked(buffer, 256);
                        } catch (JposException e) {
                        }
                        this.settings.count += read;
                        for (int n = 0; n < read; n++) {
                            this.settings.readBuffer.writeByte(buffer[n]);
                        }
                        int count = this.settings.count;
                        if (count > 0) {
                            // The search runs backwards from the last received byte and stops at
                            // the latest position where the marker matches.
                            int markerPos = count - 1;
                            while (true) {
                                if (markerPos >= 0) {
                                    int matched = 0;
                                    boolean match = false;
                                    while (matched < marker.length) {
                                        int end = markerPos + matched;
                                        if (end >= this.settings.count) {
                                            break;
                                        }
                                        if (this.settings.readBuffer.toByteArray()[end] != marker[matched]) {
                                            match = false;
                                            break;
                                        }
                                        matched++;
                                        match = true;
                                    }
                                    if (!match) {
                                        markerPos--;
                                        continue;
                                    }
                                    // Full match: if bytes follow the marker, the marker is cut
                                    // out of readBuffer and the rest kept; otherwise count shrinks
                                    // to the bytes before it. Either way status becomes 0, which
                                    // ends the wait.
                                    if (matched == marker.length) {
                                        int end = matched + markerPos;
                                        if (this.settings.count > end) {
                                            byte[] received = this.settings.readBuffer.toByteArray().clone();
                                            this.settings.readBuffer = new ChunkedByteWriter();
                                            for (int n = 0; n < markerPos; n++) {
                                                this.settings.readBuffer.writeByte(received[n]);
                                            }
                                            for (; end < received.length; end++) {
                                                this.settings.readBuffer.writeByte(received[end]);
                                            }
                                            count = this.settings.readBuffer.length;
                                            this.settings.count = count;
                                        } else {
                                            count = markerPos;
                                        }
                                        status = 0;
                                        break;
                                    }
                                    // A marker cut off at the end of the buffer leaves count at
                                    // its start, so only bytes before it are checked and the wait
                                    // goes on for the rest.
                                    count = markerPos;
                                }
                                markerPos = count;
                                status = 112;
                                break;
                            }
                            if (count > 0) {
                                this.settings.detectMode(this.settings.readBuffer.toByteArray(), count);
                            }
                            // Bytes before the marker position are scanned for printer errors; a
                            // non-zero code ends the wait at once and is reported below.
                            if (markerPos > 0) {
                                int[] scanCommands = this.settings.scanCommands(this.settings.readBuffer.toByteArray(), markerPos);
                                if (scanCommands[0] != 0) {
                                    status = scanCommands[0];
                                    break;
                                }
                            }
                        } else {
                            status = 112;
                        }
                    } while (status == 112 && System.currentTimeMillis() - start < timeout);
                    // Status 112 means keep waiting; if it is still 112 at the deadline it is
                    // thrown with the text Timeout.
                    if (status != 0) {
                        if (status == 201) {
                            throw new SnmpException(114, 201, "Cover open");
                        }
                        if (status == 203) {
                            throw new SnmpException(114, 203, "Paper empty");
                        }
                        throw new SnmpException(status, "Timeout");
                    }
                } else {
                    sendData(data);
                }
            } catch (JposException e2) {
                if (e2.code == 1009) {
                    throw new SnmpException(108, "The device can not perform the requested operation");
                }
                if (e2.code == 1010) {
                    throw new SnmpException(112, "The device can not perform the requested operation");
                }
                if (e2.code == 201) {
                    throw new SnmpException(114, 201);
                }
                if (e2.code == 203) {
                    throw new SnmpException(114, 203);
                }
                if (e2.code == 108) {
                    throw new SnmpException(108);
                }
                throw new SnmpException(111, "The device can not perform the requested operation");
            }
        }
    }

    /**
     * Builds the command bytes for a mono raster image: an optional feed when the previous text
     * stopped mid-line, upside-down off, alignment, a zero feed and the raster block from
     * printerInfo.commands. It then resets to left alignment and margin 0 so later output starts
     * from the default position. A null raster block throws 106.
     */
    public final byte[] encodeRaster(AttributeValue image) throws SnmpException {
        ChunkedByteWriter chunkedByteWriter = new ChunkedByteWriter();
        try {
            if (!this.headerSent) {
                chunkedByteWriter.writeChunk(this.printerInfo.commands.feedNoLines());
                this.headerSent = true;
            }
            chunkedByteWriter.writeChunk(this.printerInfo.commands.disableUpsideDown());
            byte[] pixels = image.mono.imageData;
            int alignment = image.alignment;
            int heightMultiplier = this.printerInfo.heightMultiplier;
            // prevMode 259 prints the image turned by 180 degrees: rows are shifted right and the
            // whole buffer is bit-reversed, and left and right alignment swap. A numeric alignment
            // becomes a margin from the other side: 576 dots of leftOffset, width 200, multiplier
            // 1 and alignment 50 give 576 − 200 − 50 = 326, and negative results clamp to 0.
            if (this.prevMode == 259) {
                pixels = reverseBits(shiftBits(pixels, image.width, image.stride));
                if (alignment == -2) {
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.alignCenter());
                } else if (alignment == -1) {
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.alignRight());
                } else if (alignment == -3) {
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.alignLeft());
                } else if (alignment < 0) {
                    throw new SnmpException(106, "Alignment is invalid or too long");
                } else {
                    int dots = (toDots(this.leftOffset) - (image.width * heightMultiplier)) - alignment;
                    if (dots < 0) {
                        dots = 0;
                    }
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.setLeftMargin(dots));
                }
            } else if (alignment == -2) {
                chunkedByteWriter.writeChunk(this.printerInfo.commands.alignCenter());
            } else if (alignment == -1) {
                chunkedByteWriter.writeChunk(this.printerInfo.commands.alignLeft());
            } else if (alignment == -3) {
                chunkedByteWriter.writeChunk(this.printerInfo.commands.alignRight());
            } else if (alignment < 0) {
                throw new SnmpException(106, "Alignment is invalid or too long");
            } else {
                chunkedByteWriter.writeChunk(this.printerInfo.commands.setLeftMargin(alignment));
            }
            chunkedByteWriter.writeChunk(this.printerInfo.commands.printAndFeed(0));
            byte[] rasterBitmap = this.printerInfo.commands.rasterBitmap(pixels, image.width, image.height);
            if (rasterBitmap != null) {
                chunkedByteWriter.writeChunk(rasterBitmap);
                chunkedByteWriter.writeChunk(this.printerInfo.commands.alignLeft());
                chunkedByteWriter.writeChunk(this.printerInfo.commands.setLeftMargin(0));
                return chunkedByteWriter.toByteArray();
            }
            throw new SnmpException(106);
        } catch (SnmpException e) {
            throw e;
        } catch (Exception e2) {
            throw new SnmpException(114, 207, "The specifed file is either not a bitmap file, or it is an unsupported format.");
        }
    }

    /**
     * Same sequence as encodeRaster, but it uses rasterImageCommand and also honours printMode 259
     * when followPrintMode is true. It shifts the pixels inside each row so the padding bits sit
     * on the side the alignment needs.
     */
    public final byte[] encodeRasterFlip(AttributeValue image, boolean followPrintMode) throws SnmpException {
        ChunkedByteWriter chunkedByteWriter = new ChunkedByteWriter();
        try {
            if (!this.headerSent) {
                chunkedByteWriter.writeChunk(this.printerInfo.commands.feedNoLines());
                this.headerSent = true;
            }
            chunkedByteWriter.writeChunk(this.printerInfo.commands.disableUpsideDown());
            byte[] pixels = image.mono.imageData;
            int alignment = image.alignment;
            int heightMultiplier = this.printerInfo.heightMultiplier;
            if (this.prevMode == 259 || (followPrintMode && this.printMode == 259)) {
                pixels = reverseBits(shiftBits(pixels, image.width, image.stride));
                if (alignment == -2) {
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.alignCenter());
                    // Centring shifts by half the padding: width 100 at stride 16 has 128 − 100 =
                    // 28 padding bits, the width passed is 100 + 14 = 114, and shiftBits then
                    // moves each row 14 bits right.
                    pixels = shiftBits(pixels, image.width + (((image.stride << 3) - image.width) / 2), image.stride);
                } else if (alignment == -1) {
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.alignRight());
                    pixels = shiftBits(pixels, image.width, image.stride);
                } else if (alignment == -3) {
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.alignLeft());
                } else if (alignment < 0) {
                    throw new SnmpException(106, "Alignment is invalid or too long");
                } else {
                    int dots = (toDots(this.leftOffset) - (image.width * heightMultiplier)) - alignment;
                    if (dots < 0) {
                        dots = 0;
                    }
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.setLeftMargin(dots));
                }
            } else if (alignment == -2) {
                chunkedByteWriter.writeChunk(this.printerInfo.commands.alignCenter());
                pixels = shiftBits(pixels, image.width + (((image.stride << 3) - image.width) / 2), image.stride);
            } else if (alignment == -1) {
                chunkedByteWriter.writeChunk(this.printerInfo.commands.alignLeft());
            } else if (alignment == -3) {
                chunkedByteWriter.writeChunk(this.printerInfo.commands.alignRight());
                pixels = shiftBits(pixels, image.width, image.stride);
            } else if (alignment < 0) {
                throw new SnmpException(106, "Alignment is invalid or too long");
            } else {
                chunkedByteWriter.writeChunk(this.printerInfo.commands.setLeftMargin(alignment));
            }
            chunkedByteWriter.writeChunk(this.printerInfo.commands.printAndFeed(0));
            chunkedByteWriter.writeChunk(this.printerInfo.commands.rasterImageCommand(pixels, image.width, image.height));
            chunkedByteWriter.writeChunk(this.printerInfo.commands.alignLeft());
            chunkedByteWriter.writeChunk(this.printerInfo.commands.setLeftMargin(0));
        } catch (SnmpException e) {
            throw e;
        } catch (Exception e2) {
            throw new SnmpException(114, 207, "The specifed file is either not a bitmap file, or it is an unsupported format.");
        }
        return chunkedByteWriter.toByteArray();
    }

    public final int calcDotsAlt(int fromDpi, int toDpi, int value) {
        return PrintState.scaleDots(fromDpi, toDpi, value, this.printerInfo.targetDpi);
    }

    public final void setDelay(int units, int count) {
        this.elapsedMs = this.printerInfo.computeUnits(units, count);
    }

    /**
     * Always waits, for up to 60000 ms, regardless of elapsedMs; storeBitmap uses it for uploads
     * and selectSlot for its command.
     */
    public final void sendWithTimeout(Object owner, byte[] data) throws SnmpException {
        writeAndWait(data, true, 60000L);
    }

    /**
     * Encodes a BMP-form image; a stride over 8192 or more than 26208 rows is refused with 114 and
     * 206. Alignment follows encodeRaster's rules, including the mirrored margin for prevMode 259,
     * and left tells the BMP encoder which side the alignment is measured from.
     */
    public final byte[] encodeImage(AttributeValue image) throws SnmpException {
        if (image.stride > 8192 || image.rows > 26208) {
            throw new SnmpException(114, 206);
        }
        ChunkedByteWriter chunkedByteWriter = new ChunkedByteWriter();
        try {
            if (!this.headerSent) {
                chunkedByteWriter.writeChunk(this.printerInfo.commands.feedNoLines());
                this.headerSent = true;
            }
            chunkedByteWriter.writeChunk(this.printerInfo.commands.disableUpsideDown());
            int alignment = image.alignment;
            int heightMultiplier = this.printerInfo.heightMultiplier;
            int dots = toDots(this.leftOffset);
            boolean left;
            if (this.prevMode == 259) {
                if (alignment == -2) {
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.alignCenter());
                } else if (alignment == -1) {
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.alignRight());
                } else if (alignment == -3) {
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.alignLeft());
                } else if (alignment < 0) {
                    throw new SnmpException(106, "Alignment is invalid or too long");
                } else {
                    int margin = (dots - (image.width * heightMultiplier)) - alignment;
                    if (margin < 0) {
                        margin = 0;
                    }
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.setLeftMargin(margin));
                }
                left = true;
            } else {
                if (alignment == -2) {
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.alignCenter());
                } else if (alignment == -1) {
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.alignLeft());
                } else if (alignment == -3) {
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.alignRight());
                } else if (alignment < 0) {
                    throw new SnmpException(106, "Alignment is invalid or too long");
                } else {
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.setLeftMargin(alignment));
                }
                left = false;
            }
            chunkedByteWriter.writeChunk(this.printerInfo.commands.printAndFeed(0));
            // High density wraps the rotated BMP between two fixed command blocks and refuses data
            // over 393216 bytes; normal density sends the 4-bit rotated encoding alone.
            if (this.highDensity) {
                chunkedByteWriter.writeChunk(new byte[]{29, 40, 76, 5, 0, 48, 81, 67, 76, 82});
                byte[] data = image.bmp.encodeRotatedBmp(left, alignment, dots);
                if (data.length > 393216) {
                    throw new SnmpException(114, 206, "Bitmap size is too big.");
                }
                chunkedByteWriter.writeChunk(data);
                chunkedByteWriter.writeChunk(new byte[]{29, 40, 76, 6, 0, 48, 85, 57, 57, 1, 1});
            } else {
                chunkedByteWriter.writeChunk(image.bmp.encode4BitRotated(left, alignment, dots));
            }
            chunkedByteWriter.writeChunk(this.printerInfo.commands.alignLeft());
            chunkedByteWriter.writeChunk(this.printerInfo.commands.setLeftMargin(0));
        } catch (SnmpException e) {
            throw e;
        } catch (Exception e2) {
            throw new SnmpException(114, 207);
        }
        return chunkedByteWriter.toByteArray();
    }

    /**
     * Reverses the whole buffer bit by bit: byte order is reversed and so is the bit order inside
     * each byte. For example {0x80, 0x00} becomes {0x00, 0x01}, and a single 0x82 becomes 0x41.
     */
    public static byte[] reverseBits(byte[] data) {
        int length = data.length;
        int last = length - 1;
        byte[] reversed = new byte[length];
        for (int k = 0; k < length; k++) {
            byte b = data[last - k];
            byte flipped = 0;
            if ((b & 128) != 0) {
                flipped = (byte) (0 | 1);
            }
            if ((b & 64) != 0) {
                flipped = (byte) (flipped | 2);
            }
            if ((b & 32) != 0) {
                flipped = (byte) (flipped | 4);
            }
            if ((b & 16) != 0) {
                flipped = (byte) (flipped | 8);
            }
            if ((b & 8) != 0) {
                flipped = (byte) (flipped | 16);
            }
            if ((b & 4) != 0) {
                flipped = (byte) (flipped | 32);
            }
            if ((b & 2) != 0) {
                flipped = (byte) (flipped | 64);
            }
            if ((b & 1) != 0) {
                flipped = (byte) (flipped | 128);
            }
            reversed[k] = flipped;
        }
        return reversed;
    }

    /**
     * Rounds 102 / dpi, so 8 gives 12.75, rounded to 13; a dpi of 0 gives positive infinity, which
     * Math.round turns into Integer.MAX_VALUE.
     */
    public static int scaleForDpi(int dpi) {
        return Math.round(102.0f / Float.valueOf(dpi).floatValue());
    }

    /**
     * Shifts every row right by the padding bits stride × 8 − width, filling with zeros, so the
     * width bits end at the row's right edge. Example: stride 2 and width 13 give a 3-bit shift,
     * and row {0xFF, 0xF8} becomes {0x1F, 0xFF}. A trailing partial row is left zero.
     */
    public static byte[] shiftBits(byte[] data, int width, int stride) {
        int padBits = (stride << 3) - width;
        int bitShift = padBits % 8;
        int byteShift = padBits / 8;
        int length = data.length;
        byte[] shifted = new byte[length];
        // mask of the low bits carried over from the previous byte
        int carryMask;
        switch (bitShift) {
            case 1:
                carryMask = 1;
                break;
            case 2:
                carryMask = 3;
                break;
            case 3:
                carryMask = 7;
                break;
            case 4:
                carryMask = 15;
                break;
            case 5:
                carryMask = 31;
                break;
            case 6:
                carryMask = 63;
                break;
            case 7:
                carryMask = 127;
                break;
            default:
                carryMask = 0;
                break;
        }
        // keepMask clears the low bits before the right shift; those bits are the ones carried
        // into the next byte through carryMask.
        int keepMask = 255 - carryMask;
        int pos = 0;
        for (int row = 0; row < length / stride; row++) {
            for (int column = 0; column < stride; column++) {
                // Whole-byte part of the shift: the first byteShift bytes of each row become zero,
                // and the rest read from byteShift bytes earlier.
                if (column < byteShift) {
                    shifted[pos] = 0;
                } else {
                    int source = column - byteShift;
                    byte b = source >= 0 ? data[pos - byteShift] : (byte) 0;
                    // At a row's first source byte the previous byte is taken as 0, so no bits
                    // carry over from the row before.
                    byte previous = --source >= 0 ? data[pos - byteShift - 1] : (byte) 0;
                    shifted[pos] = (byte) (((previous & carryMask) << (8 - bitShift)) | ((b & keepMask) >> bitShift));
                }
                pos++;
            }
        }
        return shifted;
    }
}
