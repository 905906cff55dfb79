package unnamed;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 digest, over the platform's MessageDigest (its update and digest(byte[], int, int) are
 * the ones the optional security API of Java ME also has).
 */
public final class MD5 {
    private MessageDigest digest;

    public MD5() {
        try {
            this.digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // The digest is needed, so its absence fails at construction with an unchecked
            // exception.
            throw new RuntimeException(e.getMessage());
        }
    }

    public static int length() {
        return 16;
    }

    public final void update(byte[] input, int offset, int len) {
        this.digest.update(input, offset, len);
    }

    /**
     * Writes the digest at offset and resets for the next message.
     */
    public final void finish(byte[] out, int offset) {
        try {
            // Always writes 16 bytes, so out needs room for offset + 16.
            this.digest.digest(out, offset, length());
        } catch (DigestException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * The digest as lower-case hex.
     */
    public static byte[] encode(byte[] data) {
        // Two hex bytes per input byte: a 16-byte digest gives 32.
        byte[] hex = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // High nibble first. The mask drops sign extension: byte 0xA5 (-91) >> 4 is -6, and &
            // 15 makes it 10, so the byte becomes "a5".
            hex[2 * i] = (byte) "0123456789abcdef".charAt((data[i] >> 4) & 15);
            hex[2 * i + 1] = (byte) "0123456789abcdef".charAt(data[i] & 15);
        }
        return hex;
    }
}
