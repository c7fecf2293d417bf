/*
 * Checks whether Google Play Services is usable on the current Unity activity and reports one of
 * three status strings back to a Unity object through UnitySendMessage. CheckAndResolve is the
 * entry point: on success it reports at once, otherwise Resolve either shows the library's error
 * dialog or reports that the problem cannot be fixed. Once the dialog is shown, its cancel and
 * dismiss listeners do the reporting, with the dismiss listener checking availability again.
 */
package com.lantatra.unity.play_services_checker;

import android.app.Dialog;
import android.content.DialogInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

/** Interfaces with Google Play Services. */
public class PlayServicesChecker
{
  /**
   * Status strings sent as the message argument: available, user declined or problem persisted,
   * and error not user-resolvable.
   */
  public static final String SUCCESS = "0";
  public static final String IGNORED = "1";
  public static final String UNSUPPORTED = "2";

  // Request code to use when launching the resolution activity
  private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

  /**
   * Name of the Unity game object and method that receive every status message.
   */
  private final String callbackTarget;
  private final String callbackMethod;

  public PlayServicesChecker(String callbackTarget, String callbackMethod)
  {
    this.callbackTarget = callbackTarget;
    this.callbackMethod = callbackMethod;
  }

  public void CheckAndResolve()
  {
    int resultCode = IsGooglePlayServicesAvailable();

    if (resultCode != ConnectionResult.SUCCESS)
    {
      Resolve(resultCode);
    }
    else
    {
      // play services available, report success.
      UnityPlayer.UnitySendMessage(
        this.callbackTarget
        , this.callbackMethod
        , SUCCESS
        );
    }
  }

  private int IsGooglePlayServicesAvailable()
  {
    return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
      UnityPlayer.currentActivity
      );
  }

  private void Resolve(int errorCode)
  {
    final GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();

    boolean resolvable = gApi.isUserResolvableError(
      errorCode
      );

    if (resolvable)
    {
      // The request code tags the resolution activity that the dialog may start.
      Dialog errorDialog = gApi.getErrorDialog(
        UnityPlayer.currentActivity
        , errorCode
        , PLAY_SERVICES_RESOLUTION_REQUEST
        );

      // Cancelling an Android dialog also dismisses it, so after a cancel the dismiss listener
      // runs as well and sends a second message.
      errorDialog.setOnCancelListener(
        new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // User ignored resolving the error dialog.
            UnityPlayer.UnitySendMessage(
              PlayServicesChecker.this.callbackTarget
              , PlayServicesChecker.this.callbackMethod
              , PlayServicesChecker.IGNORED
              );
          }
        }
        );

      errorDialog.setOnDismissListener(
        new DialogInterface.OnDismissListener()
        {
          @Override
          public void onDismiss(DialogInterface dialog)
          {
            // User resolved (or ignored) the error dialog.
            int newResultCode = PlayServicesChecker.this.IsGooglePlayServicesAvailable();

            if (newResultCode != ConnectionResult.SUCCESS)
            {
              // user reacted but there was still a problem.
              UnityPlayer.UnitySendMessage(
                PlayServicesChecker.this.callbackTarget
                , PlayServicesChecker.this.callbackMethod
                , PlayServicesChecker.IGNORED
                );
            }
            else
            {
              // we (user + google) resolved the error.
              UnityPlayer.UnitySendMessage(
                PlayServicesChecker.this.callbackTarget
                , PlayServicesChecker.this.callbackMethod
                , PlayServicesChecker.SUCCESS
                );
            }
          }
        }
        );

      errorDialog.show();
    }
    else
    {
      // error could not be resolved.
      UnityPlayer.UnitySendMessage(
        this.callbackTarget
        , this.callbackMethod
        , UNSUPPORTED
        );
    }
  }
}
