/*
 * Maps text to the lower-case hex SHA-256 of its UTF-8 bytes, 64 characters, through HashUtils;
 * the same input always gives the same token, and an unavailable algorithm gives an empty string.
 */
package com.obvotra.components.license;

import com.obvotra.components.hash.HashUtils;

/**
 * Turns an identifier into the opaque token the app hands on in its place (the licence result
 * extra, the ADM device id). Nothing reads a token back, so the transform is one-way.
 */
public class Encryptor {

    /** Lower-case hex SHA-256 of the UTF-8 text. */
    public static String encrypt(String text) {
        return HashUtils.hash("SHA-256", text);
    }
}
