/*
 * Runs the plug-in's Java side from start to end the way the game would, and prints what each call
 * returns instead of asserting. It opens the activity with a deep link, starts a DLC against the
 * running content server, asks for paths and a listing, runs the Play services check, reads the
 * install id and shows the Message toasts. It ends by printing every message forwarded to the game
 * objects.
 */
package com.lantatra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.lantatra.deeplink.MyUnityPlayerActivity;
import com.lantatra.dlc.DLC;
import com.lantatra.dlc.DLCHost;
import com.lantatra.providermanager.JudiManager;
import com.lantatra.unity.play_services_checker.PlayServicesChecker;

import ixdaDex.custom.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the Unity game's part, on Robolectric as Android: run it with the DLC content server up,
 * `mvn -q test -Dtest=UnityHostExample` (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("kittycity://welcome"));
        Activity activity = Robolectric.buildActivity(MyUnityPlayerActivity.class, link).setup().get();

        DLCHost host = new DLCHost();
        host.createService();
        DLC dlc = new DLC();
        // dlc.start only records a startService call, so deliverStart passes that intent to the
        // service the host created. waitFor then idles the main looper until the finished event is
        // logged.
        dlc.start(null, null, 0, false);
        host.deliverStart();
        DLCHost.waitFor("event_dlc_finished");

        dlc.setFileDownloadPriority("default", "credits.txt", 1);
        System.out.println("resolvePath(welcome.txt, false) = " + dlc.resolvePath("welcome.txt", false));
        System.out.println("resolvePath(levels/level2.txt, true) = " + dlc.resolvePath("levels/level2.txt", true));
        System.out.println("getDirectoryListing(levels) = " + dlc.getDirectoryListing("levels"));

        new PlayServicesChecker("gsPlayServices", "OnPlayServicesChecked").CheckAndResolve();
        // getLatestDialog is null when the checker showed no dialog. Otherwise the dialog is
        // cancelled and the looper idled so its cancel handling runs before the next step.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            System.out.println("Play services dialog shown; the player cancels it");
            dialog.cancel();
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("JudiManager.getID = " + new JudiManager().getID(activity));
        Message.Start(activity);
        // getTextOfLatestToast holds only the last toast, and newlines are flattened so it prints
        // on one line.
        System.out.println("Message.Start showed " + ShadowToast.shownToastCount() + " toasts: "
                + ShadowToast.getTextOfLatestToast().replace("\n", " "));

        System.out.println("The game objects received:");
        // Every message sent to a game object so far, in order, including the deep link and DLC
        // events above.
        for (String message : DLCHost.unityMessages()) {
            System.out.println("  " + message);
        }
    }
}
