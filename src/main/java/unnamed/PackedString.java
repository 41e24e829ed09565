/*
 * Stores text as bytes with a per-string encoding. Encoding 0 keeps each character as two
 * big-endian bytes, and any other value keeps one byte, with codes above 127 passed through
 * GameUtil mapping on conversion. Bit 7 of the encoding byte marks a string built with a fixed
 * capacity. Only such strings take append, appendString and appendInt, which write past the
 * current length without growing data. joinSegments builds a new string by replacing escape
 * markers with other strings, and copyChars does the copying and widening for all of these.
 */
package unnamed;

public final class PackedString
{
    byte[] data;
    /**
     * Characters start at data[offset]; length counts characters, not bytes.
     */
    int offset;
    short length;
    /**
     * The low seven bits select the layout, with 0 meaning two bytes per character; bit 7 marks an
     * appendable string.
     */
    byte encoding;
    private byte[] scratch;

    /**
     * Returns the bytes the destination layout needs, for example 6 for 3 characters into encoding
     * 0. A raw copy is used when the layouts match or an encoding-1 source goes to a one-byte
     * destination. Otherwise each source byte becomes two bytes, with codes above 127 mapped
     * first.
     */
    private static int copyChars(byte[] src, int srcOffset, byte[] dst, int dstOffset, short count, int srcEncoding, int dstEncoding)
    {
        int bytes = dstEncoding == 0 ? count << 1 : count;

        if ((srcEncoding == dstEncoding) ||
                ((srcEncoding == 1) && (dstEncoding != 0)))
        {
            System.arraycopy(src, srcOffset, dst, dstOffset, bytes);
        }
        else
        {
            for (int j = srcOffset; j < srcOffset + count; j++)
            {
                short ch;


                if ((ch = (short) (src[j] & 0xFF)) > 127)
                {
                    ch = GameUtil.mapChar(ch);
                }
                dst[(dstOffset++)] = ((byte) (ch >> 8));
                dst[(dstOffset++)] = ((byte) ch);
            }
        }

        return bytes;
    }

    public PackedString()
    {
    }

    /**
     * Encoding 1 without bit 7, so the appending methods leave it unchanged; each char keeps only
     * its low eight bits.
     */
    public PackedString(String s)
    {
        encoding = 1;
        offset = 0;
        length = ((short) s.length());
        data = new byte[length];

        for (int i = 0; i < length; i++)
        {
            data[i] = ((byte) s.charAt(i));

            s.charAt(i);
        }

    }

    public PackedString(int capacity, int encodingFlag)
    {
        // Sets bit 7 of the byte: flag 0 stores -128, which getEncoding reads back as 0.
        encoding = ((byte) (encodingFlag | 0xFFFFFF80));

        // Capacity counts characters: new PackedString(10, 0) allocates 20 bytes. Appends must fit
        // because data is never grown.
        data = new byte[encodingFlag == 0 ? capacity << 1 : capacity];

        offset = 0;

        length = 0;
    }

    private boolean hasEncodingFlag()
    {
        // The byte is sign-extended, so this is nonzero exactly when bit 7 is set.
        if ((encoding & 0xFFFFFF80) != 0)
        {
            return true;
        }

        return false;
    }

    public final PackedString append(PackedString other)
    {
        if (!hasEncodingFlag())
        {
            return this;
        }

        byte thisEncoding = (byte) (encoding & 0x7F);

        byte otherEncoding;
        // Accepted pairs are equal layouts, an encoding-1 source, or a two-byte destination, which
        // widens; any other pair leaves this string unchanged.
        if (((otherEncoding =
              (byte) (other.encoding & 0x7F)) != thisEncoding) &&
                (otherEncoding != 1) && (thisEncoding != 0))
        {
            return this;
        }

        int baseOffset = offset;

        // Byte position of the end of the current text.
        int pos = thisEncoding == 0 ? length << 1 : length;

        copyChars(other.data, other.offset, data, baseOffset + pos, other.length, otherEncoding, thisEncoding);

        length = ((short) (length + other.length));

        return this;
    }

