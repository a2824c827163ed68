/*
 * Wraps the app invitation service. checkInvitation asks whether the app was opened from an
 * invitation, sendInvitation opens the invite screen the library provides, and isSuperPhotoPackage
 * is a standalone package-prefix test.
 */
package com.obvotra.components.utils;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

import com.obvotra.components.AppResources;

/**
 * Helper methods for Google Play App Invites
 */

public class AppInviteHelper {

    public static boolean isSuperPhotoPackage(String package_name) {
        // A prefix test, so the full edition's package matches too; a null argument throws
        // NullPointerException.
        return package_name.startsWith("com.superphoto");
    }

    public static void checkInvitation(FragmentActivity activity) {

        // enableAutoManage ties connecting and disconnecting to the activity's lifecycle, so this
        // code never connects or keeps the client itself.
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addApi(AppInvite.API)
                .enableAutoManage(activity, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        AppUtils.logDebug("AppInvites", "ERROR on connection app invites");
                    }
                })
                .build();
        // With true, the library itself launches the invitation's deep link when one is found; the
        // callback below only logs the status.
        boolean autoLaunchDeepLink = true;
        AppInvite.AppInviteApi.getInvitation(mGoogleApiClient, activity, autoLaunchDeepLink)
                .setResultCallback(
                        new ResultCallback<AppInviteInvitationResult>() {
                            @Override
                            public void onResult(AppInviteInvitationResult result) {
                                AppUtils.logDebug("AppInvites", "getInvitation:onResult:" + result.getStatus());
                            }
                        });
    }

    /**
     * Needs a non-null activity, both for the call-to-action string and to start the screen.
     */
    public static void sendInvitation(final Activity activity, final String title_dialog, final String invitation_text) {

        Intent invite_intent = new AppInviteInvitation.IntentBuilder(title_dialog)
                .setMessage(invitation_text)
                .setCallToActionText(activity.getString(AppResources.StringIds.share))
                .build();
        // Started without a request code, so no result about sent invitations comes back to the
        // caller.
        activity.startActivity(invite_intent);
    }
}
