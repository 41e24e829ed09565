/*
 * Serves a byte range of a packed data file as an InputStream. The first construction parses a
 * static index resource into per-entry and per-block tables. locateBlock then maps a block number
 * to a file, a start offset and a length. Each stream is bounded to its range. close keeps the
 * underlying stream in a one-slot cache with its position, so a later range in the same file skips
 * forward instead of reopening. readBlock reads one whole range into an array.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceStream extends InputStream
{
    private static boolean initialized = false;
    private static int entryCount;
    /**
     * Width in bytes of each size, offset and reference field in the index.
     */
    private static int blockSize;
    private static int maxBlockLength;
    /**
     * Per entry, the block number that locateBlock treats as that entry's boundary.
     */
    private static int[] blockOffsets;
    private static int[][] blockSizes;
    private static int blockCount;
    private static boolean[][] blockFlags;
    private static int[] dataOffsets;
    private static int[][] refTables;
    /**
     * Source of the last closed stream, described by lastBlock, lastPosition and lastVersion; a
     * constructor that takes it empties the slot.
     */
    private static InputStream cachedStream = null;
    private static int lastBlock = -1;
    private static int lastPosition = -1;
    private static int lastVersion = -1;
    private InputStream source;
    private int position = 0;
    private int start;
    private int length;
    private int block;
    private int version;
    private String path;

    static
    {
        byte[] marker = {80, 76, 84, 69};
    }

    /**
     * Reads byteCount bytes with the least significant first; bytes 0x34, 0x12 with count 2 give
     * 0x1234.
     */
    private static int readLittleEndian(InputStream stream, int byteCount) throws IOException
    {
        int result = 0;

        int bits = byteCount << 3;

        for (int shift = 0; shift < bits; shift += 8)
        {
            result |= (stream.read() & 0xFF) << shift;
        }

        return result;
    }

    private static void loadIndex()
    {
        InputStream indexStream = SDKMIDlet.instance.getClass()
                .getResourceAsStream("/" + GameUtil.resourcePrefix + "index");


        try
        {
            // Header: one ignored byte, a two-byte entry count, then a one-byte field width and a
            // one-byte block length.
            readLittleEndian(indexStream, 1);
            entryCount = readLittleEndian(indexStream, 2);
            blockSize = readLittleEndian(indexStream, 1);
            maxBlockLength = readLittleEndian(indexStream, 1);

            blockOffsets = new int[entryCount];
            blockSizes = new int[entryCount][maxBlockLength + 1];

            for (int i = 0; i < entryCount; ++i)
            {
                blockOffsets[i] = readLittleEndian(indexStream, 2);

                for (int j = 0; j < maxBlockLength + 1; ++j)
                {
                    blockSizes[i][j] = readLittleEndian(indexStream, blockSize);
                }

                // One more field per entry is read and discarded.
                readLittleEndian(indexStream, blockSize);
            }

            blockCount = readLittleEndian(indexStream, 2);

            // Bitmask bytes round up, so maxBlockLength 10 needs 2.
            int flagBytes = maxBlockLength / 8;

            if (maxBlockLength % 8 > 0)
            {
                flagBytes++;
            }

            blockFlags = new boolean[blockCount][maxBlockLength];
            dataOffsets = new int[blockCount];
            refTables = new int[blockCount][];

            for (int i = 0; i < blockCount; ++i)
            {
                int flagWord = readLittleEndian(indexStream, flagBytes);
                int refCount = 0;

                for (int j = 0; j < maxBlockLength; ++j)
                {
                    blockFlags[i][j] = (flagWord & (1 << j)) != 0;

                    if (blockFlags[i][j])
                    {
                        ++refCount;
                    }
                }

                // Each block record then holds its data offset and one reference per set flag bit.
                dataOffsets[i] = readLittleEndian(indexStream, blockSize);

                refTables[i] = new int[refCount];

                int k = 0;

                for (int l = 0; l < maxBlockLength; ++l)
                {
                    if (blockFlags[i][l])
                    {
                        refTables[i][(k++)] = readLittleEndian(indexStream, blockSize);
                    }
                }
            }

        }
        catch (IOException localIOException)
        {
        }
        finally
        {
            try
            {
                indexStream.close();
            }
            catch (IOException closeException)
            {
            }
        }

        // Also reached after an IOException, so a partly read index is not read again.
        initialized = true;
    }

    /**
     * Picks the first entry k above 0 with blockOffsets[k-1] < blockIndex <= blockOffsets[k], else
     * entry 0. With blockOffsets {0, 5, 9}, block 7 lands in entry 2, and its length is block 8's
     * offset minus its own. Block 9 equals blockOffsets[2], so its length runs to
     * blockSizes[2][0]. A final block not at that boundary gets length 0. The version slot is
     * always 0.
     */
    private static int[] locateBlock(int blockIndex)
    {
        int dataOffset = dataOffsets[blockIndex];

        int entry = 0;

        for (int k = 0; k < entryCount; ++k)
        {
            if ((blockOffsets[k] < blockIndex) || (k <= 0) ||
                    (blockOffsets[(k - 1)] >= blockIndex))
            {
                continue;
            }

            entry = k;

            break;
        }

        int length = 0;

        if (blockIndex == blockOffsets[entry])
        {
            length = blockSizes[entry][0] - dataOffset;
        }
        else
        {
            blockIndex++;

            if (blockIndex < blockCount)
            {
                length = dataOffsets[blockIndex] - dataOffset;
            }
        }

        return new int[]{entry, dataOffset, length, 0};
    }

    public static byte[] readBlock(int index)
    {
        try
        {
            ResourceStream stream = new ResourceStream(index);
            byte[] data = new byte[stream.length];
            stream.read(data);
            stream.close();
            return data;
        }
        catch (IOException ex)
        {
        }

        return null;

    }

    public ResourceStream(int index) throws IOException
    {
        if (!initialized)
        {
            loadIndex();
        }

        int[] located = locateBlock(index);

        block = located[0];
        start = located[1];
        length = located[2];
        version = located[3];

        path = ("/" + GameUtil.resourcePrefix + "df" + block + "_" + version);

        // Reuse needs the same file and a start at or past the cached position, since the stream
        // only moves forward.
        if ((cachedStream == null) || (block != lastBlock) ||
                (lastVersion != version) || (lastPosition > start))
        {
            source = SDKMIDlet.instance.getClass().getResourceAsStream(path);

            if (start > 0)
            {
                GameUtil.skipBytes(source, start);
            }
        }
        else
        {
            source = cachedStream;
            // Emptied so no other instance reads from the same stream.
            cachedStream = null;

            GameUtil.skipBytes(source, start - lastPosition);
        }

        position = 0;
    }

    /**
     * source is not closed here; it becomes the cache, and only a different stream cached before
     * is closed. lastPosition relies on position counting every byte taken from source.
     */
    public final void close() throws IOException
    {
        if ((cachedStream != null) && (cachedStream != source))
        {
            cachedStream.close();
        }

        cachedStream = source;
        lastBlock = block;
        lastPosition = (start + position);
        lastVersion = version;
    }

    public final int read() throws IOException
    {
        if (position >= length)
        {
            return -1;
        }

        position += 1;

        return source.read();
    }

    public final int read(byte[] buffer) throws IOException
    {
        return read(buffer, 0, buffer.length);
    }

    public final int read(byte[] buffer, int offset, int count) throws IOException
    {
        if (position >= length)
        {
            return -1;
        }

        // Clamped so reads never pass the end of the range.
        if (position + count > length)
        {
            count = length - position;
        }

        int bytesRead = GameUtil.readBytes(source, buffer, offset, count);

        if (bytesRead != -1)
        {
            position += bytesRead;
        }

        return bytesRead;
    }

    public final short readShort() throws IOException
    {
        // Little-endian: Java evaluates operands left to right, so the first byte read is the low
        // one.
        return (short) ((read() & 0xFF) | (read() & 0xFF) << 8);
    }

    public final int readInt() throws IOException
    {
        return read() | read() << 8 | read() << 16 | read() << 24;
    }

    public final int getLength()
    {
        return length;
    }

    public final int available()
    {
        return length - position;
    }

    public final long skip(long skipAmount) throws IOException
    {
        long skipped = GameUtil.skipBytes(source, skipAmount);

        if (skipped > 0L)
        {
            position = (int) (position + skipped);
        }

        return skipped;
    }

    /**
     * Reopens the file and skips to start, so reading restarts at the range's first byte.
     */
    public final void reset() throws IOException
    {
        source.close();
        source = SDKMIDlet.instance.getClass().getResourceAsStream(path);
        GameUtil.skipBytes(source, start);

        position = 0;
    }
}
