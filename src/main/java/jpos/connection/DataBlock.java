package jpos.connection;

/**
 * Data representation
 */
public final class DataBlock
{

    public byte data[] = null;
    public DataBlock(byte[] data) {
        // The empty array is replaced by the caller's array, which is stored without a copy.
        this.data = new byte[0];
        this.data = data;
    }
}
