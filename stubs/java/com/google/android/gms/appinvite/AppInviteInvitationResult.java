package com.google.android.gms.appinvite;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google App Invites' invitation result (a Google Play service that is not rebuilt
 * here).
 */
public final class AppInviteInvitationResult implements Result {

    private final Status status;

    AppInviteInvitationResult(Status status) {
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
