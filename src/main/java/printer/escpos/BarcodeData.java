/*
 * Parses a barcode description of the form
 * s<symbology>h<height>w<width>a<ratio>t<orientation>d<data>e into the public fields, checks each
 * field against limits that depend on the symbology, and rewrites some values for printing. The
 * caller must set state before parseData, because the last step scales the height through
 * state.scaleVertical using dpi. Every rejection throws SnmpException 106 with the same message,
 * whatever the cause, so the message does not show which check failed.
 */
package printer.escpos;

import java.util.StringTokenizer;
import lombok.SneakyThrows;
import errors.SnmpException;

public final class BarcodeData {

    /**
     * Must be non-null by the time parseData reaches its height scaling step.
     */
    public PrintState state = null;
    /**
     * Comma-separated list; parseData accepts a symbology only if one token equals the single
     * character whose code is symbologyId.
     */
    public String allowedChars;
    /**
     * Passed as the source DPI code to state.scaleVertical; the target code is always 1.
     */
    public int dpi;
    public int symbologyId;

    public int orientation;
    public int height;
    public int width;
    public int ratio;
    public String data;

    public BarcodeData(String allowedChars, int dpi, PrintState state) {
        this.allowedChars = allowedChars;
        this.dpi = dpi;
        this.state = state;
    }

    @SneakyThrows
    public void parseData(String value) {
        // indexOf finds the first marker letter, which lies in the header part, while the
        // terminator is searched from the end, so the data text may itself contain these letters.
        int li_typePos = value.indexOf("s");
        int li_heightPos = value.indexOf("h");
        int li_widthPos = value.indexOf("w");
        int li_ratioPos = value.indexOf("a");
        int li_hriPos = value.indexOf("t");
        int li_dataPos = value.indexOf("d");
        int li_vendorPos = value.lastIndexOf("e");

        // The markers must appear in this order, with s first and e last; "s110h50w3a0t-11dABCe"
        // gives positions 0, 4, 7, 9, 11, 15 and 19, and 19 equals length minus one.
        if (li_typePos == 0 && li_typePos < li_heightPos && li_heightPos < li_widthPos && li_widthPos < li_ratioPos &&
            li_ratioPos < li_hriPos && li_hriPos < li_dataPos && li_dataPos < li_vendorPos && li_vendorPos == (value.length() - 1))
            try {
                // Each numeric field is the text strictly between two markers; an empty or
                // non-numeric field makes parseInt throw, and the catch turns that into error 106.
                String ls_temp = value.substring(li_typePos + 1, li_heightPos);

                symbologyId = Integer.parseInt(ls_temp);

                ls_temp = value.substring(li_heightPos + 1, li_widthPos);
                height = Integer.parseInt(ls_temp);

                ls_temp = value.substring(li_widthPos + 1, li_ratioPos);
                width = Integer.parseInt(ls_temp);

                ls_temp = value.substring(li_ratioPos + 1, li_hriPos);
                ratio = Integer.parseInt(ls_temp);

                ls_temp = value.substring(li_hriPos + 1, li_dataPos);
                orientation = Integer.parseInt(ls_temp);

                data = value.substring(li_dataPos + 1, li_vendorPos);
            } catch (Exception e) {
                throw new SnmpException(106, "Not all characters in data are supported by symbology.");
            }
        else
            throw new SnmpException(106, "Not all characters in data are supported by symbology.");

        StringTokenizer ls_tokenizer = new StringTokenizer("");
        // Only the listed ids go on to the allowed-character check; any other id is rejected here.
        switch (symbologyId) {
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
            case 119:
            case 121:
            case 122:
            case 123:
            case 131:
            case 132:
            case 133:
            case 134:
            case 135:
            case 136:
            case 137:
            case 201:
            case 202:
            case 204:
            case 501:
                ls_tokenizer = new StringTokenizer(allowedChars, ",");
                break;
            case 502:
            case 503:
            case 504:
            case 505:
                // the tokenizer stays empty for these types
                break;
            default:
                throw new SnmpException(106, "Not all characters in data are supported by symbology.");
        }
        boolean b_found = false;
        while (ls_tokenizer.hasMoreElements()) {
            // Tokens are compared exactly, without trimming, so a token with surrounding spaces
            // never matches.
            if (((String) ls_tokenizer.nextElement()).equals(new String(new char[] {(char) this.symbologyId}))) {
                b_found = true;
                break;
            }
        }
        if (b_found == false)
            throw new SnmpException(106, "Not all characters in data are supported by symbology.");

        if (height <= 0)
            throw new SnmpException(106, "Not all characters in data are supported by symbology.");

        // Width limits depend on the symbology: 204 takes 1 to 16, 201 takes 2 to 8, and every
        // other id takes 2 to 6.
        if (symbologyId == 204 && (width <= 0 || 16 < width))
            throw new SnmpException(106, "Not all characters in data are supported by symbology.");

        if (symbologyId == 201 && (width < 2 || 8 < width))
            throw new SnmpException(106, "Not all characters in data are supported by symbology.");

        if (symbologyId != 204 && symbologyId != 201 && (width < 2 || 6 < width))
            throw new SnmpException(106, "Not all characters in data are supported by symbology.");


        // This only rejects ratios below -3; -3 to -1 and any non-negative ratio pass.
        if (ratio < 0 && (ratio < -3 || ratio >= 0))
            throw new SnmpException(106, "Not all characters in data are supported by symbology.");

        if (symbologyId != 204 && symbologyId != 201) {
            // For ids other than 201 and 204, the t field must be -11, -12 or -13 (the int values
            // of these hex literals), which become orientation 0, 1 and 2. For 201 and 204 the
            // parsed value is kept.
            switch (orientation) {
                case 0xfffffff5:
                        orientation = 0;
                        break;
                case 0xfffffff4:
                        orientation = 1;
                        break;
                case 0xfffffff3:
                        orientation = 2;
                        break;
                default:
                        throw new SnmpException(106, "Not all characters in data are supported by symbology.");
            }
        }

        if (data == null || data.length() <= 0)
            throw new SnmpException(106, "Not all characters in data are supported by symbology.");

        // Converts height from the dpi code to code 1. With dpi 2 and targetDpi 2032, height 50
        // gives 50*4064/14400 = 14 in integer math, then (14>>1)+(14&1) = 7; with dpi 1 the height
        // is unchanged.
        height = (state.scaleVertical(dpi, 1, height));

        // Symbology 110 data must begin with {A, {B or {C; otherwise {A is prepended, so "ABC"
        // becomes "{AABC".
        if (symbologyId == 110 && !(this.data.startsWith("{A") || this.data.startsWith("{B") || this.data.startsWith("{C")))
            this.data = "{A" + this.data;

    }

}
