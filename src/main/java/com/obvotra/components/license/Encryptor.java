package com.obvotra.components.license;

import com.obvotra.components.utils.AppUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns an identifier into the opaque token the app hands on in its place (the licence result
 * extra, the ADM device id). Nothing reads a token back, so the transform is one-way.
 */
public class Encryptor {

    /** Lower-case hex SHA-256 of the UTF-8 text. */
    public static String encrypt(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b & 0xFF));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            AppUtils.logException(e);
            return "";
        }
    }
}
