/*
 * Hosts one browser tab: it builds a NestedWebView when the view is created, then configures it,
 * sets its user agent and loads the URL taken from the fragment arguments. Preferences are kept in
 * MainActivity.companion, and applySettings pushes them to the WebView both at setup and on every
 * resume. The lifecycle callbacks pause, resume and finally destroy the WebView, and a tab-closing
 * flag lets a single pause be skipped. The paused and destroyed flags let getWebView wake a paused
 * WebView before returning it.
 */
package com.rensavik.sfbrowserl;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import java.lang.ref.WeakReference;

public class BrowserFragment extends Fragment {

    private NestedWebView webView;
    /**
     * True once the WebView has been destroyed; reset when onCreateView makes a new one.
     */
    private boolean destroyed;
    /**
     * Set only when onPause actually paused the WebView, so getWebView knows to resume it.
     */
    private boolean paused;
    private boolean visible;

    /**
     * Basic fragment lifecycle setup and WebView creation
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the view is recreated while this fragment lives on, the previous WebView is destroyed
        // before a new one replaces it.
        if (webView != null) {
            webView.destroy();
            destroyed = true;
        }
        // The NestedWebView constructor looks up the activity's swipe layout, so the activity's
        // content must already contain it.
        webView = new NestedWebView(new WeakReference<>(getActivity()));
        visible = true;
        destroyed = false;
        return webView;
    }

    /**
     * Called after view is created: configures the WebView, sets the user agent and loads the URL passed in the arguments
     */

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        configureWebView();
        // Only the first fragment to get here builds the user agents. It appends the app token to
        // the WebView default and applies that as the mobile agent. It then stores a desktop agent
        // made by replacing every "Mobile" with "Desktop" and every "Android" with "Web". Later
        // fragments reuse the stored mobile agent.
        if (MainActivity.companion.getUserAgentsPending()) {
            String allUA = webView.getSettings().getUserAgentString() + " SFBrowserL/12.0.2115.31";
            MainActivity.companion.setMobileUserAgent(allUA);
            webView.getSettings().setUserAgentString(allUA);
            allUA = allUA.replace("Mobile", "Desktop").replace("Android", "Web");
            MainActivity.companion.setDesktopUserAgent(allUA);
            MainActivity.companion.setUserAgentsPending(false);
        } else {
            webView.getSettings().setUserAgentString(MainActivity.companion.getMobileUserAgent());
        }
        // The fragment must be created with an arguments Bundle holding a "URL" string.
        String tabURL = getArguments().getString("URL");
        webView.loadUrl(tabURL);
    }

    /**
     * Basic WebView configuration
     */

    private void configureWebView() {
        final WebSettings settings = webView.getSettings();
        // The preference-driven settings are applied first; the fixed settings below do not depend
        // on preferences.
        applySettings();
        settings.setSavePassword(true);
        settings.setSaveFormData(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setAppCacheEnabled(true);
        webView.setDownloadListener(new ActivityDownloadListener(new WeakReference<>(getActivity())));
        webView.setWebViewClient(new BrowserWebViewClient(new WeakReference<>(getActivity())));
        webView.setWebChromeClient(new MainChromeClient(new WeakReference<>(getActivity())));
        webView.setTag(getTag());
    }

    /**
     * Applies custom settings
     */

    public void applySettings() {
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(MainActivity.companion.getJavascriptEnabled());
        settings.setJavaScriptCanOpenWindowsAutomatically(MainActivity.companion.getJavascriptEnabled());
        settings.setLoadsImagesAutomatically(MainActivity.companion.getPREF_AUTO_IMG());
        // Only the enabled case sets a plugin state; when the preference is off, the current state
        // is left as it is.
        if (MainActivity.companion.getFlashEnabled()) {
            settings.setPluginState(WebSettings.PluginState.ON);
        }
        settings.setGeolocationEnabled(MainActivity.companion.getLocationEnabled());
        CookieManager.getInstance().setAcceptCookie(MainActivity.companion.getMainCookiesEnabled());
        // The per-WebView third-party cookie setting exists only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, MainActivity.companion.getThirdPartyCookiesEnabled());
        }
    }

    /**
     * Called when fragment pauses, pauses WebView
     */

    @Override
    public void onPause() {
        super.onPause();
        // While a tab is being closed, the pause is skipped and the flag is cleared, so the flag
        // covers just this one pause. pauseTimers acts on every WebView in the process, not only
        // this one.
        if (!MainActivity.companion.isTabClosing()) {
            webView.pauseTimers();
            webView.onPause();
            paused = true;
        } else {
            MainActivity.companion.setTabClosing(false);
        }
    }

    /**
     * Called when fragment resumes, resumes WebView
     */

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
        webView.resumeTimers();
        paused = false;
        // Reapplying here lets preference changes made while the tab was paused take effect.
        applySettings();
    }

    /**
     * Called when the fragment's view is destroyed, marks it as not visible
     */

    @Override
    public void onDestroyView() {
        visible = false;
        super.onDestroyView();
    }

    /**
     * Called when the fragment is destroyed, WebView is destroyed to avoid leaks
     */

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
            // Nulling the field keeps a second onDestroy from destroying the same WebView again.
            webView = null;
            destroyed = true;
        }
        super.onDestroy();
    }

    /**
     * Returns the WebView, resumes if paused
     */

    public NestedWebView getWebView() {
        // The resume goes through the fragment's own onResume, so settings are reapplied too.
        // After onDestroy the destroyed flag skips this, and the value returned is null.
        if (!destroyed && paused) {
            onResume();
        }
        return webView;
    }

    /**
     * Getter function to check if the WebView is destroyed
     */

    public boolean isWebViewDestroyed() {
        return destroyed;
    }

}
