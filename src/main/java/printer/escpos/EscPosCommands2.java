/*
 * Implements PrinterCommands by building ESC/POS byte sequences, with a fresh array for each call
 * and no state kept between calls. Range-checked setters go through checkRange and throw
 * SnmpException 7001 on bad input. Both raster methods take a 1-bit image whose rows are padded to
 * a multiple of 4 bytes: rasterImageCommand sends it as one GS v 0 block, while rasterBitmap
 * regroups it into 24-dot column bands. Several commands append their parameter as decimal text
 * rather than a raw byte, so a value of 1 is sent as the character '1'.
 */
package printer.escpos;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import lombok.SneakyThrows;
import errors.SnmpException;

public final class EscPosCommands2 implements PrinterCommands {

    /**
     * Most columns one ESC * band in rasterBitmap holds; any further columns are dropped.
     */
    private static final int MAX_X_RASTER_BITMAP = 1023;
    /**
     * Largest width and height in dots that rasterImageCommand accepts.
     */
    private static final int MAX_X_RASTER_COMMAND = 8184;
    private static final int MAX_X_Y_RASTER_COMMAND = 2303;

    public EscPosCommands2() {
    }

    @Override
    public byte[] noOpCommand() {
        return null;
    }
    @Override
    public byte[] noOpCommandB() {
        return null;
    }
    @Override
    public byte[] noOpCommandC() {
        return null;
    }

    @Override
    public byte[] noCommand() {
        return null;
    }

    @Override
    public byte[] printAndFeed(int pi_noLines) {
        byte[] lba_command = new byte[3];
        lba_command[0] = 0x1b;
        lba_command[1] = 0x4A;
        lba_command[2] = (byte) pi_noLines;
        return lba_command;
    }

    @Override
    public byte[] feedNoLines() {
        return printAndFeed(0);
    }

    @Override
    public byte[] setLineSpacing(int pi_noDots) {
        byte[] lba_command = new byte[3];
        lba_command[0] = 0x1b;
        lba_command[1] = 0x33;
        lba_command[2] = (byte) pi_noDots;
        return lba_command;
    }

    @Override
    public byte[] setFont(int pi_fontType) throws SnmpException {
        // Checking the value modulo 48 lets both 0 to 2 and the ASCII digits '0' to '2' (48 to 50)
        // through, and the unreduced value is sent.
        checkRange(pi_fontType%48, 2, "Font type face values");
        byte[] lba_command = new byte[3];
        lba_command[0] = 0x1b;
        lba_command[1] = 0x4D;
        lba_command[2] = (byte) pi_fontType;
        return lba_command;
    }

    @Override
    public byte[] alignCenter() {
        return alignment(1);
    }

    @Override
    public byte[] alignLeft() {
        return alignment(0);
    }

    public static byte[] alignment(int value) {
        // The value is appended as decimal text, so alignment(1) yields 1B 61 31.
        return (new String(new String(new byte[]{0x1b, 0x61})+value)).getBytes();
    }

    @Override
    public byte[] alignRight() {
        return alignment(2);
    }

    @Override
    public byte[] boldOn() {
        byte[] lba_command = new byte[3];
        lba_command[0] = 0x1b;
        lba_command[1] = 0x47;
        lba_command[2] = 0x01;
        return lba_command;
    }

    @Override
    public byte[] boldOff() {
        byte[] lba_command = new byte[3];
        lba_command[0] = 0x1b;
        lba_command[1] = 0x47;
        lba_command[2] = 0x00;
        return lba_command;
    }

    @Override
    public byte[] setRightSpacing(int pi_charSpacing)
        throws SnmpException {
        // Accepts 0 to 255 inclusive.
        checkRange(pi_charSpacing, 255, "Right Spacing");
        byte[] lba_command = new byte[3];
        lba_command[0] = 0x1b;
        lba_command[1] = 0x20;
        lba_command[2] = (byte) pi_charSpacing;
        return lba_command;
    }

    @Override
    public byte[] setReverseOn() {
        byte[] lba_command = new byte[3];
        lba_command[0] = 0x1d;
        lba_command[1] = 0x42;
        lba_command[2] = 0x01;
        return lba_command;
    }

    @Override
    public byte[] setReverseOff() {
        byte[] lba_command = new byte[3];
        lba_command[0] = 0x1d;
        lba_command[1] = 0x42;
        lba_command[2] = 0x00;
        return lba_command;
    }

