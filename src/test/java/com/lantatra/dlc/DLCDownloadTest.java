package com.lantatra.dlc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lantatra.deeplink.MyUnityPlayerActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DLCDownloadTest {
    private final DLCHost host = new DLCHost();
    private String baseUrl;

    @Before
    public void setUp() throws Exception {
        Robolectric.buildActivity(MyUnityPlayerActivity.class).setup();
        baseUrl = host.startServer();
    }

    @After
    public void tearDown() {
        host.stopServer();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private void serve(String path, String text) {
        host.served.put(path, bytes(text));
    }

    private String config() {
        return "{\"baseUrl\": \"" + baseUrl + "\"}";
    }

    @Test
    public void downloadsEveryFileOfTheManifestAndReportsEachStep() throws Exception {
        serve("/1.0/pack/manifest.json", "{\"dlc\": {\"files\": ["
                + "{\"name\": \"a.txt\", \"checksum\": \"" + Tools.getChecksum(bytes("alpha")) + "\"},"
                + "{\"name\": \"sub/b.txt\"}]}}");
        serve("/1.0/pack/a.txt", "alpha");
        serve("/1.0/pack/sub/b.txt", "beta");
        host.createService();

        new DLC().start("pack", config(), 0, false);
        host.deliverStart();
        DLCHost.waitFor("event_dlc_finished");

        File dlcDir = Tools.getExternalDLCPath(host.app);
        List<String> messages = DLCHost.unityMessages();
        assertTrue(messages.get(0).startsWith("gsUnityDLC.onDLCFileEventReceived(event_dlc_manifest_ready,"));
        assertEquals("gsUnityDLC.onDLCFileEventReceived(event_dlc_file_ready,a.txt,"
                + new File(dlcDir, "a.txt").getAbsolutePath() + ",pack)", messages.get(1));
        assertEquals("gsUnityDLC.onDLCFileEventReceived(event_dlc_file_ready,sub/b.txt,"
                + new File(dlcDir, "sub/b.txt").getAbsolutePath() + ",pack)", messages.get(2));
        assertEquals("gsUnityDLC.onDLCEventReceived(event_dlc_finished,pack)", messages.get(3));
        assertArrayEquals(bytes("alpha"), Files.readAllBytes(new File(dlcDir, "a.txt").toPath()));
        assertArrayEquals(bytes("beta"), Files.readAllBytes(new File(dlcDir, "sub/b.txt").toPath()));
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
    }
}
