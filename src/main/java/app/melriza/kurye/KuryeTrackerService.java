/*
 * Runs as a foreground location service that posts coordinates to the saved URL using the
 * WebView's session cookies. onStartCommand saves or restores url/title/text in the
 * "kurye_tracker" preferences, posts the notification, registers for location updates and starts a
 * repeating heartbeat. Both onLocationChanged and beat run on the main looper and share lastSent,
 * which throttles sending. They feed dispatch, which queues send on a single-thread executor.
 * Server replies can switch active/idle mode, whose rates apply to listening, sending and
 * heartbeat. Replies can also stop tracking after repeated 401s or unsaved positions.
 */
package app.melriza.kurye;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Ön planda (foreground) çalışır ve konumu doğrudan API'ye gönderir.
 * Gönderim WebView oturum çerezleriyle yapılır (CookieManager üzerinden).
 */
public class KuryeTrackerService extends Service implements LocationListener {

    private static final String CHANNEL = "konum-takibi";
    /**
     * Fixed id, so every startForeground call replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 7301;

    // Konum güncellemelerinden gönderim için en kısa aralık.
    private static final long ACTIVE_SEND_MS = 5000L;    // aktif mod
    /**
     * Example: in idle mode with lastSent=1000, a fix at now=12000 is dropped (11000 < 15000); one
     * at 16000 is sent.
     */
    private static final long IDLE_SEND_MS = 15000L;     // pasif mod

    private LocationManager locationManager;
    private boolean listening = false;
    /**
     * Wall-clock time of the last queued send or probe; shared by onLocationChanged, beat and
     * dispatch.
     */
    private long lastSent = 0;
    private PowerManager.WakeLock wakeLock;

    /**
     * Accuracy in metres; a fix reporting 2000 m counts as poor, one reporting 1500 m does not.
     */
    private static final float MAX_ACCURACY_M = 1500f;
    // Son konum bu süreden yeniyse nabızda doğrudan gönderilir.
    private static final long FRESH_FIX_MS = 120 * 1000L;

    // Sunucu konumu üst üste bu kadar kez kaydetmezse kendini durdur.
    private static final int MAX_NOT_UPDATED = 6;
    /**
     * Counter for consecutive 200 replies containing "updated":0; changed on the io thread.
     */
    private int notUpdated = 0;
    // 401 (oturum gitti) — üç kez üst üste oluşursa durdur.
    private static final int MAX_UNAUTHORIZED = 3;
    /**
     * Reset only by a 200 reply; other status codes and network errors leave it unchanged.
     */
    private int unauthorized = 0;

