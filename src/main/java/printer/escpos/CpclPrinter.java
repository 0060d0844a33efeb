/*
 * Builds ESC/POS command byte arrays for printing 1D barcodes and QR codes, and reads back symbol
 * size information from a printer through a transport. buildQrHeader is static and checks only its
 * QR width and error-correction arguments before joining fixed GS ( k sequences around the
 * caller's data. buildBarcode first emits height, width, text-position and font commands, then
 * checks the data against the chosen symbology's character set and length. It stores an estimated
 * symbol length, ending with a GS k block whose type and length bytes it writes into the shared
 * header field. queryStatus sends a request over connection, reads at most 64 reply bytes within
 * five seconds, and parses two decimal numbers from the reply into symbolLength and pageCount. The
 * fields written by buildBarcode and queryStatus persist between calls on one instance.
 */
package printer.escpos;

import errors.SnmpException;
import jpos.connection.BaseTransport;
import jpos.connection.JposException;
import java.util.Vector;

// Builds ESC/POS barcode and QR code command sequences.
public final class CpclPrinter {
    /**
     * Public static tables that buildBarcode's ITF, Codabar and Code 39 loops index from 1 through
     * 8.
     */
    public static int[] fixedCostA = {};
    public static int[] variableCostA = {};
    public static int[] fixedCostB = {};
    public static int[] variableCostB = {};
    public static int[] fixedCostC = {};

    /**
     * Transport used only by queryStatus to send the request and read the reply; it is set by the
     * constructor.
     */
    public BaseTransport connection = null;
    // GS k m n: m and n are filled in by buildBarcode
    public byte[] header = {0x1D, 0x6B, 0, 0};
    /**
     * Written by buildBarcode as a module count times bcWidth, and by queryStatus as the first
     * number parsed from the printer reply.
     */
    public int symbolLength = 0;
    /**
     * Written only by queryStatus, from the second number in the printer reply.
     */
    public int pageCount = 0;
    /**
     * Reset at the start of each buildBarcode call and counted only by the Codabar, Code 93 and
     * GS1 DataBar Expanded branches; Codabar and Code 93 use it in their length estimate.
     */
    public int wideCharCount = 0;
    /**
     * Reset and counted only in the Code 128 branch, so for other symbologies it keeps the
     * previous call's value.
     */
    public int shiftCount = 0;
    /**
     * When false, buildBarcode rejects all four GS1 DataBar symbologies with error 106 and no
     * message.
     */
    public boolean supported = false;

    /**
     * Returns the concatenation of: store data (header plus t), module size, error-correction
     * level and the final 49 81 48 sequence. The store command's pL/pH length comes from
     * dataLength, not from t, so the caller must pass t's byte count. For example, dataLength 300
     * gives 303, which is pL 47 and pH 1. bcLCL is a character code: '0' to '3' is 48 to 51, and 1
     * or 2 is rejected. Any exception, including the checked SnmpException, leaves through rethrow
     * unchanged.
     */
    public static byte[] buildQrHeader(byte[] t, int dataLength, int bcWidth, int bcLCL) {
        try {
            Vector v = new Vector();;
            // bcWidth: 1 ~ 16
            if ((bcWidth <= 0) || (bcWidth > 16))
                throw new SnmpException(106, "Invalid Barcode Width specified");
            // bcLCL: '0' ~ '3'
            if ((bcLCL < '0') || ('3' < bcLCL))
                throw new SnmpException(106, "Invalid Barcode ECLevel specified");
            // 29 40 107 pL pH 49 80 48 [T]
            byte[] header = new byte[]{0x1D,0x28,0x6B,(byte)((dataLength+3)%256),(byte)((dataLength+3)/256),0x31,0x50,0x30};
            // The order matters: the data block comes first, then size and level, with the 49 81
            // 48 sequence last so the printer has every setting before it acts on the stored data.
            v.addElement(header);
            // size is tracked beside the vector so the output array below can be allocated at its
            // exact length.
            int size = header.length;
            // A null t yields a store command with no data bytes, even though pL/pH still announce
            // dataLength bytes.
            if (t != null) {
                v.addElement(t);
                size += t.length;
            }
            // Barcode W setup => 29 40 107 3 0 49 67 [bcWIDTH]
            byte[] BCWsetup = new byte[]{0x1D,0x28,0x6B,3,0,0x31,0x43,(byte)bcWidth};
            v.addElement(BCWsetup);
            size += BCWsetup.length;
            // Barcode ECC setup => 29 40 107 3 0 49 69 [bcLCL]
            byte[] BCLsetup = new byte[]{0x1D,0x28,0x6B,3,0,0x31,0x45,(byte)bcLCL};
            v.addElement(BCLsetup);
            size += BCLsetup.length;
            // Transmit data setup => 29 40 107 3 0 49 81 48
            byte[] transmit = new byte[]{0x1D,0x28,0x6B,3,0,0x31,0x51,0x30};
            v.addElement(transmit);
            size += transmit.length;
            // Flattens the four or five pieces in insertion order into one array; for t of length
            // L the result is 8 + L + 24 bytes.
            byte[] b = new byte[size];
            int idx = 0;
            for ( int i=0; i<v.size(); i++ ){
                byte[] x = (byte[])v.elementAt(i);
                for ( int j=0; j<x.length; j++ ){
                    b[idx++] = x[j];
                }
            }
            return(b);
        } catch (Throwable thrown) {
            // Declared as a throw so the compiler accepts it as the method's end; rethrow itself
            // always throws.
            throw rethrow(thrown);
        }
    }

