/*
 * Builds a fixed command header and stores it in bytes. It writes the prefix, a mode flag chosen
 * by isPDF417, a '0', two ASCII digits taken from dataLength, a '4' and a '1' through
 * LittleEndianWriter, in that order.
 */
package printer.escpos;

public final class BarcodeHeader {

    public final byte[] commandPrefix = {0x1d, 0x44, 0x30};
    public byte[] prefixBytes = commandPrefix;
    public byte modeFlag = 0x43, digit1 = 0x30, digit2 = 0x31, fixedDigit = 0x34;
    public byte[] bytes = null;

    public BarcodeHeader(boolean isPDF417, int dataLength) {
        // Tens and units digits of dataLength modulo 100, so 147 gives '4' and '7' and the
        // hundreds are dropped.
        byte dataLength1 = (byte) (((dataLength % 100) / 10) + '0');
        byte dataLength2 = (byte) (((dataLength % 10) < 10) ? ((dataLength % 10) + '0') : dataLength);

        if (isPDF417)
            modeFlag = 0x43;
        else
            modeFlag = 0x53;

        // A digit byte outside the printable range 32 to 126 is replaced by '0'.
        digit1 = ((dataLength1 >= 32 && dataLength1 <= 126) ? (byte) dataLength1 : 48);
        digit2 = ((dataLength2 >= 32 && dataLength2 <= 126) ? (byte) dataLength2 : 48);
        fixedDigit = (byte) '4';

        LittleEndianWriter writer = new LittleEndianWriter();
                                  writer.writeBytes(prefixBytes, 0, prefixBytes.length);
                                  writer.writeIntN(modeFlag, 1);
                                  writer.writeIntN('0', 1);
                                  writer.writeIntN(digit1, 1);
                                  writer.writeIntN(digit2, 1);
                                  writer.writeIntN(fixedDigit, 1);
                                  writer.writeIntN('1', 1);

        bytes = new byte[writer.size()];
        System.arraycopy(writer.toByteArray(), 0, bytes, 0, writer.size());

    }
}