    public final PackedString appendString(String s)
    {
        if (!hasEncodingFlag())
        {
            return this;
        }

        short startLength = length;

        // Length is raised first, and each character goes at its index past the old length.
        length = ((short) (length + s.length()));

        for (int i = 0; i < s.length(); i++)
        {
            char charAt = s.charAt(i);

            int index = startLength + i;

            if (!hasEncodingFlag())
            {
                continue;
            }
            byte enc = (byte) (encoding & 0x7F);

            short ch;
            // Two-byte strings keep the full char; one-byte strings map codes above 127 and keep
            // the low byte.
            if ((ch = (short) charAt) > 127 && enc != 0)
            {
                ch = GameUtil.mapCharForEncoding(ch);
            }
            int pos = offset + (enc == 0 ? index << 1 : index);

            if (enc == 0)
            {
                data[(pos++)] = ((byte) (ch >> 8));
            }

            data[pos] = ((byte) ch);
        }

        return this;
    }

    public final PackedString appendInt(int value)
    {
        if (!hasEncodingFlag())
        {
            return this;
        }

        if (scratch == null)
        {
            // Eleven bytes fit the ten digits of any int plus a sign.
            scratch = new byte[11];
        }

        int start = 10;

        // Widened to long so negating Integer.MIN_VALUE does not overflow.
        long remaining = value;

        if (value < 0)
        {
            remaining = -remaining;
        }

        // Fills all eleven places from the right with ASCII digits. start ends at the leftmost
        // nonzero digit, or stays at 10 for zero. For 205 start becomes 8, giving three
        // characters.
        for (int k = 10; k >= 0; k--)
        {
            scratch[k] = ((byte) ((int) (remaining % 10L | 0x30)));

            remaining /= 10L;

            if (scratch[k] != 48)
            {
                start = k;
            }

        }
        // The sign goes just left of the first digit.
        if (value < 0)
        {
            start--;
            scratch[start] = 45;
        }

        short count = (short)  (11 - start);

        byte enc = (byte)  (encoding & 0x7F);

        int baseOffset = offset;

        int pos = enc == 0 ? length << 1 : length;

        // The digits are copied as encoding 1, so they are widened for two-byte targets.
        copyChars(scratch, start, data, baseOffset + pos, count, 1, enc);

        length = ((short) (length + count));

        return this;
    }

    final short charAt(int index)
    {
        if ((encoding & 0x7F) == 0)
        {
            int pos = offset + (index << 1);

            return (short) (((data[pos] & 0xFF) << 8) |
                            (data[(pos + 1)] & 0xFF));
        }

        return (short)  (data[(offset + index)] & 0xFF);
    }

