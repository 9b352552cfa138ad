package com.solvirex.app;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * A Capacitor shell around the web app. Beyond the bridge it does two jobs:
 *
 *   1. Back button. Back steps through the WebView history first, then
 *      returns to the site root, and only from there leaves the app.
 *   2. Referral. A referral code stamped into the APK signing block is
 *      read on startup and handed to the web page through localStorage.
 */
public class MainActivity extends BridgeActivity {

    private static final String TAG = "RoyalXApp";

    // APK signing-block pair id that carries the referral code.
    private static final int REF_BLOCK_ID = 0x52585246;

    private String referralCode;
    // Set when back loads the site root; that page drops the history once loaded.
    private boolean clearHistoryOnLoad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paint a dark background and keep the engine from darkening the
        // page on its own:
        //   - algorithmic darkening off (where supported)
        //   - forceDark off (Android 10+)
        WebView webView = bridge.getWebView();
        webView.setBackgroundColor(0xFF1A1A1A);
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(webView.getSettings(), false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            webView.setForceDarkAllowed(false);
        }

        // Read the referral code stamped into the APK, if any.
        referralCode = readReferralCode();
        Log.i(TAG, "referral code in APK: " + (referralCode == null ? "none" : referralCode));

        // Hand the stamped code to the web page once it has loaded.
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                if (clearHistoryOnLoad) {
                    clearHistoryOnLoad = false;
                    view.clearHistory();
                }
                // This fires on every load, so localStorage is rewritten and the event
                // re-dispatched after each navigation.
                shareReferralCode(view);
            }
        });

        hideStatusBar();
        registerBackButton();
    }

    /**
     * Hardware/gesture back navigates the WebView's history. Off the site
     * root it returns to the root; only when there's nowhere left to go do
     * we hand back to Android, leaving the app.
     */
    private void registerBackButton() {
        getOnBackPressedDispatcher().addCallback(
            this,
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    WebView webView = bridge.getWebView();
                    if (webView.canGoBack()) {
                        webView.goBack();
                        return;
                    }

                    // No history left: if not on the origin root, go there
                    // first instead of leaving the app, with no history back to here.
                    String webUrl = webView.getUrl();
                    if (webUrl != null) {
                        Uri current = Uri.parse(webUrl);
                        String path = current.getPath();
                        // An empty path or "/" counts as the root, so back then leaves the app.
                        // Otherwise the root URL drops the path, query and fragment.
                        if (path != null && !path.isEmpty() && !"/".equals(path)) {
                            String rootUrl = current.getScheme() + "://" + current.getAuthority() + "/";
                            clearHistoryOnLoad = true;
                            webView.loadUrl(rootUrl);
                            return;
                        }
                    }

                    // Let the default back handling run (leaves the app).
                    setEnabled(false);
                    // Disabling this callback first makes the dispatcher fall through to the
                    // default handling instead of re-entering here. Re-enabling it keeps later
                    // presses intercepted.
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        hideStatusBar();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideStatusBar();
        }
    }

    /**
     * Hide the device status bar so the app runs full screen. It is hidden
     * again on every resume and focus gain; swiping down shows it briefly.
     */
    private void hideStatusBar() {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
            getWindow(),
            getWindow().getDecorView()
        );
        // A swipe shows the bars transiently; they hide again without app action.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.statusBars());
    }

    /**
     * Stash the install's referral code in the page's localStorage under
     * "royalx_app_ref", then fire the "royalx-app-ref" event. Runs on every
     * page load.
     */
    private void shareReferralCode(WebView webView) {
        // When there is no code, nothing is written and no event fires.
        if (referralCode == null) {
            return;
        }
        String script =
            "try{localStorage.setItem('royalx_app_ref','" + referralCode + "');" +
            "window.dispatchEvent(new Event('royalx-app-ref'))}catch(e){}";
        webView.evaluateJavascript(script, null);
    }

    /**
     * Look for the referral code pair in the signing block of the installed
     * APK (applicationInfo.sourceDir). Returns the value of the first pair
     * with id REF_BLOCK_ID, or null: no signing block, a malformed block, a
     * missing pair, or a value with invalid characters all read as "no ref".
     */
    private String readReferralCode() {
        try (RandomAccessFile apk = new RandomAccessFile(getApplicationInfo().sourceDir, "r")) {
            long fileLength = apk.length();
            // 22 bytes is the smallest possible End of Central Directory record.
            if (fileLength < 22) {
                return null;
            }

            // Find the End of Central Directory record. Its fixed part is
            // 22 bytes and it can carry at most 65535 comment bytes, so the
            // record sits within the last 65557 bytes of the file.
            int tail = (int) Math.min(fileLength, 22 + 65535L);
            byte[] tailBytes = new byte[tail];
            apk.seek(fileLength - tail);
            apk.readFully(tailBytes);
            ByteBuffer eocd = ByteBuffer.wrap(tailBytes).order(ByteOrder.LITTLE_ENDIAN);

            int eocdOffset = eocd.limit() - 22;
            for (; eocdOffset >= 0; eocdOffset--) {
                if (eocd.getInt(eocdOffset) == 0x06054b50
                    && (eocd.getShort(eocdOffset + 20) & 0xffff) == eocd.limit() - 22 - eocdOffset) {
                    break;
                }
            }
            if (eocdOffset < 0) {
                return null;
            }

            // The central directory offset is an unsigned 32-bit value; the signing block ends
            // right before it.
            long cdStart = eocd.getInt(eocdOffset + 16) & 0xffffffffL;
            // There must be room for the 24-byte footer plus the block's leading 8-byte size
            // field.
            if (cdStart < 32) {
                return null;
            }

            // The signing block's last 24 bytes: block size + the
            // "APK Sig Block 42" magic that marks the block.
            byte[] footer = new byte[24];
            apk.seek(cdStart - 24);
            apk.readFully(footer);
            String sigMagic = new String(footer, 8, 16, StandardCharsets.US_ASCII);
            if (!"APK Sig Block 42".equals(sigMagic)) {
                return null;
            }
            long blockSize = ByteBuffer.wrap(footer).order(ByteOrder.LITTLE_ENDIAN).getLong(0);
            // blockSize excludes its own leading 8-byte field, so blockStart lands on the first
            // pair. For example, with cdStart 4096 and blockSize 1000, pairs run from 3096 to 4072
            // (976 bytes, which is blockSize - 24).
            long blockStart = cdStart - blockSize;
            long pairsLength = cdStart - 24 - blockStart;
            // Bounds checks keep a corrupt size from sending this on a
            // runaway allocation.
            if (blockSize < 24 || blockStart < 8 || pairsLength < 0
                || pairsLength > 16 * 1024 * 1024) {
                return null;
            }

            byte[] pairsBytes = new byte[(int) pairsLength];
            apk.seek(blockStart);
            apk.readFully(pairsBytes);
            ByteBuffer pairs = ByteBuffer.wrap(pairsBytes).order(ByteOrder.LITTLE_ENDIAN);

            // Walk the ID-value pairs; the first matching pair decides.
            while (pairs.remaining() >= 12) {
                long pairSize = pairs.getLong();
                // pairSize counts the 4-byte id plus the value. One pair overrunning the rest
                // makes the whole block read as malformed, with no partial result.
                if (pairSize < 4 || pairSize > pairs.remaining()) {
                    return null;
                }
                int pairId = pairs.getInt();
                // pairSize is at most remaining, which is at most 16 MiB, so the int cast cannot
                // overflow.
                int valueLength = (int) (pairSize - 4);
                if (pairId == REF_BLOCK_ID) {
                    byte[] valueBytes = new byte[valueLength];
                    pairs.get(valueBytes);
                    // Only 3 to 16 letters or digits pass after trim and upper-casing, so the
                    // value never holds a quote or backslash when spliced into the script literal.
                    String value = new String(valueBytes, StandardCharsets.UTF_8).trim().toUpperCase(Locale.ROOT);
                    // The first pair with this id decides; an invalid value returns null without
                    // looking at later pairs.
                    return value.matches("[A-Z0-9]{3,16}") ? value : null;
                }
                pairs.position(pairs.position() + valueLength);
            }
            return null;
        } catch (Exception error) {
            Log.w(TAG, "could not read the referral code", error);
            return null;
        }
    }
}
