package com.lantatra.unity.play_services_checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.lantatra.deeplink.MyUnityPlayerActivity;
import com.lantatra.dlc.DLCHost;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayServicesCheckerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume before every test.
        Robolectric.buildActivity(MyUnityPlayerActivity.class).setup();
    }

    private void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void reportsSuccessWhenPlayServicesAreInstalledAndEnabled() {
        installPlayServices();
        new PlayServicesChecker("gsPlay", "OnChecked").CheckAndResolve();
        // Exactly one message is expected, so the installed case reports once and shows no dialog.
        assertEquals(Arrays.asList("gsPlay.OnChecked(0)"), DLCHost.unityMessages());
    }

    @Test
    public void missingPlayServicesShowADialogThatReportsWhatTheUserDid() {
        new PlayServicesChecker("gsPlay", "OnChecked").CheckAndResolve();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.cancel();
        // Idling the main looper runs work posted when the dialog was cancelled, before the
        // messages are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("gsPlay.OnChecked(1)", "gsPlay.OnChecked(1)"), DLCHost.unityMessages());

        new PlayServicesChecker("gsPlay", "OnChecked").CheckAndResolve();
        // Installing before the dismiss means the code reported after dismissal is 0, the third
        // message (index 2).
        installPlayServices();
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("gsPlay.OnChecked(0)", DLCHost.unityMessages().get(2));
    }
}