    /**
     * Returns t's bytes in the platform default charset, but only if every byte is an ASCII digit;
     * any other byte throws error 106. An empty string returns an empty array. For example, "0123"
     * gives {48,49,50,51}, and "12a" throws on the 'a'. Callers check the returned length against
     * each symbology's digit count.
     */
    public static byte[] toNumericBytes(String t) throws SnmpException {
        Vector v = new Vector();
        byte[] ba = new byte[0];
        Vector v2 = new Vector();
        int size = 0;
        byte[] b = t.getBytes();
        if ( b != null ) {
            v2.addElement(b);
            size += b.length;
        }
        ba = new byte[size];
        int idx = 0;
        for ( int i=0; i<v2.size(); i++ ){
            byte[] x = (byte[])v2.elementAt(i);
            for ( int j=0; j<x.length; j++ ){
                ba[idx++] = x[j];
            }
        }
        size = 0;
        byte[] tmp = new byte[0];
        // Each accepted byte is copied one-for-one, so a successful result has the same length as
        // the input bytes.
        for ( int i=0; i<ba.length; i++ ) {
            if ( (ba[i] >= '0') && (ba[i] <= '9') ) {
                tmp = new byte[]{ba[i]};
                v.addElement(tmp);
                size++;
            } else
                throw new SnmpException(106, "Not all characters in data are supported by symbology");
        }
        byte[] b2 = new byte[size];
        idx = 0;
        for ( int i=0; i<v.size(); i++ ){
            byte[] x = (byte[])v.elementAt(i);
            for ( int j=0; j<x.length; j++ ){
                b2[idx++] = x[j];
            }
        }
        return(b2);
    }

