/*
 * Keeps the algorithmic-darkening flag per WebSettings in a weak map, reading true until set.
 */
package com.solvirex.stubs;

import android.webkit.WebSettings;

import androidx.webkit.WebSettingsCompat;

import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in under Robolectric for the device WebView's algorithmic-darkening setting, kept per
 * WebSettings; allowed until it is turned off.
 */
@Implements(WebSettingsCompat.class)
public class StubWebSettingsCompat {

    private static final Map<WebSettings, Boolean> ALLOWED = new WeakHashMap<>();

    @Implementation
    protected static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow) {
        ALLOWED.put(settings, allow);
    }

    @Implementation
    protected static boolean isAlgorithmicDarkeningAllowed(WebSettings settings) {
        return ALLOWED.getOrDefault(settings, true);
    }
}
