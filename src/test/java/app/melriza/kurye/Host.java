/*
 * Plays Android's and the web page's part for the tests and the start example: launches
 * MainActivity under Robolectric with a WebView provider in place, and sends KuryeTracker calls
 * into Capacitor's bridge as the page's JavaScript does.
 */
package app.melriza.kurye;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

public final class Host {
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
}
