package com.google.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Stand-in for the Google Play licensing library's ServerManagedPolicy (the licence server is not
 * rebuilt here): keeps the last answer, obfuscated, in its preferences file; it never grants
 * access itself.
 */
public class ServerManagedPolicy implements Policy {

    private static final String PREFS_FILE = "com.google.android.vending.licensing.ServerManagedPolicy";
    private static final String KEY_LAST_RESPONSE = "lastResponse";

    private final SharedPreferences preferences;
    private final Obfuscator obfuscator;
    private int lastResponse;

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
        this.preferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        this.obfuscator = obfuscator;
        lastResponse = RETRY;
        String kept = preferences.getString(KEY_LAST_RESPONSE, null);
        if (kept != null) {
            try {
                lastResponse = Integer.parseInt(obfuscator.unobfuscate(kept, KEY_LAST_RESPONSE));
            } catch (ValidationException | NumberFormatException e) {
                Log.w("LicenseChecker", "Kept licence answer is unreadable, using RETRY");
            }
        }
    }

    @Override
    public void processServerResponse(int response) {
        if (response != lastResponse) {
            Log.i("LicenseChecker", "Licence answer " + lastResponse + " -> " + response);
        }
        // Only the response code is kept, whereas the library's policy also records validity and
        // retry limits taken from the server's response data.
        lastResponse = response;
        preferences.edit()
                .putString(KEY_LAST_RESPONSE, obfuscator.obfuscate(Integer.toString(response), KEY_LAST_RESPONSE))
                .apply();
    }
}
