/*
 * Hashes UTF-8 text with a named MessageDigest algorithm and renders the digest as lower-case hex,
 * two digits per byte, so SHA-1 gives 40 characters and SHA-256 gives 64.
 */
package com.obvotra.components.hash;

import com.obvotra.components.utils.AppUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stable digests of identifiers that are sent to the server in place of the identifier itself.
 */
public class HashUtils {

    /** Lower-case hex SHA-1 of the UTF-8 text. */
    public static String hash(String text) {
        return hash("SHA-1", text);
    }

    /** Lower-case hex digest of the UTF-8 text with the given algorithm. */
    public static String hash(String algorithm, String text) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // The mask makes each byte 0 to 255, so a byte of -1 prints as "ff".
            for (byte b : digest) hex.append(String.format("%02x", b & 0xFF));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            AppUtils.logException(e);
            // An unknown algorithm name gives an empty string after logging, not an exception.
            return "";
        }
    }
}
