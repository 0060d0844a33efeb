/*
 * Holds a grayscale image, one byte per pixel stored row by row, and turns it into printer
 * payloads. The constructor copies the pixels only when their count equals width times height, and
 * it can dither them in place to 16 levels. Each encode method may pad the image to 21 rows or
 * crop and rotate it, then prepends a header. The pixels are packed two per byte by packNibbles,
 * either bare and inverted or wrapped by toBmp in a 4-bit palette BMP. Every encode method returns
 * an empty array when isValid fails.
 */
package printer.escpos;

import java.util.Arrays;

public final class Bmp4Image {
    /**
     * Stays empty, with zero width and height, when the constructor rejects its input, which makes
     * isValid false.
     */
    public byte[] pixels = new byte[0];
    public int width = 0;
    public int height = 0;

    /**
     * Mismatched or empty input is ignored rather than rejected, so callers must check isValid;
     * dithering acts on the private copy, never on the caller's array.
     */
    public Bmp4Image(byte[] pixels, int width, int height, boolean dither) {
        if (pixels != null && pixels.length > 0 && width > 0 && height > 0 && pixels.length == width * height) {
            this.pixels = new byte[pixels.length];
            System.arraycopy(pixels, 0, this.pixels, 0, pixels.length);
            this.width = width;
            this.height = height;
        }
        if (dither) this.quantize();
    }

    public final boolean isValid() {
        return (this.pixels != null && this.pixels.length > 0 && this.width > 0 && this.height > 0 && this.pixels.length == this.width * this.height);
    }

