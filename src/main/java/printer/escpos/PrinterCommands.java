/*
 * Command set that PrintState holds for building printer commands; each method returns the raw
 * bytes of one command, and EscPosCommands2 implements it for ESC/POS.
 */
package printer.escpos;

import errors.SnmpException;

public interface PrinterCommands {

    /**
     * In EscPosCommands2 the first argument is written into the command, and the second only
     * selects its form, with 1 choosing the short FS p variant.
     */
    public byte[] printBarcodeData(int pi_barcodeType, int data);

    public byte[] feedNoLines();

    /**
     * The bitmap holds 1 bit per dot, with each row padded to a multiple of 4 bytes.
     */
    public byte[] rasterBitmap(byte[] bitmap, int width, int height);

    public byte[] setMotionUnits(int horizontal, int vertical);

    public byte[] enableAutoStatus();

    public byte[] setRotation(int rotation);

    public byte[] setScale(int horizontalScale, int verticalScale) throws SnmpException;

    public byte[] noCommand();

    public byte[] setUnderline(int thickness) throws SnmpException;

    public byte[] setTextSize(int width, int height);

    public byte[] disableUpsideDown();

    public byte[] setFont(int font) throws SnmpException;

    public byte[] enableUpsideDown();

    public byte[] printAndFeed(int pi_noLines);

    /**
     * EscPosCommands2 returns null from noOpCommand, noOpCommandB, noOpCommandC and noCommand, so
     * results must be checked before sending.
     */
    public byte[] noOpCommand();

    public byte[] printAndFeedLines(int pi_percent) throws SnmpException;

    public byte[] setLeftMargin(int pi_leftMargin);

    public byte[] alignCenter();

    public byte[] cutPaper(int pi_percent) throws SnmpException;

    public byte[] setRightSpacing(int right) throws SnmpException;

    public byte[] alignRight();

    public byte[] setPartialCut(int pi_cutPercent) throws SnmpException;

    public byte[] setCodePage(int codepage);

    public byte[] alignLeft();

    public byte[] setLineSpacing(int dots);

    public byte[] setReverseOff();

    public byte[] setReverseOn();

    public byte[] noOpCommandB();

    public byte[] noOpCommandC();

    public byte[] underlineOff() throws SnmpException;

    public byte[] boldOff();

    public byte[] boldOn();

    public byte[] rasterImageCommand(byte[] imageData, int pi_width, int pi_height);

}
