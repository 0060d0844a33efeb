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

public abstract class ReceiptPrinter extends CommandBase {
    public static byte[][] commandBuffers = (byte[][]) Array.newInstance(byte.class, 3, 16);
    public PrintState printerInfo;
    public int printMode = 1;
    public int prevMode = 1;
    public int alignment = 0;
    public String fontName = null;
    public PrinterCommands stream = null;
    public Vector queuedCommands = new Vector();
    public boolean buffering = false;
    public boolean cutPending = false;
    public boolean pageStarted = false;
    public int storageMode = 0;
    public int bufferSize = 393216;
    public int bitmapMode = 1;
    public int fontSize = 12;
    public String statusText = null;
    public String heightList = null;
    public String widthList = null;
    public String alignList = null;
    public int barcodeType = 0;
    public String spacingList = null;
    public boolean autoFeed = true;
    public boolean verbose = true;
    public boolean graphicsMode = false;
    public boolean optionFlag = false;
    public String lineSeparator = null;
    public int optionCode = 0;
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
    public int[] barcodeParams = new int[4];
    public int alignMode = 0;
    public ConfigReader connection = null;
    public List printLog = new ArrayList();
    public int state = 3;
    public Vector dataQueue = new Vector();
    public boolean headerSent = true;
    public String fontFamily = "";
    public long timeoutMs = 8000L;
    public long elapsedMs = 0L;
    public long forcedDelay = 0L;
    public boolean highDensity = false;
    /** The model code from the link. */
    public int charSpacing = 0;
    public boolean lowDensity = false;

    public abstract int getModel();

    public abstract void disconnect() throws SnmpException;

    public abstract int getTextWidth(int i) throws SnmpException;

    public abstract int createFont(String str, int i, int i2, int i3) throws SnmpException;

    public abstract int getHeight();

    public abstract int readStatus();

    public abstract int getBarcodeWidth(int i) throws SnmpException;

    public abstract int writeRaw(byte[] bArr) throws SnmpException;

    public abstract byte[] readBytes(int i) throws SnmpException;

