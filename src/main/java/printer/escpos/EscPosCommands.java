/*
 * Builds the raw byte sequences for an ESC/POS-style receipt printer, one or two commands per
 * returned array. Most methods write fixed bytes with a parameter cast to a byte; a few append the
 * parameter as ASCII digits instead. Methods that take a bounded value validate it through
 * checkRange and throw SnmpException code 7001. The two bitmap methods take a 1-bit image whose
 * rows are padded to a multiple of four bytes and pack it either into 24-dot column bands or into
 * a single raster command, rethrowing checked exceptions unchecked through sneakyThrow.
 */
package printer.escpos;

import errors.SnmpException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public final class EscPosCommands
        implements PrinterCommands
{

    public EscPosCommands()
    {
    }
    // Turn bold On
    @Override
    public final byte[] boldOn()
    {
        // A third byte of 1 switches the mode on; boldOff sends the same two bytes with 0.
        return new byte[] {
                27, 71, 1
        };
    }
    // Turn bold Off
    @Override
    public final byte[] boldOff()
    {
        // A new byte array is zero-filled, so command[2] is 0 without an explicit write.
        byte command[] = new byte[3];
        command[0] = 27;
        command[1] = 71;
        return command;
    }

    // Set justification to center
    @Override
    public final byte[] alignCenter()
    {
        // alignCommand appends the digit as text, so center goes out as 27, 97, '1' (0x31), not
        // the byte 1.
        return alignCommand(1);
    }

    // Set justification to right
    @Override
    public final byte[] alignRight()
    {
        return alignCommand(2);
    }
    // Set justification to left
    @Override
    public final byte[] alignLeft()
    {
        return alignCommand(0);
    }
    @Override
    public final byte[] noOpCommand()
    {
        return (new byte[] {
                28, 38
        });
    }
    @Override
    public final byte[] noOpCommandB()
    {
        // command[4] stays 0 from array initialization; noOpCommandC builds the same seven bytes
        // except the last, 50 instead of 49.
        byte command[] = new byte[7];
        command[0] = 29;
        command[1] = 40;
        command[2] = 78;
        command[3] = 2;
        command[5] = 48;
        command[6] = 49;
        return command;
    }
    @Override
    public final byte[] noOpCommandC()
    {
        byte command[] = new byte[7];
        command[0] = 29;
        command[1] = 40;
        command[2] = 78;
        command[3] = 2;
        command[5] = 48;
        command[6] = 50;
        return command;
    }
    // Set codepage correspond to the int value
    @Override
    public final byte[] setCodePage(int codepage)
    {
        // The int is cast to a byte, so only its low 8 bits are sent, e.g. 256 sends 0.
        return (new byte[] {
                28, 67, (byte)codepage
        });
    }


    // Set Text size
    @Override
    public final byte[] setTextSize(int width, int height)
    {

        // Width 2 sets bit 4 and height 2 sets bit 0 of the parameter byte; any other value,
        // including 3 or more, leaves that direction at normal size, e.g. width 2 with height 2
        // gives 0x11.
        byte command[] = {
                29, 33, 0
        };
        if(width == 2)
            command[2] |= 0x10;
        if(height == 2)
            command[2] |= 1;
        return (new String(command)).getBytes();
    }

    // set Scale
    @Override
    public final byte[] setScale(int horizontalScale, int verticalScale)
            throws SnmpException
    {
        // Scales arrive 1-based and are stored 0-based, so 1..8 become 0..7; 0 stays 0, while 9 or
        // more and negative values fail checkRange.
        if(verticalScale > 0)
            verticalScale--;
        if(horizontalScale > 0)
            horizontalScale--;
        checkRange(horizontalScale, 7, "Horizontal Scale");
        checkRange(verticalScale, 7, "Vertical Scale");
        // Horizontal goes in the high nibble, vertical in the low, e.g. horizontalScale=2 and
        // verticalScale=3 give 0x12.
        Integer value = new Integer(horizontalScale << 4);
        byte horizontal = value.byteValue();
        Integer verticalValue = new Integer(verticalScale);
        byte vertical = verticalValue.byteValue();
        value = new Integer(horizontal | vertical);
        byte scale = value.byteValue();
        if(scale < 0 || scale > 255)
            throw new SnmpException(7001, "Invalid scale value assigned");
        else
            return (new String(new byte[] {
                    29, 33, scale
            })).getBytes();
    }

    // Set Underline value between 0 1 and 2 defining the Underline thickness
    @Override
    public final byte[] setUnderline(int thickness)
            throws SnmpException
    {
        // The check uses thickness mod 48, so both 0..2 and the ASCII digits 48..50 pass, and the
        // value is sent unchanged, e.g. 49 passes and goes out as byte 49.
        checkRange(thickness % 48, 2, "Underline thickness");
        // The value is appended as one parameter byte, as given.
        String s = (new StringBuilder(String.valueOf((new String(new byte[] {
                27, 45
        }))))).append((char) thickness).toString();
        String secondPart = (new StringBuilder(String.valueOf((new String(new byte[] {
                28, 45
        }))))).append((char) thickness).toString();
        // The result is two commands back to back, 27 45 n then 28 45 n, so thickness 1 yields 27,
        // 45, 1, 28, 45, 1.
        s = s.concat(secondPart);
        return s.getBytes();
    }

    // set UnderLine off
    @Override
    public final byte[] underlineOff()
            throws SnmpException
    {
        // Sends thickness 0 in both underline commands.
        return setUnderline(0);
    }

    // set Font type face
    @Override
    public final byte[] setFont(int font)
            throws SnmpException
    {
        // As with underline, 0..2 and 48..50 pass the range check, and the value goes into
        // command[2] as given.
        checkRange(font % 48, 2, "Font type face values");
        // The second command gets 0 only for font 0 and 2 for anything else, including 48, e.g.
        // font 1 yields 27, 77, 1, 28, 40, 65, 2, 0, 48, 2 with command[7] left 0 by array
        // initialization.
        int fontFlag = 0;
        if(font != 0)
            fontFlag = 2;
        byte command[] = new byte[10];
        command[0] = 27;
        command[1] = 77;
        command[2] = (byte)font;
        command[3] = 28;
        command[4] = 40;
        command[5] = 65;
        command[6] = 2;
        command[8] = 48;
        command[9] = (byte)fontFlag;
        return command;
    }

    // set upside down
    @Override
    public final byte[] enableUpsideDown()
    {
        return (new byte[] {
                27, 123, 1
        });
    }

    // set upside down off
    @Override
    public final byte[] disableUpsideDown()
    {
        // Same bytes as enableUpsideDown, with the third left at 0.
        byte command[] = new byte[3];
        command[0] = 27;
        command[1] = 123;
        return command;
    }

    // Set rotation
    @Override
    public final byte[] setRotation(int rotation)
    {
        // The ints are appended as decimal text, so each parameter goes out as the digit '0' or
        // '1' (0x30 or 0x31).
        byte upsideDownCommand[] = {
                27, 123
        };
        byte rotateCommand[] = {
                27, 86
        };
        String s = "";
        // 257 gives upside-down off with rotation on, 258 both on, 1 both off and 259 upside-down
        // on with rotation off; any other value returns null rather than bytes.
        switch(rotation)
        {
            default:
                return null;

            case 257:
                s = (new StringBuilder(String.valueOf((new String(upsideDownCommand))))).append(0).append(new String(rotateCommand)).append(1).toString();
                break;

            case 258:
                s = (new StringBuilder(String.valueOf((new String(upsideDownCommand))))).append(1).append(new String(rotateCommand)).append(1).toString();
                break;

            case 1: // '\001'
                s = (new StringBuilder(String.valueOf((new String(upsideDownCommand))))).append(0).append(new String(rotateCommand)).append(0).toString();
                break;

            case 259:
                s = (new StringBuilder(String.valueOf((new String(upsideDownCommand))))).append(1).append(new String(rotateCommand)).append(0).toString();
                break;
        }
        return s.getBytes();
    }

    // Cut paper, full for 0 or 100, partial for 1 to 99
    @Override
    public final byte[] cutPaper(int percent)
            throws SnmpException
    {
        int cutMode;
        // 0 and 100 select mode 65, 1 to 99 select 66, and anything negative or above 100 throws
        // code 7001; the fourth byte is always 0.
        if(percent == 0 || percent == 100)
            cutMode = 65;
        else
        if(percent > 0 && percent < 100)
            cutMode = 66;
        else
            throw new SnmpException(7001, "Cut value specified is incorrect\nValid values 1% to 100%");
        return (new byte[] {
                29, 86, (byte)cutMode, 0
        });
    }

    // Cut paper, partial for 1 to 99, full for 0 or 100
    @Override
    public final byte[] setPartialCut(int percent)
            throws SnmpException
    {
        String s = (new String(new byte[] {
                29, 86
        }));
        // 0 is treated as 100 and gets the full-cut digit; the mode is appended as ASCII '1' or
        // '0', e.g. 50 gives 29, 86, 0x31.
        if(percent == 0)
            percent = 100;
        if(percent > 0 && percent < 100)
            s = (new StringBuilder(String.valueOf((new String(s))))).append("1").toString();
        else
        if(percent == 100)
            s = (new StringBuilder(String.valueOf((new String(s))))).append("0").toString();
        else
            throw new SnmpException(7001, "Cut value specified is incorrect\nValid values 1% to 100%");
        return s.getBytes();
    }

    // set Feed nb of lines
    @Override
    public final byte[] printAndFeedLines(int lines)
            throws SnmpException
    {
        // 0..255 passes, so the byte keeps the full count, though values above 127 are negative
        // Java bytes with the same bit pattern.
        checkRange(lines, 255, "Line feed value");
        byte command[] = new byte[3];
        command[0] = 27;
        command[1] = 100;
        command[2] = (byte)lines;
        return command;
    }

    // No lines feed
    @Override
    public final byte[] feedNoLines()
    {
        // Yields 27, 74, 0.
        return printAndFeed(0);
    }

    // Set line spacing
    @Override
    public final byte[] setLineSpacing(int dots)
    {
        // No range check here; the cast keeps only the low 8 bits.
        return (new byte[] {
                27, 51, (byte)dots
        });
    }

    // Set right spacing
    @Override
    public final byte[] setRightSpacing(int spacing)
            throws SnmpException
    {
        // The 0..255 range fits the single parameter byte.
        checkRange(spacing, 255, "Right Spacing");
        return (new byte[] {
                27, 32, (byte)spacing
        });
    }

    // Set justification
    public static byte[] alignCommand(int alignment)
    {
        // The int is appended as decimal text, so alignment 2 sends 27, 97, 0x32, and a value of
        // 10 would add two digit bytes.
        String s = (new StringBuilder(String.valueOf((new String(new byte[] {
                27, 97
        }))))).toString();
        s = (new StringBuilder(String.valueOf(s))).append(alignment).toString();
        return s.getBytes();
    }


    @Override
    public final byte[] setMotionUnits(int horizontal, int vertical)
    {
        // Each unit is cast to a byte without a range check, keeping its low 8 bits.
        byte command[] = new byte[4];
        command[0] = 29;
        command[1] = 80;
        command[2] = (byte)horizontal;
        command[3] = (byte)vertical;
        return command;
    }


    @Override
    public final byte[] printAndFeed(int dots)
    {
        // Only the low 8 bits of dots go into the third byte.
        byte command[] = new byte[3];
        command[0] = 27;
        command[1] = 74;
        command[2] = (byte)dots;
        return command;
    }

    @Override
    public final byte[] setLeftMargin(int margin)
    {
        byte command[] = {
                29, 76, 0, 0
        };
        // The margin is split low byte then high byte, e.g. 300 gives 44 and 1; from 65536 up, the
        // upper bits are lost in the high-byte cast.
        command[2] = (byte)(margin % 256);
        command[3] = (byte)(margin / 256);
        return command;
    }

    @Override
    public final byte[] enableAutoStatus()
    {
        return (new byte[] {
                29, 97, 15
        });
    }



    @Override
    public final byte[] noCommand()
    {
        return (new byte[] {
                16, 20, 8, 1, 3, 20, 1, 6, 2, 8
        });
    }
    // Converts the bitmap into bands of 24 dot rows, each sent as a bit image followed by a feed
    @Override
    public final byte[] rasterBitmap(byte[] bitmap, int width, int height)
    {
        try {
            // Source rows are padded to a multiple of 4 bytes, one bit per dot with the leftmost
            // dot in bit 7, e.g. width 100 gives 4 * (131 / 32) = 16 bytes per row.
            int bytesPerRow = 4 * ((31 + width) / 32);
            ArrayList bands = new ArrayList();
            // Each band holds 3 bytes per column (24 vertical dots) for at most 1023 columns;
            // columns beyond that are dropped by the target check below.
            int bandLength = 3 * (width <= 1023 ? width : 1023);
            int row = 0;
            // mask picks the current column's bit inside its source byte: it restarts at 128 every
            // eighth column and halves after each column.
            int mask = 128;
            while(row < height)
            {
                try {
                    byte band[] = new byte[bandLength];
                    for(int column = 0; column < width; column++)
                    {
                        if(column % 8 == 0)
                            mask = 128;
                        int line = row;
                        // A column's three bytes stack 8 rows each, with the topmost row in bit 7
                        // of the first byte; rows past height or offsets past the array end
                        // contribute 0.
                        for(int part = 0; part < 3; part++)
                        {
                            int value = 0;
                            for(int bit = 7; bit >= 0; bit--)
                            {
                                int source = (bytesPerRow * line) + column / 8;
                                if(line < height && source < bitmap.length)
                                    value += ((bitmap[source] & 0xff & mask) == 0 ? 0 : 1) << bit;
                                line++;
                            }
                            int target = 3 * column + part;
                            if(target < bandLength)
                                band[target] = (byte)value;
                        }

                        mask /= 2;
                    }

                    bands.add(band);
                    // Bands advance 24 rows at a time, so height 50 makes three bands, the last
                    // holding 2 real rows and 22 zero rows.
                    row += 24;
                } catch(Exception exception) {
                    // Any failure while building a band is replaced by SnmpException code 106.
                    throw new SnmpException(106);
                }
            }

            // Each band adds a 5-byte header and a 3-byte trailer, hence the extra 8.
            int total = 0;
            for(int index = 0; index < bands.size(); index++)
                total += ((byte[])bands.get(index)).length + 8;

            byte[] result = new byte[total];
            int position = 0;
            for(int index = 0; index < bands.size(); index++)
            {
                byte[] band = (byte[])bands.get(index);
                // The header's last two bytes carry the column count low then high, e.g. a
                // 3000-byte band gives 1000 columns as 232 and 3.
                byte[] header = {
                        27, 42, 33, (byte)(band.length / 3 % 256), (byte)(band.length / 3 / 256)
                };
                // After each band, the same bytes as printAndFeed(0) are sent.
                byte[] trailer = (new byte[] {
                        27, 74, 0
                });
                for(int k = 0; k < header.length; k++)
                {
                    result[position] = header[k];
                    position++;
                }

                for(int k = 0; k < band.length; k++)
                {
                    result[position] = band[k];
                    position++;
                }

                for(int k = 0; k < trailer.length; k++)
                {
                    result[position] = trailer[k];
                    position++;
                }

            }

            return result;
        } catch(Throwable thrown) {
            // The SnmpException leaves unchecked, since the method declares no throws.
            throw sneakyThrow(thrown);
        }

    }
    /**
     * Builds a FS p command when nLen is 1, otherwise a GS ( L command using type as a two digit key
     *
     * @param type
     * @param nLen
     * @return
     */
    @Override
    public final byte[] printBarcodeData(int type, int nLen) {
        byte command[] = null;
        // With nLen 1, command[3] stays 0, so only the type byte varies.
        if (nLen == 1) {
            command = new byte[4];
            command[0] = 0x1c;
            command[1] = 0x70;
            command[2] = (byte) type;

        } else {
            // The type is written as ASCII digits, e.g. 5 becomes 0x30, 0x35; only the first two
            // characters are used, so a type of 100 or more sends its leading two digits.
            String str = String.format("%02d", type);
            byte[] wbyte_Barcode = null;
            try {
                wbyte_Barcode = (byte[]) str.getBytes("US-ASCII");
            } catch (UnsupportedEncodingException ue) {
            }
            // command[4] stays 0 from array initialization.
            command = new byte[11];
            command[0] = 0x1d; // GS
            command[1] = 0x28; // (
            command[2] = 0x4C; // L
            command[3] = 0x06;
            command[5] = 0x30;
            command[6] = 0x45;
            command[7] = wbyte_Barcode[0];
            command[8] = wbyte_Barcode[1];
            command[9] = 0x01;
            command[10] = 0x01;
        }
        return command;
    }

    @Override
    public final byte[] setReverseOn() {
        return new byte[]{0x1D, 0x42, 0x01};
    }

    @Override
    public final byte[] setReverseOff() {
        return new byte[]{0x1D, 0x42, 0x00};
    }

    @Override
    public final byte[] rasterImageCommand(byte[] image, int width, int height) {
        try {
            // Width may be at most 8184 dots and height at most 2303 rows; larger values throw
            // code 114 with 206.
            if (width > 8184 || height > 2303)
                throw new SnmpException(114, 206, "Bitmap size is too big.");
            // Uses the same 4-byte row padding as rasterBitmap, e.g. width 200 gives 4 * (231 /
            // 32) = 28 bytes per row, written low then high in header bytes 4 and 5, with height
            // likewise in bytes 6 and 7, and header[3] left at 0.
            int nBytesPerRow = 4 * ((31 + width) / 32);

            byte[] header = new byte[8];
            header[0] = 0x1D;
            header[1] = 0x76;
            header[2] = 0x30;
            header[4] = (byte)(nBytesPerRow % 256);
            header[5] = (byte)(nBytesPerRow / 256);
            header[6] = (byte)(height % 256);
            header[7] = (byte)(height / 256);
            // The image bytes follow the header unchanged, so the result is image.length + 8 bytes
            // long.
            byte[] command = new byte[image.length+header.length];

            int index = 0;

            for (int i=0; i<header.length; ++i) command[index++] = header[i];
            for (int i=0; i<image.length; ++i) command[index++] = image[i];

            return command;
        } catch (Throwable thrown) {
            // Rethrows the SnmpException unchecked.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Bounds are inclusive: 0 and nMax pass, while -1 and nMax + 1 throw code 7001 with a message
     * naming szName.
     */
    public static void checkRange(int nValue, int nMax, String szName)
            throws SnmpException
    {
        if(nValue < 0 || nValue > nMax)
        {
            throw new SnmpException(7001, (new StringBuilder(String.valueOf(szName))).append(" value specified is incorrect\nValid values 0<=n<=").append(nMax).toString());
        } else
        {
            return;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure removes the cast's check, so the original throwable propagates as is.
        throw (T) thrown;
    }
}
