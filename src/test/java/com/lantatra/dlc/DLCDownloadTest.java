/*
 * Drives the DLC plug-in against DLCHost's local HTTP content server and checks both the messages
 * the game objects receive and the files left on disk. Each test serves bytes by path, creates the
 * service, calls dlc.start and then deliverStart, because Robolectric runs no service itself. It
 * then waits by idling the main looper while the download threads work. Served paths are the
 * version name, the DLC id and the file name under baseUrl, as in /1.0/pack/a.txt. The tests cover
 * manifests, checksums, repeated starts, updates, Wi-Fi rules, priorities and binding.
 */
package com.lantatra.dlc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.lantatra.deeplink.MyUnityPlayerActivity;
import com.lantatra.dlc.task.DownloadTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DLCDownloadTest {
    private final DLCHost host = new DLCHost();
    private String baseUrl;
    private DLC dlc;

    @Before
    public void setUp() throws Exception {
        Robolectric.buildActivity(MyUnityPlayerActivity.class).setup();
        dlc = new DLC();
        // The server binds port 0 and so gets a free port, which means baseUrl changes from run to
        // run and every config is built from it.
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
        // A config with only the server's base URL, with no manifest and no cellular setting.
        return "{\"baseUrl\": \"" + baseUrl + "\"}";
    }

    @Test
    public void downloadsEveryFileOfTheManifestAndReportsEachStep() throws Exception {
        // Only a.txt has a checksum, computed with the same Tools.getChecksum over the served
        // bytes. sub/b.txt has none and is still expected to download into a subfolder.
        serve("/1.0/pack/manifest.json", "{\"dlc\": {\"files\": ["
                + "{\"name\": \"a.txt\", \"checksum\": \"" + Tools.getChecksum(bytes("alpha")) + "\"},"
                + "{\"name\": \"sub/b.txt\"}]}}");
        serve("/1.0/pack/a.txt", "alpha");
        serve("/1.0/pack/sub/b.txt", "beta");
        host.createService();

        start("pack", config(), false);
        // Waiting for the service to stop and the plug-in to unbind means every event of the run
        // is already logged.
        host.waitForStop();

        File dlcDir = Tools.getExternalDLCPath(host.app);
        List<String> messages = DLCHost.unityMessages();
        // The manifest-ready message carries further arguments, so only its start is compared.
        // File events follow in manifest order with the name, the absolute path under the external
        // DLC folder and the id.
        assertTrue(messages.get(0).startsWith("gsUnityDLC.onDLCFileEventReceived(event_dlc_manifest_ready,"));
        assertEquals("gsUnityDLC.onDLCFileEventReceived(event_dlc_file_ready,a.txt,"
                + new File(dlcDir, "a.txt").getAbsolutePath() + ",pack)", messages.get(1));
        assertEquals("gsUnityDLC.onDLCFileEventReceived(event_dlc_file_ready,sub/b.txt,"
                + new File(dlcDir, "sub/b.txt").getAbsolutePath() + ",pack)", messages.get(2));
        assertEquals("gsUnityDLC.onDLCEventReceived(event_dlc_finished,pack)", messages.get(3));
        assertArrayEquals(bytes("alpha"), Files.readAllBytes(new File(dlcDir, "a.txt").toPath()));
        assertArrayEquals(bytes("beta"), Files.readAllBytes(new File(dlcDir, "sub/b.txt").toPath()));
    }

    private void start(String id, String config, boolean forceUpdate) {
        dlc.start(id, config, 0, forceUpdate);
        // dlc.start records a startService, and deliverStart hands that intent to onStartCommand
        // with a new start id.
        host.deliverStart();
    }

    private int requests(String path) {
        // Counts repeated requests, so a file fetched again shows as 2.
        return Collections.frequency(host.requested, path);
    }

    /** Serves DLC id with a manifest that lists one file, whose content is its name. */
    private void serveOneFile(String id, String name) {
        // Each file's content is its own name, so its expected bytes are known.
        serve("/1.0/" + id + "/manifest.json", "{\"dlc\": {\"files\": [{\"name\": \"" + name + "\"}]}}");
        serve("/1.0/" + id + "/" + name, name);
    }

    @Test
    public void secondStartIsRejectedUnlessForced() {
        serveOneFile("pack", "a.txt");
        host.createService();
        start("pack", config(), false);
        // Once manifest_ready is logged, the first start is under way when the second call
        // arrives.
        DLCHost.waitFor("event_dlc_manifest_ready");
        dlc.start("pack", config(), 0, false);
        // The -2 rejection is expected straight from dlc.start, with no deliverStart. Index 1 is
        // the first message after manifest_ready.
        assertEquals("gsUnityDLC.onDLCErrorEventReceived(event_dlc_init_error,DLC already started,-2,pack)",
                DLCHost.unityMessages().get(1));

        start("pack", config(), true);
        DLCHost.waitFor("event_dlc_finished");
        // The forced start fetches the manifest again, so the server sees two manifest requests.
        assertEquals(2, requests("/1.0/pack/manifest.json"));
    }

    @Test
    public void configThatIsNotJsonIsAnInitError() {
        host.createService();
        start("pack", "not json", false);
        // Code -3 marks a config that fails to parse as JSON.
        assertTrue(DLCHost.waitFor("event_dlc_init_error").endsWith(",-3,pack)"));
    }

    @Test
    public void missingManifestIsReportedAndTheIdCanStartAgain() {
        host.createService();
        start("lost", config(), false);
        String message = DLCHost.waitFor("event_dlc_manifest_error");
        // Nothing is served for lost, so the server's 404 becomes the error code in the message.
        assertTrue(message, message.endsWith(",Manifest for dlc lost cannot be found,404,lost)"));

        // A fresh service takes the second start. The same id must be accepted again and must
        // request its manifest a second time.
        host.createService();
        start("lost", config(), false);
        // Count 2 is needed because the first error message stays in the log.
        DLCHost.waitFor("event_dlc_manifest_error", 2);
        assertEquals(2, requests("/1.0/lost/manifest.json"));
    }

    @Test
    public void fileWithWrongBytesIsNotKeptAndAskedForAgain() throws Exception {
        serve("/1.0/pack/manifest.json", "{\"dlc\": {\"files\": [{\"name\": \"a.txt\", \"checksum\": \""
                + Tools.getChecksum(bytes("alpha")) + "\"}]}}");
        // The served bytes do not match the checksum in the manifest.
        serve("/1.0/pack/a.txt", "tampered");
        host.createService();
        start("pack", config(), false);
        File file = new File(Tools.getExternalDLCPath(host.app), "a.txt");
        // After the first pass waitFor returns at once because manifest_ready is already logged.
        // Each turn then mainly idles the looper until the plug-in has requested a.txt.
        while (requests("/1.0/pack/a.txt") == 0) {
            DLCHost.waitFor("event_dlc_manifest_ready");
        }
        // The pause and idle give the plug-in time to check the bytes and drop the file before the
        // assertion.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        // The correct bytes are served from here on, so the retry can succeed. Two requests show
        // the file was fetched again, not kept after the mismatch.
        serve("/1.0/pack/a.txt", "alpha");

        DLCHost.waitFor("event_dlc_finished");
        assertEquals(2, requests("/1.0/pack/a.txt"));
        assertTrue(file.exists());
    }

    @Test
    public void manifestInTheConfigIsUsedWithoutRequest() {
        serve("/1.0/pack/a.txt", "alpha");
        host.createService();
        // The manifest is embedded in the config under "manifest". The assertion over every
        // requested path shows no manifest request was made.
        start("pack", "{\"baseUrl\": \"" + baseUrl + "\", \"manifest\": {\"dlc\": {\"files\": [{\"name\": \"a.txt\"}]}}}", false);
        DLCHost.waitFor("event_dlc_finished");
        assertEquals(Arrays.asList("/1.0/pack/a.txt"), host.requested);
    }

    @Test
    public void updateRemovesDroppedFilesKeepsCachedOnesAndMovesPackagedOnes() throws Exception {
        String a = "{\"name\": \"a.txt\", \"checksum\": \"" + Tools.getChecksum(bytes("alpha")) + "\"}";
        serve("/1.0/pack/manifest.json", "{\"dlc\": {\"files\": [" + a + ", {\"name\": \"old.txt\"}]}}");
        serve("/1.0/pack/a.txt", "alpha");
        serve("/1.0/pack/old.txt", "old");
        host.createService();
        // The first run fills the DLC folder with a.txt and old.txt.
        start("pack", config(), false);
        host.waitForStop();

        // The new manifest drops old.txt, adds new.txt, keeps a.txt with the same checksum and
        // lists packaged.txt under bak. Nothing serves packaged.txt, so its bytes can only come
        // from the app's packaged asset.
        serve("/1.0/pack/manifest.json", "{\"dlc\": {\"files\": [" + a + ", {\"name\": \"new.txt\"}]},"
                + " \"bak\": {\"files\": [\"packaged.txt\"]}}");
        serve("/1.0/pack/new.txt", "new");
        host.createService();
        start("pack", config(), true);
        // Count 2 is needed because the first run's finished event is still in the log.
        DLCHost.waitFor("event_dlc_finished", 2);

        File dlcDir = Tools.getExternalDLCPath(host.app);
        assertFalse(new File(dlcDir, "old.txt").exists());
        assertTrue(new File(dlcDir, "new.txt").exists());
        // a.txt was requested only once over both runs, so the copy with a matching checksum was
        // kept.
        assertEquals(1, requests("/1.0/pack/a.txt"));
        assertArrayEquals(bytes("packaged\n"), Files.readAllBytes(new File(dlcDir, "packaged.txt").toPath()));
    }

    @Test
    public void appWithoutMetaDataAndWithADotlessVersionStillDownloads() throws Exception {
        // A version name with no dot and no meta-data bundle still has to give a usable path, here
        // /2/pack/.
        PackageInfo info = shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName());
        info.versionName = "2";
        info.applicationInfo.metaData = null;
        serve("/2/pack/manifest.json", "{\"dlc\": {\"files\": [{\"name\": \"a.txt\"}]}}");
        serve("/2/pack/a.txt", "alpha");
        host.createService();
        // Wi-Fi is connected so that the download may run without an allowCellularAccess setting.
        setWifi(true);
        start("pack", config(), false);
        DLCHost.waitFor("event_dlc_finished");
    }

    @Test
    public void whenTheActiveDLCsManifestIsMissingTheNextDLCDownloads() {
        serve("/1.0/next/a.txt", "alpha");
        host.createService();
        // Both DLCs are started, lost with priority 0 and next with 1. Clearing the recorded
        // services means only next's start intent reaches deliverStart, yet lost's missing
        // manifest is still reported and next must still finish.
        dlc.start("lost", config(), 0, false);
        shadowOf(host.app).clearStartedServices();
        dlc.start("next", "{\"baseUrl\": \"" + baseUrl + "\", \"manifest\": {\"dlc\": {\"files\": [{\"name\": \"a.txt\"}]}}}", 1, false);
        host.deliverStart();
        DLCHost.waitFor("event_dlc_manifest_error");
        assertEquals("gsUnityDLC.onDLCEventReceived(event_dlc_finished,next)", DLCHost.waitFor("event_dlc_finished"));
    }

    @Test
    public void serverThatDoesNotResumeRewritesThePartialFile() throws Exception {
        serve("/whole.txt", "whole");
        // A partial file "who" already exists, and the test server always answers 200 with the
        // whole body.
        File file = new File(host.app.getCacheDir(), "whole.txt");
        Files.write(file.toPath(), bytes("who"));
        boolean[] done = new boolean[1];
        // The callback gets success, message and code. The one-element array lets the lambda set
        // the flag.
        new DownloadTask(file.getAbsolutePath(), (success, message, code) -> done[0] = success).execute(baseUrl + "whole.txt");
        DLCHost.idleUntil("the download", () -> done[0]);
        // The file must hold exactly "whole", not the old bytes followed by the new ones.
        assertArrayEquals(bytes("whole"), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void hostStopUnbindsAndItsStartBindsAgain() {
        // Stops Robolectric from calling onServiceDisconnected on unbind, so only the plug-in's
        // onStop and onStart decide the connection.
        shadowOf(host.app).setUnbindServiceCallsOnServiceDisconnected(false);
        host.createService();
        dlc.start("pack", config(), 0, false);
        dlc.onStop();
        // onStop must leave no bound connection behind.
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());

        dlc.onStart();
        // Idling lets the new bind complete before the next stop.
        shadowOf(Looper.getMainLooper()).idle();
        dlc.onStop();
        dlc.onStart();
        // After two stop and start cycles exactly one connection is bound, not one per onStart.
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
    }

    private void setWifi(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Fakes the active network as connected Wi-Fi or mobile, with subtype 0 and marked
        // available. isWifiEnabled reads only its connected state and type.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                connected ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
        // The broadcast tells the plug-in the network changed, and idling the looper delivers it.
        host.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String config(boolean allowCellularAccess) {
        // Same as config() plus the flag that decides whether a DLC may download without Wi-Fi.
        return "{\"baseUrl\": \"" + baseUrl + "\", \"allowCellularAccess\": " + allowCellularAccess + "}";
    }

    @Test
    public void withoutWifiOnlyADLCAllowedCellularDataGoesOn() {
        serveOneFile("pack", "a.txt");
        host.createService();
        setWifi(false);

        start("pack", config(false), false);
        // On mobile data a DLC that does not allow cellular access fails with -10.
        assertTrue(DLCHost.waitFor("event_dlc_manifest_error").endsWith(",-10,pack)"));
        // The same id then starts again with cellular access allowed and has to finish on mobile
        // data.
        start("pack", config(true), false);
        DLCHost.waitFor("event_dlc_finished");
    }

    @Test
    public void wifiChangePausesAndResumesTheQueue() throws Exception {
        serveOneFile("pack", "a.txt");
        host.createService();
        setWifi(true);
        start("pack", config(false), false);
        DLCHost.waitFor("event_dlc_manifest_ready");

        setWifi(false);
        // The pause gives the download threads time to act. Zero requests for a.txt show the queue
        // held back while Wi-Fi was down.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, requests("/1.0/pack/a.txt"));

        setWifi(true);
        // Reconnecting Wi-Fi has to resume the queue and finish the DLC.
        DLCHost.waitFor("event_dlc_finished");
    }

    @Test
    public void fileGivenTheLowerPriorityDownloadsFirstAfterTheServiceConnects() {
        serveOneFile("first", "x.txt");
        serve("/1.0/pack/manifest.json", "{\"dlc\": {\"files\": ["
                + "{\"name\": \"1.txt\"}, {\"name\": \"2.txt\"}, {\"name\": \"3.txt\"}]}}");
        for (String name : new String[] {"1.txt", "2.txt", "3.txt"}) {
            serve("/1.0/pack/" + name, name);
        }
        host.createService();
        // Another DLC runs to completion first, so the plug-in has bound and unbound once before
        // pack's priority is set.
        start("first", config(), false);
        host.waitForStop();

        // -1 is lower than the other files' priority, and tasks run in ascending priority order,
        // so 3.txt must come first while 1.txt and 2.txt keep manifest order.
        dlc.setFileDownloadPriority("pack", "3.txt", -1);
        host.createService();
        start("pack", config(), false);
        DLCHost.waitFor("event_dlc_finished", 2);
        List<String> order = new ArrayList<>();
        for (String message : DLCHost.unityMessages()) {
            if (message.contains("event_dlc_file_ready") && message.endsWith(",pack)")) {
                // In "...(event_dlc_file_ready,3.txt,path,pack)" the second comma-separated field
                // is the file name.
                order.add(message.split(",")[1]);
            }
        }
        assertEquals(Arrays.asList("3.txt", "1.txt", "2.txt"), order);
    }
}