    public abstract void writeTimeout(int i);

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
        for (int i = 0; i < 3; i++) {
            for (int i2 = 0; i2 < 14; i2++) {
                commandBuffers[i][i2] = 0;
            }
        }
        this.forcedDelay = 0L;
        this.highDensity = false;
    }

    public final void sendData(byte[] bArr) throws JposException {
        int[] scanCommands = new int[2];
        this.settings.readBuffer = new ChunkedByteWriter();
        this.settings.count = 0;
        byte[] bArr3 = new byte[256];
        // discard pending input before writing
        for (int i = 256; i > 0; i = this.settings.read(bArr3, i)) {
        }
        if (bArr == null) {
            return;
        }
        int length = bArr.length;
        int i3 = 0;
        int i4 = 0;
        while (length > 0) {
            try {
                Thread.sleep(30L);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            int i5 = length >= 3072 ? 3072 : length;
            try {
                byte[] bArr4 = new byte[i5];
                System.arraycopy(bArr, i4, bArr4, 0, i5);
                this.settings.startSession(bArr4);
                i3 += i5;
                // read back the device status after every 3072 bytes written
                if (3072 <= i3) {
                    byte[] bArr5 = new byte[256];
                    int read = this.settings.read(bArr5, 256);
                    for (int i7 = 0; i7 < read; i7++) {
                        this.settings.readBuffer.writeByte(bArr5[i7]);
                    }
                    this.settings.count += read;
                    if (this.settings.count > 0) {
                        scanCommands[0] = 0;
                        scanCommands[1] = 0;
                        scanCommands = this.settings.scanCommands(this.settings.readBuffer.toByteArray(), this.settings.count);
                        this.settings.detectMode(this.settings.readBuffer.toByteArray(), this.settings.count);
                        int i8 = this.settings.count - scanCommands[1];
                        byte[] bArr6 = new byte[i8];
                        System.arraycopy(this.settings.readBuffer.toByteArray(), scanCommands[1], bArr6, 0, i8);
                        this.settings.readBuffer = new ChunkedByteWriter();
                        this.settings.readBuffer.writeChunk(bArr6);
                        this.settings.count = i8;
                        if (scanCommands[0] != 0) {
                            throw new JposException(scanCommands[0]);
                        }
                    }
                    i3 -= 3072;
                }
            } catch (JposException e3) {
                throw e3;
            } catch (Exception e4) {
                throw new JposException(1009);
            }
            i4 += i5;
            length -= i5;
        }
    }

    public final void printText(String str) throws SnmpException {
        if (str == null) {
            throw new SnmpException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }
        this.pageStarted = true;
        if (this.state == 1) {
            PrinterCommandEncoder printerCommandEncoder = new PrinterCommandEncoder(this.printerInfo.commands, this.settings, this.verbose);
            printerCommandEncoder.configure(this.codePage, 1, this.fontName, this.printerInfo, this.fontFamily);
            printerCommandEncoder.printerProfile = this;
            printerCommandEncoder.pageMode = 1;
            printerCommandEncoder.printMode = 1;
            printerCommandEncoder.widthMultiplier = 1;
            printerCommandEncoder.heightMultiplier = 1;
            printerCommandEncoder.rowIndex = this.leftMargin;
            printerCommandEncoder.fontIndex = this.alignment;
            printerCommandEncoder.pageLineCount = 0;
            printerCommandEncoder.pageWidth = (this.alignMode == 1 || this.alignMode == 3) ? printerCommandEncoder.toHorizontalDots(this.barcodeParams[2]) : printerCommandEncoder.toVerticalDots(this.barcodeParams[3]);
            printerCommandEncoder.pageOutput = new ChunkedByteWriter();
            printerCommandEncoder.lineOutput = new ChunkedByteWriter();
            byte[] bArr = new byte[3];
            bArr[0] = 27;
            bArr[1] = 74;
            printerCommandEncoder.lineOutput.writeChunk(bArr);
            printerCommandEncoder.pageLineCount++;
            int horizontalDots = printerCommandEncoder.toHorizontalDots(0);
            int i = horizontalDots % 256;
            int i2 = horizontalDots / 256;
            printerCommandEncoder.lineOutput.writeChunk(new byte[]{27, 36, 0, 0, 27, 92, (byte) i, (byte) i2});
            printerCommandEncoder.pages = new ArrayList();
            printerCommandEncoder.pages.add(printerCommandEncoder.lineOutput);
            try {
                printerCommandEncoder.segmentCounts = new HashMap();
                printerCommandEncoder.bottomMargin = printerCommandEncoder.toVerticalDots(printerCommandEncoder.printerProfile.recLineSpacing);
                printerCommandEncoder.encodeText(str, true);
                int verticalDots = printerCommandEncoder.toVerticalDots(printerCommandEncoder.printerProfile.recLineSpacing);
                int[] parseIntList = CommandBase.parseIntList(printerCommandEncoder.printerProfile.heightList);
                CommandBase.parseIntList(printerCommandEncoder.printerProfile.statusText);
                int i3 = 24;
                int i4 = 1;
                int i5 = 1;
                // find the largest height used by the encoded text
                for (Integer num : (Set<Integer>) printerCommandEncoder.segmentCounts.keySet()) {
                    HashMap hashMap = (HashMap) printerCommandEncoder.segmentCounts.get(num);
                    for (Integer num2 : (Set<Integer>) hashMap.keySet()) {
                        HashMap hashMap2 = (HashMap) hashMap.get(num2);
                        for (Integer num3 : (Set<Integer>) hashMap2.keySet()) {
                            for (Integer num4 : (Set<Integer>) ((HashMap) hashMap2.get(num3)).keySet()) {
                                int i6 = parseIntList[num.intValue()];
                                if (i5 < i6 * num4.intValue()) {
                                    i5 = num4.intValue() * i6;
                                    i4 = num4;
                                    i3 = i6;
                                }
                            }
                        }
                    }
                }
                printerCommandEncoder.lineOutput.chunks.set(0, new byte[0]);
                byte[] buildPositionCommand = printerCommandEncoder.buildPositionCommand(printerCommandEncoder.columnOffset);
                if (buildPositionCommand != null) {
                    printerCommandEncoder.lineOutput.chunks.set(printerCommandEncoder.pageLineCount, buildPositionCommand);
                }
                int alignMode = printerCommandEncoder.printerProfile.alignMode;
                if (alignMode == 1) {
                    ChunkedByteWriter pageOutput = printerCommandEncoder.pageOutput;
                    byte[] bArr3 = new byte[3];
                    bArr3[0] = 27;
                    bArr3[1] = 84;
                    pageOutput.writeChunk(bArr3);
                } else if (alignMode == 2) {
                    printerCommandEncoder.pageOutput.writeChunk(new byte[0]);
                } else if (alignMode == 3) {
                    printerCommandEncoder.pageOutput.writeChunk(new byte[0]);
                } else if (alignMode == 4) {
                    printerCommandEncoder.pageOutput.writeChunk(new byte[0]);
                }
                printerCommandEncoder.pageOutput.writeChunk(new byte[]{27, 51, (byte) verticalDots});
                int horizontalDots2 = printerCommandEncoder.toHorizontalDots(printerCommandEncoder.printerProfile.barcodeParams[0]);
                int verticalDots2 = printerCommandEncoder.toVerticalDots(printerCommandEncoder.printerProfile.barcodeParams[1]);
                int horizontalDots3 = printerCommandEncoder.toHorizontalDots(printerCommandEncoder.printerProfile.barcodeParams[2]);
                int verticalDots3 = printerCommandEncoder.toVerticalDots(printerCommandEncoder.printerProfile.barcodeParams[3]);
                int i7 = horizontalDots2 % 256;
                int i8 = horizontalDots2 / 256;
                int i9 = verticalDots2 % 256;
                int i10 = verticalDots2 / 256;
                int i11 = horizontalDots3 % 256;
                int i12 = horizontalDots3 / 256;
                int i13 = verticalDots3 % 256;
                printerCommandEncoder.pageOutput.writeChunk(new byte[]{27, 87, (byte) i7, (byte) i8, (byte) i9, (byte) i10, (byte) i11, (byte) i12, (byte) i13, (byte) (verticalDots3 / 256)});
                printerCommandEncoder.output.writeChunk(printerCommandEncoder.pageOutput.toByteArray());
                for (int i14 = 0; i14 < printerCommandEncoder.pages.size(); i14++) {
                    ChunkedByteWriter chunkedByteWriter = (ChunkedByteWriter) printerCommandEncoder.pages.get(i14);
                    printerCommandEncoder.lineOutput = chunkedByteWriter;
                    if (chunkedByteWriter != null) {
                        printerCommandEncoder.output.writeChunk(chunkedByteWriter.toByteArray());
                    }
                }
                ChunkedByteWriter chunkedByteWriter2 = printerCommandEncoder.output;
                byte[] bArr2 = new byte[3];
                bArr2[0] = 27;
                bArr2[1] = 74;
                chunkedByteWriter2.writeChunk(bArr2);
            } catch (Exception e) {
                throw new SnmpException(106, e.getMessage());
            } finally {
                printerCommandEncoder.pageMode = 0;
                printerCommandEncoder.printMode = 0;
            }
            this.dataQueue.add(printerCommandEncoder.output.toByteArray());
            return;
        }
        int i15 = this.printMode;
        if (i15 != 258 && i15 != 257) {
            if (str.length() <= 0) {
                throw new SnmpException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
            }
            PrinterCommandEncoder printerCommandEncoder2 = new PrinterCommandEncoder(this.printerInfo.commands, this.settings, this.verbose);
            printerCommandEncoder2.configure(this.codePage, this.pageStarted ? this.printMode : 1, this.fontName, this.printerInfo, this.fontFamily);
            printerCommandEncoder2.printerProfile = this;
            byte[] encodeText = printerCommandEncoder2.encodeText(str, this.headerSent);
            if (!this.buffering || !this.pageStarted) {
                this.elapsedMs = printerCommandEncoder2.elapsedTime;
                sendBytes(this, encodeText);
            } else {
                this.pageStarted = false;
                this.queuedCommands.add(encodeText);
                this.elapsedMs += printerCommandEncoder2.elapsedTime;
            }
            this.headerSent = printerCommandEncoder2.atLineStart;
            return;
        }
        String str2 = new String(new byte[0]);
        HashMap hashMap3 = new HashMap();
        String concat = str2.concat(str);
        hashMap3.put("PrintData", concat);
        hashMap3.put("RecLineSpacing", Integer.valueOf(this.recLineSpacing));
        this.printLog.add(hashMap3);
    }

    public final synchronized void loadSettings(int i) {
        CommandBase.parseIntList(this.textData);
        int[] parseIntList = CommandBase.parseIntList(this.heightList);
        int[] parseIntList2 = CommandBase.parseIntList(this.widthList);
        int[] parseIntList3 = CommandBase.parseIntList(this.alignList);
        int[] parseIntList4 = CommandBase.parseIntList(this.spacingList);
        this.alignment = parseIntList3[i];
        this.lineWidth = calcDotsAlt(1, this.codePage, parseIntList[i]);
        this.barcodeType = parseIntList4[i];
        int i2 = this.recLineSpacing;
        int scaleVertical = this.printerInfo.scaleVertical(this.codePage, 1, i2);
        int dots = toDots(this.leftOffset);
        int i3 = this.lineWidth;
        int scaleVertical2 = this.printerInfo.scaleVertical(this.codePage, 1, i3);
        this.rotation = scaleForDpi(scaleVertical);
        this.scale = scaleFor(parseIntList2[i]);
        calcOffset(dots, parseIntList[0], scaleVertical2, scaleVertical);
    }

    public final byte[] transact(byte[] bArr) throws SnmpException {
        this.settings.readBuffer = new ChunkedByteWriter();
        this.settings.count = 0;
        ChunkedByteWriter chunkedByteWriter = new ChunkedByteWriter();
        try {
            sendData(bArr);
            long currentTimeMillis = System.currentTimeMillis();
            // start of the response (byte 55) and the index after its terminating 0
            int i = -1;
            int i2 = -1;
            do {
                byte[] bArr2 = new byte[256];
                int i3 = 0;
                try {
                    i3 = this.settings.readLocked(bArr2, 256);
                } catch (JposException e) {
                }
                if (i3 > 0) {
                    int i4 = 0;
                    if (i < 0) {
                        for (; i4 < i3; i4++) {
                            if (bArr2[i4] == 55) {
                                i = i4;
                                break;
                            }
                        }
                        if (i < 0) {
                            this.settings.readBuffer.writeByteRange(bArr2, i3);
                            this.settings.count += i3;
                            this.settings.detectMode(this.settings.readBuffer.toByteArray(), this.settings.count);
                        } else {
                            if (i > 0) {
                                this.settings.readBuffer.writeByteRange(bArr2, i);
                                this.settings.count += i;
                                this.settings.detectMode(this.settings.readBuffer.toByteArray(), this.settings.count);
                            }
                            while (++i4 < i3) {
                                if (bArr2[i4] == 0) {
                                    i2 = i4 + 1;
                                    break;
                                }
                            }
                            if (i < i2) {
                                chunkedByteWriter.writeRange(bArr2, i, i2 - i);
                                if (i2 < i3) {
                                    this.settings.readBuffer = new ChunkedByteWriter();
                                    this.settings.readBuffer.writeRange(bArr2, i2, i3 - i2);
                                    this.settings.count = i3 - i2;
                                    this.settings.detectMode(this.settings.readBuffer.toByteArray(), this.settings.count);
                                }
                            } else {
                                chunkedByteWriter.writeRange(bArr2, i, i3 - i);
                            }
                        }
                    } else {
                        for (; i4 < i3; i4++) {
                            if (bArr2[i4] == 0) {
                                i2 = i4 + 1;
                                break;
                            }
                        }
                        if (i2 < 0) {
                            chunkedByteWriter.writeByteRange(bArr2, i3);
                        } else {
                            chunkedByteWriter.writeByteRange(bArr2, i2);
                            if (i2 < i3) {
                                this.settings.readBuffer = new ChunkedByteWriter();
                                this.settings.readBuffer.writeRange(bArr2, i2, i3 - i2);
                                this.settings.count = i3 - i2;
                                this.settings.detectMode(this.settings.readBuffer.toByteArray(), this.settings.count);
                            }
                        }
                    }
                }
                if (i2 >= 0) {
                    break;
                }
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
            } while (System.currentTimeMillis() - currentTimeMillis < 2000);
            return chunkedByteWriter.toByteArray().clone();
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

    public final void cutPaper(int i) throws SnmpException {
        if (!this.cutSupported) {
            throw new SnmpException(106, "The receipt printer does not have paper cutting ability");
        }
        if (i == 0) {
            i = 100;
        }
        if (i < 0 || i > 100) {
            throw new SnmpException(106, "The invalid percentage was specified");
        }
        if (this.printMode == 1 || (this.printMode & 259) == 259) {
            printText("" + i + "");
        }
    }

    public final void feed(int i) throws SnmpException {
        byte[] bArr;
        switch (i) {
            case 2:
                if ((this.capabilities & 2) != 2) {
                    throw new SnmpException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
                }
                bArr = new byte[]{29, 12};
                break;
            case 8:
                bArr = new byte[]{12};
                break;
            default:
                throw new SnmpException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }
        if (this.buffering) {
            this.queuedCommands.add(bArr);
            addDelay(10, 1);
        } else {
            sendBytes(this, bArr);
        }
    }

    public final byte[] sendCommand(byte[] bArr, int i) throws SnmpException {
        byte[] bArr2;
        synchronized (this.settings.readLock) {
            bArr2 = transact(bArr);
        }
        return bArr2;
    }

    public final void setBufferState(int i) throws SnmpException {
        if (i == 11 || i == 12) {
            if (i != 11) {
                if (i == 12) {
                    try {
                        int size = this.queuedCommands.size();
                        if (size > 0) {
                            Vector vector = new Vector();
                            int i2 = 0;
                            for (int i3 = 0; i3 < size; i3++) {
                                byte[] bArr = (byte[]) this.queuedCommands.elementAt(i3);
                                if (bArr != null) {
                                    vector.addElement(bArr);
                                    i2 += bArr.length;
                                }
                            }
                            byte[] bArr2 = new byte[i2];
                            int i4 = 0;
                            for (int i5 = 0; i5 < vector.size(); i5++) {
                                byte[] bArr3 = (byte[]) vector.elementAt(i5);
                                for (int i6 = 0; i6 < bArr3.length; i6++) {
                                    bArr2[i4] = bArr3[i6];
                                    i4++;
                                }
                            }
                            sendBytes(this, bArr2);
                        }
                        this.buffering = false;
                        this.cutPending = false;
                        this.queuedCommands.removeAllElements();
                        this.elapsedMs = 0L;
                        return;
                    } catch (SnmpException e) {
                        throw e;
                    } catch (Exception e2) {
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
            } catch (Exception e4) {
                throw new SnmpException(111, "The device can not perform the requested operation");
            }
        }
        throw new SnmpException(106);
    }

    public final int toDots(int i) {
        return this.printerInfo.scaleHorizontal(this.codePage, 1, i);
    }

    public final void selectSlot(int i) throws SnmpException {
        byte[] queryBitmapTable = queryBitmapTable();
        byte[] bArr = new byte[2];
        bArr[0] = (byte) ((i / 10) | 48);
        bArr[1] = (byte) ((i % 10) | 48);
        int i2 = 0;
        while (true) {
            if (i2 >= queryBitmapTable.length || (queryBitmapTable[i2] == bArr[0] && queryBitmapTable[i2 + 1] == bArr[1])) {
                break;
            }
            i2 += 2;
        }
        if (i2 < queryBitmapTable.length) {
            sendWithTimeout(this, (queryBitmapTable.length == 2 && i2 == 0) ? new byte[]{27, 61, 1, 29, 40, 76, 5, 0, 48, 65, 67, 76, 82} : new byte[]{27, 61, 1, 29, 40, 76, 4, 0, 48, 66, bArr[0], bArr[1]});
        }
    }

    public final int scaleFor(int i) {
        return (this.supportsRaster || this.rasterSupported) ? Math.round(this.paperWidth / i) : 0;
    }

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
        boolean z = false;
        try {
            byte[] noCommand = this.stream.noCommand();
            if (noCommand != null) {
                sendData(noCommand);
                long currentTimeMillis = System.currentTimeMillis();
                long currentTimeMillis2 = System.currentTimeMillis();
                do {
                    try {
                        Thread.sleep(500 - (currentTimeMillis2 - currentTimeMillis));
                    } catch (Exception e) {
                    }
                    currentTimeMillis2 = System.currentTimeMillis();
                } while (currentTimeMillis2 - currentTimeMillis < 500);
            }
            z = true;
        } catch (JposException e2) {
        }
        if (z) {
            byte[] enableAutoStatus = this.stream.enableAutoStatus();
            try {
                sendData(enableAutoStatus);
            } catch (JposException e3) {
            }
        }
    }

    public final void resetDefaults() {
        this.codePage = 1;
        this.lineWidth = 0;
        this.recLineSpacing = 0;
        this.fontName = new String(new char[0]);
    }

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

    public final int queryFreeSpace() throws SnmpException {
        byte[] sendCommand = sendCommand(new byte[]{27, 61, 1, 29, 40, 76, 2, 0, 48, 51}, 10);
        if (sendCommand.length < 3 || sendCommand[0] != 55 || sendCommand[1] != 49) {
            throw new SnmpException(111);
        }
        Vector vector = new Vector();
        int i = 0;
        for (int i2 = 2; i2 < 2 + (sendCommand.length - 3); i2++) {
            vector.addElement(new byte[]{sendCommand[i2]});
            i++;
        }
        byte[] bArr = new byte[i];
        int i3 = 0;
        for (int i4 = 0; i4 < vector.size(); i4++) {
            byte[] bArr2 = (byte[]) vector.elementAt(i4);
            for (int i5 = 0; i5 < bArr2.length; i5++) {
                bArr[i3] = bArr2[i5];
                i3++;
            }
        }
        int i6 = 0;
        String str = new String(bArr);
        try {
            i6 = Integer.parseInt(str);
        } catch (NumberFormatException e) {
        }
        return i6;
    }

    public final byte[] queryBitmapTable() throws SnmpException {
        byte[] bArr = new byte[12];
        bArr[0] = 27;
        bArr[1] = 61;
        bArr[2] = 1;
        bArr[3] = 29;
        bArr[4] = 40;
        bArr[5] = 76;
        bArr[6] = 4;
        bArr[7] = 0;
        bArr[8] = 48;
        bArr[9] = 64;
        bArr[10] = 75;
        bArr[11] = 67;
        byte[] bArr2 = {6};
        Vector vector = new Vector();
        byte[] sendCommand = sendCommand(bArr, 12);
        int i = 0;
        while (sendCommand[0] == 55 && sendCommand[1] == 114) {
            if (sendCommand.length > 4) {
                int length = sendCommand.length - 4;
                for (int i2 = 3; i2 < 3 + length; i2++) {
                    vector.addElement(new byte[]{sendCommand[i2]});
                    i++;
                }
            }
            // request the next block until the last one (64) arrives
            if (sendCommand[2] != 64) {
                sendCommand = sendCommand(bArr2, 1);
                if (sendCommand.length != 0) {
                    continue;
                }
            }
            try {
                sendData(bArr2);
            } catch (JposException e) {
                if (e.code == 1009) {
                    throw new SnmpException(108, "The device can not perform the requested operation");
                }
                if (e.code == 1010) {
                    throw new SnmpException(112, "The device can not perform the requested operation");
                }
                throw new SnmpException(111, "The device can not perform the requested operation");
            }
            byte[] bArr3 = new byte[i];
            int i3 = 0;
            for (int i4 = 0; i4 < vector.size(); i4++) {
                byte[] bArr4 = (byte[]) vector.elementAt(i4);
                for (int i5 = 0; i5 < bArr4.length; i5++) {
                    bArr3[i3] = bArr4[i5];
                    i3++;
                }
            }
            return bArr3.clone();
        }
        throw new SnmpException(106);
    }

    public final int scaledDots(int i, int i2, int i3) {
        return PrintState.scaleDots(i, i2, i3, this.printerInfo.sourceDpi);
    }

    public final int calcOffset(int i, int i2, int i3, int i4) {
        return (this.supportsRaster || this.rasterSupported) ? (int) Math.floor((i - (i2 - i3)) / Float.valueOf(i4).floatValue()) : 0;
    }

    public final AttributeValue loadBitmap(Bitmap bitmap, int i, int i2, boolean z, boolean z2) throws SnmpException {
        if (bitmap == null) {
            throw new SnmpException(106);
        }
        AttributeValue attributeValue = new AttributeValue();
        if (i >= 0) {
            i = this.printerInfo.scaleHorizontal(this.codePage, 1, i) / this.printerInfo.heightMultiplier;
        }
        if (i2 >= 0) {
            i2 = this.printerInfo.scaleHorizontal(this.codePage, 1, i2);
        }
        try {
            attributeValue.useBmp = z2;
            MonoBitmap monoBitmap = new MonoBitmap(bitmap, i, z, z2);
            byte[] bArr = monoBitmap.imageData;
            int i3 = monoBitmap.stride;
            int i4 = monoBitmap.header.height;
            if (!attributeValue.useBmp) {
                i4 = bArr.length / i3;
                attributeValue.mono = monoBitmap;
            } else {
                attributeValue.bmp = new Bmp4Image(bArr, i3, i4, !z);
            }
            attributeValue.rows = i4;
            attributeValue.stride = i3;
            attributeValue.height = monoBitmap.height;
            attributeValue.width = monoBitmap.width;
            attributeValue.alignment = i2;
            return attributeValue;
        } catch (SnmpException e) {
            throw e;
        } catch (Exception e2) {
            throw new SnmpException(114, 207, "The specifed file is either not a bitmap file, or it is an unsupported format.");
        }
    }

    public final AttributeValue loadBitmapFile(String str, int i, int i2, boolean z, boolean z2) throws SnmpException {
        if (str == null) {
            throw new SnmpException(106, "File name not found.");
        }
        boolean z3 = false;
        try {
            new URL(str);
            z3 = true;
        } catch (Exception e) {
        }
        File file;
        if (z3) {
            URI uri;
            try {
                uri = new URI(str.replaceAll("file://", "file:///").replaceAll(" ", "%20")).parseServerAuthority();
            } catch (Exception e) {
                throw new SnmpException(109, "File name not found.");
            }
            file = new File(uri);
        } else {
            file = new File(str);
        }
        if (!file.exists()) {
            throw new SnmpException(109, "File name not found.");
        }
        String name = file.getName();
        String substring = name.substring(name.lastIndexOf(46) + 1, name.length()).toLowerCase();
        if (substring.equalsIgnoreCase("bmp") || substring.equalsIgnoreCase("jpg") || substring.equalsIgnoreCase("jpeg") || substring.equalsIgnoreCase("png") || substring.equalsIgnoreCase("gif")) {
            AttributeValue attributeValue = new AttributeValue();
            if (i >= 0) {
                i = this.printerInfo.scaleHorizontal(this.codePage, 1, i) / this.printerInfo.heightMultiplier;
            }
            if (i2 >= 0) {
                i2 = this.printerInfo.scaleHorizontal(this.codePage, 1, i2);
            }
            try {
                String path = file.getPath();
                attributeValue.useBmp = z2;
                MonoBitmap monoBitmap = new MonoBitmap(path, i, z, z2);
                byte[] bArr = monoBitmap.imageData;
                int i3 = monoBitmap.stride;
                int i4 = monoBitmap.header.height;
                if (!attributeValue.useBmp) {
                    i4 = bArr.length / i3;
                    attributeValue.mono = monoBitmap;
                } else {
                    attributeValue.bmp = new Bmp4Image(bArr, i3, i4, !z);
                }
                attributeValue.rows = i4;
                attributeValue.stride = i3;
                attributeValue.height = monoBitmap.height;
                attributeValue.width = monoBitmap.width;
                attributeValue.alignment = i2;
                return attributeValue;
            } catch (SnmpException e2) {
                throw e2;
            } catch (Exception e3) {
                throw new SnmpException(114, 207, "The specifed file is either not a bitmap file, or it is an unsupported format.");
            }
        }
        throw new SnmpException(114, 207, "The specifed file is either not a bitmap file, or it is an unsupported format.");
    }

    public final void addDelay(int i, int i2) {
        this.elapsedMs += this.printerInfo.computeUnits(i, i2);
    }

    public final synchronized void storeBitmap(int i, String str, int i2, int i3, boolean z) throws SnmpException {
        boolean z2;
        if (i3 != 8) {
            z2 = false;
        } else if (this.graphicsMode) {
            z2 = true;
        } else {
            throw new SnmpException(106);
        }
        if (i <= 0 || i > 20) {
            throw new SnmpException(106, "Bitmap number is invalid.");
        }
        if (this.storageMode == 2) {
            this.highDensity = false;
        }
        try {
            if (str != null && str.length() == 0) {
                switch (this.storageMode) {
                    case 0:
                        this.printerInfo.removeAttribute(i);
                        break;
                    case 1:
                    default:
                        throw new SnmpException(106, "Delete is not supported.");
                    case 2:
                        selectSlot(i);
                        break;
                }
            } else {
                AttributeValue loadBitmapFile = loadBitmapFile(str, i2, -1, z, z2);
                switch (this.storageMode) {
                    case 0:
                        if ((!z2 && (loadBitmapFile.width > 8184 || loadBitmapFile.height > 2303)) || (z2 && (loadBitmapFile.width > 8192 || loadBitmapFile.height > 26208))) {
                            throw new SnmpException(206, "Bitmap size is too big.", (byte) 0);
                        }
                        this.printerInfo.setAttribute(i, loadBitmapFile);
                        break;
                    case 1: {
                        int i8 = loadBitmapFile.width;
                        int i9 = loadBitmapFile.height;
                        if (i8 > 8184 || i9 > 2304) {
                            throw new SnmpException(206, "Bitmap size is too big.", (byte) 0);
                        }
                        loadBitmapFile.mono.getPackedBits();
                        Thread.sleep(500L);
                        this.printerInfo.setAttribute(i, loadBitmapFile);
                        ChunkedByteWriter chunkedByteWriter = new ChunkedByteWriter();
                        byte[] bArr1 = new byte[3];
                        bArr1[0] = 27;
                        bArr1[1] = 123;
                        chunkedByteWriter.writeChunk(bArr1);
                        chunkedByteWriter.writeChunk(new byte[]{28, 113, (byte) i});
                        int i11 = 0;
                        int i10 = 0;
                        // append every stored bitmap up to slot i
                        while (i11 < i) {
                            int i16;
                            int i15;
                            int i18;
                            int i17;
                            byte[] packedBits;
                            int length;
                            try {
                                i11++;
                                AttributeValue attributeValue = (AttributeValue) this.printerInfo.attributes.get(i11);
                                int i13 = (attributeValue.width + 7) / 8;
                                int i14 = (attributeValue.height + 7) / 8;
                                i16 = i13 % 256;
                                i15 = i13 / 256;
                                i18 = i14 % 256;
                                i17 = i14 / 256;
                                packedBits = attributeValue.mono.getPackedBits();
                                length = packedBits.length;
                                if (this.bitmapMode == 0) {
                                    length += 1019;
                                    length = (length / 1020) << 10;
                                }
                            } catch (Exception e2) {
                                this.printerInfo.removeAttribute(i);
                                throw new SnmpException(106, "Bitmap number is invalid.");
                            }
                            i10 += length;
                            chunkedByteWriter.writeByte((byte) i16);
                            chunkedByteWriter.writeByte((byte) i15);
                            chunkedByteWriter.writeByte((byte) i18);
                            chunkedByteWriter.writeByte((byte) i17);
                            chunkedByteWriter.writeChunk(packedBits);
                        }
                        if (i10 >= this.bufferSize) {
                            throw new SnmpException(206, "Bitmap size is too big.", (byte) 0);
                        }
                        sendWithTimeout(this, chunkedByteWriter.toByteArray());
                        Thread.sleep(500L);
                        break;
                    }
                    default: {
                        Vector vector = new Vector();
                        int i4;
                        if (!z2) {
                            byte[] bArr2 = new byte[0];
                            Vector vector2 = new Vector();
                            byte[] bArr3 = {(byte) ((i / 10) | 48), (byte) ((i % 10) | 48)};
                            vector2.addElement(new byte[0]);
                            vector2.addElement(new byte[]{bArr3[0], bArr3[1], 1});
                            int i20 = loadBitmapFile.width;
                            int i21 = loadBitmapFile.height;
                            int i22 = (((i20 + 31) / 32) << 2) << 3;
                            vector2.addElement(new byte[]{(byte) (i22 % 256), (byte) (i22 / 256), (byte) (i21 % 256), (byte) (i21 / 256)});
                            vector2.addElement(new byte[0]);
                            int i19 = 11;
                            byte[] imageData = loadBitmapFile.mono.getImageData();
                            if (imageData != null) {
                                vector2.addElement(imageData);
                                i19 = 11 + imageData.length;
                            }
                            if (i19 > this.bufferSize || i22 > 8192 || i21 > 2304) {
                                throw new SnmpException(206, "Bitmap size is too big.", (byte) 0);
                            }
                            selectSlot(i);
                            if (i19 > queryFreeSpace()) {
                                throw new SnmpException(206, "Bitmap size is too big.", (byte) 0);
                            }
                            vector.addElement(bArr2);
                            vector.addElement(new byte[]{(byte) i19, (byte) (i19 >> 8), (byte) (i19 >> 16), (byte) (i19 >> 24)});
                            byte[] bArr4 = new byte[i19];
                            int i23 = 0;
                            for (int i24 = 0; i24 < vector2.size(); i24++) {
                                byte[] bArr5 = (byte[]) vector2.elementAt(i24);
                                for (int i25 = 0; i25 < bArr5.length; i25++) {
                                    bArr4[i23] = bArr5[i25];
                                    i23++;
                                }
                            }
                            vector.addElement(bArr4);
                            i4 = 10 + i19;
                        } else {
                            byte[] bArr;
                            if (loadBitmapFile.bmp != null) {
                                bArr = loadBitmapFile.bmp.encode1Bit(i, true);
                                if (bArr.length > 393216) {
                                    throw new SnmpException(114, 206);
                                }
                            } else {
                                bArr = null;
                            }
                            if (bArr.length > this.bufferSize) {
                                throw new SnmpException(206, "Bitmap size is too big.", (byte) 0);
                            }
                            selectSlot(i);
                            if (bArr.length > queryFreeSpace()) {
                                throw new SnmpException(206, "Bitmap size is too big.", (byte) 0);
                            }
                            vector.addElement(bArr);
                            i4 = bArr.length + 0;
                        }
                        byte[] bArr6 = new byte[i4];
                        int i26 = 0;
                        for (int i27 = 0; i27 < vector.size(); i27++) {
                            byte[] bArr7 = (byte[]) vector.elementAt(i27);
                            for (int i29 = 0; i29 < bArr7.length; i29++) {
                                bArr6[i26] = bArr7[i29];
                                i26++;
                            }
                        }
                        sendWithTimeout(this, bArr6);
                        break;
                    }
                }
            }
        } catch (SnmpException e3) {
            throw e3;
        } catch (Exception e4) {
            throw new SnmpException(111, "The device can not perform the requested operation");
        }
    }

    public final void printBitmap(Bitmap bitmap, int i, int i2, int i3, boolean z) throws SnmpException {
        boolean z2;
        if (i3 == 8 || i3 == 16) {
            if (!this.graphicsMode) {
                throw new SnmpException(106);
            }
            z2 = true;
        } else {
            z2 = false;
        }
        try {
            sendBitmap(loadBitmap(bitmap, i, i2, z, z2), i3);
        } catch (SnmpException e) {
            throw e;
        } catch (Exception e2) {
            throw new SnmpException(111, "The device can not perform the requested operation");
        }
    }

    public final void sendBitmap(AttributeValue attributeValue, int i) throws SnmpException {
        try {
            boolean z = true;
            int length;
            if (this.state == 1) {
                PrinterCommandEncoder printerCommandEncoder = new PrinterCommandEncoder(this.printerInfo.commands, this.settings, this.verbose);
                printerCommandEncoder.configure(this.codePage, 1, this.fontName, this.printerInfo, this.fontFamily);
                printerCommandEncoder.printerProfile = this;
                byte[] buildPrintCommands = printerCommandEncoder.buildPrintCommands(attributeValue);
                this.dataQueue.add(buildPrintCommands);
                length = buildPrintCommands.length;
            } else {
                if (this.prevMode == 258 || this.prevMode == 257) {
                    PrintState printState = this.printerInfo;
                    int size = printState.barcodeLimit;
                    printState.setAttribute(size, attributeValue);
                    HashMap hashMap = new HashMap();
                    hashMap.put("PrintData", String.format("", Integer.valueOf(size)));
                    hashMap.put("RecLineSpacing", Integer.valueOf(this.recLineSpacing));
                    this.printLog.add(hashMap);
                    this.printerInfo.barcodeLimit++;
                    return;
                }
                byte[] bArr;
                if (i == 8) {
                    this.highDensity = false;
                    bArr = encodeImage(attributeValue);
                } else if (i != 16) {
                    if (i == 2) {
                        bArr = encodeRaster(attributeValue);
                    } else {
                        bArr = encodeRasterFlip(attributeValue, false);
                    }
                    z = false;
                } else {
                    this.highDensity = true;
                    bArr = encodeImage(attributeValue);
                }
                if (!this.buffering) {
                    setDelay(6, bArr.length);
                    sendBytes(this, bArr);
                    return;
                }
                this.queuedCommands.add(bArr);
                this.cutPending = z;
                length = bArr.length;
            }
            addDelay(6, length);
        } catch (SnmpException e) {
            throw e;
        } catch (Exception e2) {
            throw new SnmpException(111, "The device can not perform the requested operation");
        }
    }

    public final void sendBytes(Object obj, byte[] bArr) throws SnmpException {
        synchronized (this.connection) {
            // optional dump of the outgoing data
            if (this.connection.enabled && bArr != null && bArr.length != 0) {
                FileOutputStream fileOutputStream = null;
                try {
                    String format = new SimpleDateFormat("").format(new Date());
                    fileOutputStream = new FileOutputStream(new StringBuilder(String.valueOf(this.connection.dumpDir)).append("DumpData").append(format).append("").toString(), true);
                    fileOutputStream.write(bArr);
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
        sendWithDelay(obj, bArr, true);
    }

    public final void sendWithDelay(Object obj, byte[] bArr, boolean z) throws SnmpException {
        writeAndWait(bArr, z, this.forcedDelay == 0 ? this.timeoutMs + this.elapsedMs : this.forcedDelay);
    }

    public final void printBitmapFile(String str, int i, int i2, int i3, boolean z) throws SnmpException {
        boolean z2;
        if (i3 == 8 || i3 == 16) {
            if (!this.graphicsMode) {
                throw new SnmpException(106);
            }
            z2 = true;
        } else {
            z2 = false;
        }
        try {
            sendBitmap(loadBitmapFile(str, i, i2, z, z2), i3);
        } catch (SnmpException e) {
            throw e;
        } catch (Exception e2) {
            throw new SnmpException(111, "The device can not perform the requested operation");
        }
    }

    public final void writeAndWait(byte[] bArr, boolean z, long j) throws SnmpException {
        synchronized (this.settings.readLock) {
            boolean z2 = this.settings.open && !this.autoFeed ? false : z;
            new SimpleDateFormat("");
            try {
                if (z2) {
                    this.settings.lastMode = 0;
                    Vector vector = new Vector();
                    int i;
                    if (bArr != null) {
                        vector.addElement(bArr);
                        i = bArr.length + 0;
                    } else {
                        i = 0;
                    }
                    int i1;
                    byte[] bArr2;
                    if (this.autoFeed) {
                        byte[] bArr3 = {};
                        vector.addElement(new byte[0]);
                        vector.addElement(new byte[]{6, 0, 48, 48});
                        vector.addElement(bArr3);
                        i1 = i + 3 + 4 + 4;
                        bArr2 = new byte[0];
                    } else {
                        vector.addElement(new byte[0]);
                        i1 = i + 3;
                        bArr2 = this.lineSeparator.getBytes();
                    }
                    byte[] bArr4 = new byte[i1];
                    int i2 = 0;
                    for (int i3 = 0; i3 < vector.size(); i3++) {
                        byte[] bArr5 = (byte[]) vector.elementAt(i3);
                        for (int i4 = 0; i4 < bArr5.length; i4++) {
                            bArr4[i2] = bArr5[i4];
                            i2++;
                        }
                    }
                    sendData(bArr4);
                    long currentTimeMillis = System.currentTimeMillis();
                    StringBuilder builder = new StringBuilder("印字完了確認時間： ");
                    int i7 = (int) j;
                    builder.append(Integer.toString(i7));
                    int i5;
                    // wait until the completion marker arrives, a status error is reported or the time runs out
                    do {
                        byte[] bArr6 = new byte[256];
                        int i8 = 0;
                        try {
                            i8 = this.settings.readLocked(bArr6, 256);
                        } catch (JposException e) {
                        }
                        this.settings.count += i8;
                        for (int i9 = 0; i9 < i8; i9++) {
                            this.settings.readBuffer.writeByte(bArr6[i9]);
                        }
                        int count = this.settings.count;
                        if (count > 0) {
                            int i10 = count - 1;
                            while (true) {
                                if (i10 >= 0) {
                                    int i11 = 0;
                                    boolean z3 = false;
                                    while (i11 < bArr2.length) {
                                        int i12 = i10 + i11;
                                        if (i12 >= this.settings.count) {
                                            break;
                                        }
                                        if (this.settings.readBuffer.toByteArray()[i12] != bArr2[i11]) {
                                            z3 = false;
                                            break;
                                        }
                                        i11++;
                                        z3 = true;
                                    }
                                    if (!z3) {
                                        i10--;
                                        continue;
                                    }
                                    if (i11 == bArr2.length) {
                                        int i12 = i11 + i10;
                                        if (this.settings.count > i12) {
                                            byte[] bArr7 = this.settings.readBuffer.toByteArray().clone();
                                            this.settings.readBuffer = new ChunkedByteWriter();
                                            for (int i13 = 0; i13 < i10; i13++) {
                                                this.settings.readBuffer.writeByte(bArr7[i13]);
                                            }
                                            for (; i12 < bArr7.length; i12++) {
                                                this.settings.readBuffer.writeByte(bArr7[i12]);
                                            }
                                            count = this.settings.readBuffer.length;
                                            this.settings.count = count;
                                        } else {
                                            count = i10;
                                        }
                                        i5 = 0;
                                        break;
                                    }
                                    count = i10;
                                }
                                i10 = count;
                                i5 = 112;
                                break;
                            }
                            if (count > 0) {
                                this.settings.detectMode(this.settings.readBuffer.toByteArray(), count);
                            }
                            if (i10 > 0) {
                                int[] scanCommands = this.settings.scanCommands(this.settings.readBuffer.toByteArray(), i10);
                                if (scanCommands[0] != 0) {
                                    i5 = scanCommands[0];
                                    break;
                                }
                            }
                        } else {
                            i5 = 112;
                        }
                    } while (i5 == 112 && System.currentTimeMillis() - currentTimeMillis < j);
                    int i15 = (int) (System.currentTimeMillis() - currentTimeMillis);
                    new StringBuilder("印字完了確認：").append(Integer.toString(i15)).append("").append(Integer.toString(i7 - i15));
                    if (i5 != 0) {
                        if (i5 == 201) {
                            throw new SnmpException(114, 201, "Cover open");
                        }
                        if (i5 == 203) {
                            throw new SnmpException(114, 203, "Paper empty");
                        }
                        throw new SnmpException(i5, "Timeout");
                    }
                } else {
                    sendData(bArr);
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

    public final byte[] encodeRaster(AttributeValue attributeValue) throws SnmpException {
        ChunkedByteWriter chunkedByteWriter = new ChunkedByteWriter();
        try {
            if (!this.headerSent) {
                chunkedByteWriter.writeChunk(this.printerInfo.commands.feedNoLines());
                this.headerSent = true;
            }
            chunkedByteWriter.writeChunk(this.printerInfo.commands.disableUpsideDown());
            byte[] bArr = attributeValue.mono.imageData;
            int i = attributeValue.alignment;
            int i2 = this.printerInfo.heightMultiplier;
            if (this.prevMode == 259) {
                bArr = reverseBits(shiftBits(bArr, attributeValue.width, attributeValue.stride));
                if (i == -2) {
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.alignCenter());
                } else if (i == -1) {
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.alignRight());
                } else if (i == -3) {
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.alignLeft());
                } else if (i < 0) {
                    throw new SnmpException(106, "Alignment is invalid or too long");
                } else {
                    int dots = (toDots(this.leftOffset) - (attributeValue.width * i2)) - i;
                    if (dots < 0) {
                        dots = 0;
                    }
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.setLeftMargin(dots));
                }
            } else if (i == -2) {
                chunkedByteWriter.writeChunk(this.printerInfo.commands.alignCenter());
            } else if (i == -1) {
                chunkedByteWriter.writeChunk(this.printerInfo.commands.alignLeft());
            } else if (i == -3) {
                chunkedByteWriter.writeChunk(this.printerInfo.commands.alignRight());
            } else if (i < 0) {
                throw new SnmpException(106, "Alignment is invalid or too long");
            } else {
                chunkedByteWriter.writeChunk(this.printerInfo.commands.setLeftMargin(i));
            }
            chunkedByteWriter.writeChunk(this.printerInfo.commands.printAndFeed(0));
            byte[] rasterBitmap = this.printerInfo.commands.rasterBitmap(bArr, attributeValue.width, attributeValue.height);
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

    public final byte[] encodeRasterFlip(AttributeValue attributeValue, boolean z) throws SnmpException {
        ChunkedByteWriter chunkedByteWriter = new ChunkedByteWriter();
        try {
            if (!this.headerSent) {
                chunkedByteWriter.writeChunk(this.printerInfo.commands.feedNoLines());
                this.headerSent = true;
            }
            chunkedByteWriter.writeChunk(this.printerInfo.commands.disableUpsideDown());
            byte[] bArr = attributeValue.mono.imageData;
            int i = attributeValue.alignment;
            int i2 = this.printerInfo.heightMultiplier;
            if (this.prevMode == 259 || (z && this.printMode == 259)) {
                bArr = reverseBits(shiftBits(bArr, attributeValue.width, attributeValue.stride));
                if (i == -2) {
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.alignCenter());
                    bArr = shiftBits(bArr, attributeValue.width + (((attributeValue.stride << 3) - attributeValue.width) / 2), attributeValue.stride);
                } else if (i == -1) {
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.alignRight());
                    bArr = shiftBits(bArr, attributeValue.width, attributeValue.stride);
                } else if (i == -3) {
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.alignLeft());
                } else if (i < 0) {
                    throw new SnmpException(106, "Alignment is invalid or too long");
                } else {
                    int dots = (toDots(this.leftOffset) - (attributeValue.width * i2)) - i;
                    if (dots < 0) {
                        dots = 0;
                    }
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.setLeftMargin(dots));
                }
            } else if (i == -2) {
                chunkedByteWriter.writeChunk(this.printerInfo.commands.alignCenter());
                bArr = shiftBits(bArr, attributeValue.width + (((attributeValue.stride << 3) - attributeValue.width) / 2), attributeValue.stride);
            } else if (i == -1) {
                chunkedByteWriter.writeChunk(this.printerInfo.commands.alignLeft());
            } else if (i == -3) {
                chunkedByteWriter.writeChunk(this.printerInfo.commands.alignRight());
                bArr = shiftBits(bArr, attributeValue.width, attributeValue.stride);
            } else if (i < 0) {
                throw new SnmpException(106, "Alignment is invalid or too long");
            } else {
                chunkedByteWriter.writeChunk(this.printerInfo.commands.setLeftMargin(i));
            }
            chunkedByteWriter.writeChunk(this.printerInfo.commands.printAndFeed(0));
            chunkedByteWriter.writeChunk(this.printerInfo.commands.rasterImageCommand(bArr, attributeValue.width, attributeValue.height));
            chunkedByteWriter.writeChunk(this.printerInfo.commands.alignLeft());
            chunkedByteWriter.writeChunk(this.printerInfo.commands.setLeftMargin(0));
        } catch (SnmpException e) {
            throw e;
        } catch (Exception e2) {
            throw new SnmpException(114, 207, "The specifed file is either not a bitmap file, or it is an unsupported format.");
        }
        return chunkedByteWriter.toByteArray();
    }

    public final int calcDotsAlt(int i, int i2, int i3) {
        return PrintState.scaleDots(i, i2, i3, this.printerInfo.targetDpi);
    }

    public final void setDelay(int i, int i2) {
        this.elapsedMs = this.printerInfo.computeUnits(i, i2);
    }

    public final void sendWithTimeout(Object obj, byte[] bArr) throws SnmpException {
        writeAndWait(bArr, true, 60000L);
    }

    public final byte[] encodeImage(AttributeValue attributeValue) throws SnmpException {
        if (attributeValue.stride > 8192 || attributeValue.rows > 26208) {
            throw new SnmpException(114, 206);
        }
        ChunkedByteWriter chunkedByteWriter = new ChunkedByteWriter();
        try {
            if (!this.headerSent) {
                chunkedByteWriter.writeChunk(this.printerInfo.commands.feedNoLines());
                this.headerSent = true;
            }
            chunkedByteWriter.writeChunk(this.printerInfo.commands.disableUpsideDown());
            int i = attributeValue.alignment;
            int i2 = this.printerInfo.heightMultiplier;
            int dots = toDots(this.leftOffset);
            boolean z;
            if (this.prevMode == 259) {
                if (i == -2) {
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.alignCenter());
                } else if (i == -1) {
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.alignRight());
                } else if (i == -3) {
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.alignLeft());
                } else if (i < 0) {
                    throw new SnmpException(106, "Alignment is invalid or too long");
                } else {
                    int i3 = (dots - (attributeValue.width * i2)) - i;
                    if (i3 < 0) {
                        i3 = 0;
                    }
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.setLeftMargin(i3));
                }
                z = true;
            } else {
                if (i == -2) {
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.alignCenter());
                } else if (i == -1) {
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.alignLeft());
                } else if (i == -3) {
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.alignRight());
                } else if (i < 0) {
                    throw new SnmpException(106, "Alignment is invalid or too long");
                } else {
                    chunkedByteWriter.writeChunk(this.printerInfo.commands.setLeftMargin(i));
                }
                z = false;
            }
            chunkedByteWriter.writeChunk(this.printerInfo.commands.printAndFeed(0));
            if (this.highDensity) {
                chunkedByteWriter.writeChunk(new byte[]{29, 40, 76, 5, 0, 48, 81, 67, 76, 82});
                byte[] bArr = attributeValue.bmp.encodeRotatedBmp(z, i, dots);
                if (bArr.length > 393216) {
                    throw new SnmpException(114, 206, "Bitmap size is too big.");
                }
                chunkedByteWriter.writeChunk(bArr);
                chunkedByteWriter.writeChunk(new byte[]{29, 40, 76, 6, 0, 48, 85, 57, 57, 1, 1});
            } else {
                chunkedByteWriter.writeChunk(attributeValue.bmp.encode4BitRotated(z, i, dots));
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

    public static byte[] reverseBits(byte[] bArr) {
        int length = bArr.length;
        int i = length - 1;
        byte[] bArr2 = new byte[length];
        for (int i2 = 0; i2 < length; i2++) {
            byte b = bArr[i - i2];
            byte b2 = 0;
            if ((b & 128) != 0) {
                b2 = (byte) (0 | 1);
            }
            if ((b & 64) != 0) {
                b2 = (byte) (b2 | 2);
            }
            if ((b & 32) != 0) {
                b2 = (byte) (b2 | 4);
            }
            if ((b & 16) != 0) {
                b2 = (byte) (b2 | 8);
            }
            if ((b & 8) != 0) {
                b2 = (byte) (b2 | 16);
            }
            if ((b & 4) != 0) {
                b2 = (byte) (b2 | 32);
            }
            if ((b & 2) != 0) {
                b2 = (byte) (b2 | 64);
            }
            if ((b & 1) != 0) {
                b2 = (byte) (b2 | 128);
            }
            bArr2[i2] = b2;
        }
        return bArr2;
    }

    public static int scaleForDpi(int i) {
        return Math.round(102.0f / Float.valueOf(i).floatValue());
    }

    public static byte[] shiftBits(byte[] bArr, int i, int i2) {
        int i3 = (i2 << 3) - i;
        int i4 = i3 % 8;
        int i5 = i3 / 8;
        int length = bArr.length;
        byte[] bArr2 = new byte[length];
        // mask of the low bits carried over from the previous byte
        int i6;
        switch (i4) {
            case 1:
                i6 = 1;
                break;
            case 2:
                i6 = 3;
                break;
            case 3:
                i6 = 7;
                break;
            case 4:
                i6 = 15;
                break;
            case 5:
                i6 = 31;
                break;
            case 6:
                i6 = 63;
                break;
            case 7:
                i6 = 127;
                break;
            default:
                i6 = 0;
                break;
        }
        int b3 = 255 - i6;
        int i8 = 0;
        for (int i9 = 0; i9 < length / i2; i9++) {
            for (int i10 = 0; i10 < i2; i10++) {
                if (i10 < i5) {
                    bArr2[i8] = 0;
                } else {
                    int i11 = i10 - i5;
                    byte b = i11 >= 0 ? bArr[i8 - i5] : (byte) 0;
                    byte b2 = --i11 >= 0 ? bArr[i8 - i5 - 1] : (byte) 0;
                    bArr2[i8] = (byte) (((b2 & i6) << (8 - i4)) | ((b & b3) >> i4));
                }
                i8++;
            }
        }
        return bArr2;
    }
}
