package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * One message of the wire, big-endian: the code at 0 and at 4 the length of what follows the
 * header. The header is 8 bytes, or 12 when the code has its top bit set.
 */
public final class Message {
    public byte[] data;

    public Message(int n) {
        this.data = new byte[n];
    }

    public static final int headerSize(int code) {
        return code < 0 ? 12 : 8;
    }

    public final void putInt(int n, int n2) {
        this.data[n] = (byte)(n2 >> 24);
        this.data[n + 1] = (byte)(n2 >> 16);
        this.data[n + 2] = (byte)(n2 >> 8);
        this.data[n + 3] = (byte)n2;
    }

    public final void putShort(int n, short s) {
        this.data[n] = (byte)(s >> 8);
        this.data[n + 1] = (byte)s;
    }

    public final void putBytes(int n, byte[] byArray, int n2) {
        System.arraycopy(byArray, 0, this.data, n, n2);
    }

    public final int getInt(int n) {
        return (this.data[n] & 0xFF) << 24 | (this.data[n + 1] & 0xFF) << 16 | (this.data[n + 2] & 0xFF) << 8 | this.data[n + 3] & 0xFF;
    }

    public final short getShort(int n) {
        return (short)((this.data[n] & 0xFF) << 8 | this.data[n + 1] & 0xFF);
    }

    /**
     * Reads a UTF-8 text of at most n2 bytes that ends at its first zero byte.
     */
    public final String getString(int n, int n2) {
        int n3 = 0;
        while (n3 < n2 && n + n3 < this.data.length && this.data[n + n3] != 0) {
            ++n3;
        }
        try {
            return new String(this.data, n, n3, "UTF-8");
        }
        catch (UnsupportedEncodingException unsupportedEncodingException) {
            return new String(this.data, n, n3);
        }
    }
}
