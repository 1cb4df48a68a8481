/*
 * A byte buffer for one wire message, with big-endian int and short accessors and a reader for
 * zero-terminated UTF-8 text. Senders size it as the header plus the payload and fill in the code
 * and length. Transport rebuilds received messages the same way.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * One message of the wire, big-endian: the code at 0 and at 4 the length of what follows the
 * header. The header is 8 bytes, or 12 when the code has its top bit set.
 */
public final class Message {
    public byte[] data;

    public Message(int size) {
        this.data = new byte[size];
    }

    public static final int headerSize(int code) {
        // A negative code is one with the top bit set, such as 0x8002C001.
        return code < 0 ? 12 : 8;
    }

    public final void putInt(int offset, int value) {
        // Big-endian, so 258 is written as the bytes 00 00 01 02.
        this.data[offset] = (byte)(value >> 24);
        this.data[offset + 1] = (byte)(value >> 16);
        this.data[offset + 2] = (byte)(value >> 8);
        this.data[offset + 3] = (byte)value;
    }

    public final void putShort(int offset, short value) {
        this.data[offset] = (byte)(value >> 8);
        this.data[offset + 1] = (byte)value;
    }

    public final void putBytes(int offset, byte[] bytes, int length) {
        System.arraycopy(bytes, 0, this.data, offset, length);
    }

    public final int getInt(int offset) {
        // Masking each byte with 0xFF stops sign extension; the bytes FF FF FF FE read back as -2.
        return (this.data[offset] & 0xFF) << 24 | (this.data[offset + 1] & 0xFF) << 16 | (this.data[offset + 2] & 0xFF) << 8 | this.data[offset + 3] & 0xFF;
    }

    public final short getShort(int offset) {
        // The cast keeps the sign, so the bytes 80 00 give -32768.
        return (short)((this.data[offset] & 0xFF) << 8 | this.data[offset + 1] & 0xFF);
    }

    /**
     * Reads a UTF-8 text of at most maxLength bytes that ends at its first zero byte.
     */
    public final String getString(int offset, int maxLength) {
        int length = 0;
        // Stops at maxLength, at the end of data or at a zero byte. A zero-padded field yields
        // only its text, and a field past the end is cut short.
        while (length < maxLength && offset + length < this.data.length && this.data[offset + length] != 0) {
            ++length;
        }
        try {
            return new String(this.data, offset, length, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            return new String(this.data, offset, length);
        }
    }
}
