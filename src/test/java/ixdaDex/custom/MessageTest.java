/*
 * Checks that Message.Start, given the application context, shows four toasts and that the last
 * one carries the credit text.
 */
package ixdaDex.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    @Test
    public void startShowsTheCreditToastFourTimes() {
        Message.Start(RuntimeEnvironment.getApplication());
        // The count covers every toast shown in this test, so all four come from Start.
        assertEquals(4, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("MOD By: Modmaker"));
    }
}
