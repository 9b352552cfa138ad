/*
 * Gives a fixed WebView package, and progress 100 after any load, not Android's live values.
 */
package com.solvirex.stubs;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in under Robolectric for the device's WebView engine: an installed WebView package, and
 * progress 100 once a page has loaded.
 */
@Implements(WebView.class)
public class StubWebView extends ShadowWebView {

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.webview";
        info.versionName = "130.0.0.0";
        return info;
    }

    @Implementation
    protected int getProgress() {
        return getLastLoadedUrl() == null ? 0 : 100;
    }
}
