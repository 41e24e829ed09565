package unnamed;

/**
 * Big-endian reads and writes over a byte buffer, for the saved game; the buffer grows as it is
 * written. A read past the end gives -1 bytes.
 */
public final class DataStream
{
    private byte[] data;
    private int position;
    private int size;

    public DataStream()
    {
        data = new byte[256];
    }

    public DataStream(byte[] bytes)
    {
        data = bytes;
        size = bytes.length;
    }

    public final byte[] toByteArray()
    {
        byte[] bytes = new byte[size];
        System.arraycopy(data, 0, bytes, 0, size);
        return bytes;
    }

    /**
     * True once a read has gone past the end of the data.
     */
    public final boolean isTruncated()
    {
        return position > size;
    }

    public final byte readByte()
    {
        if (position >= size)
        {
            position++;
            return -1;
        }

        return data[position++];
    }

    public final short readShort()
    {
        return (short) ((readByte() << 8) | (readByte() & 0xFF));
    }

    public final int readInt()
    {
        return (readShort() << 16) | (readShort() & 0xFFFF);
    }

    public final void writeByte(int value)
    {
        if (size == data.length)
        {
            byte[] grown = new byte[size << 1];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }

        data[size++] = (byte) value;
    }

    public final void writeShort(int value)
    {
        writeByte(value >> 8);
        writeByte(value);
    }

    public final void writeInt(int value)
    {
        writeShort(value >> 16);
        writeShort(value);
    }
}
