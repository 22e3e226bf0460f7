/*
 * Gives each test a fresh device: before() starts an HTTP server on a free loopback port and puts
 * MainActivity's public statics back to the values first seen, and after() ends the activity, its
 * tick-sound thread and the server. start() calls device() to set preferences, tick sound,
 * location permission and a last known location, then builds the activity against this server.
 * Tests fill pages with the answers beforehand and read requests afterwards to see what the app
 * fetched.
 */
package com.dranoro.clocklike.trial;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The tests' device and network: a local HTTP server that answers from {@link #pages}, the
 * tick sound, a location, settings, and MainActivity's static state as at a fresh start.
 */
final class Host extends ExternalResource {
    /**
     * Keyed by path only, so the query string does not change which body is sent.
     */
    static final Map<String, String> pages = new HashMap<>();
    /**
     * Synchronized because the server's thread adds to it while the test thread reads it.
     */
    static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private static HttpServer server;
    /**
     * Captured once, at the first before() in the JVM, and reused by every later test.
     */
    private static Map<Field, Object> firstStatics;
    static ActivityController<MainActivity> controller;

    /** Starts the server, and puts MainActivity's static fields back to their first values. */
    @Override
    protected void before() throws Exception {
        pages.clear();
        requests.clear();
        // Port 0 lets the system choose a free port; url() reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestURI().toString());
            String body = pages.get(path);
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A missing path gets 404 with no body; -1 tells the server no body follows, since a
            // length of 0 would mean a chunked body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        if (firstStatics == null) {
            firstStatics = new HashMap<>();
            for (Field field : MainActivity.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && Modifier.isPublic(field.getModifiers())) {
                    // Static fields, so get(null) reads them; only public statics are saved and
                    // later restored.
                    firstStatics.put(field, field.get(null));
                }
            }
        }
        // Lists get a fresh instance each time because the captured one may have been filled by an
        // earlier test; every other value is put back as captured.
        for (Map.Entry<Field, Object> entry : firstStatics.entrySet()) {
            // the lists start empty
            entry.getKey().set(null, entry.getValue() instanceof List ? new ArrayList<>() : entry.getValue());
        }
        // Another class's static, so it is set here: 1 is the value MainActivity's tick waits for
        // before showing the next article.
        MarqueeView.ThreadEnd = 1;
    }

    @Override
    protected void after() {
        try {
            stop();
        } catch (Exception e) {
            // after() cannot throw checked exceptions, so a failure is rethrown as an
            // AssertionError.
            throw new AssertionError(e);
        }
    }

    /** Ends the activity and its threads, then the server. */
    static void stop() throws Exception {
        if (controller != null) {
            // Read before the lifecycle runs, because the field can be cleared once the thread
            // ends.
            Thread secondHand = MainActivity.PublicTemp_SecondHandClass_Thread;
            // In this order onStop asks the thread to Unload and onDestroy cancels the tick, alarm
            // and lock.
            controller.pause().stop().destroy();
            if (secondHand != null) {
                // Waits at most 2 s, so a thread that does not end cannot hang the run.
                secondHand.join(2000);
            }
            controller = null;
        }
        // 0 stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    static String url(String path) {
        // Usable only after before() has started the server.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** MainActivity started on the device below, its settings pointed at this server. */
    static MainActivity start(String rssList) {
        // The weather base points at this server's "/data/2.5/" path; the location is 35.5,
        // 139.25.
        device(url("/data/2.5/"), rssList, 35.5, 139.25);
        // setup() runs create, start and resume, so the first tick is already posted when this
        // returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** The device's part: settings as the app keeps them, the tick sound, a location and leave to read it. */
    static void device(String weatherURL, String rssList, double latitude, double longitude) {
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes at once, so onCreate's Settings_Load reads these values.
        app.getSharedPreferences("ClockLike", Context.MODE_PRIVATE).edit()
                .putString("RSSList", rssList)
                .putString("WeatherURL", weatherURL)
                .putString("WeatherKey", "KEY")
                .commit();
        // Registers the tick sound's resource URI with a 30 ms length and no preparation delay, so
        // the shadow player can load and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.second_hand),
                new ShadowMediaPlayer.MediaInfo(30, 0));
        // Granted so Weather_Download's permission check passes and it reads the location below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Set on the network provider, which Weather_Download asks before GPS.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    /** Runs the main looper in short steps, background tasks running meanwhile, until done. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms real sleep plus 100 ms of looper time, about 5 s of real
        // time, so background threads and posted work both move forward.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