    @Override
    public byte[] setUnderline(int pi_dots)
        throws SnmpException {
        // As in setFont, the modulo lets both 0 to 2 and '0' to '2' pass.
        checkRange(pi_dots%48, 2, "Underline thickness");
        // Sends ESC - n and then FS - n, with n as one parameter byte, so both underline
        // commands get the same thickness.
        String ls_lineCommand = new String(new byte[]{0x1b, 0x2D}) + (char) pi_dots;
        ls_lineCommand += (new String(new byte[]{0x1c, 0x2D})) + (char) pi_dots;
        return ls_lineCommand.getBytes();
    }

    @Override
    public byte[] underlineOff()
        throws SnmpException {
        return setUnderline(0);
    }

    @Override
    public byte[] setTextSize(int pi_width, int pi_height) {
        byte[] lba_command = new byte[3];
        lba_command[0] = 0x1d;
        lba_command[1] = 0x21;
        lba_command[2] = 0x00;

        if (pi_width == 2)
            lba_command[2] |= 0x10;
        if (pi_height == 2)
            lba_command[2] |= 0x01;

        return new String(lba_command).getBytes();
    }

    @Override
    public byte[] setCodePage(int pi_codePage) {
        byte[] lba_command = new byte[3];
        lba_command[0] = 0x1c;
        lba_command[1] = 0x43;
        lba_command[2] = (byte) pi_codePage;
        return lba_command;
    }

    @Override
    public byte[] enableUpsideDown() {
        byte[] lba_command = new byte[3];
        lba_command[0] = 0x1b;
        lba_command[1] = 0x7b;
        lba_command[2] = 0x01;
        return lba_command;
    }

    @Override
    public byte[] disableUpsideDown() {
        byte[] lba_command = new byte[3];
        lba_command[0] = 0x1b;
        lba_command[1] = 0x7b;
        return lba_command;
    }

    @Override
    public byte[] setRotation(int pi_type) {
        String ls_rotation = null;
        byte[] lba_command = new byte[]{0x1b, 0x7b};
        byte[] lba_command2 = new byte[]{0x1b, 0x56};
        switch (pi_type) {
            case 1:
                ls_rotation = new String(lba_command) + 0;
                ls_rotation += new String(lba_command2) + 0;
                break;
            case 257:
                ls_rotation = new String(lba_command) + 0;
                ls_rotation += new String(lba_command2) + 1;
                break;
            case 258:
                ls_rotation = new String(lba_command) + 1;
                ls_rotation += new String(lba_command2) + 1;
                break;
            case 259:
                ls_rotation = new String(lba_command) + 1;
                ls_rotation += new String(lba_command2) + 0;
                break;
            default:
                break;
        }

        return ls_rotation == null ? null : ls_rotation.getBytes();
    }

    @Override
    public byte[] setScale(int pi_width, int pi_height)
        throws SnmpException {
        // Scales 1 to 8 become 0 to 7 before the range check; 0 stays 0 and negative values fail
        // the check.
        pi_height = pi_height>0 ? pi_height-1 : pi_height;
        pi_width = pi_width>0 ? pi_width-1 : pi_width;

        checkRange(pi_width, 7, "Horizontal Scale");
        checkRange(pi_height, 7, "Vertical Scale");

        Integer li_byte = new Integer((pi_width << 4));
        byte lb_byte1 = li_byte.byteValue();
        byte lb_byte2 = new Integer(pi_height).byteValue();

        // Width goes in the high nibble and height in the low one, so scale (2, 3) gives 0x12 and
        // the bytes 1D 21 12.
        li_byte = new Integer((lb_byte1 | lb_byte2));
        byte li_scale = li_byte.byteValue();

        if (li_scale < 0 || li_scale > 255)
            throw new SnmpException(7001, "Invalid scale value assigned");

        byte[] command = new String(new byte[] {0x1d, 0x21, li_scale}).getBytes();
        return command;
    }

    @Override
    public byte[] setPartialCut(int pi_percent)
        throws SnmpException {
        String ls_cutPapper = new String(new byte[] {0x1d, 0x56});
        // Zero is treated as 100; 1 to 99 send GS V '1', 100 sends GS V '0', and anything else
        // throws.
        int pi_cutValue = pi_percent == 0 ? 100 : pi_percent;

        if (pi_cutValue > 0 && pi_cutValue < 100) {
            ls_cutPapper += "1";
        } else if (pi_cutValue == 100) {
            ls_cutPapper += "0";
        } else {
            throw new SnmpException(7001, "Cut value specified is incorrect\nValid values 1% to 100%");
        }

        return ls_cutPapper.getBytes();
    }