    /**
     * Code 92 is an escape. Two in a row yield a single 92, and 92 followed by a code from 48 to
     * 90 inserts segments[code - 48]. 92 followed by anything else is kept unchanged. Each marker
     * must name an existing non-null segment. The result lacks bit 7, so it is not appendable.
     */
    private PackedString joinSegments(PackedString[] segments)
    {
        byte enc = (byte) (encoding & 0x7F);

        PackedString result;

        (result = new PackedString()).encoding = enc;

        result.offset = 0;

        int extra = 0;

        for (int i = 0; i < segments.length; i++)
        {
            if (segments[i] == null)
            {
                continue;
            }

            // Each marker is two characters that a segment replaces, so this estimates the growth;
            // buffers grow on demand and are trimmed at the end.
            extra += segments[i].length - 2;

            byte segEncoding;

            // Any non-null segment whose layout differs and is not encoding 1 forces two bytes per
            // character.
            if (((segEncoding =
                  (byte) (segments[i].encoding & 0x7F)) != result.encoding) &&
                    (segEncoding != 1))
            {
                result.encoding = 0;
            }
        }

        int shift = result.encoding == 0 ? 1 : 0;

        if (extra < 0)
        {
            extra = 0;
        }
        // The addition binds before the shift: (extra + length) characters at the result's width.
        result.data = new byte[(extra + length << shift)];

        int outPos = 0;

        int segStart = 0;

        int srcShift = enc == 0 ? 1 : 0;

        for (int k = 0; k < length; k++)
        {
            int srcPos = offset + (k << srcShift);

            short code;
            if (enc == 0)
            {
                code = (short) (((data[srcPos] & 0xFF) << 8) |
                                (data[(srcPos + 1)] & 0xFF));
            }
            else
            {
                code = (short) (data[srcPos] & 0xFF);
            }

            if (code == 92)
            {
                short runLength = (short)  (k - segStart);

                if (outPos + (runLength << shift) > result.data.length)
                {
                    byte[] grown = new byte[outPos + (runLength << shift)];

                    System.arraycopy(result.data, 0, grown, 0, outPos);
                    result.data = grown;
                }

                outPos += copyChars(data, offset + (segStart << srcShift), result.data, outPos, runLength, enc, result.encoding);

                // segStart takes the escape's position and k moves to the next character; the loop
                // increment then steps past it.
                segStart = k++;

                if (k < length)
                {
                    int nextPos = srcPos + (1 << srcShift);

                    short next;
                    if (enc == 0)
                    {
                        next = (short) (((data[nextPos] & 0xFF) << 8) |
                                        (data[(nextPos + 1)] & 0xFF));
                    }
                    else
                    {
                        next = ((short) (data[nextPos] & 0xFF));
                    }
                    if (next == 92)
                    {
                        // Drops the first escape; the second begins the next copied run.
                        segStart = k;

                    }
                    else if ((next >= 48) && (next <= 90))
                    {
                        int segIndex = next - 48;

                        if (outPos + (segments[segIndex].length << shift) >
                            result.data.length)
                        {
                            byte[] grown = new byte[outPos + (segments[segIndex].length << shift)];

                            System.arraycopy(result.data, 0, grown, 0, outPos);
                            result.data = grown;
                        }

                        outPos += copyChars(segments[segIndex].data, segments[segIndex].offset, result.data, outPos, segments[segIndex].length, (byte) (segments[segIndex].encoding & 0x7F), result.encoding);

                        // Both marker characters are skipped.
                        segStart = k + 1;
                    }
                }
            }
        }
        short tail = (short)(length - segStart);

        if (outPos + (tail << shift) > result.data.length)
        {
            byte[] grown = new byte[outPos + (tail << shift)];

            System.arraycopy(result.data, 0, grown, 0, outPos);
            result.data = grown;
        }

        int total;
        if ((total = outPos + copyChars(data, offset + (segStart << srcShift), result.data, outPos, tail, enc, result.encoding)) < result.data.length)
        {
            byte[] trimmed = new byte[total];

            System.arraycopy(result.data, 0, trimmed, 0, total);
            result.data = trimmed;
        }

        // Bytes written, converted back to characters.
        result.length = ((short) (total >> shift));

        return result;
    }

    public final String toString()
    {
        StringBuffer buffer = new StringBuffer(length);

        for (int i = 0; i < length; i++)
        {
            short code;
            // Two-byte codes are used as they are; one-byte codes above 127 are mapped.
            buffer.append((code = charAt(i)) > 127 && (encoding & 0x7F) != 0 ? (char) GameUtil.mapChar(code) : (char) code);
        }

        return buffer.toString();
    }

    public final int getLength()
    {
        return length;
    }

    public final int getEncoding()
    {
        return encoding & 0x7F;
    }

    /**
     * Only one segment is passed, so only marker code 48 is valid.
     */
    public final PackedString concatString(String s)
    {
        return joinSegments(new PackedString[]{new PackedString(s)});
    }

    public final PackedString concatPacked(PackedString other)
    {
        return joinSegments(new PackedString[]{other});
    }
}
