/*
 * Shows the page at the "targeturl" extra in a WebView with JavaScript enabled. The title comes
 * from the "title" extra, and the "MANUAL" extra decides whether the side drawer can be opened. If
 * a proxy port is configured, host:port is written to the system setting and to the JVM proxy
 * properties before loading. The back key walks back through the page history before leaving the
 * screen.
 */
package com.norrezo.monrepertoire;

import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norrezo.monrepertoire.localization.Defaults;
import com.norrezo.monrepertoire.util.Log;

public class ScreenMobileWeb extends PCBBaseActivity {

    private WebView webView;
    
    public static final String
        TARGETURL = "targeturl"; 

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras(); 
        // Read before super.onCreate() so the flag is set when the base class's onCreate runs.
        isSlideMenuSupported = extras.getBoolean("MANUAL", false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_mobile_web);
        String title = extras.getString("title");
        setTitle(title);
        String target = extras.getString(TARGETURL);

        Log.debug("SWITCHING TO MOBILE BROWSER SCREEN => " + target);
        
        try {
            String host = Defaults.PROXY_HOST();
            int port = Defaults.PROXY_PORT(this);
            // A port of -1 means no proxy is configured. Any exception from these writes is
            // swallowed and the page still loads.
            if (port != -1) {
                Settings.System.putString(this.getContentResolver(),
                        "http_proxy", host + ":" + port);
                                System.getProperties().put("proxySet", "true");
                System.getProperties().put("proxyHost", host);
                System.getProperties().put("proxyPort", String.valueOf(port));
            }

        } catch (Exception e) {
        }

        webView = (WebView) findViewById(R.id.WebView01);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
        });
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing
        // URLs to another app.
        webView.setWebViewClient(new WebViewClient() {
        });
        // A missing target leaves the WebView empty.
        if (target != null)
            webView.loadUrl(target);

        
        // The drawer is locked closed unless "MANUAL" was true.
        if (isSlideMenuSupported) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);    
        }
        else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED); 
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed while there is page history to return to; once that history is empty,
        // normal back handling closes the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