    @Override
    @SneakyThrows
    public byte[] rasterImageCommand(byte[] imageData, int pi_width, int pi_height) {
        if (pi_width > MAX_X_RASTER_COMMAND || pi_height > MAX_X_Y_RASTER_COMMAND) {
            throw new SnmpException(114, 206, "Bitmap size is too big.");
        }

        // Bytes per row, rounded up to a multiple of 4 (32 dots), so width 100 gives 16. imageData
        // must already use this row length, because it is copied unchanged after the header.
        int lb_setWidth = (((pi_width + 31) / 32) * 4);
        int lb_xMainL = (lb_setWidth % 256);
        int lb_xMainH = (lb_setWidth / 256);
        // Height is split into low and high bytes; 300 gives 44 and 1.
        int lb_yL = (pi_height % 256);
        int lb_yH = (pi_height / 256);

        byte header[] = new byte[] {0x1d, 0x76, 0x30, 0x00, (byte) lb_xMainL, (byte) lb_xMainH, (byte) lb_yL,
            (byte) lb_yH};

        byte[] commandData = new byte[header.length + imageData.length];
        int i = 0;
        for (; i < header.length; i++)
            commandData[i] = header[i];

        for (int j = 0; j < imageData.length; i++, j++)
            commandData[i] = imageData[j];

        return commandData;
    }

    @Override
    @SneakyThrows
    public byte[] rasterBitmap(byte[] imageData, int pi_width, int pi_height) {
        int lb_dataLength = 0;

        // Source row length in bytes, matching the padding used by rasterImageCommand.
        int lb_setWidth = (((pi_width + 31) / 32) * 4);

        java.util.List list = new ArrayList();

        // Three bytes (24 dots) per column, capped at MAX_X_RASTER_BITMAP columns; width 1200
        // gives 3069 bytes.
        lb_dataLength = 3 * (pi_width > MAX_X_RASTER_BITMAP ? MAX_X_RASTER_BITMAP : pi_width);

        // Each pass builds one band of 24 rows; height 50 gives bands that start at rows 0, 24 and
        // 48.
        for (int lb_positionY = 0; lb_positionY < pi_height;) {
            try {
                byte[] lb_imageData = new byte[lb_dataLength];

                // Selects the bit for the current column inside its source byte, starting at the
                // most significant bit and resetting every eighth column.
                int maskPos = 128;
                int lb_pos = -1;
                for (int x = 0; x < pi_width; x++) {

                    int lb_origY = lb_positionY;

                    if ((x % 8) == 0) {
                        maskPos = 128;
                    }

                    for (byte h = 0; h < 3; h++) {
                        byte lb_setData = (byte) 0;

                        // Each of the three bytes gathers 8 consecutive rows, with the top row in
                        // bit 7. lb_origY keeps running across the three bytes, so together they
                        // cover 24 rows.
                        for (byte z = 7; z >= 0; z--, lb_origY++) {
                            int lb_position = lb_setWidth * lb_origY + (x / 8);

                            // Rows past the image height, and positions past the end of imageData,
                            // stay 0, which pads the last band.
                            if (lb_origY < pi_height && lb_position < imageData.length) {
                                byte mask = imageData[lb_position];
                                // Each bit is added at most once, so the addition works as a
                                // bitwise OR.
                                lb_setData += ((mask & 0xFF & maskPos) == 0) ? (0 << (z)) : 1 << (z);
                            }
                        }
                        // columns beyond the band buffer are dropped
                        if (++lb_pos < lb_dataLength)
                            lb_imageData[lb_pos] = lb_setData;
                    }

                    maskPos = maskPos / 2;
                }

                list.add(lb_imageData);
                lb_positionY += 24;
            } catch (Exception e) {
                // Any failure while building bands becomes SnmpException 106, thrown unchecked
                // through @SneakyThrows.
                throw new SnmpException(106);
            }
        }

        int lb_size = 0;

        // Each band adds 8 bytes: the 5-byte ESC * header and the 3-byte ESC J 0 that follows it.
        for (int i = 0; i < list.size(); i++)
            lb_size += ((byte[]) list.get(i)).length + 8;

        byte[] totalCommand = new byte[lb_size];
        int p = 0;

        for (int i = 0; i < list.size(); i++) {
            // one 24-dot band: ESC * header, column data, ESC J 0
            byte[] commandData = (byte[]) list.get(i);

            // Mode 33, with the column count split into low and high bytes; 1023 columns give 255
            // and 3.
            byte printTop[] = new byte[] {0x1b, 0x2a, 33, (byte) ((commandData.length / 3) % 256), (byte) ((commandData.length / 3) / 256)};
            byte cancelBuffer[] = new byte[] {0x1b, 0x4a, 0x00};

            for (int j = 0; j < printTop.length; j++, p++)
                totalCommand[p] = printTop[j];

            for (int j = 0; j < commandData.length; j++, p++)
                totalCommand[p] = commandData[j];

            for (int j = 0; j < 3; j++, p++)
                totalCommand[p] = cancelBuffer[j];
        }

        return totalCommand;
    }

