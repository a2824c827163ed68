package com.google.android.gms.appinvite;

import android.app.Activity;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google App Invites (a Google Play service that is not rebuilt here): no invitation
 * ever reaches this app, so getInvitation answers "none" (a canceled status).
 */
public final class AppInvite {

    public static final Api API = new Api("AppInvite.API");

    public static final AppInviteApi AppInviteApi = new AppInviteApi();

    private AppInvite() {
    }

    public static final class AppInviteApi {

        private AppInviteApi() {
        }

        public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity,
                                                                      boolean autoLaunchDeepLink) {
            return new PendingResult<>(new AppInviteInvitationResult(new Status(Status.CANCELED)));
        }
    }
}
