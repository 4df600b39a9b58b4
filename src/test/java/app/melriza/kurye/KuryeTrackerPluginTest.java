/*
 * Drives the KuryeTracker plugin through the same JSON messages the page posts to Capacitor's
 * bridge. It checks three things: the replies the bridge evaluates back into the WebView, the
 * permission dialogs, and the service and settings intents Android is asked to start. JUnit builds
 * a new instance for each test, so each test gets a freshly launched MainActivity. Dialog answers
 * go through Host so that Android's result reaches the plugin. Tests that need permissions already
 * held grant them on the shadow application instead.
 */
package app.melriza.kurye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/**
 * The ServiceWorkerController shadow is needed because launching MainActivity sets up a WebView,
 * and Robolectric has no WebView provider to supply that controller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowServiceWorkerController.class)
public class KuryeTrackerPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built anew for every test method, because JUnit creates one test instance per method.
     */
    private final MainActivity activity = Host.launch();

    private PermissionsRequest answer(boolean grant) {
        return Host.answerPermission(activity, grant);
    }

    /**
     * Options carrying only the address, so the plugin must fill in its default notification
     * title; the first start test checks that default.
     */
    private static final String START = "{\"url\":\"" + Host.TRACKING_URL + "\"}";

    @Test
    public void opensTheFirmsSiteWithTheAppsUserAgent() {
        WebView webView = activity.getBridge().getWebView();
        assertEquals(Host.SITE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" AcmeLojistikApp/1.0.10"));
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
        assertNotNull(activity.getBridge().getPlugin("KuryeTracker"));
    }

    @Test
    public void startAsksLocationThenBackgroundOnceAndStartsTheService() {
        Host.call(activity, "start", START);
        // The first dialog is the foreground location one, and granting it is what lets the plugin
        // go on to ask for background location.
        PermissionsRequest location = answer(true);
        assertTrue(Arrays.asList(location.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Refusing background location does not fail start: the reply checked below is still
        // success, and the service is started anyway.
        PermissionsRequest background = answer(false);
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, background.requestedPermissions[0]);
        assertTrue(shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript().contains("\"methodName\":\"start\",\"success\":true"));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(KuryeTrackerService.class.getName(), service.getComponent().getClassName());
        assertEquals(Host.TRACKING_URL, service.getStringExtra("url"));
        assertEquals("Acme Lojistik konumunuzu paylaşıyor", service.getStringExtra("title"));

        // A second start must not raise another dialog, since the last request is still the same
        // background one. Background is therefore asked only once, and the given title replaces
        // the default.
        assertTrue(Host.call(activity, "start", "{\"url\":\"" + Host.TRACKING_URL + "\",\"title\":\"Teslimat\"}").contains("\"success\":true"));
        assertSame(background, shadowOf(activity).getLastRequestedPermission());
        assertEquals("Teslimat", shadowOf(app).getNextStartedService().getStringExtra("title"));
    }

    @Test
    public void startRejectsRefusedLocationAndForeignAddresses() {
        Host.call(activity, "start", START);
        // Refusing the location dialog ends the call with a NOT_AUTHORIZED error instead of
        // starting the service.
        answer(false);
        String refused = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        assertTrue(refused.contains("\"message\":\"Konum izni verilmedi\""));
        assertTrue(refused.contains("\"code\":\"NOT_AUTHORIZED\""));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // This host only begins with the site's host name, and the plugin must still reject it.
        // With every permission already held, no dialog can account for the service not being
        // started.
        assertTrue(Host.call(activity, "start", "{\"url\":\"https://acmelojistik.example.com/api\"}").contains("Geçersiz adres"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void isRunningFollowsTheSavedUrlAndStopClearsIt() {
        assertTrue(Host.call(activity, "isRunning", "{}").contains("{\"running\":false}"));
        // commit() writes synchronously, so the next isRunning call already sees the saved URL
        // that running is judged from.
        app.getSharedPreferences(KuryeTrackerService.PREFS, Context.MODE_PRIVATE).edit().putString("url", Host.TRACKING_URL).commit();
        assertTrue(Host.call(activity, "isRunning", "{}").contains("{\"running\":true}"));

        // stop asks Android to stop the service, and isRunning turns false right after without the
        // service's onDestroy having run.
        Host.call(activity, "stop", "{}");
        assertEquals(KuryeTrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(Host.call(activity, "isRunning", "{}").contains("{\"running\":false}"));
    }

    @Test
    public void reportsBackgroundPermissionAndBatteryExemption() {
        assertTrue(Host.call(activity, "backgroundStatus", "{}").contains("{\"granted\":false}"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertTrue(Host.call(activity, "backgroundStatus", "{}").contains("{\"granted\":true}"));

        assertTrue(Host.call(activity, "batteryStatus", "{}").contains("{\"ignoring\":false}"));
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // The exemption flag set on the shadow PowerManager is what batteryStatus reports back as
        // ignoring.
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(Host.call(activity, "batteryStatus", "{}").contains("{\"ignoring\":true}"));
    }

    @Test
    public void opensTheAppsSettingsAndTheBatteryExemptionDialog() {
        Host.call(activity, "openAppSettings", "{}");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:app.melriza.kurye", settings.getDataString());

        Host.call(activity, "requestIgnoreBattery", "{}");
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, dialog.getAction());
        assertEquals("package:app.melriza.kurye", dialog.getDataString());
    }

    @Test
    public void requestIgnoreBatteryFallsBackToTheGeneralList() {
        // With checkActivities on, Robolectric throws for any started intent that no activity
        // resolves. The direct exemption dialog therefore fails, and only the general list
        // registered below can open.
        shadowOf(app).checkActivities(true);
        ResolveInfo list = new ResolveInfo();
        list.activityInfo = new android.content.pm.ActivityInfo();
        list.activityInfo.packageName = "com.android.settings";
        list.activityInfo.name = "BatteryOptimizationList";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), list);

        assertTrue(Host.call(activity, "requestIgnoreBattery", "{}").contains("\"success\":true"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
