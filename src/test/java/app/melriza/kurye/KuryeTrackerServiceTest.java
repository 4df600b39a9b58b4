/*
 * Runs KuryeTrackerService under Robolectric against a TrackingServer built for each test. Host
 * feeds it GPS fixes and elapsed time, and the tests read back the server's stored positions, its
 * log and its per-courier probe counts. Host.fix and Host.later run the main looper and then wait
 * for the service's send queue, so each assertion sees the server's replies already applied.
 * Back-office posts change what the server answers: an open or closed delivery, an ended session,
 * or a state where positions go unsaved. The tests then check how the service throttles, filters,
 * switches its request rates and stops itself.
 */
package app.melriza.kurye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.webkit.CookieManager;

import acme.TrackingServer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class KuryeTrackerServiceTest {
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        server = new TrackingServer();
        // Sets the wall clock from real time, so fixes stamped with Host.now() count as current
        // when the service judges their age.
        Host.setClock();
        // Fine and coarse location are granted up front so the service can register for updates
        // without any dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static KuryeTrackerService start(String title) {
        // create() then startCommand(0, 1) runs onCreate and then onStartCommand with the tracking
        // intent and startId 1, as Android does for a started service.
        return Robolectric.buildService(KuryeTrackerService.class, Host.trackingIntent(title)).create().startCommand(0, 1).get();
    }

    /** Courier ali with an open delivery, logged in, tracking. */
    private static KuryeTrackerService startOnDelivery() throws Exception {
        // The delivery is opened before login and start, so the very first reply already reports
        // active mode.
        Host.post("yonetim", "kurye=ali&islem=teslimat-ac");
        Host.login("ali");
        return start("Teslimat");
    }

    private static String savedUrl() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(KuryeTrackerService.PREFS, Context.MODE_PRIVATE).getString("url", null);
    }

    @Test
    public void runsInForegroundAndRestoresSavedValuesOnStickyRestart() {
        ShadowService first = shadowOf(start("Teslimat 42"));
        Notification n = first.getLastForegroundNotification();
        assertEquals("konum-takibi", n.getChannelId());
        assertEquals("Teslimat 42", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_stat_notify, n.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // A second instance given a null intent is what a sticky restart looks like. It must
        // rebuild its notification from saved values alone.
        KuryeTrackerService restarted = Robolectric.buildService(KuryeTrackerService.class).create().get();
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 1));
        assertEquals("Teslimat 42", shadowOf(restarted).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Host.TRACKING_URL, savedUrl());
    }

    @Test
    public void stopsAtOnceWithoutSavedUrl() {
        KuryeTrackerService service = Robolectric.buildService(KuryeTrackerService.class).create().get();
        // Robolectric clears preferences between tests, so no URL is saved here. With nothing to
        // restore, the service stops itself and never goes foreground.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void sendsFixesWithSessionCookieAndKeepsRenewedCookie() throws Exception {
        KuryeTrackerService service = startOnDelivery();
        String loginCookie = CookieManager.getInstance().getCookie(Host.TRACKING_URL);
        // Accuracy is sent rounded to whole metres: 12.6 becomes 13 and 4.2 becomes 4. Coordinates
        // go with six decimals.
        Host.fix(service, 41.0082, 28.9784, 12.6f);
        // A 6 s gap clears the active-mode throttle, so both fixes are sent.
        Host.later(service, 6000);
        Host.fix(service, 41.0100, 28.9800, 4.2f);

        assertEquals(List.of("ali 41.008200 28.978400 13", "ali 41.010000 28.980000 4"), server.positions);
        assertTrue(server.log.get(server.log.size() - 1).endsWith("(AcmeLojistikApp/1.0.10 (konum servisi))"));
        String cookie = CookieManager.getInstance().getCookie(Host.TRACKING_URL);
        assertTrue(cookie.startsWith("oturum="));
        // The cookie the server hands back on a send must be written back to the WebView's
        // CookieManager, replacing the login cookie.
        assertNotEquals(loginCookie, cookie);
    }

    @Test
    public void throttlesByModeAndDropsPoorFixesOnlyWhenActive() throws Exception {
        KuryeTrackerService service = startOnDelivery();
        // Active throttle in numbers: sends go out at 0 s and at 13.5 s. The fixes at 4.5 s and 9
        // s are refused, and because the 9 s one was dropped rather than sent, 13.5 s is still
        // measured from the 0 s send.
        Host.fix(service, 41.00, 29.00, 10f);
        Host.later(service, 4500);
        Host.fix(service, 41.01, 29.00, 10f);   // 4.5 s after the last send: too soon
        Host.later(service, 4500);
        Host.fix(service, 41.02, 29.00, 2000f); // poor, active mode: dropped
        Host.later(service, 4500);
        Host.fix(service, 41.03, 29.00, 1500f); // the poor fix did not reset the throttle
        assertEquals(List.of("ali 41.000000 29.000000 10", "ali 41.030000 29.000000 1500"), server.positions);

        // The next fix comes 6 s after the 13.5 s send, so it goes out, and its reply reports the
        // delivery closed.
        Host.post("yonetim", "kurye=ali&islem=teslimat-kapat");
        Host.later(service, 6000);
        Host.fix(service, 41.04, 29.00, 10f);   // answered "active":false: idle from here
        Host.later(service, 15000);
        Host.fix(service, 41.05, 29.00, 2000f); // poor, idle mode: sent as a probe
        Host.later(service, 13000);
        Host.fix(service, 41.06, 29.00, 10f);   // 13 s after: too soon when idle
        // The poor fix sent in idle mode is counted as a probe, not a stored position, so
        // positions stay at three.
        assertEquals(3, server.positions.size());
        assertEquals(Integer.valueOf(1), server.probes.get("ali"));
    }

    @Test
    public void heartbeatSendsFreshLastKnownFixElseProbes() throws Exception {
        KuryeTrackerService service = startOnDelivery();
        long now = Host.now();
        // A last-known fix stamped now counts as fresh, so the 10 s heartbeat sends it as a
        // position.
        shadowOf(Host.locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, Host.location(40.99, 29.02, 8f, now));
        Host.later(service, 10000);
        assertEquals(List.of("ali 40.990000 29.020000 8"), server.positions);

        // Stamped 180000 ms (three minutes) earlier, the same fix is too old. The heartbeat sends
        // a probe instead of a position.
        shadowOf(Host.locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, Host.location(40.99, 29.02, 8f, now - 180000));
        Host.later(service, 10000);
        assertEquals(1, server.positions.size());
        assertEquals(Integer.valueOf(1), server.probes.get("ali"));
        // Repeated heartbeats must not pile up GPS registrations: exactly one request remains.
        assertEquals(1, shadowOf(Host.locations()).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void serverModeSwitchesListeningRates() throws Exception {
        // The network provider is enabled so the service also registers a network request for
        // assertRates to read.
        shadowOf(Host.locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Host.login("ali");
        KuryeTrackerService service = start("Teslimat");
        Host.fix(service, 41.00, 29.00, 10f); // no open delivery: "active":false
        // Idle rates: GPS every 12 s and network every 15 s, both with no distance minimum.
        assertRates(12000, 0, 15000, 0);

        Host.post("yonetim", "kurye=ali&islem=teslimat-ac");
        // A 16 s wait clears the idle throttle, so this fix is sent. Its active reply switches the
        // rates to 4 s/5 m for GPS and 10 s/10 m for network.
        Host.later(service, 16000);
        Host.fix(service, 41.01, 29.00, 10f);
        assertRates(4000, 5, 10000, 10);
    }

    @Test
    public void replyArrivingAfterDestroyRestartsNothing() throws Exception {
        KuryeTrackerService service = startOnDelivery();
        Host.post("yonetim", "kurye=ali&islem=teslimat-kapat");
        ExecutorService io = Host.io(service);
        CountDownLatch held = new CountDownLatch(1);
        // A task blocked on the latch is put in the send queue before the fix arrives, so the
        // fix's send has to wait.
        io.execute(() -> { try { held.await(); } catch (InterruptedException ignored) { } });
        shadowOf(Host.locations()).simulateLocation(Host.location(41.00, 29.00, 10f, Host.now()));
        shadowOf(Looper.getMainLooper()).idle(); // the fix's send waits in the queue
        // Destroying while the send waits means its reply lands after onDestroy. awaitTermination
        // returning true shows the queue was shut down, yet the waiting send still reached the
        // server.
        service.onDestroy();
        held.countDown();
        assertTrue(io.awaitTermination(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // its "active":false reply, then heartbeat time
        assertEquals(1, server.positions.size());
        // The late inactive reply and 30 s of heartbeat time must not re-register location
        // updates: no GPS request remains.
        assertTrue(shadowOf(Host.locations()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    /**
     * Reads the first request for each provider; the get(0) fails if the service registered
     * nothing for that provider.
     */
    private static void assertRates(long gpsMs, float gpsM, long netMs, float netM) {
        LocationRequest gps = shadowOf(Host.locations()).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
        LocationRequest net = shadowOf(Host.locations()).getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0);
        assertEquals(gpsMs, gps.getIntervalMillis());
        assertEquals(gpsM, gps.getMinUpdateDistanceMeters(), 0f);
        assertEquals(netMs, net.getIntervalMillis());
        assertEquals(netM, net.getMinUpdateDistanceMeters(), 0f);
    }

    @Test
    public void threeUnauthorizedRepliesInARowEndTracking() throws Exception {
        KuryeTrackerService service = startOnDelivery();
        // Ending the session makes the server answer unauthorized. The two fixes 6 s apart below
        // get two such replies.
        Host.post("yonetim", "kurye=ali&islem=oturum-kapat");
        for (int i = 0; i < 2; i++) { Host.fix(service, 41 + i * 0.01, 29.00, 10f); Host.later(service, 6000); }
        Host.login("ali");
        Host.fix(service, 41.02, 29.00, 10f); // a 200 between them resets the count
        Host.post("yonetim", "kurye=ali&islem=oturum-kapat");
        // Two more unauthorized replies after the reset leave the count at two, so the service
        // keeps running.
        for (int i = 3; i < 5; i++) { Host.later(service, 6000); Host.fix(service, 41 + i * 0.01, 29.00, 10f); }
        assertFalse(shadowOf(service).isStoppedBySelf());

        Host.later(service, 6000);
        Host.fix(service, 41.05, 29.00, 10f);
        // The third reply in a row stops the service, takes it out of the foreground, and clears
        // the saved URL, so a sticky restart would find nothing to restore.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(savedUrl());
    }

    @Test
    public void sixUnsavedPositionsInARowEndTracking() throws Exception {
        KuryeTrackerService service = startOnDelivery();
        Host.post("yonetim", "kurye=ali&islem=vardiya-kapat");
        // In this state the server answers the sends but stores no position, so five fixes 6 s
        // apart give five unsaved replies.
        for (int i = 0; i < 5; i++) { Host.fix(service, 41 + i * 0.01, 29.00, 10f); Host.later(service, 6000); }
        Host.post("yonetim", "kurye=ali&islem=vardiya-ac");
        Host.fix(service, 41.05, 29.00, 10f); // a stored position resets the count
        Host.post("yonetim", "kurye=ali&islem=vardiya-kapat");
        // Five more unsaved replies after the reset, one short of six.
        for (int i = 6; i < 11; i++) { Host.later(service, 6000); Host.fix(service, 41 + i * 0.01, 29.00, 10f); }
        assertFalse(shadowOf(service).isStoppedBySelf());

        Host.later(service, 6000);
        Host.fix(service, 41.11, 29.00, 10f);
        // The sixth in a row stops the service and clears the saved URL.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(savedUrl());
    }
}
