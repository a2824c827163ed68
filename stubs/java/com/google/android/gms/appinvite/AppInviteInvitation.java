package com.google.android.gms.appinvite;

import android.content.Intent;

/**
 * Stand-in for Google App Invites' AppInviteInvitation (a Google Play service that is not rebuilt
 * here): the invitation becomes a plain text share through the system chooser.
 */
public final class AppInviteInvitation {

    private AppInviteInvitation() {
    }

    public static final class IntentBuilder {

        private final String title;
        private String message;
        private String callToActionText;

        public IntentBuilder(String title) {
            this.title = title;
        }

        public IntentBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public IntentBuilder setCallToActionText(String callToActionText) {
            this.callToActionText = callToActionText;
            return this;
        }

        public Intent build() {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, callToActionText);
            send.putExtra(Intent.EXTRA_TEXT, message);
            // A plain share chooser is built here, where the real intent opens Play services'
            // invite screen, whose result carries the sent invitation IDs.
            return Intent.createChooser(send, title);
        }
    }
}