    // Ordered dithering with a 4x4 matrix, then reduction to 16 gray levels.
    private int quantize() {
        int w = width;
        int h = height;
        byte[] p = pixels;
        // Leaves the pixels untouched and reports a nonzero code for an invalid image.
        if (!isValid()) return 0x450;
        int i = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                byte pixel = p[i];
                byte[][] matrices = new byte[][]{{0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5}, {11, 4, 6, 9, 12, 0, 2, 14, 7, 8, 10, 5, 3, 15, 13, 1}, {6, 7, 8, 9, 5, 0, 1, 10, 4, 3, 2, 11, 15, 14, 13, 12}};

                // Picks this pixel's threshold cell from a 4x4 tile read row by row, so the
                // pattern repeats every 4 pixels in each direction.
                int mask = (matrices[0])[x % 4 + (y % 4) * 4];
                // Shifts the pixel by twice the threshold minus 16; for example, gray 100 with
                // threshold 8 stays 100, while threshold 0 gives 84.
                int adjusted = (pixel & 0xFF) + (mask << 1) - (4 << 2);
                int quantized;
                if (adjusted <= 0) {
                    quantized = 0;
                } else if (0xFF > adjusted) {
                    // Keeps the high nibble as the level, and the top level 0xF0 is raised to 0xFF
                    // so it is pure white; for example, 250 gives 0xF0 and then 0xFF, while 100
                    // gives 0x60.
                    int bucket = adjusted & 0xF0;
                    quantized = bucket == 0xF0 ? 0xFF : bucket;
                } else {
                    quantized = 0xFF;
                }
                p[i] = (byte) quantized;
                i++;
            }
        }
        return 0;
    }

    /**
     * Packs two pixels per byte, using only the top 4 bits of each pixel: the even column goes in
     * the high nibble and the odd column in the low nibble. With msbFirst, each row is padded to a
     * multiple of 4 bytes as in BMP and the values are kept. Otherwise each row takes exactly
     * (w+1)/2 bytes and every nibble is inverted, so white becomes 0. For w = 5, bpl is 4 and outW
     * is 3, and the last byte's low nibble stays 0.
     */
    public static byte[] packNibbles(byte[] pixels, int w, int h, boolean msbFirst) {
        int outW = (w + 1) / 2;
        int bpl = ((((w) << 2) + 31) / 32) << 2;
        byte[] p = new byte[(msbFirst ? bpl : outW) * h];
        int src = 0;
        int dest = 0;
        for (int y = 0; y < h; y++) {
            int col = 0;
            for (int x = 0; x < w; x++) {
                int t8 = ((pixels[src + x]) & 0xF0);
                if (x % 2 == 0) {
                    p[dest + col] = (byte) (msbFirst ? t8 : (0xF0 - t8));
                } else {
                    int nib = (msbFirst ? t8 : (0xF0 - t8));
                    byte hi = (byte) (nib >> 4);
                    // The low nibble is ORed into the byte the even column just wrote, and only
                    // then does col advance to the next byte.
                    p[dest + col] = (byte) (hi | p[dest + col]);
                    col++;
                }
            }
            src += w;
            dest += (msbFirst ? bpl : outW);
        }
        return p;
    }

    /**
     * Builds a 4-bit BMP from a 14-byte file header, a 40-byte info header, a 64-byte gray palette
     * and then the msbFirst rows from packNibbles, which already carry the 4-byte row padding that
     * BMP requires.
     */
    public static byte[] toBmp(byte[] pixels, int width, int height) {
        byte[] raw = Bmp4Image.packNibbles(pixels, width, height, true);

        // build BMP file
        long totalSize = raw.length + 14 + 40 + 64;
        long dataSize = raw.length;
        LittleEndianWriter bmp = new LittleEndianWriter();
        bmp.writeIntN(0x4D42, 2);
        bmp.writeUint32(totalSize);
        bmp.writeIntN(0, 2);
        bmp.writeIntN(0, 2);
        bmp.writeUint32(14 + 40 + 64);
        bmp.writeUint32(40);
        bmp.writeUint32(width);
        // A negative height marks top-down row order, which matches the top-first rows from
        // packNibbles; writeUint32 stores its two's complement low 32 bits.
        bmp.writeUint32(-height);
        bmp.writeIntN(1, 2);
        // 4 bits per pixel, followed by 0 for no compression.
        bmp.writeIntN(4, 2);
        bmp.writeUint32(0);
        bmp.writeUint32(dataSize);
        // Horizontal and vertical resolution in pixels per meter, then 16 palette colors used and
        // 16 important.
        bmp.writeUint32(8000);
        bmp.writeUint32(8000);
        bmp.writeUint32(16);
        bmp.writeUint32(16);
        byte[] bmpHeader = new byte[bmp.size()];
        System.arraycopy(bmp.toByteArray(), 0, bmpHeader, 0, bmp.size());

        // build palette (16 gray colors)
        byte[] palette = new byte[64];
        for (int i = 0, offset = 0; i < 16; i++) {
            // Each entry is blue, green, red and a reserved byte; level i is i*16, except index
            // 15, which is 0xFF so that it matches the white produced by quantize.
            byte level = (byte) (i == 15 ? 0xFF : i << 4);
            palette[offset++] = level;
            palette[offset++] = level;
            palette[offset++] = level;
            palette[offset++] = 0;
        }

        // combine header + palette + pixel data
        byte[] result = new byte[bmpHeader.length + palette.length + raw.length];
        System.arraycopy(bmpHeader, 0, result, 0, bmpHeader.length);
        System.arraycopy(palette, 0, result, 0 + bmpHeader.length, palette.length);
        System.arraycopy(raw, 0, result, palette.length + bmpHeader.length, raw.length);
        return result;
    }

    /**
     * Header followed by a 4-bit BMP of the image; unless fullSize is set,
     * the image is padded with white rows to at least 21 rows.
     */
    public final byte[] encode1Bit(int mode, boolean fullSize) {
        byte[] img = new byte[0];
        int w = width;
        int h = height;
        byte[] p = pixels;
        if (!isValid()) return img;
        if (!fullSize && h < 21) h = 21;
        // h exceeds height only after padding, so otherwise the pixel array is used as is, without
        // copying.
        if (h > height) {
            p = new byte[w * h];
            Arrays.fill(p, (byte) 0xFF);
            System.arraycopy(pixels, 0, p, 0, height * w);
        }
        byte[] header = new BarcodeHeader(fullSize, mode).bytes;
        byte[] data = Bmp4Image.toBmp(p, w, h);
        int totalLen = header.length + data.length;
        img = new byte[totalLen];
        if (totalLen <= 0) return new byte[0];
        if (header.length > 0) System.arraycopy(header, 0, img, 0, header.length);
        if (data.length > 0) System.arraycopy(data, 0, img, header.length, data.length);
        return img;
    }

    /**
     * Header followed by inverted packed 4-bit pixels. When left is set, columns
     * beyond the media width are cut off and the image is rotated by 180 degrees.
     */
    public final byte[] encode4BitRotated(boolean left, int direction, int mediaWidth) {
        byte[] image = new byte[0];
        int w = width;
        int h = height;

        byte[] p = pixels;
        int split = 0;
        if (left) {
            if (direction <= 0 || w + direction <= mediaWidth) {
                if (w > mediaWidth) split = w - mediaWidth;
            } else {
                split = w + direction - mediaWidth;
            }
            // Returns empty when no column would remain after cropping.
            if (split >= w) return image;
            w -= split;
        }
        int diff = w % 2;
        if (!isValid()) return image;
        // An odd width grows by one column only for these two direction values; 0xFFFFFFFD is -3
        // as an int.
        if (left && direction == -1 || !left && direction == 0xFFFFFFFD) w += diff;
        if (left) {
            p = new byte[w * h];
            Arrays.fill(p, (byte) 0xFF);
            for (int srcRowCtr = 0; srcRowCtr < h; srcRowCtr++) {
                // Reads from the unshifted source, so the row stride is the original width, not
                // the cropped w.
                int srcRow = width * srcRowCtr;
                // Writing the last pixel of the mirrored row first and moving backwards rotates
                // the image by 180 degrees. The extra column stays white (0xFF).
                int dstRow = (h - 1 - srcRowCtr) * w + (w - 1);
                for (int srcColCtr = 0; srcColCtr < width - split; srcColCtr++, srcRow++, dstRow--) {
                    p[dstRow] = pixels[srcRow];
                }
            }
        } else {
            // Only a widened image needs copying: each row moves right by diff, one column, which
            // leaves column 0 white.
            if (w > width) {
                p = new byte[w * h];
                Arrays.fill(p, (byte) 0xFF);
                for (int srcRowCtr = 0; srcRowCtr < h; srcRowCtr++) {
                    int srcRow = width * srcRowCtr;
                    int dstRow = srcRowCtr * w + diff;
                    for (int srcColCtr = 0; srcColCtr < width; srcColCtr++, srcRow++, dstRow++) {
                        p[dstRow] = pixels[srcRow];
                    }
                }
            }
        }
        byte[] header = new BitmapHeader(w, h).bytes;
        byte[] buffer = Bmp4Image.packNibbles(p, w, h, false);
        int len = header.length + buffer.length;
        image = new byte[len];
        if (len <= 0) return new byte[0];
        if (header.length > 0) System.arraycopy(header, 0, image, 0, header.length);
        if (buffer.length > 0) System.arraycopy(buffer, 0, image, header.length, buffer.length);
        return image;
    }

    /**
     * Like encode4BitRotated, but pads the image with white rows to at least
     * 21 rows and emits a fixed header followed by a 4-bit BMP.
     */
    public final byte[] encodeRotatedBmp(boolean left, int direction, int mediaWidth) {
        byte[] image = new byte[0];
        int w = width;
        int h = height;
        byte[] p = pixels;
        if (!isValid()) return image;
        if (h < 21) h = 21;
        if (h > height) {
            p = new byte[w * h];
            Arrays.fill(p, (byte) 0xFF);
            System.arraycopy(pixels, 0, p, 0, height * w);
        }
        // Kept as the copy source, because p is replaced by the rotated or widened buffer below.
        byte[] padded = p;
        int split = 0;
        if (left) {
            if (direction <= 0 || width + direction <= mediaWidth) {
                if (width > mediaWidth) split = width - mediaWidth;
            } else {
                split = width + direction - mediaWidth;
            }
            if (split >= width) return image;
            w -= split;
        }
        int diff = w % 2;
        if (!isValid()) return image;
        if (left && direction == -1 || !left && direction == -3) w += diff;
        if (left) {
            p = new byte[w * h];
            Arrays.fill(p, (byte) 0xFF);
            for (int srcRowCtr = 0; srcRowCtr < h; srcRowCtr++) {
                int srcRow = width * srcRowCtr;
                int dstRow = (h - 1 - srcRowCtr) * w + (w - 1);
                for (int srcColCtr = 0; srcColCtr < width - split; srcColCtr++, srcRow++, dstRow--) {
                    p[dstRow] = padded[srcRow];
                }
            }
        } else {
            if (w > width) {
                p = new byte[w * h];
                Arrays.fill(p, (byte) 0xFF);
                for (int srcRowCtr = 0; srcRowCtr < h; srcRowCtr++) {
                    int srcRow = width * srcRowCtr;
                    int dstRow = srcRowCtr * w + diff;
                    for (int srcColCtr = 0; srcColCtr < width; srcColCtr++, srcRow++, dstRow++) {
                        p[dstRow] = padded[srcRow];
                    }
                }
            }
        }
        byte[] header = new BarcodeHeader(false, 99).bytes;
        byte[] data = Bmp4Image.toBmp(p, w, h);
        int len = header.length + data.length;
        image = new byte[len];
        if (len <= 0) return new byte[0];
        if (header.length > 0) System.arraycopy(header, 0, image, 0, header.length);
        if (data.length > 0) System.arraycopy(data, 0, image, header.length, data.length);
        return image;
    }
}
