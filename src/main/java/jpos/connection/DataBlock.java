package jpos.connection;

/**
 * Data representation
 */
public final class DataBlock
{

    public byte data[] = null;
    public DataBlock(byte[] data) {
        // The caller's array is stored without a copy.
        this.data = data;
    }
}
