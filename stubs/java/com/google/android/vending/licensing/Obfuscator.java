package com.google.android.vending.licensing;

/**
 * Stand-in for the Google Play licensing library's Obfuscator (the licence server is not rebuilt
 * here): how a policy hides the answers it keeps in preferences.
 */
public interface Obfuscator {

    String obfuscate(String original, String key);

    String unobfuscate(String obfuscated, String key) throws ValidationException;
}