    @Override
    public byte[] printBarcodeData(int pi_barcodeValue, int type) {
        // Type 1 sends FS p with the value, and the fourth byte stays 0.
        if (type == 1) {
            byte lba_command[] = new byte[4];
            lba_command[0] = 0x1C;
            lba_command[1] = 0x70;
            lba_command[2] = (byte) pi_barcodeValue;
            return lba_command;
        }

        // Other types send the value as two ASCII digits inside a GS ( L function 0x45 block whose
        // last two parameters are 1. For example, 7 becomes "07"; only the first two characters
        // are used.
        String ls_barcodeValue2 = String.format("%02d", pi_barcodeValue);

        byte lba_commandData[]= null;
        try {
            // Every Java platform must support US-ASCII, so the empty catch is not reached.
            lba_commandData = ls_barcodeValue2.getBytes("US-ASCII");
        } catch(UnsupportedEncodingException e){}
        byte lba_command2[] = new byte[11];
            lba_command2[0] = 0x1d;
            lba_command2[1] = 0x28;
            lba_command2[2] = 0x4c;
            lba_command2[3] = 0x06;
            lba_command2[4] = 0x00;
            lba_command2[5] = 0x30;
            lba_command2[6] = 0x45;
            lba_command2[7] = lba_commandData[0];
            lba_command2[8] = lba_commandData[1];
            lba_command2[9] = 0x01;
            lba_command2[10] = 0x01;


        return lba_command2;
    }

    @Override
    public byte[] cutPaper(int pi_percent) throws SnmpException {
        if (pi_percent == 0 || pi_percent == 100) { // FULL CUT
            return new byte[] {0x1d, 0x56, 0x41, 0x00};
        }

        // Values 0 and 100 have already returned, so only values outside 1 to 99 throw here; 1 to
        // 99 give a partial cut, GS V 'B' 0.
        if (pi_percent <= 0 || pi_percent >= 100) {
            throw new SnmpException(7001, "Cut value specified is incorrect\nValid values 1% to 100%");
        }

        return new byte[] {0x1d, 0x56, 0x42, 0x00};
    }

    @Override
    public byte[] setMotionUnits(int x, int y) {
        byte[] lba_command = new byte[4];
        lba_command[0] = 0x1d;
        lba_command[1] = 0x50;
        lba_command[2] = (byte) x;
        lba_command[3] = (byte) y;
        return (lba_command);
    }

    @Override
    public byte[] setLeftMargin(int pi_leftMargin) {
        // The margin is split into low and high bytes; 300 gives 44 and 1.
        byte[] lba_command = new byte[4];
        lba_command[0] = 0x1d;
        lba_command[1] = 0x4C;
        lba_command[2] = (byte) (pi_leftMargin % 256);
        lba_command[3] = (byte) (pi_leftMargin / 256);
        return (lba_command);
    }

    @Override
    public byte[] printAndFeedLines(int pi_percent) throws SnmpException {
        // Accepts 0 to 255, sent as ESC d n.
        checkRange(pi_percent, 255, "Line feed value");
        return new byte[] {0x1b, 0x64, (byte) pi_percent};
    }

    @Override
    public byte[] enableAutoStatus() {
        // Sends GS a with 0x0F as a fixed parameter.
        byte lba_command[] = new byte[3];
        lba_command[0] = 0x1d;
        lba_command[1] = 0x61;
        lba_command[2] = 0x0F;
        return lba_command;
    }
    /**
     * Accepts 0 to limit inclusive, and the message shows the limit.
     */
    public static void checkRange(int value, int limit, String title) throws SnmpException {
        if (value < 0 || value > limit)
            throw new SnmpException(7001, title+" value specified is incorrect\nValid values 0<=n<="+limit);

    }
}
