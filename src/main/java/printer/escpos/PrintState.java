/*
 * Holds per-job print state: the command set, a Properties map of attributes keyed by Integer,
 * text buffers, scaling factors, and a group of barcode parameters that setDensity replaces as a
 * set. computeUnits turns a count into units by multiplying it by the parameter chosen by a unit
 * code. scaleDots converts a value between entries of a four-entry DPI table whose first entry is
 * sourceDpi or targetDpi. BarcodeData calls scaleVertical to scale barcode heights.
 */
package printer.escpos;

import java.util.Properties;

public final class PrintState {

    /**
     * Unit codes accepted by computeUnits; any other code yields 0.
     */
    private static final int CHAR_NARROW = 1;
    private static final int CHAR_WIDE = 2;
    private static final int BAR_START = 3;
    private static final int BAR_STOP = 4;
    private static final int INTERCHAR_GAP = 5;
    private static final int WIDE_NARROW_RATIO = 6;
    private static final int MID_BAR_HEIGHT = 7;
    private static final int INTERLEAVED2OF5_DATA_MARGIN = 8;
    private static final int CODE_93_DATA_MARGIN = 9;
    private static final int ITF14_HEIGHT_WIDTH_INCREMENT = 10;
    private static final int ITF14_HEIGHT_INCREMENT = 11;

    public PrinterCommands commands = null;
    /**
     * Largest attribute key below 900 set so far; removeAttribute does not lower it.
     */
    public int maxRowIndex = 0;
    public int barcodeLimit = 900;

    /**
     * First entry of the scaleDots table for horizontal and vertical scaling respectively.
     */
    public int sourceDpi = 2032, targetDpi = 2032;

    public int narrowBarWidth = 0, wideBarWidth = 0, startDelay = 0, stopDelay = 0, gapWidth = 0, ratioFactor = 0, pauseTime = 0, tailLength = 0;

    public Properties attributes = new Properties();
    public StringBuffer leftBuffer = new StringBuffer(), lineBuffer = new StringBuffer();

    public int scaleX = 0, scaleY = 0, widthMultiplier = 1, heightMultiplier = 1;

    public PrintState(PrinterCommands commands) {
        this.commands = commands;
        this.maxRowIndex = 0;
        this.barcodeLimit = 900;
        // Defaults used until setDensity runs; they match none of its branches exactly.
        narrowBarWidth = 10;
        wideBarWidth = 15;
        startDelay = 500;
        stopDelay = 600;
        gapWidth = 100;
        ratioFactor = 2;
        pauseTime = 300;
        tailLength = 700;

        sourceDpi = 2032;
        targetDpi = 2032;
    }

    public long computeUnits(int units, int value) {
        switch (units) {
            case CHAR_NARROW:
                // The value is divided by 10 before multiplying, so 25 with narrowBarWidth 10
                // gives 20.
                return ((value / 10) * narrowBarWidth);
            case CHAR_WIDE:
                return (value * wideBarWidth);
            case BAR_START:
                return (value * startDelay);
            case BAR_STOP:
                return (value * stopDelay);
            case INTERCHAR_GAP:
                return (value * gapWidth);
            case WIDE_NARROW_RATIO:
                // Multiplies before dividing by 512, so 1024 with ratioFactor 2 gives 4.
                return (value * ratioFactor / 512);
            case MID_BAR_HEIGHT:
                return (value * pauseTime);
            case INTERLEAVED2OF5_DATA_MARGIN:
                return 180 * value;
            case CODE_93_DATA_MARGIN:
                return value << 1;
            case ITF14_HEIGHT_WIDTH_INCREMENT:
                return (value * tailLength);
            case ITF14_HEIGHT_INCREMENT:
                return 250 * value;
            default:
                break;
        }

        return 0;
    }

    public void setDensity(int pi_density) {
        // Density bands are up to 100, 101 to 200, 201 to 250, 251 to 300, and above 300; the last
        // three share narrow width 1 and wide width 15.
        if (pi_density <= 100) {
            narrowBarWidth = 5;
            wideBarWidth = 60;
            startDelay = 1200;
            stopDelay = 1350;
            gapWidth = 200;
            ratioFactor = 6;
            pauseTime = 600;
            tailLength = 1350;
        } else if (pi_density <= 200) {
            narrowBarWidth = 2;
            wideBarWidth = 25;
            startDelay = 950;
            stopDelay = 1025;
            gapWidth = 150;
            ratioFactor = 3;
            pauseTime = 400;
            tailLength = 800;
        } else {
            narrowBarWidth = 1;
            wideBarWidth = 15;

            if (pi_density <= 250) {
                startDelay = 600;
                stopDelay = 850;
                gapWidth = 100;
                ratioFactor = 2;
                pauseTime = 300;
                tailLength = 700;
            } else if (pi_density <= 300) {
                startDelay = 725;
                stopDelay = 775;
                gapWidth = 100;
                ratioFactor = 2;
                pauseTime = 300;
                tailLength = 700;
            } else {
                startDelay = 550;
                stopDelay = 600;
                gapWidth = 100;
                ratioFactor = 2;
                pauseTime = 300;
                tailLength = 700;
            }
        }
    }

    public void removeAttribute(int key) {
        // Does nothing when the key is absent.
        if (attributes.containsKey(new Integer(key)))
            attributes.remove(new Integer(key));
    }

    public void setAttribute(int ai_key, AttributeValue ai_value) {
        // An existing entry for the key is replaced; keys of 900 and above are stored but leave
        // maxRowIndex unchanged.
        if (attributes.containsKey(new Integer(ai_key)))
            attributes.remove(new Integer(ai_key));
        attributes.put(new Integer(ai_key), ai_value);
        if (maxRowIndex < ai_key && ai_key < 900)
            maxRowIndex = ai_key;

    }

    /**
     * DPI codes 1 to 4 pick table entries. The value is multiplied by twice the ai_toDPI entry,
     * divided by the ai_fromDPI entry, then halved with rounding up: 100 from code 4 to code 3
     * gives 2000000/25400 = 78, then 39. Equal codes, or a code above 4, return the value
     * unchanged.
     */
    public static int scaleDots(int ai_fromDPI, int ai_toDPI, int ai_value, int ai_defaultDPI) {
        int[] dpi = {ai_defaultDPI, 14400, 10000, 25400};
        int ai_currentDPI = ai_fromDPI -1;
        int ai_sourceDPI = ai_toDPI -1;

        if (ai_currentDPI != ai_sourceDPI && ai_currentDPI<4 && ai_sourceDPI<4) {
            int ai_dot = ai_value * (dpi[ai_sourceDPI] << 1)/dpi[ai_currentDPI];
            return (ai_dot >> 1) + (ai_dot &1);
        } else
            return ai_value;
    }

    public int scaleHorizontal(int ai_fromDPI, int ai_toDPI, int ai_value) {
        // Uses sourceDpi as the entry for code 1; scaleVertical differs only in using targetDpi.
        return scaleDots(ai_fromDPI, ai_toDPI, ai_value, sourceDpi);

    }

    public int scaleVertical(int ai_fromDPI, int ai_toDPI, int ai_value) {
        return scaleDots(ai_fromDPI, ai_toDPI, ai_value, targetDpi);
    }
}
