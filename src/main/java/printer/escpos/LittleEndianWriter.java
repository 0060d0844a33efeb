/*
 * Appends integers, least significant byte first, and byte ranges to a growing in-memory buffer.
 */
package printer.escpos;

import java.io.ByteArrayOutputStream;

public final class LittleEndianWriter {
    public ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public final boolean writeUint32(long data) {
        for (int i = 0; i < 4; i++) {
            // Only the low 32 bits of data are kept, so -1 writes FF FF FF FF.
            buffer.write((byte) ((data >> (i << 3)) & 0xff));
        }
        return true;
    }

    public final boolean writeBytes(byte[] data, int offset, int count) {
        // Rejects, writing nothing, a null or empty array and any range that is empty or runs past
        // its end.
        if (data == null || data.length <= 0 || offset < 0 || count <= 0 || data.length < count || offset + count > data.length) {
            return false;
        }
        buffer.write(data, offset, count);
        return true;
    }

    public final boolean writeIntN(int data, int n) {
        // Only widths of 1 to 4 bytes are accepted; for example, 0x4D42 with n = 2 writes 42 then
        // 4D.
        if (n <= 0 || 4 < n) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            buffer.write((byte) (data >> (i << 3)));
        }
        return true;
    }

    public final int size() {
        return buffer.size();
    }

    public final byte[] toByteArray() {
        return buffer.toByteArray();
    }
}
