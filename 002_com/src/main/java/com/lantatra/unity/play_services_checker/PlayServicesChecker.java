package com.lantatra.unity.play_services_checker;

import android.app.Dialog;
import android.content.DialogInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

/**
 * Native Plugin to be used in Unity project to check if the Google Play Services can be used on
 * this device and automatically resolve the problem (if possible).
 */
public class PlayServicesChecker {
    
    /**
     * These string codes are what the Unity callback receives, so the Unity side must match the
     * exact values.
     */
    public static final String SUCCESS = "0";
    public static final String IGNORED = "1";
    public static final String UNSUPPORTED = "2";
    
    /**
     * Request code for the resolution dialog. It only matters if an activity result handler checks
     * it.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    
    private final String callbackTarget;
    private final String callbackMethod;
    
    public PlayServicesChecker(final String callbackTarget, final String callbackMethod) {
        this.callbackTarget = callbackTarget;
        this.callbackMethod = callbackMethod;
    }
    
    /**
     * Checked against the current Unity activity. The result is a ConnectionResult code.
     */
    private int IsGooglePlayServicesAvailable() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        return googleApiAvailability.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
    }
    
    private void Resolve(int errorCode) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // Errors the user cannot fix end straight away with UNSUPPORTED, and no dialog is shown.
        if (googleApiAvailability.isUserResolvableError(errorCode)) {
            Dialog dialog = googleApiAvailability.getErrorDialog(UnityPlayer.currentActivity, errorCode,
                    PLAY_SERVICES_RESOLUTION_REQUEST);
            // Cancelling reports IGNORED here, and dismiss fires as well, so the callback can be
            // invoked twice for one dialog.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    UnityPlayer.UnitySendMessage(callbackTarget, callbackMethod, IGNORED);
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Availability is checked again after the dialog closes, because the user may
                    // have installed or updated Play Services in the meantime.
                    if (IsGooglePlayServicesAvailable() != ConnectionResult.SUCCESS) {
                        UnityPlayer.UnitySendMessage(callbackTarget, callbackMethod, IGNORED);
                    } else {
                        UnityPlayer.UnitySendMessage(callbackTarget, callbackMethod, SUCCESS);
                    }
                }
            });
            dialog.show();
        } else {
            UnityPlayer.UnitySendMessage(callbackTarget, callbackMethod, UNSUPPORTED);
        }
    }
    
    /**
     * Entry point for Unity. It always ends in at least one callback: SUCCESS, IGNORED or
     * UNSUPPORTED.
     */
    public void CheckAndResolve() {
        int errorCode = IsGooglePlayServicesAvailable();
        if (errorCode != ConnectionResult.SUCCESS) {
            Resolve(errorCode);
        } else {
            UnityPlayer.UnitySendMessage(callbackTarget, callbackMethod, SUCCESS);
        }
    }
}
