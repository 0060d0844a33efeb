/*
 * Builds a bitmap header in bytes by writing, in order, the prefix, the signature tag, totalSize,
 * the constants 40, 4, 1 and 1, then width and height through LittleEndianWriter.
 */
package printer.escpos;

public final class BitmapHeader {
    public final byte[] headerPrefix = {0x1D, 0x28, 0x7A};
    public final byte[] signature = {0x47, 0x72, 0x61, 0x79, 0x42, 0x4D, 0x50, 0x20, 0x20, 0x20};
    public byte[] prefix = headerPrefix;
    public byte[] tag = signature;
    public int totalSize = 0, width=0, height=0;
    public byte[] bytes = null;

    public BitmapHeader(int ai_width, int height) {
        // Each row takes (width+1)/2 bytes, two pixels per byte rounded up, plus 14 in all; width
        // 5 and height 10 give 3*10+14 = 44.
        this.totalSize = ((ai_width+1)/2) * height + 14;
        this.width=ai_width;
        this.height=height;

        LittleEndianWriter writer = new LittleEndianWriter();
                                  writer.writeBytes(prefix, 0, prefix.length);
                                  writer.writeBytes(tag, 0, tag.length);
                                  writer.writeIntN(totalSize, 4);
                                  writer.writeIntN(40, 2);
                                  writer.writeIntN(4, 2);
                                  writer.writeIntN(1, 1);
                                  writer.writeIntN(1, 1);
                                  writer.writeIntN(width, 4);
                                  writer.writeIntN(height, 4);

        bytes = new byte[writer.size()];
        System.arraycopy(writer.toByteArray(), 0, bytes, 0, writer.size());
    }
}
