/*
 * Exposes to the web layer a start/stop switch for a foreground location service, plus checks for
 * background-location and battery-optimisation status and shortcuts to the matching settings
 * screens. start walks a permission chain: foreground location, then at most one
 * background-location request, then startService, which validates the URL and hands it to
 * KuryeTrackerService through intent extras. The service's "kurye_tracker" preferences are the
 * shared state. stop clears them so a system restart of the service finds no URL. isRunning treats
 * a saved URL as "running".
 */
package app.melriza.kurye;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Ön planda konum takibini başlatan/durduran plugin. Konum ve arka plan izin
 * akışını kendisi yönetir.
 */
@CapacitorPlugin(
        name = "KuryeTracker",
        permissions = {
                @Permission(alias = "location", strings = {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}),
                @Permission(alias = "background", strings = {
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION})
        }
)
public class KuryeTrackerPlugin extends Plugin {

    // Flag kept in the separate "kurye_tracker_perm" file, so stop() clearing "kurye_tracker"
    // never resets it and the background prompt is not shown again.
    private static final String ASKED_BG = "asked_background";

    @PluginMethod
    public void start(PluginCall call) {
        // Without foreground location the request goes first; the same call is resumed in
        // afterLocationPermission.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            requestPermissionForAlias("location", call, "afterLocationPermission");
            return;
        }
        askBackgroundThenStart(call);
    }

    @PermissionCallback
    private void afterLocationPermission(PluginCall call) {
        if (getPermissionState("location") == PermissionState.GRANTED) {
            askBackgroundThenStart(call);
        } else {
            // Only a refused foreground permission ends start with an error; a refused background
            // permission does not.
            call.reject("Konum izni verilmedi", "NOT_AUTHORIZED");
        }
    }

    // On API below 29 there is no separate background permission, so the first condition sends
    // those devices straight to startService.
    private void askBackgroundThenStart(PluginCall call) {
        SharedPreferences p = getContext().getSharedPreferences("kurye_tracker_perm", Context.MODE_PRIVATE);
        // Arka plan izni (Android 10+) yalnız bir kez istenir; sonra doğrudan başlatılır.
        if (Build.VERSION.SDK_INT >= 29
                && getPermissionState("background") != PermissionState.GRANTED
                && !p.getBoolean(ASKED_BG, false)) {
            // The flag is written before the dialog opens, so even a dismissed or denied prompt
            // counts as asked and later starts skip straight to startService.
            p.edit().putBoolean(ASKED_BG, true).apply();
            requestPermissionForAlias("background", call, "afterBackgroundPermission");
        } else {
            startService(call);
        }
    }

    // Reached whatever the user chose; the service then runs with whatever access it has.
    @PermissionCallback
    private void afterBackgroundPermission(PluginCall call) {
        // Arka plan izni verilmese de servisi başlat.
        startService(call);
    }

    // Arka plan ("Her zaman izin ver") izni verilmiş mi.
    @PluginMethod
    public void backgroundStatus(PluginCall call) {
        JSObject ret = new JSObject();
        // Before API 29 foreground location also covers background use, so granted is reported as
        // true there.
        boolean granted = Build.VERSION.SDK_INT < 29
                || getPermissionState("background") == PermissionState.GRANTED;
        ret.put("granted", granted);
        call.resolve(ret);
    }

    // Bu uygulamanın sistem ayarları sayfasını aç.
    @PluginMethod
    public void openAppSettings(PluginCall call) {
        try {
            Intent in = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName()));
            // Needed to start an activity from a context that may not be an Activity.
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(in);
            call.resolve();
        } catch (Exception e) {
            call.reject("Ayarlar açılamadı", e);
        }
    }

    private void startService(PluginCall call) {
        // Only URLs beginning with the two listed https prefixes are accepted; a null, http or
        // other-host URL rejects the call before any service starts.
        String url = call.getString("url");
        if (url == null || !(url.startsWith("https://acmelojistik.example/") || url.startsWith("https://www.acmelojistik.example/"))) {
            call.reject("Geçersiz adres");
            return;
        }
        Intent svc = new Intent(getContext(), KuryeTrackerService.class);
        svc.putExtra("url", url);
        // title and text fall back to the defaults when the caller omits them; the service stores
        // them and reuses them for the notification on restart.
        svc.putExtra("title", call.getString("title", "Acme Lojistik konumunuzu paylaşıyor"));
        svc.putExtra("text", call.getString("text", "Teslimat süresince konumunuz işletmenize iletilir."));
        try {
            // Uses startForegroundService where required, so the service must call startForeground
            // soon after it starts; a failure to launch rejects the call instead of throwing into
            // the bridge.
            ContextCompat.startForegroundService(getContext(), svc);
            call.resolve();
        } catch (Exception e) {
            call.reject("Konum servisi başlatılamadı", e);
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Kayıtlı durumu da sıfırla ki servis yeniden başlamasın.
        getContext().getSharedPreferences(KuryeTrackerService.PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        // Order matters: preferences are cleared first, so a sticky restart racing this stop finds
        // no URL and stops itself.
        getContext().stopService(new Intent(getContext(), KuryeTrackerService.class));
        call.resolve();
    }

    // Pil optimizasyonundan muaf mı? (Muaf değilse arka planda güncelleme kesilir.)
    @PluginMethod
    public void batteryStatus(PluginCall call) {
        JSObject ret = new JSObject();
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is reported as exempt rather than failing the call.
        boolean ignoring = pm == null || pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
        ret.put("ignoring", ignoring);
        call.resolve(ret);
    }

    // Pil optimizasyonundan muaf tutma diyaloğunu aç; açılamazsa genel ayar listesine düş.
    @PluginMethod
    public void requestIgnoreBattery(PluginCall call) {
        try {
            // Tries the per-app exemption dialog first; any exception falls through to the general
            // optimisation list, and only a second failure rejects.
            Intent in = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getContext().getPackageName()));
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(in);
            call.resolve();
        } catch (Exception e) {
            try {
                Intent in = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(in);
                call.resolve();
            } catch (Exception e2) {
                call.reject("Pil ayarı açılamadı", e2);
            }
        }
    }

    @PluginMethod
    public void isRunning(PluginCall call) {
        JSObject ret = new JSObject();
        // Reflects the saved URL rather than the live service, so it stays true until stop() or
        // the service's own stopTracking clears the preferences.
        ret.put("running", getContext().getSharedPreferences(KuryeTrackerService.PREFS, Context.MODE_PRIVATE).getString("url", null) != null);
        call.resolve(ret);
    }
}