    /**
     * Returns GS h height, GS w width, GS H text position, GS f font, then GS k with the type byte
     * id and a length byte, followed by the validated data bytes. Every branch checks its
     * characters and length before id is set, so an invalid input throws error 106 before anything
     * is output. The header field and the counter fields are overwritten on every successful call.
     */
    public final byte[] buildBarcode(String t, int symbology, int bcHeight, int bcWidth, int align, int bcHRI) throws SnmpException {
        byte[] b = new byte[0];
        byte[] ba;
        Vector v = new Vector();
        Vector v1, v2;
        int i, j, k, n, idx;
        int id;
        int size = 0;
        byte[] tmp1;
        // Cleared here because only some branches count wide characters, and the length estimates
        // must not include a previous call's count.
        wideCharCount = 0;
        if ((bcHeight <= 0) || (bcHeight > 255))
            throw new SnmpException(106, "Invalid Barcode Height specified");
        // The Integer.byteValue conversion is a plain narrowing, so a height of 255 is sent as
        // byte 0xFF.
        size += (tmp1 = new byte[]{(byte)0x1D, 0x68, (byte)new Integer(bcHeight).byteValue()}).length;
        v.addElement(tmp1);
        if ((bcWidth < 2) || (bcWidth > 6))
            throw new SnmpException(106, "Invalid Barcode Width specified");
        size += (tmp1 = new byte[]{(byte)0x1D, 0x77, (byte)new Integer(bcWidth).byteValue()}).length;
        v.addElement(tmp1);
        // The modulo test accepts both 0 to 3 and the characters '0' to '3' (48 to 51). For
        // example, align '2' is 50, and 50 % 48 is 2. A negative value gives a negative remainder
        // and is rejected.
        if (((align%48) < 0) || ((align%48) > 3))
            throw new SnmpException(106, "Invalid Barcode text position specified");
        size += (tmp1 = new byte[]{(byte)0x1D, 0x48, (byte)new Integer(align).byteValue()}).length;
        v.addElement(tmp1);
        if (((bcHRI%48) < 0) || ((bcHRI%48 > 3) ))
            throw new SnmpException(106, "Invalid Font type specified");
        size += (tmp1 = new byte[]{(byte)0x1D, 0x66, (byte)new Integer(bcHRI).byteValue()}).length;
        v.addElement(tmp1);
        switch (symbology) {
            // The three fixed-length DataBar types require supported to be true and exactly 13
            // digits.
            case 131: // GS1 DataBar Omnidirectional
                if (supported) {
                    ba = toNumericBytes(t);
                    if ( ba.length != 13)
                        throw new SnmpException(106, "Not all characters in data are supported by symbology");
                } else throw new SnmpException(106);
                id = 75;
                break;
            case 135: // GS1 DataBar Truncated
                if(supported) {
                    ba = toNumericBytes(t);
                    if ( ba.length != 13)
                        throw new SnmpException(106, "Not all characters in data are supported by symbology");
                } else throw new SnmpException(106);
                id = 76;
                break;
            case 136: // GS1 DataBar Limited
                if(supported) {
                    ba = toNumericBytes(t);
                    if ( ba.length != 13)
                        throw new SnmpException(106, "Not all characters in data are supported by symbology");
                } else throw new SnmpException(106);
                id = 77;
                break;
            // Accepts 11 or 12 digits, so the check digit may be left out.
            case 101: // UPC-A
                ba = toNumericBytes(t);
                if ( ba.length < 11 || ba.length > 12)
                    throw new SnmpException(106, "Not all characters in data are supported by symbology");
                id = 65;
                break;
            case 102: // UPC-E
                // UPC-E input must start with '0' and hold 11 or 12 digits; an empty string fails
                // the first test and throws.
                if (t.length() > 0 && t.charAt(0) == '0') {
                    ba = toNumericBytes(t);
                    if ( ba.length < 11 || ba.length > 12)
                        throw new SnmpException(106, "Not all characters in data are supported by symbology");
                    id = 66;
                } else
                    throw new SnmpException(106, "Not all characters in data are supported by symbology");
                break;
            // EAN-8 accepts 7 or 8 digits, and EAN-13 below accepts 12 or 13.
            case 103: // EAN-8
                ba = toNumericBytes(t);
                if ( ba.length < 7 || ba.length > 8)
                    throw new SnmpException(106, "Not all characters in data are supported by symbology");
                id = 68;
                break;
            case 104: // EAN-13
                ba = toNumericBytes(t);
                if ( ba.length < 12 || ba.length > 13)
                    throw new SnmpException(106, "Not all characters in data are supported by symbology");
                id = 67;
                break;
            case 106: // ITF
                ba = toNumericBytes(t);
                // ITF needs an even, non-zero digit count, so the largest accepted length is 254.
                if ( ba.length <= 0 || ba.length > 255 || ba.length % 2 == 1)
                    throw new SnmpException(106, "Not all characters in data are supported by symbology");
                for ( i=1; i<9; i++ ) {
                    if ( fixedCostA[i] + variableCostA[i]*ba.length > bcWidth )
                        break;
                }
                id = 70;
                break;
            // Expanded accepts any 7-bit byte; the >= 0 test rejects bytes 0x80 and above because
            // Java bytes are signed.
            case 132: // GS1 DataBar Expanded
                if (!supported)
                    throw new SnmpException(106);
                v1 = new Vector();
                v2 = new Vector();
                n = 0;
                b = t.getBytes();
                if ( b != null ) {
                    v2.addElement(b);
                    n += b.length;
                }
                ba = new byte[n];
                idx = 0;
                for ( i=0; i<v2.size(); i++ ){
                    byte[] x = (byte[])v2.elementAt(i);
                    for ( j=0; j<x.length; j++ ){
                        ba[idx++] = x[j];
                    }
                }
                k = 0;
                for ( i=0; i<n; i++ ) {
                    if ( (ba[i] >= 0) && (ba[i] <= 127) ) {
                        v1.addElement(new byte[]{ba[i]});
                        k++;
                        // Counted as wide: every 7-bit byte except space, $, %, +, -, ., /, digits
                        // and A-Z. For example, "AB-1" counts 0 and "ab" counts 2.
                        if ((ba[i]>=0x00 && ba[i]<=0x1F) || (ba[i]>=0x21 && ba[i]<=0x23) || (ba[i]>=0x26 && ba[i]<=0x2A) ||
                                ba[i] ==0x2C || (ba[i]>=0x3A && ba[i]<=0x40) || (ba[i]>=0x5B && ba[i]<=0x7F) )
                            wideCharCount++; // wide char
                    } else
                        throw new SnmpException(106, "Not all characters in data are supported by symbology");
                }
                // Expanded data must be 2 to 255 bytes; the other variable-length branches below
                // set only an upper limit.
                if ((k<2) || (k>255))
                    throw new SnmpException(106, "Not all characters in data are supported by symbology");
                ba = new byte[k];
                idx = 0;
                for ( i=0; i<v1.size(); i++ ){
                    byte[] x = (byte[])v1.elementAt(i);
                    for ( j=0; j<x.length; j++ ){
                        ba[idx++] = x[j];
                    }
                }
                id = 78;
                break;
            // Digits, $ and - are accepted as narrow; A to D and : / . + are counted as wide. For
            // example, "A12+B" gives a wideCharCount of 3. Empty data passes.
            case 107: // Codabar
                v1 = new Vector();
                v2 = new Vector();
                n = 0;
                b = t.getBytes();
                if ( b != null ) {
                    v2.addElement(b);
                    n += b.length;
                }
                ba = new byte[n];
                idx = 0;
                for ( i=0; i<v2.size(); i++ ){
                    byte[] x = (byte[])v2.elementAt(i);
                    for ( j=0; j<x.length; j++ ){
                        ba[idx++] = x[j];
                    }
                }
                k = 0;
                for ( i=0; i<n; i++ ) {
                    if ( ba[i] >= '0' && ba[i] <= '9' ) {
                        v1.addElement(new byte[]{ba[i]});
                    } else if ( ba[i] == '$' || ba[i] == '-' ) {
                        v1.addElement(new byte[]{ba[i]});
                    } else if ( (ba[i] >= 'A' && ba[i] <= 'D') ||
                            ba[i] == ':' || ba[i] == '/' || ba[i] == '.' || ba[i] == '+' ) {
                        v1.addElement(new byte[]{ba[i]});
                        wideCharCount++; // wide char
                    } else
                        throw new SnmpException(106, "Not all characters in data are supported by symbology");
                    k++;
                }
                if (k > 255)
                    throw new SnmpException(106, "Not all characters in data are supported by symbology");
                ba = new byte[k];
                idx = 0;
                for ( i=0; i<v1.size(); i++ ){
                    byte[] x = (byte[])v1.elementAt(i);
                    for ( j=0; j<x.length; j++ ){
                        ba[idx++] = x[j];
                    }
                }
                id = 71;
                break;
            // Code 39 accepts space, $, %, + and the ranges - through 9 (which covers - . / and
            // the digits) and A to Z; lowercase letters throw.
            case 108: // Code 39
                v1 = new Vector();
                v2 = new Vector();
                n = 0;
                b = t.getBytes();
                if ( b != null ) {
                    v2.addElement(b);
                    n += b.length;
                }
                ba = new byte[n];
                idx = 0;
                for ( i=0; i<v2.size(); i++ ){
                    byte[] x = (byte[])v2.elementAt(i);
                    for ( j=0; j<x.length; j++ ){
                        ba[idx++] = x[j];
                    }
                }
                k = 0;
                for ( i=0; i<n; i++ ) {
                    if ((ba[i] >= '-' && ba[i] <= '9') ||
                            (ba[i] >= 'A' && ba[i] <= 'Z') ||
                            ba[i] ==' ' || ba[i] == '$' || ba[i] == '%' || ba[i] == '+') {
                        v1.addElement(new byte[]{ba[i]});
                    } else
                        throw new SnmpException(106, "Not all characters in data are supported by symbology");
                    k++;
                }
                if (k > 255)
                    throw new SnmpException(106, "Not all characters in data are supported by symbology");
                ba = new byte[k];
                idx = 0;
                for ( i=0; i<v1.size(); i++ ){
                    byte[] x = (byte[])v1.elementAt(i);
                    for ( j=0; j<x.length; j++ ){
                        ba[idx++] = x[j];
                    }
                }
                for ( i=1; i<9 && (k + 2) * fixedCostC[i] <= bcWidth; i++ ) {
                }
                id = 69;
                break;
            // Code 93 accepts the same 7-bit bytes as DataBar Expanded and counts wide characters
            // the same way, but has no minimum length.
            case 109: // Code 93
                v1 = new Vector();
                v2 = new Vector();
                n = 0;
                b = t.getBytes();
                if ( b != null ) {
                    v2.addElement(b);
                    n += b.length;
                }
                ba = new byte[n];
                idx = 0;
                for ( i=0; i<v2.size(); i++ ){
                    byte[] x = (byte[])v2.elementAt(i);
                    for ( j=0; j<x.length; j++ ){
                        ba[idx++] = x[j];
                    }
                }
                k = 0;
                for ( i=0; i<n; i++ ) {
                    if ( (ba[i] >= 0) && (ba[i] <= 127) ) {
                        v1.addElement(new byte[]{ba[i]});
                        k++;
                        if ((ba[i]>=0x00 && ba[i]<=0x1F) || (ba[i]>=0x21 && ba[i]<=0x23) || (ba[i]>=0x26 && ba[i]<=0x2A) ||
                                ba[i] ==0x2C || (ba[i]>=0x3A && ba[i]<=0x40) || (ba[i]>=0x5B && ba[i]<=0x7F) )
                            wideCharCount++; // wide char
                    } else
                        throw new SnmpException(106, "Not all characters in data are supported by symbology");
                }
                if (k > 255)
                    throw new SnmpException(106, "Not all characters in data are supported by symbology");
                ba = new byte[k];
                idx = 0;
                for ( i=0; i<v1.size(); i++ ){
                    byte[] x = (byte[])v1.elementAt(i);
                    for ( j=0; j<x.length; j++ ){
                        ba[idx++] = x[j];
                    }
                }
                if (bcWidth / (wideCharCount * 18 + ((k - wideCharCount + 2) * 9 + 19)) >= 4) {
                }
                id = 72;
                break;
            // Data is copied as given, including the brace escapes, while mode tracks the active
            // code set: 0 none yet, 1 A, 2 B, 3 C, 4 one character shifted from A, 5 one character
            // shifted from B. shiftCount ends up as the number of symbol characters: one per data
            // byte and one per escape letter, except an escaped brace.
            case 110: // Code 128, code sets selected with {A, {B, {C
                v1 = new Vector();
                v2 = new Vector();
                n = 0;
                b = t.getBytes();
                if ( b != null ) {
                    v2.addElement(b);
                    n += b.length;
                }
                ba = new byte[n];
                idx = 0;
                for ( i=0; i<v2.size(); i++ ){
                    byte[] x = (byte[])v2.elementAt(i);
                    for ( j=0; j<x.length; j++ ){
                        ba[idx++] = x[j];
                    }
                }
                // At least two bytes are required, so a leading brace always has a letter after it
                // to check.
                if ( n < 2 )
                    throw new SnmpException(106, "Not all characters in data are supported by symbology");
                // A leading escape must select a code set; other escapes are validated in the loop
                // below.
                if ( ba[0] == '{') {
                    // escaped
                    if ( (ba[1] != 'A') && (ba[1] != 'B') && (ba[1] != 'C') )
                        throw new SnmpException(106, "Not all characters in data are supported by symbology");
                }
                shiftCount = 0;
                int mode = 0;
                k = 0;
                int escape = 0;
                // Each accepted byte is appended and counted in k before it is interpreted, so
                // braces and escape letters count toward the 255 limit.
                for ( i=0; i<n; i++ ) {
                    if ( (ba[i] >= 0) && (ba[i] <= 127) ) {
                        v1.addElement(new byte[]{ba[i]});
                        k++;
                        if ( escape!= 0 ) {
                            // Selecting the code set that is already active throws. For example,
                            // "{B{Bx" fails on the second B.
                            if ( ba[i] == 'A') {
                                if ( mode == 1 ) {
                                    throw new SnmpException(106, "Not all characters in data are supported by symbology");
                                }
                                shiftCount++;
                                mode = 1;
                            } else if ( ba[i] == 'B') {
                                if ( mode == 2 ) {
                                    throw new SnmpException(106, "Not all characters in data are supported by symbology");
                                }
                                shiftCount++;
                                mode = 2;
                            } else if ( ba[i] == 'C') {
                                if ( mode == 3 ) {
                                    throw new SnmpException(106, "Not all characters in data are supported by symbology");
                                }
                                shiftCount++;
                                mode = 3;
                            } else if ( ba[i] == '{') {
                                // escaped brace
                                if( mode != 2 ) {
                                    throw new SnmpException(106, "Not all characters in data are supported by symbology");
                                }
                            } else {
                                // A shift is allowed only from A or B; the next data byte is then
                                // validated against the other set.
                                if ( ba[i] == 'S') {
                                    // shift from code set A or B
                                    if ( mode == 1 ) {
                                        mode = 4;
                                    } else if ( mode == 2 ) {
                                        mode = 5;
                                    } else
                                        throw new SnmpException(106, "Not all characters in data are supported by symbology");
                                } else if ( ba[i] >= '2' && ba[i] <= '4') {
                                    if ( mode == 3) {
                                        throw new SnmpException(106, "Not all characters in data are supported by symbology");
                                    }
                                } else if ( ba[i] != '1') {
                                    throw new SnmpException(106, "Not all characters in data are supported by symbology");
                                }
                                shiftCount++;
                            }
                        } else {
                            // The brace itself was already appended; continue skips the reset
                            // below, so escape stays set for the next byte.
                            if ( ba[i] == '{') {
                                escape = 1;
                                continue;
                            }
                            // The shifted modes reuse the other set's rules: in A, or after a
                            // shift from B, bytes 0x60 to 0x7F are rejected; in B, or after a
                            // shift from A, control bytes are rejected.
                            if ((mode == 1 || mode == 5) && (ba[i] >= (byte)0x60 && ba[i] <= (byte)0x7F) ) {
                                throw new SnmpException(106, "Not all characters in data are supported by symbology");
                            }
                            if ((mode == 2 || mode == 4) && (ba[i] >= 0x00 && ba[i] <= 0x1F) ) {
                                throw new SnmpException(106, "Not all characters in data are supported by symbology");
                            }
                            // In code set C each byte is a two-digit value, so 100 ('d') through
                            // 127 are rejected.
                            if (mode == 3 && (ba[i] >= (byte)'d' && ba[i] <= (byte)0x7F) ) {
                                throw new SnmpException(106, "Not all characters in data are supported by symbology");
                            }
                            shiftCount++;
                            // A shift affects exactly one character, after which the original set
                            // is restored.
                            if (mode == 4) {
                                mode = 1;
                            } else if (mode == 5) {
                                mode = 2;
                            }
                        }
                        escape = 0;
                    } else
                        throw new SnmpException(106, "Not all characters in data are supported by symbology");
                }
                if (k > 255)
                    throw new SnmpException(106, "Not all characters in data are supported by symbology");
                ba = new byte[k];
                idx = 0;
                for ( i=0; i<v1.size(); i++ ){
                    byte[] x = (byte[])v1.elementAt(i);
                    for ( j=0; j<x.length; j++ ){
                        ba[idx++] = x[j];
                    }
                }
                id = 73;
                break;
            default:
                throw new SnmpException(106, "Symbology not supported");
        }
        // Worked example for Code 128: "{BAb1" gives shiftCount 4, so with bcWidth 2 the estimate
        // is (4*12+24)*2 = 144.
        int len = ba.length;
        // The estimate is stored in symbolLength; the DataBar types fall to default and keep the
        // previous value.
        switch (symbology) {
            case 101:
            case 104:
                symbolLength = bcWidth * 96;
                break;
            case 102:
                symbolLength = bcWidth * 54;
                break;
            case 103:
                symbolLength = bcWidth * 68;
                break;
            // For ITF, 10 digits at bcWidth 3 give (10+1)*9*3 = 297.
            case 106:
                symbolLength = (len + 1) * 9 * bcWidth;
                break;
            case 107:
                for ( i=1; i<9; i++ ) {
                    if ( (fixedCostB[i] * wideCharCount) + ((len - wideCharCount) * variableCostB[i]) > bcWidth)
                        break;
                }
                // Both terms use a factor of 12, so this equals len*12*bcWidth; for example, 5
                // characters at width 3 give 180.
                symbolLength = ((len - wideCharCount) * 12 + wideCharCount * 12) * bcWidth;
                break;
            case 108:
                // For Code 39, "ABC" at width 2 gives (3+2)*15*2 = 150.
                symbolLength = (len + 2) * 15 * bcWidth;
                break;
            case 109:
                // For Code 93, 4 characters with 1 wide at width 2 give (20 + 5*9 + 20)*2 = 170.
                symbolLength = ((wideCharCount*20) + ((len - wideCharCount + 2)*9 + 20)) * bcWidth;
                break;
            case 110:
                symbolLength = (shiftCount * 12 + 24) * bcWidth;
                break;
            default:
                break;
        }
        // These bytes complete the shared header's GS k block; every branch caps the data at 255
        // bytes, so the length fits in one unsigned byte.
        header[2] = (byte)id;
        header[3] = (byte)ba.length;
        if ( header != null ) {
            v.addElement(header);
            size += header.length;
        }
        // The output is the four 3-byte setup commands, the 4-byte header and the data, so its
        // size is 16 plus the data length.
        v.addElement(ba);
        size += ba.length;
        b = new byte[size];
        idx = 0;
        for ( i=0; i<v.size(); i++ ){
            byte[] x = (byte[])v.elementAt(i);
            for ( j=0; j<x.length; j++ ){
                b[idx++] = x[j];
            }
        }
        return(b);
    }

