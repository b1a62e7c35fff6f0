/*
 * Readable channel over a FileChannel that either passes reads straight through, when there is no
 * password, or decrypts AES-CBC data. The key and IV come from the password and salt: their bytes
 * are hashed with SHA-1 over 2^18 rounds. The result is cached per password-and-salt pair in
 * static maps shared by all instances. read pulls block-aligned chunks into rawBuffer and decrypts
 * them into decryptedBuffer. Decrypted bytes that the caller cannot take yet are kept for the next
 * call.
 */
package com.norvovik.archivetools;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

class RarDecryptionChannel implements ReadableByteChannel {

    /**
     * Cache key; equals and hashCode compare the byte contents, so the same password and salt find
     * the same cached key and IV.
     */
    private static class SaltedPassword {

        final byte[] bytes;

        SaltedPassword(char[] password, byte[] salt) {
            // Each char becomes two bytes, low byte first, so 'A' gives 0x41, 0x00.
            byte[] pass = new byte[password.length * 2];
            for (int i = 0, j = 0; i < password.length; i++) {
                char c = password[i];
                pass[j++] = (byte) (c & 0xff);
                pass[j++] = (byte) ((c >>> 8) & 0xff);
            }

            // A null salt leaves the password bytes alone.
            bytes = new byte[pass.length + (salt == null ? 0 : salt.length)];
            System.arraycopy(pass, 0, bytes, 0, pass.length);
            if (salt != null) {
                System.arraycopy(salt, 0, bytes, pass.length, salt.length);
            }
        }

        @Override
        public int hashCode() {
            return 31 * 7 + Arrays.hashCode(bytes);
        }

        @Override
        public boolean equals(Object obj) {
            return obj != null && obj instanceof SaltedPassword
                    ? Arrays.equals(bytes, ((SaltedPassword) obj).bytes)
                            : false;
        }

    }

    /**
     * Both maps are read and written only inside blocks synchronized on the class, and nothing in
     * this class removes entries.
     */
    private static Map keyCache = new HashMap();
    private static Map ivCache = new HashMap();

    private final FileChannel channel;

    private final javax.crypto.spec.SecretKeySpec keySpec;
    private final IvParameterSpec ivSpec;
    private final Cipher cipher;

    private final ByteBuffer rawBuffer = ByteBuffer.allocate(8 * 1024);
    /**
     * The position starts at capacity, so nothing is remaining and the first read goes straight to
     * the decrypt loop.
     */
    private final ByteBuffer decryptedBuffer =
            (ByteBuffer) ByteBuffer.allocate(8 * 1024).position(8 * 1024);

    private boolean closed = false;

    /**
     * Without a cipher, read delegates directly to the file channel.
     */
    RarDecryptionChannel(FileChannel channel) {
        this.channel = channel;
        keySpec = null;
        ivSpec = null;
        cipher = null;
    }

