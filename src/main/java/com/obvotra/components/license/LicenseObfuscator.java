package com.obvotra.components.license;

import android.util.Base64;

import com.google.android.vending.licensing.Obfuscator;
import com.google.android.vending.licensing.ValidationException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Obfuscates the licence policy's kept values with AES, under a key made from the salt, the app
 * name and the device id, so that they can't be read or copied to another device. Each value is
 * bound to the name it is kept under.
 */
public class LicenseObfuscator implements Obfuscator {

    /**
     * PKCS5 padding accepts plaintext of any length and pads it up to 16-byte blocks.
     */
    private static final String CIPHER = "AES/CBC/PKCS5Padding";

    private final SecretKeySpec secret;
    private final IvParameterSpec iv;

    public LicenseObfuscator(byte[] salt, String appName, String deviceId) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // 1024 iterations, with a 256-bit output used directly as the AES key.
            PBEKeySpec spec = new PBEKeySpec((appName + deviceId).toCharArray(), salt, 1024, 256);
            secret = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No key derivation", e);
        }
        // The first 16 bytes of the salt; copyOf pads a shorter salt with zero bytes.
        iv = new IvParameterSpec(Arrays.copyOf(salt, 16));
    }

    @Override
    public String obfuscate(String original, String key) {
        // Null passes through in both directions, so an absent value stays absent.
        if (original == null) return null;
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, secret, iv);
            // Example: key "k" and value "5" encrypt the text "k5".
            byte[] data = cipher.doFinal((key + original).getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the output on one line with no line breaks.
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Obfuscation failed", e);
        }
    }

    @Override
    public String unobfuscate(String obfuscated, String key) throws ValidationException {
        if (obfuscated == null) return null;
        String plain;
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, secret, iv);
            plain = new String(cipher.doFinal(Base64.decode(obfuscated, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // A malformed Base64 string and bad padding after decryption both end here, and the
            // cause is not kept.
            throw new ValidationException("Invalid value for " + key);
        }
        // The decrypted text must start with key; "k5" read under "k" gives "5".
        if (!plain.startsWith(key)) throw new ValidationException("Value not kept under " + key);
        return plain.substring(key.length());
    }
}
