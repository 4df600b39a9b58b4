/*
 * Plays Android's and the web page's part for the tests and the start example: launches
 * MainActivity under Robolectric with a WebView provider in place, and sends KuryeTracker calls
 * into Capacitor's bridge as the page's JavaScript does.
 */
package app.melriza.kurye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class Host {
    static final String SITE = "https://acmelojistik.example/";
    static final String TRACKING_URL = SITE + "api/konum";
    private static int callbackId;

    /** Robolectric has no WebView provider; this stands in for its service worker controller. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    static MainActivity launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.39";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts a KuryeTracker call as the page does and returns the reply the bridge hands back. */
    static String call(MainActivity activity, String method, String options) {
        WebView webView = activity.getBridge().getWebView();
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + (++callbackId) + "\",\"pluginId\":\"KuryeTracker\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        settle(activity);
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Answers the pending permission dialog as the user would; Android hands the result back. */
    static PermissionsRequest answerPermission(MainActivity activity, boolean grant) {
        PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[r.requestedPermissions.length];
        if (grant) shadowOf(activity.getApplication()).grantPermissions(r.requestedPermissions);
        else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, r.requestCode), ClassParameter.from(Intent.class, data));
        settle(activity);
        return r;
    }

    /** Waits for the bridge's plugin thread, then runs what it posted to the main looper. */
    static void settle(MainActivity activity) {
        CountDownLatch done = new CountDownLatch(1);
        activity.getBridge().execute(done::countDown);
        try {
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's login and the back office's calls to the stand-in server; returns the cookie. */
    static String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SITE + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) { os.write(form.getBytes(StandardCharsets.UTF_8)); }
        if (c.getResponseCode() != 200) throw new IllegalStateException(path + ": " + c.getResponseCode());
        return c.getHeaderField("Set-Cookie");
    }

    /** Logs the courier in as the page does; the WebView then holds the session cookie. */
    static void login(String courier) throws Exception {
        CookieManager.getInstance().setCookie(TRACKING_URL, post("giris", "kurye=" + courier));
    }

    /** Sets the device's wall clock, which the app's code reads from Robolectric. */
    static void setClock() {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
    }

    /** The device's wall clock, as the app's code reads it. */
    static long now() {
        return ShadowSystem.currentTimeMillis();
    }

    static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    static Location location(double lat, double lng, float accuracy, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setTime(time);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** A GPS fix now, delivered as the device does, and the service's sends finished. */
    static void fix(KuryeTrackerService service, double lat, double lng, float accuracy) {
        shadowOf(locations()).simulateLocation(location(lat, lng, accuracy, now()));
        drain(service);
    }

    /** Time passes on the main looper (the heartbeat's), then the service's sends finish. */
    static void later(KuryeTrackerService service, long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        drain(service);
    }

    /** Runs the main looper, waits for the service's send queue, then runs what the sends posted. */
    static void drain(KuryeTrackerService service) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            io(service).submit(() -> { }).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The service's send queue. */
    static ExecutorService io(KuryeTrackerService service) throws Exception {
        Field io = KuryeTrackerService.class.getDeclaredField("io");
        io.setAccessible(true);
        return (ExecutorService) io.get(service);
    }

    static Intent trackingIntent(String title) {
        return new Intent(RuntimeEnvironment.getApplication(), KuryeTrackerService.class)
                .putExtra("url", TRACKING_URL).putExtra("title", title).putExtra("text", "Teslimat");
    }
}