    RarDecryptionChannel(
            FileChannel channel, char[] password, byte[] salt) {
        this.channel = channel;
        SaltedPassword saltedPassword = new SaltedPassword(password, salt);
        javax.crypto.spec.SecretKeySpec cachedKey;
        IvParameterSpec cachedIv;
        synchronized (RarDecryptionChannel.class) {
            cachedKey = (javax.crypto.spec.SecretKeySpec) keyCache.get(saltedPassword);
            cachedIv = (IvParameterSpec) ivCache.get(saltedPassword);
        }
        // If two threads miss the cache at once, both derive the values; the inputs are equal, so
        // the later put stores equal values.
        if (cachedKey == null || cachedIv == null) {
            byte[] key = new byte[16];
            byte[] iv = new byte[16];

            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException impossible) {
                throw new AssertionError("SHA-1 algorithm must be supported");
            }

            byte[] i = new byte[3];

            // n = 262144 rounds.
            int n = 1 << 18;
            for (int p = 0; p < n; p++) {
                digest.update(saltedPassword.bytes);
                // The round counter is appended as three little-endian bytes, so p = 0x010203
                // appends 03 02 01.
                i[0] = (byte) p;
                i[1] = (byte) (p >>> 8);
                i[2] = (byte) (p >>> 16);
                digest.update(i);

                // Every n/16 = 16384 rounds (p = 0, 16384, ..., 245760), a cloned digest is
                // finished so that the running one is not reset. Its last byte fills iv[0] to
                // iv[15] in turn.
                if (p % (n >>> 4) == 0) {
                    MessageDigest copy;
                    try {
                        copy = (MessageDigest) digest.clone();
                    } catch (CloneNotSupportedException impossible) {
                        throw new AssertionError("SHA-1 message digest must be cloneable");
                    }
                    byte[] bytes = copy.digest();
                    iv[p / (n >>> 4)] = bytes[bytes.length - 1];
                }
            }

            byte[] bytes = digest.digest();
            // Takes the first 16 of the 20 hash bytes with each 4-byte group reversed, so
            // key[0..3] = bytes[3], bytes[2], bytes[1], bytes[0].
            for (int q = 0; q < 4; q++) {
                for (int r = 3; r >= 0; r--) {
                    key[q * 4 + (3 - r)] = bytes[q * 4 + r];
                }
            }

            cachedKey = new javax.crypto.spec.SecretKeySpec(key, "AES");
            cachedIv = new IvParameterSpec(iv);
            synchronized (RarDecryptionChannel.class) {
                keyCache.put(saltedPassword, cachedKey);
                ivCache.put(saltedPassword, cachedIv);
            }
        }
        keySpec = cachedKey;
        ivSpec = cachedIv;

        try {
            // NoPadding makes update emit only whole 16-byte blocks; a trailing partial block
            // stays buffered inside the cipher until later input completes it.
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        } catch (GeneralSecurityException e) {
            throw new AssertionError("Incorrect cipher initialization");
        }
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        if (closed) {
            throw new ClosedChannelException();
        }

        if (cipher == null) {
            return channel.read(dst);
        }

        int read = 0;

        // Leftover plaintext from the previous call is handed out before any new data is read.
        if (decryptedBuffer.hasRemaining()) {
            read += transfer(decryptedBuffer, dst);
        }

        while (dst.hasRemaining()) {
            rawBuffer.clear();
            // The request is rounded up to whole 16-byte blocks and capped at the 8192-byte
            // buffer. For example, 10 wanted bytes read 16 raw bytes, and the 6 extra decrypted
            // bytes wait in decryptedBuffer.
            long expectedRead = alignToBlock(dst.remaining());
            if (expectedRead < rawBuffer.remaining()) {
                rawBuffer.limit((int) expectedRead);
            }
            int x = channel.read(rawBuffer);
            // At end of input, bytes already copied are returned; -1 is returned only when this
            // call delivered nothing.
            if (x == -1) {
                return read == 0 ? -1 : read;
            }
            rawBuffer.flip();

            decryptedBuffer.clear();
            try {
                cipher.update(rawBuffer, decryptedBuffer);
            } catch (ShortBufferException impossible) {
                throw new AssertionError("Buffer can't be short, it's 16 bytes as needed");
            }
            decryptedBuffer.flip();
            read += transfer(decryptedBuffer, dst);
        }

        return read;
    }

    /**
     * Copies as many bytes as dst can take by shrinking src's limit temporarily, then restores the
     * limit so the rest stays readable, and returns the count copied.
     */
    private static int transfer(ByteBuffer src, ByteBuffer dst) {
        int limit = src.limit();
        if (dst.remaining() < src.remaining()) {
            src.limit(src.position() + dst.remaining());
        }
        int transferred = src.remaining();
        dst.put(src);
        src.limit(limit);

        return transferred;
    }

    /**
     * Rounds up to a multiple of 16: 10 becomes 10 + 6 = 16, while 32 and 0 stay the same.
     */
    static long alignToBlock(long bytes) {
        return ((bytes & 0xf) != 0)
                ? bytes + ((-bytes) & 0xf)
                : bytes;
    }

    /**
     * Moves only the underlying channel; buffered plaintext and the cipher's chaining state are
     * left as they are.
     */
    public FileChannel seek(long pos) throws IOException {
        return channel.position(pos);
    }

    @Override
    public boolean isOpen() {
        return !closed;
    }

    /**
     * Only marks this wrapper closed; the FileChannel is not closed here.
     */
    @Override
    public void close() {
        closed = true;
    }

}
