package com.lantatra.dlc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.lantatra.dlc.service.DownloaderService;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the hosts' parts for the DLC plug-in: Android's for DownloaderService (Robolectric records
 * startService and bindService but runs no service) and the DLC content server's.
 */
public class DLCHost {
    /**
     * Every Robolectric test gets a fresh application, so the recorded starts, bindings and log
     * entries begin empty in each test.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /** What the content server serves, by path ("/1.0/pack/manifest.json"). */
    public final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /** The paths asked for, in order. */
    public final List<String> requested = new CopyOnWriteArrayList<>();
    /**
     * This is null until createService runs; deliverStart and waitForStop both need it.
     */
    public ServiceController<DownloaderService> service;
    private HttpServer server;
    private int startId;

    /** Starts the content server on 127.0.0.1 and returns its base URL. */
    public String startServer() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default. The
        // returned URL reads back the port that was actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths are recorded before the lookup, so requests that get a 404 are listed too.
            requested.add(path);
            byte[] body = served.get(path);
            // A length of -1 sends no body, so an unknown path gets a bare 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // This ends the exchange on the 404 path as well, where no response stream was opened.
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stopServer() {
        server.stop(0);
    }

    /** Creates the service and hands its binder to the next bindService, as Android would. */
    public void createService() {
        service = Robolectric.buildService(DownloaderService.class).create();
        // Robolectric connects the plug-in's later bindService to this binder, so this must run
        // before the plug-in binds.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloaderService.class), service.get().onBind(null));
    }

    /** Delivers the intent of the plug-in's last startService to the service, once. */
    public void deliverStart() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Any other pending start intents are dropped, so each call answers exactly one
        // startService.
        shadowOf(app).clearStartedServices();
        // Start ids rise from 1 with each delivery, as Android's do.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** The messages that the game objects received, as "object.method(message)". */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    public static String waitFor(String text) {
        return waitFor(text, 1);
    }

    /** Idles the main looper while the download threads work, until the count-th message with text. */
    public static String waitFor(String text, int count) {
        List<String> found = new ArrayList<>();
        idleUntil(text, () -> {
            // Each poll rebuilds the list from the whole log, so it is cleared first.
            found.clear();
            for (String message : unityMessages()) {
                if (message.contains(text)) {
                    found.add(message);
                }
            }
            return found.size() >= count;
        });
        // Count is 1-based and must be at least 1.
        return found.get(count - 1);
    }

    /** Waits for the service to stop itself and for its DLC_STOP to make the plug-in unbind. */
    public void waitForStop() {
        idleUntil("the service to stop", () -> shadowOf(service.get()).isStoppedBySelf()
                && !shadowOf(app).getUnboundServiceConnections().isEmpty());
    }

    public static void idleUntil(String what, BooleanSupplier done) {
        // This gives up after 30 seconds.
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            // Idling first runs the work that other threads posted to the main thread before the
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                // The short sleep gives the download and server threads time between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("timed out waiting for " + what + "; the game objects got " + unityMessages());
    }
}