    /**
     * Sends the payload header, t, and a 16-byte block ending in 49 82 48, then reads the reply.
     * It fills symbolLength and pageCount from two decimal numbers that follow a "76" or "7/"
     * marker. Transport failures map to error 111, no reply after 64 bytes is 111, and passing the
     * five-second deadline is 112.
     */
    public final void queryStatus(byte[] t, int dataLength, int qsmID) throws SnmpException {
        Vector v = new Vector();
        byte[] x, x1;
        byte[] data, buf;
        byte[] payload;
        byte[] in;
        int i, j, pos, offset, idx, size, last;
        data = new byte[16];
        // 64 reply bytes plus one for the end marker
        buf = new byte[65];
        // 29 40 107 pL pH 49 80 48 [T]
        payload = new byte[]{0x1D,0x28,0x6B,(byte)((dataLength+3)%256),(byte)((dataLength+3)/256),0x31,0x50,0x30};
        v.addElement(payload);
        int size1 = payload.length;
        if (t != null) {
            v.addElement(t);
            size1 += t.length;
        }
        System.arraycopy(new byte[0], 0, data, 0, 4);
        // Bytes 4 to 7 carry 49 67 and the size value qsmID, in the same form as buildQrHeader's
        // module-size command.
        System.arraycopy(new byte[]{0,0x31,0x43,(byte)qsmID}, 0, data, 4, 4);
        System.arraycopy(new byte[0], 0, data, 8, 4);
        // Bytes 12 to 15 carry 49 82 48, whose reply the loop below parses.
        System.arraycopy(new byte[]{0,0x31,0x52,0x30}, 0, data, 12, 4);
        v.addElement(data);
        x1 = new byte[size1 + data.length];
        idx = 0;
        for ( i=0; i<v.size(); i++ ){
            x = (byte[])v.elementAt(i);
            for ( j=0; j<x.length; j++ ){
                x1[idx++] = x[j];
            }
        }
        // When t holds exactly dataLength bytes, this index is byte 7 of data, which already holds
        // qsmID.
        x1[dataLength + payload.length + 7] = (byte)qsmID;
        try {
            connection.startSession(x1);
        } catch (JposException pe) {
            // The transport's error detail is dropped; callers see only code 111.
            throw new SnmpException(111, "");
        }
        // The deadline is checked only after a read that yields no complete reply, so a blocking
        // read can run past it.
        long tm = System.currentTimeMillis() + 5000;
        offset = 0;
        pos = 0;
        while ( offset < 64 ) {
            in = new byte[64];
            try {
                // Asks for at most the space left, and the size is clamped as well, so offset
                // never exceeds 64.
                size = connection.readLocked(in, 64 - offset);
                if ( size > 64 - offset )
                    size = 64 - offset;
                System.arraycopy(in, 0, buf, offset, size);
            } catch (JposException pe) {
                throw new SnmpException(111, "");
            }
            offset += size;
            last = offset - 1;
            // end marker for the scan below
            buf[offset] = 0x7F;

            // look for a "76" or "7/" reply that ends with '0' before a NUL byte
            pos = 0xFFFF;
            // Stops at last so that i+1 stays within the bytes read.
            for ( i=0; i<last; i++ ){
                if ( ((buf[i] == '7') && (buf[i+1] == '6')) ||
                        ((buf[i] == '7') && (buf[i+1] == '/')) ) {
                    pos = i;
                    break;
                }
            }

            if ( pos != 0xFFFF ) {
                // Walks from the marker to the first NUL; the reply is accepted only if a NUL was
                // read and the byte before it is '0'. Otherwise pos is reset and reading
                // continues.
                for ( ; i<offset && buf[i] != 0; i++ ) {
                }
                if ( buf[i] == 0x00 ) {
                    i--;
                    if ( buf[i] != '0' ) {
                        pos = 0xFFFF;
                    }
                } else {
                    pos = 0xFFFF;
                }
            }

            if ( pos != 0xFFFF )
                break;

            if ( (tm - System.currentTimeMillis()) < 0 )
                throw new SnmpException(112, "");
        }
        // Reached when 64 bytes were read without an accepted reply.
        if (pos == 0xFFFF) throw new SnmpException(111, "");
        size = 0;
        // The first number starts two bytes after the marker. For example, the reply "7612 30"
        // followed by NUL gives symbolSize 12 and pageCount 30.
        i = (byte)(pos + 2);
        while ( i<offset && buf[i]>='0' && buf[i]<='9' ) {
            size = size*10 + (buf[i] - '0');
            i = (byte)(i + 1);
        }
        int symbolSize = size;
        size = 0;
        // Skips exactly one separator byte between the two numbers, whatever that byte is.
        i = (byte)(i + 1);
        while ( i<offset && buf[i]>='0' && buf[i]<='9' ) {
            size = size*10 + (buf[i] - '0');
            i = (byte)(i + 1);
        }
        symbolLength = symbolSize;
        pageCount = size;
    }

    /**
     * supported enables the GS1 DataBar types in buildBarcode; aConnection is needed only by
     * queryStatus.
     */
    public CpclPrinter(BaseTransport aConnection, boolean isSupported) {
        connection = aConnection;
        supported = isSupported;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged. T is
        // inferred as an unchecked type at the call site, so callers need no throws clause. The
        // RuntimeException return type lets callers write throw rethrow(x).
        throw (T) thrown;
    }
}
