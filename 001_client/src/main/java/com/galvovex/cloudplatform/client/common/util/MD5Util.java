package com.galvovex.cloudplatform.client.common.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests of file content.
 */
public class MD5Util {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * A fresh MD5 digest, or null when the platform offers no MD5.
     */
    public static MessageDigest getNewMessageDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Util.getLogger("MD5Util").warning("MD5 not available: " + e);
            return null;
        }
    }

    /**
     * Lower-case hex text of the bytes, two digits a byte.
     */
    public static String bufferToHex(byte[] bytes) {
        StringBuilder buf = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            buf.append(HEX_DIGITS[(b >> 4) & 0xF]).append(HEX_DIGITS[b & 0xF]);
        }
        return buf.toString();
    }
}
