/*
 * The start (README): Android's, the device's and the page's part under Robolectric, against the
 * stand-in tracking server of stubs/. Not part of the default test run.
 */
package app.melriza.kurye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.webkit.CookieManager;
import android.webkit.WebView;

import acme.TrackingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * Walks one session end to end and prints each step with the time since start. It asserts nothing,
 * so it fails only if a step throws.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowServiceWorkerController.class)
public class StartExample {
    private TrackingServer server;
    /**
     * Index of the first server log line not yet printed; served() advances it.
     */
    private int seen;

    /**
     * Wall-clock time at the start of the tour, which say() measures from.
     */
    private long t0;

    private void say(String s) {
        // Prints elapsed seconds with one decimal in a field five wide, so 6000 ms prints as "[
        // 6.0 s]".
        System.out.printf("[%5.1f s] %s%n", (Host.now() - t0) / 1000.0, s);
    }

    /** Prints what the stand-in server answered since the last look. */
    private void served() {
        while (seen < server.log.size()) System.out.println("            server: " + server.log.get(seen++));
    }

    /** Every provider's last-known fix, as the device holds it. */
    private static void lastKnown(long time) {
        // The same fix goes to the GPS, network and passive providers, so it is found whichever of
        // them is read.
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            shadowOf(Host.locations()).setLastKnownLocation(p, Host.location(41.0130, 28.9830, 9f, time));
        }
    }

    private static String rates() {
        StringBuilder b = new StringBuilder();
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Every registered request is listed, so a duplicate registration would show up twice.
            for (LocationRequest r : shadowOf(Host.locations()).getLocationRequests(p)) {
                b.append(p).append(' ').append(r.getIntervalMillis()).append(" ms/").append(r.getMinUpdateDistanceMeters()).append(" m  ");
            }
        }
        return b.toString();
    }

    @Test
    public void run() throws Exception {
        server = new TrackingServer();
        try {
            tour();
        } finally {
            // Stopped in finally so the server is shut down even when a step throws.
            server.stop();
        }
    }

    private void tour() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The clock is set before t0 is read, so printed times start at zero.
        Host.setClock();
        t0 = Host.now();
        // With the network provider enabled, the service registers network requests too, and
        // rates() shows both.
        shadowOf(Host.locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MainActivity activity = Host.launch();
        WebView webView = activity.getBridge().getWebView();
        say("WebView loads " + shadowOf(webView).getLastLoadedUrl());
        say("User-Agent: " + webView.getSettings().getUserAgentString());
        for (String m : new String[]{"isRunning", "backgroundStatus", "batteryStatus"}) {
            say(m + " -> " + Host.call(activity, m, "{}"));
        }
        for (String m : new String[]{"openAppSettings", "requestIgnoreBattery"}) {
            say(m + " -> " + Host.call(activity, m, "{}"));
            // Each call leaves the settings screen it asked for as the next started activity.
            Intent opened = shadowOf(app).getNextStartedActivity();
            say("  Android asked to open " + opened.getAction() + " " + opened.getDataString());
        }

        // The delivery is opened before login and start, so the first fix is answered in active
        // mode.
        Host.post("yonetim", "kurye=ali&islem=teslimat-ac");
        Host.login("ali");
        say("page logged in; WebView cookie " + CookieManager.getInstance().getCookie(Host.TRACKING_URL));
        String start = "{\"url\":\"" + Host.TRACKING_URL + "\",\"title\":\"Teslimat #42\"}";
        Host.call(activity, "start", start);
        say("start: Android asks for location");
        say("  user grants location: " + String.join(",", Host.answerPermission(activity, true).requestedPermissions));
        // Background location is refused, yet start still replies success, as the plugin test also
        // expects.
        say("  user keeps background off: " + String.join(",", Host.answerPermission(activity, false).requestedPermissions));
        say("  reply " + shadowOf(webView).getLastEvaluatedJavascript());
        Intent started = shadowOf(app).getNextStartedService();
        say("  Android asked to start " + started.getComponent().getShortClassName() + " url=" + started.getStringExtra("url")
                + " title=" + started.getStringExtra("title") + " text=" + started.getStringExtra("text"));
        // A URL on another host is refused, and nothing is started.
        say("start, another host -> " + Host.call(activity, "start", "{\"url\":\"https://example.com/api/konum\"}"));
        // The service is built from the very intent the plugin asked Android to start, with
        // startId 1.
        ServiceController<KuryeTrackerService> controller = Robolectric.buildService(KuryeTrackerService.class, started).create().startCommand(0, 1);
        KuryeTrackerService service = controller.get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        say("foreground notification #" + shadowOf(service).getLastForegroundNotificationId() + ": channel=" + n.getChannelId()
                + " title=" + n.extras.getString(Notification.EXTRA_TITLE) + " icon is R.drawable.ic_stat_notify: "
                + (n.getSmallIcon().getResId() == R.drawable.ic_stat_notify) + " tap opens "
                + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName());
        say("listening: " + rates());

        say("GPS fix 41.0082,28.9784 ±12.6 m");
        Host.fix(service, 41.0082, 28.9784, 12.6f);
        // The 6 s gap clears the active throttle, so both fixes are sent.
        Host.later(service, 6000);
        say("6 s later, GPS fix 41.0100,28.9800 ±4.2 m");
        Host.fix(service, 41.0100, 28.9800, 4.2f);
        served();
        say("stored: " + server.positions + "; WebView cookie now " + CookieManager.getInstance().getCookie(Host.TRACKING_URL));
        // 4.5 s after the last send is too soon. The poor fix 9 s after that send is dropped
        // because the mode is active.
        Host.later(service, 4500);
        say("4.5 s later, a fix (too soon), 4.5 s later a fix ±2000 m (poor, active mode)");
        Host.fix(service, 41.0110, 28.9810, 5f);
        Host.later(service, 4500);
        Host.fix(service, 41.0120, 28.9820, 2000f);
        served();
        say("  neither sent; positions stored: " + server.positions.size());

        say("fixes go quiet; the device holds a fresh last-known fix; heartbeat:");
        // No fixes arrive now, so the 10 s heartbeat falls back on the last-known fix.
        lastKnown(Host.now());
        Host.later(service, 10000);
        served();
        say("the last-known fix is 3 min old; heartbeat:");
        // 180000 ms makes the fix three minutes old, too stale to send, so the heartbeat probes.
        lastKnown(Host.now() - 180000);
        Host.later(service, 10000);
        served();

        say("back office closes the delivery; 10 s later the heartbeat's probe:");
        // The next heartbeat's probe gets the inactive reply and switches the request rates to
        // idle.
        Host.post("yonetim", "kurye=ali&islem=teslimat-kapat");
        Host.later(service, 10000);
        served();
        say("idle listening: " + rates());
        Host.later(service, 10000);
        say("10 s later nothing is sent; 20 s after the switch the heartbeat probes:");
        served();
        // 20 s after the switch, the idle heartbeat probes again.
        Host.later(service, 10000);
        served();
        say("back office opens a delivery; a fix 3 s after the probe (too soon when idle), one 16 s after:");
        Host.post("yonetim", "kurye=ali&islem=teslimat-ac");
        Host.later(service, 3000);
        // 3 s after the probe is under the idle throttle. The fix 16 s after clears it, and its
        // active reply brings back the active rates.
        Host.fix(service, 41.0150, 28.9850, 6f);
        served();
        Host.later(service, 13000);
        Host.fix(service, 41.0160, 28.9860, 6f);
        served();
        say("active listening: " + rates());

        // A second instance started with a null intent and startId 2, as on a sticky restart. It
        // rebuilds its notification from the saved title and text, and the saved URL is printed
        // with them.
        ServiceController<KuryeTrackerService> again = Robolectric.buildService(KuryeTrackerService.class).create();
        int sticky = again.get().onStartCommand(null, 0, 2);
        Notification restored = shadowOf(again.get()).getLastForegroundNotification();
        say("sticky restart without intent returns " + sticky + " (START_STICKY), restored: title="
                + restored.extras.getString(Notification.EXTRA_TITLE) + " text=" + restored.extras.getString(Notification.EXTRA_TEXT)
                + " url=" + app.getSharedPreferences(KuryeTrackerService.PREFS, 0).getString("url", null));
        again.destroy();

        say("the session ends at the server; three fixes 6 s apart:");
        Host.post("yonetim", "kurye=ali&islem=oturum-kapat");
        // Three unauthorized replies in a row stop the service and clear the saved URL, so
        // isRunning then reports false.
        for (int i = 0; i < 3; i++) {
            Host.later(service, 6000);
            Host.fix(service, 41.02 + i * 0.001, 28.99, 6f);
        }
        served();
        say("service stopped itself: " + shadowOf(service).isStoppedBySelf() + ", foreground stopped: "
                + shadowOf(service).isForegroundStopped() + "; isRunning -> " + Host.call(activity, "isRunning", "{}"));
        // Runs onDestroy on the instance that stopped itself, as Android would.
        controller.destroy();

        Host.login("ali");
        say("logged in again; start -> " + Host.call(activity, "start", start));
        // The new instance is built from the next started intent, with startId 3.
        controller = Robolectric.buildService(KuryeTrackerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 3);
        say("isRunning -> " + Host.call(activity, "isRunning", "{}"));
        say("stop -> " + Host.call(activity, "stop", "{}"));
        Intent stopped = shadowOf(app).getNextStoppedService();
        say("  Android asked to stop " + stopped.getComponent().getShortClassName() + "; onDestroy");
        // onDestroy after stop runs here; the printed count shows any location listeners still
        // registered.
        controller.destroy();
        say("  location listeners left: " + shadowOf(Host.locations()).getLocationUpdateListeners().size());
        say("isRunning -> " + Host.call(activity, "isRunning", "{}"));
        // After stop, isRunning reports false, and a fresh instance with nothing to restore prints
        // START_NOT_STICKY's value.
        KuryeTrackerService empty = Robolectric.buildService(KuryeTrackerService.class).create().get();
        say("a start command with no saved URL returns " + empty.onStartCommand(null, 0, 4) + ", stopped: " + shadowOf(empty).isStoppedBySelf());
    }
}
