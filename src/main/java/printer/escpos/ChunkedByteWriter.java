/*
 * Collects bytes as a list of arrays with a running total length, then concatenates them in write
 * order in toByteArray.
 */
package printer.escpos;

import java.util.Vector;

public final class ChunkedByteWriter {
    /**
     * Each element is a byte[]; length must equal the sum of their lengths so that toByteArray
     * fills its buffer exactly.
     */
    public Vector chunks = null;
    public int length = 0;

    public ChunkedByteWriter() {
        this.chunks = new Vector();
        this.length = 0;
    }

    public final void writeByte(byte b) {
        byte[] chunk = new byte[]{b};
        this.chunks.addElement(chunk);
        this.length++;
    }

    public final void writeChar(char c) {
        // Encodes with the platform default charset, so one char may add more than one byte.
        this.writeChunk(new String(new char[]{c}).getBytes());
    }

    public final void writeUnsignedByte(int data) {
        // Values above 255 are dropped silently; values from 128 to 255 map to the matching
        // negative byte, so 200 becomes -56.
        if (data > 255) return;
        this.writeByte((byte) (data > 127 ? data - 256 : data));
    }

    public final void writeString(String str) {
        this.writeChunk(str.getBytes());
    }

    public final void writeRange(byte[] src, int offset, int count) {
        // Each byte becomes its own chunk, and an index past the end of src throws.
        for (int i = offset; i < offset + count; i++) {
            this.writeByte(src[i]);
        }
    }

    public final byte[] toByteArray() {
        byte[] buffer = new byte[this.length];
        int pos = 0;
        for (int i = 0; i < this.chunks.size(); i++) {
            byte[] chunkBytes = (byte[]) this.chunks.elementAt(i);
            for (int j = 0; j < chunkBytes.length; j++) {
                buffer[pos++] = chunkBytes[j];
            }
        }
        return buffer;
    }

    public final void writeChunk(byte[] chunk) {
        if (chunk == null) return;
        // Stores the caller's array itself, so changing that array before toByteArray changes the
        // output.
        this.chunks.addElement(chunk);
        this.length += chunk.length;
    }

    public final void writeByteRange(byte[] data, int count) {
        for (int i = 0; i < count; i++) {
            this.writeByte(data[i]);
        }
    }

}