    /**
     * Single thread, so sends run one at a time in the order dispatch queued them.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Used to bring results from the io thread back to the main thread, where mode and tracking
     * state are changed.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    static final String PREFS = "kurye_tracker";

    // Sunucunun bildirdiği mod: pasif modda konum daha seyrek ve gevşek alınır.
    private boolean activeMode = true;

    // Nabız: belirli aralıklarla konum ya da "çalışıyor" işareti gönderir.
    private static final long HEARTBEAT_ACTIVE_MS = 10000L;
    private static final long HEARTBEAT_IDLE_MS = 20000L;
    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            beat();
            // Reschedules itself after each run; the delay is read after beat(), so a mode switch
            // inside it applies to the next interval.
            main.postDelayed(this, activeMode ? HEARTBEAT_ACTIVE_MS : HEARTBEAT_IDLE_MS);
        }
    };

    // Servis çalışırken CPU'yu uyanık tutan, kendiliğinden sönen kilit.
    private PowerManager.WakeLock deliveryLock;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Bilgileri gelen intent'ten ya da (yeniden başlatmada) kaydedilmişten al.
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        // A sticky restart delivers a null intent, so saved values are overwritten only when a new
        // URL arrives.
        if (intent != null && intent.getStringExtra("url") != null) {
            p.edit()
                    .putString("url", intent.getStringExtra("url"))
                    .putString("title", intent.getStringExtra("title"))
                    .putString("text", intent.getStringExtra("text"))
                    .apply();
        }
        String url = p.getString("url", null);
        // Nothing to track; START_NOT_STICKY keeps the system from restarting a service with no
        // URL.
        if (url == null) { stopSelf(); return START_NOT_STICKY; }

        // Ön plan bildirimi kurulamazsa dur ve yeniden başlatılma.
        try {
            Notification n = buildNotification(
                    p.getString("title", "Acme Lojistik konumunuzu paylaşıyor"),
                    p.getString("text", "Teslimat süresince konumunuz işletmenize iletilir."));
            if (Build.VERSION.SDK_INT >= 29) {
                // On API 29+ the three-argument overload declares the foreground service type.
                startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID, n);
            }
        } catch (Exception e) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Yeni başlatmada pasif moddaysa aktif moda dön.
        if (intent != null && intent.getStringExtra("url") != null && !activeMode) {
            // stopListening is required because startListening returns early while listening,
            // which would keep the idle rates.
            activeMode = true;
            stopListening();
        }
        startListening();
        // Nabzı yeniden kur.
        main.removeCallbacks(heartbeat);
        // Removing first keeps repeated start commands from running several heartbeat chains side
        // by side.
        main.postDelayed(heartbeat, HEARTBEAT_ACTIVE_MS);
        updateDeliveryLock();
        // START_STICKY: sistem durdurursa kayıtlı adresle yeniden başlar.
        return START_STICKY;
    }

    // CPU derin uykuya girmesin: beş dakikalık, kendiliğinden sönen süreyle al.
    private void updateDeliveryLock() {
        try {
            if (deliveryLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm == null) return;
                deliveryLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AcmeLojistik:teslimat");
                // Not reference-counted, so each acquire only renews the timeout and a single
                // release frees it.
                deliveryLock.setReferenceCounted(false);
            }
            // Re-acquired on every start and beat, so the five-minute timeout is renewed long
            // before it runs out while the heartbeat keeps firing.
            deliveryLock.acquire(5 * 60 * 1000L);
        } catch (Exception ignored) {}
    }

    // Nabız aralığı geçtiyse taze konumu ya da "çalışıyor" işaretini gönder.
    private void beat() {
        updateDeliveryLock();
        long now = System.currentTimeMillis();
        long interval = activeMode ? HEARTBEAT_ACTIVE_MS : HEARTBEAT_IDLE_MS;
        // Example: active mode, a fix sent 3 s ago: 3000 < 10000 returns, so the heartbeat adds
        // traffic only when location updates have gone quiet.
        if (now - lastSent < interval) return;
        // Taze (son 2 dk) bilinen konum varsa onu yolla.
        Location loc = freshestKnown();
        // Age is measured from the fix's own time; a fix 119 s old is still dispatched, and
        // dispatch may drop it in active mode if its accuracy is poor.
        if (loc != null && now - loc.getTime() <= FRESH_FIX_MS) {
            dispatch(loc, now);
            return;
        }
        // Bilinen konum yok ya da bayat — dinlemeyi yeniden başlat.
        stopListening();
        startListening();
        // Set before queuing the probe so the next beat or location update is throttled from this
        // moment.
        lastSent = now;
        holdAwake();
        io.execute(() -> send(0, 0, 0, true)); // koordinatsız, yalnız "hâlâ çalışıyor" işareti
    }

    // Tüm sağlayıcılar arasında en taze konumu (ana iş parçacığında) döndür.
    private Location freshestKnown() {
        if (locationManager == null) return null;
        Location best = null;
        // The newest fix by timestamp wins across providers; a provider that is missing or not
        // permitted is skipped without stopping the loop.
        for (String prov : new String[]{ LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
            try {
                Location l = locationManager.getLastKnownLocation(prov);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (SecurityException | IllegalArgumentException ignored) {}
        }
        return best;
    }

    private Notification buildNotification(String title, String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created once; later calls find it and skip creation. Below API 26
        // channels do not exist.
        if (Build.VERSION.SDK_INT >= 26 && nm != null
                && nm.getNotificationChannel(CHANNEL) == null) {
            // IMPORTANCE_LOW: sessiz, sürekli bildirim (zil/titreşim yok).
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Konum paylaşımı",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Konum paylaşılırken bildirim çubuğunda görünür");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // SINGLE_TOP plus CLEAR_TOP brings an existing MainActivity forward instead of stacking a
        // new one when the notification is tapped.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setColor(0xFFE5170F)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pi)
                .setCategory(NotificationCompat.CATEGORY_SERVICE);
        return b.build();
    }

    private void startListening() {
        // The listening guard makes repeated calls no-ops; callers change rates by calling
        // stopListening first.
        if (listening) return;
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager == null) return;
        try {
            boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean net = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (activeMode) { // aktif: normal sıklık + mesafe filtresi
                // Active rates: GPS every 4 s or 5 m, network every 10 s or 10 m, all delivered on
                // the main looper.
                if (gps) locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4000, 5, this, Looper.getMainLooper());
                if (net) locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, this, Looper.getMainLooper());
            } else { // pasif: seyrek, mesafe filtresiz
                // Idle rates drop the distance filter, so updates come by time alone, every 12 s
                // and 15 s.
                if (gps) locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 12000, 0, this, Looper.getMainLooper());
                if (net) locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15000, 0, this, Looper.getMainLooper());
            }
            // Set even when neither provider is enabled; beat's restart checks providers again
            // once no fresh fix exists.
            listening = true;
        } catch (SecurityException e) {
            // A missing permission ends tracking and clears the saved URL, so a system restart
            // does not try again.
            stopTracking(); // izin yok → kendini durdur ve takibi sonlandır
        }
    }

    // Konum güncellemelerini bırak.
    private void stopListening() {
        // removeUpdates is skipped when nothing was registered; the flag is cleared either way.
        if (locationManager != null && listening) locationManager.removeUpdates(this);
        listening = false;
    }

    // Sunucunun bildirdiği moda geç; mod aynıysa bir şey yapma.
    private void setActiveMode(boolean active) {
        // Repeated server replies with the same mode therefore cost nothing; only a real change
        // re-registers and reschedules. A reply arriving after onDestroy shut io down changes
        // nothing, so a destroyed service does not listen or beat again.
        if (active == activeMode || io.isShutdown()) return;
        activeMode = active;
        stopListening();
        startListening();
        updateDeliveryLock();
        main.removeCallbacks(heartbeat);
        // The heartbeat chain is reset to the new interval rather than waiting out the old one.
        main.postDelayed(heartbeat, active ? HEARTBEAT_ACTIVE_MS : HEARTBEAT_IDLE_MS);
    }

    // Gönderim için kısa süreli kilit.
    private void holdAwake() {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm == null) return;
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AcmeLojistik:konum");
                wakeLock.setReferenceCounted(false);
            }
            // Thirty-second timeout bounds the lock if the send never reaches its finally block.
            wakeLock.acquire(30 * 1000L);
        } catch (Exception ignored) {}
    }

    private void releaseAwake() {
        // Guarded by isHeld, so calling it after the timeout has already expired does nothing.
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
    }

    @Override
    public void onLocationChanged(Location location) {
        long now = System.currentTimeMillis();
        // Moda göre en kısa gönderim aralığını uygula.
        long minGap = activeMode ? ACTIVE_SEND_MS : IDLE_SEND_MS;
        // Example: active mode, lastSent=1000: a fix at 5500 is dropped (4500 < 5000); one at 6500
        // goes to dispatch.
        if (now - lastSent < minGap) return;
        dispatch(location, now);
    }

    // Bir konumu (gerçek güncellemeden ya da taze son konumdan) gönderir.
    private void dispatch(Location location, long now) {
        // A fix without accuracy is never treated as poor.
        boolean poor = location.hasAccuracy() && location.getAccuracy() > MAX_ACCURACY_M;
        // Aktif modda düşük doğruluklu konum atılır.
        if (poor && activeMode) return;
        // A poor fix in active mode returns before this, so it does not reset throttling and the
        // next good fix can go out at once.
        lastSent = now;
        holdAwake();
        if (poor) {
            // Pasif modda düşük doğruluklu konum yerine yalnız "hâlâ çalışıyor" işareti.
            io.execute(() -> send(0, 0, 0, true));
            return;
        }
        final double lat = location.getLatitude(), lng = location.getLongitude();
        // Accuracy is rounded to whole metres, e.g. 12.6 becomes 13; 0 means none was reported.
        final int acc = location.hasAccuracy() ? Math.round(location.getAccuracy()) : 0;
        // Coordinates are copied into finals so the lambda does not hold the Location object.
        io.execute(() -> send(lat, lng, acc, false));
    }

    // Konumu oturum çerezleriyle API'ye gönderir (GET=yoklama, POST=kaydet).
    private void send(double lat, double lng, int acc, boolean probe) {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        String url = p.getString("url", null);
        // The URL is read at send time, so sends still queued after stopTracking cleared the
        // preferences do nothing.
        if (url == null) return;
        HttpURLConnection conn = null;
        try {
            CookieManager cm = CookieManager.getInstance();
            conn = (HttpURLConnection) new URL(url).openConnection();
            // A probe is a body-less GET that marks the service as alive; a real position is a
            // JSON POST.
            conn.setRequestMethod(probe ? "GET" : "POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Output must be enabled before getOutputStream, and only the POST writes a body.
            if (!probe) { conn.setDoOutput(true); conn.setRequestProperty("Content-Type", "application/json"); }
            conn.setRequestProperty("User-Agent", "AcmeLojistikApp/" + BuildConfig.VERSION_NAME + " (konum servisi)");
            // Oturum çerezlerini WebView ile paylaş.
            String cookie = cm.getCookie(url);
            // Cookies come from the WebView's store for the same URL, so the service shares the
            // page's login.
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);
            if (!probe) {
                // Locale.US keeps a dot as decimal separator; lat 41.0082 becomes "41.008200".
                String body = String.format(Locale.US, "{\"lat\":%.6f,\"lng\":%.6f,\"accuracy\":%d}", lat, lng, acc);
                try (OutputStream os = conn.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            // Triggers the request and returns the status; response headers are available from
            // here on.
            int code = conn.getResponseCode();
            // Yeni/yenilenen çerezleri WebView'e geri yaz ki oturum canlı kalsın.
            Map<String, List<String>> headers = conn.getHeaderFields();
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                // Header names are matched case-insensitively; the status line appears under a
                // null key and is skipped.
                if (e.getKey() != null && e.getKey().equalsIgnoreCase("Set-Cookie")) {
                    for (String c : e.getValue()) cm.setCookie(url, c);
                }
            }
            // Persists cookies written here so the WebView and later sends see them.
            cm.flush();
            if (code == 401) {
                // Oturum düşmüş: üç üst üste olursa takibi bitir.
                if (++unauthorized >= MAX_UNAUTHORIZED) main.post(this::stopTracking);
            } else if (code == 200) {
                // Any 200 resets the 401 streak, whether or not the body reports a save.
                unauthorized = 0;
                String respBody = read(conn.getInputStream());
                // Sunucu konumu kaydetmediyse say; üst üste çoksa takibi bitir.
                if (respBody.contains("\"updated\":0")) notUpdated++; else notUpdated = 0;
                // Example: six 200 replies in a row containing "updated":0 stop tracking; a single
                // other 200 reply resets the count to 0.
                if (notUpdated >= MAX_NOT_UPDATED) main.post(() -> stopTracking());
                // Sunucu modu bildiriyor → ona göre uygula (pasif/aktif).
                if (respBody.contains("\"active\":false")) main.post(() -> setActiveMode(false));
                else if (respBody.contains("\"active\":true")) main.post(() -> setActiveMode(true));
            }
        } catch (Exception ignored) {
            // Ağ yoksa sorun değil — sonraki gönderimde tekrar denenir.
        } finally {
            // Runs on success and failure alike, and the wake lock taken by dispatch or beat is
            // released here.
            if (conn != null) conn.disconnect();
            releaseAwake();
        }
    }

    private static String read(InputStream is) {
        // "\\A" matches only at input start, so the whole stream is one token; an empty body
        // yields "".
        try (Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    // Takibi bitir; ayarları da sıfırla ki yeniden başlatmada açılmasın.
    private void stopTracking() {
        // Clearing the URL makes a sticky restart stop at once and makes the plugin's isRunning
        // report false.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear().apply();
        // true also removes the ongoing notification.
        stopForeground(true);
        stopSelf();
    }

    @Override public void onDestroy() {
        main.removeCallbacks(heartbeat);
        stopListening();
        releaseAwake();
        // Releases the five-minute lock at once instead of letting it run out.
        try { if (deliveryLock != null && deliveryLock.isHeld()) deliveryLock.release(); } catch (Exception ignored) {}
        // Stops the executor from taking new tasks; sends already queued still run.
        io.shutdown();
        super.onDestroy();
    }

    /**
     * Started service only; binding is not supported.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onProviderEnabled(String p) {}
    @Override public void onProviderDisabled(String p) {}
    @Override public void onStatusChanged(String p, int s, Bundle e) {}
}
