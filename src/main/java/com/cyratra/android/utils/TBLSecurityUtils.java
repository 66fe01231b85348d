/*
 * Hashes text to a lowercase hex SHA-256 string, returning an empty string for null input or when
 * the digest algorithm is unavailable.
 */
package com.cyratra.android.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class TBLSecurityUtils {

    private TBLSecurityUtils() {
    }

    /**
     * The hex SHA-256 digest of the text's UTF-8 bytes; an empty string for null.
     */
    static String getSHA256(String text) {
        if (text == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each signed byte becomes two hex digits, e.g. -1 gives ff, so a digest yields 64
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            TBLLogger.e("TBLSecurityUtils", e.getMessage(), e);
            return "";
        }
    }
}
