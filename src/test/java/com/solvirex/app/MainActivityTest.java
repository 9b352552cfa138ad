/*
 * Robolectric tests that launch MainActivity and check the WebView shell it hosts. They cover the
 * page it loads first, its dark styling, and a status bar hidden again on resume and on focus
 * gain. They also cover back handling that walks history, then returns to the root, then leaves. A
 * referral code taken from the APK Signing Block must be injected as a script on every finished
 * page. launchWithApk writes a synthetic APK and points the application's sourceDir at it before
 * launching, and loadPage fires onPageFinished and returns whatever script ran.
 */
package com.solvirex.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowInsets;
import android.webkit.WebView;

import androidx.activity.OnBackPressedDispatcher;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebSettingsCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Pair ID under which the tests store the referral code; a pair with any other ID must be
     * passed over, as the first pair in referralCodeGoesToEveryLoadedPage shows.
     */
    private static final int REF_ID = 0x52585246;

    private static MainActivity launch() {
        // setup() runs the activity through create, start and resume, so the bridge and its
        // WebView exist before a test reads them.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    @Test
    public void launchLoadsTheBundledWebApp() {
        MainActivity activity = launch();
        assertEquals("https://localhost", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void shellIsDark() {
        WebView webView = webView(launch());
        assertEquals(0xFF1A1A1A, shadowOf(webView).getBackgroundColor());
        // This reads StubWebSettingsCompat, which answers true until the flag is set, so false
        // proves the activity turned darkening off.
        assertFalse(WebSettingsCompat.isAlgorithmicDarkeningAllowed(webView.getSettings()));
        assertFalse(webView.isForceDarkAllowed());
    }

    @Test
    public void statusBarIsHiddenOnCreateResumeAndFocusGain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WindowInsetsControllerCompat bars =
            WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        // Swipe behaviour lets the user reveal the bar for a while; the steps below reveal it and
        // check that resume and focus gain each hide it again.
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        assertStatusBarVisible(activity, false);

        bars.show(WindowInsetsCompat.Type.statusBars());
        assertStatusBarVisible(activity, true);
        controller.pause().resume();
        assertStatusBarVisible(activity, false);

        bars.show(WindowInsetsCompat.Type.statusBars());
        controller.windowFocusChanged(true);
        assertStatusBarVisible(activity, false);
    }

    private static void assertStatusBarVisible(MainActivity activity, boolean visible) {
        // Inset changes are posted, so the looper must run before the root insets show them.
        ShadowLooper.idleMainLooper();
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        assertEquals(visible, insets.isVisible(WindowInsets.Type.statusBars()));
    }

    @Test
    public void backGoesThroughHistoryThenToTheRootThenLeaves() {
        MainActivity activity = launch();
        ShadowWebView webView = shadowOf(webView(activity));
        OnBackPressedDispatcher back = activity.getOnBackPressedDispatcher();

        webView.pushEntryToHistory("https://localhost/a");
        webView.pushEntryToHistory("https://localhost/b");
        back.onBackPressed();
        // Two entries mean the WebView can go back, so the press steps back once instead of
        // loading the root.
        assertEquals(1, webView.getGoBackInvocations());

        webView(activity).loadUrl("https://localhost/page?q=1#top");
        back.onBackPressed();
        assertEquals("https://localhost/", webView.getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        // The engine commits the root to the history, then finishes loading it.
        webView.pushEntryToHistory("https://localhost/");
        // The root has now both entered history and finished loading; only in that state does the
        // next press finish the activity.
        loadPage(webView(activity));
        back.onBackPressed();
        assertTrue(activity.isFinishing());

        // A page loaded after finishing began still gets the load-root behaviour on back.
        webView(activity).loadUrl("https://localhost/again");
        back.onBackPressed();
        assertEquals("https://localhost/", webView.getLastLoadedUrl());
    }

    @Test
    public void referralCodeGoesToEveryLoadedPage() throws IOException {
        // The value is trimmed and upper-cased: "  ab12Cd " gives 'AB12CD'.
        WebView webView = launchWithApk(pair(0x7109871a, "other", 0), pair(REF_ID, "  ab12Cd ", 0));
        String script = loadPage(webView);
        assertTrue(script.contains("'AB12CD'"));
        assertTrue(script.contains("localStorage.setItem("));
        assertTrue(script.contains("dispatchEvent("));

        // Another script runs in between, yet the next page finish evaluates the same script
        // again, so it is not a one-time injection.
        webView.evaluateJavascript("0", null);
        assertEquals(script, loadPage(webView));
    }

    @Test
    public void noScriptRunsWithoutAValidCode() throws IOException {
        // Cases: no signing block at all, a code with a hyphen, two pairs under the ID where the
        // first is short, and a size field 100 bytes past the value; none may yield a script.
        byte[][][] apks = {
            {},
            {pair(REF_ID, "A-B1", 0)},
            {pair(REF_ID, "AB", 0), pair(REF_ID, "AB12CD", 0)},
            {pair(REF_ID, "AB12CD", 100)},
        };
        for (byte[][] pairs : apks) {
            assertNull(loadPage(launchWithApk(pairs)));
        }
    }

    private static String loadPage(WebView webView) {
        // Returns null when the activity evaluated nothing.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://localhost/");
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** An ID-value pair of an APK Signing Block; extra makes its size overrun the value. */
    private static byte[] pair(int id, String value, int extra) {
        byte[] bytes = value.getBytes(UTF_8);
        // The 8-byte size counts the 4-byte ID plus the value: "AB12CD" gives size 10 in an
        // 18-byte pair; extra raises only the size field.
        return ByteBuffer.allocate(12 + bytes.length).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(4 + bytes.length + extra).putInt(id).put(bytes).array();
    }

    /** Launches the app from a one-entry APK holding a signing block with these pairs, or none. */
    private static WebView launchWithApk(byte[]... pairs) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("classes.dex"));
        }
        ByteBuffer apk = ByteBuffer.wrap(zip.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // With no zip comment, the end record closes with the 4-byte central-directory offset then
        // a 2-byte comment length, so the offset sits 6 bytes from the end.
        int centralDirectory = apk.getInt(apk.limit() - 6);
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        for (byte[] pair : pairs) {
            block.write(pair);
        }
        // Layout: size, pairs, the same size, then the 16-byte magic; size counts all after the
        // first field (pairs + 8 + 16), so the block takes pairs + 32 bytes. With no pairs no
        // block is written.
        ByteBuffer signingBlock = ByteBuffer.allocate(pairs.length == 0 ? 0 : block.size() + 32)
            .order(ByteOrder.LITTLE_ENDIAN);
        if (pairs.length > 0) {
            signingBlock.putLong(block.size() + 24).put(block.toByteArray()).putLong(block.size() + 24)
                .put("APK Sig Block 42".getBytes(UTF_8));
        }
        // The central directory moves forward by the block's length, so its recorded offset must
        // too.
        apk.putInt(apk.limit() - 6, centralDirectory + signingBlock.limit());

        File file = File.createTempFile("app", ".apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The signing block goes directly before the central directory, where APK readers look
            // for it.
            out.write(apk.array(), 0, centralDirectory);
            out.write(signingBlock.array());
            out.write(apk.array(), centralDirectory, apk.limit() - centralDirectory);
        }
        // A launch then reads this file as the app's own package.
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = file.getPath();
        return webView(launch());
    }
}
