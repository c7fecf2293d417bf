/*
 * Checks that the Unity activity sends the game a DeeplinkCalled message for each VIEW intent that
 * carries a URI and records the link in its deeplinks list. This is checked both at launch and for
 * intents that arrive later through newIntent.
 */
package com.lantatra.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.lantatra.dlc.DLCHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyUnityPlayerActivityTest {
    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private static String lastDeeplink() {
        // Reads the newest entry and throws on an empty list, so call it only after a link was
        // sent.
        return MyUnityPlayerActivity.deeplinks.get(MyUnityPlayerActivity.deeplinks.size() - 1);
    }

    @Test
    public void launchLinkReachesTheGame() {
        Robolectric.buildActivity(MyUnityPlayerActivity.class, link("kittycity://level/3")).setup();
        assertEquals(Arrays.asList("gsUnitySystemServices.DeeplinkCalled(kittycity://level/3)"),
                DLCHost.unityMessages());
        assertEquals("kittycity://level/3", lastDeeplink());
    }

    @Test
    public void launchWithoutLinkSendsNothingAndALaterLinkIsSent() {
        ActivityController<MyUnityPlayerActivity> activity = Robolectric.buildActivity(MyUnityPlayerActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        // A VIEW intent with no data must reach the game no more than the MAIN launch intent
        // before it.
        activity.newIntent(new Intent(Intent.ACTION_VIEW));
        assertTrue(DLCHost.unityMessages().isEmpty());

        activity.newIntent(link("kittycity://shop"));
        // Exactly one message is expected, which shows the two intents without a link added
        // nothing.
        assertEquals(Arrays.asList("gsUnitySystemServices.DeeplinkCalled(kittycity://shop)"), DLCHost.unityMessages());
        assertEquals("kittycity://shop", lastDeeplink());
    }
}
