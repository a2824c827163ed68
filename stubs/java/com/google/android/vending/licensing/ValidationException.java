package com.google.android.vending.licensing;

/**
 * Stand-in for the Google Play licensing library's ValidationException (the licence server is not
 * rebuilt here): a kept value that does not unobfuscate.
 */
public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}
