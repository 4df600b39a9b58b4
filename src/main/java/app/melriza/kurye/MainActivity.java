/*
 * Starts the bridge activity that hosts the WebView after registering the tracker plugin. It then
 * lets media play without a tap and appends an app marker to the WebView's User-Agent.
 */
package app.melriza.kurye;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugin super()'den önce kaydedilmeli.
        registerPlugin(KuryeTrackerPlugin.class);
        super.onCreate(savedInstanceState);

        // WebView ayarları
        WebView wv = getBridge().getWebView();
        WebSettings s = wv.getSettings();
        // Sesli/görsel uyarı sayfa içinde tıklama beklemeden çalsın.
        s.setMediaPlaybackRequiresUserGesture(false);
        // Uygulamadan gelen istekleri User-Agent ile belirt.
        String ua = s.getUserAgentString();
        // Appends to the existing string rather than replacing it, so the original browser
        // identification is kept.
        s.setUserAgentString(ua + " AcmeLojistikApp/" + BuildConfig.VERSION_NAME);
    }
}
