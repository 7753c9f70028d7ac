/*
 * Hosts the Capacitor web app and lays a native loading screen over its WebView until the page
 * reports it is done. It also exposes JavaScript bridges for loading completion, clipboard access,
 * fullscreen switching and rewarded ads. onCreate registers plugins, then after super.onCreate
 * adds the overlay and applies the saved bar mode; load() later attaches the bridges once a
 * WebView exists. The overlay is driven by four runnables on one main-thread Handler (progress
 * ticker, cat animation, DOM probe and a 15-second timeout), and removeNativeLoadingLayer cancels
 * all of them and clears the view fields they read. The fullscreen preference is written by the
 * NativeDisplay bridge and reapplied by the lifecycle callbacks.
 */
package com.pribenix.bluestarguardian2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.getcapacitor.BridgeActivity;
import com.pribenix.bluestarguardian2.ads.RewardedAdJsBridge;
import com.pribenix.bluestarguardian2.ads.RewardedAdManager;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.io.InputStream;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "MainActivity";

    private static final String DISPLAY_PREFERENCES = "display_preferences";
    private static final String KEY_FULLSCREEN_ENABLED = "fullscreen_enabled";

    /**
     * Four lines shown under the age badge on the loading overlay, centred with 1.15 line spacing.
     */
    private static final String HEALTH_ADVISORY =
        "抵制不良游戏，拒绝盗版游戏。\n"
        + "注意自我保护，谨防受骗上当。\n"
        + "适度游戏益脑，沉迷游戏伤身。\n"
        + "合理安排时间，享受健康生活。";

    private RewardedAdManager rewardedAdManager;
    private RewardedAdJsBridge rewardedAdJsBridge;

    private FrameLayout nativeLoadingLayer;
    private ProgressBar nativeLoadingProgress;
    private ImageView nativeLoadingCat;
    /**
     * Eight slices of the cat sprite sheet, or null when the asset is missing, cannot be decoded
     * or is narrower than 8 pixels; the cat ticker stops itself while this is null.
     */
    private Bitmap[] nativeCatFrames;
    /**
     * Bound to the main looper so every overlay runnable touches views on the UI thread;
     * removeCallbacks on this handler is how the overlay stops its work.
     */
    private final Handler nativeLoadingHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts at 8 and climbs by 4 every 520 ms, capped at 88, so the bar never fills on its own;
     * after 20 ticks 8 + 80 = 88 and it stays there.
     */
    private int nativeProgressValue = 8;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so the bridge that call builds includes
        // them.
        registerPlugin(IdleScreenWakeLockPlugin.class);
        registerPlugin(TapTapCloudSavePlugin.class);
        super.onCreate(savedInstanceState);
        // super.onCreate has set the bridge's content view, so the overlay goes on top of it.
        installNativeLoadingLayer();
        // Applies the saved fullscreen choice, which defaults to false (dark, visible bars) when
        // nothing is stored.
        applySystemBarMode(readFullscreenEnabled());
    }

    @Override
    protected void load() {
        super.load();
        // Runs after super.load() so bridge.getWebView() can return the WebView; without one, both
        // setup methods return early and add nothing.
        installNativeJavascriptBridges();
        setupRewardedAds();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only regaining focus triggers a reapply, so the saved mode comes back after dialogs or
        // other windows have had focus.
        if (hasFocus) {
            applySystemBarMode(readFullscreenEnabled());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        applySystemBarMode(readFullscreenEnabled());
    }

    private int dp(float value) {
        // Converts dp to whole pixels by screen density with rounding; 24 dp at density 2.75 gives
        // 66 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void setupRewardedAds() {
        WebView webView = bridge == null ? null : bridge.getWebView();
        Log.i(TAG, "stage=ads_setup webView=" + (webView != null)
            + ", existingManager=" + (rewardedAdManager != null)
            + ", mediaId=" + "YOUR_TAPTAP_AD_MEDIA_ID"
            + ", slots=" + "YOUR_TAPTAP_AD_UNIT_ID"
            + ", mediaNameConfigured=" + true
            + ", mediaKeyConfigured=" + true
            + ", debug=" + false);

        // Returns when there is no WebView, and also when a manager already exists, so a repeated
        // load() neither creates a second manager nor registers NativeRewarded twice.
        if (webView == null || rewardedAdManager != null) {
            return;
        }

        rewardedAdManager = new RewardedAdManager(this);
        // The CSV string is turned into the manager's list of ad unit ids by its own parser.
        rewardedAdManager.setAdUnitIds(RewardedAdManager.parseAdUnitIdsCsv("YOUR_TAPTAP_AD_UNIT_ID"));

        // Throwable is caught so any failure in the login SDK, errors included, only logs a
        // warning and ad setup still completes without a user id.
        try {
            TapTapAccount taptapAccount = TapTapLogin.getCurrentTapAccount();
            // The user id is set only when both an account and its union id exist.
            if (taptapAccount != null && taptapAccount.getUnionId() != null) {
                rewardedAdManager.setUserId(taptapAccount.getUnionId());
                Log.i(TAG, "stage=ads_user_configured unionIdPresent=true");
            } else {
                Log.i(TAG, "stage=ads_user_configured unionIdPresent=false");
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "stage=ads_user_configured result=exception type=" + throwable.getClass().getName(), throwable);
        }

        // The same bridge object is the manager's listener and the page-facing NativeRewarded
        // interface, so manager callbacks travel back to the page through it.
        rewardedAdJsBridge = new RewardedAdJsBridge(this, webView, rewardedAdManager);
        rewardedAdManager.setListener(rewardedAdJsBridge);
        webView.addJavascriptInterface(rewardedAdJsBridge, "NativeRewarded");
        Log.i(TAG, "stage=ads_setup complete bridge=NativeRewarded");
    }

    private void installNativeJavascriptBridges() {
        WebView webView = bridge == null ? null : bridge.getWebView();
        if (webView == null) {
            return;
        }
        webView.addJavascriptInterface(new NativeLoadingBridge(), "NativeLoading");
        webView.addJavascriptInterface(new NativeClipboardBridge(), "NativeClipboard");
        // 暴露简单的显示桥，允许 WebView 通过 JS 切换全屏模式（会把设置写入偏好并应用到窗口）
        webView.addJavascriptInterface(new NativeDisplayBridge(), "NativeDisplay");
        Log.i(TAG, "stage=web_bridges complete loading=true clipboard=true display=true");
    }

    private final class NativeDisplayBridge {
        @JavascriptInterface
        public boolean setFullscreen(boolean enabled) {
            getSharedPreferences(DISPLAY_PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_FULLSCREEN_ENABLED, enabled)
                .apply();
            runOnUiThread(() -> applySystemBarMode(enabled));
            return true;
        }
    }

    private final class NativeClipboardBridge {
        @JavascriptInterface
        public boolean writeText(String text) {
            // A null from the page is treated as empty, and empty text returns false instead of
            // replacing the clipboard contents.
            String safeText = text != null ? text : "";
            if (safeText.isEmpty()) return false;
            try {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm == null) return false;
                ClipData clip = ClipData.newPlainText("术栖2", safeText);
                cm.setPrimaryClip(clip);
                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        @JavascriptInterface
        public String readText() {
            try {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm == null || !cm.hasPrimaryClip()) return "";
                ClipData primaryClip = cm.getPrimaryClip();
                if (primaryClip == null || primaryClip.getItemCount() == 0) return "";
                CharSequence text = primaryClip.getItemAt(0).getText();
                return text == null ? "" : text.toString();
            } catch (Exception ex) {
                return "";
            }
        }
    }

    private final class NativeLoadingBridge {
        @JavascriptInterface
        public void complete() {
            // Called on a WebView thread, so removal is posted to the UI thread; a call after the
            // layer is gone only cancels callbacks again.
            runOnUiThread(MainActivity.this::removeNativeLoadingLayer);
        }
    }

    private final Runnable nativeProgressTicker = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once the layer has been removed and this field nulled.
            if (nativeLoadingProgress == null) {
                return;
            }
            nativeProgressValue = Math.min(88, nativeProgressValue + 4);
            nativeLoadingProgress.setProgress(nativeProgressValue);
            nativeLoadingHandler.postDelayed(this, 520);
        }
    };

    /**
     * Fallback that removes the overlay after 15 s even if the page never signals completion.
     */
    private final Runnable nativeLoadingTimeout = this::removeNativeLoadingLayer;

    private final Runnable nativeCatTicker = new Runnable() {
        // Counts up without reset; the modulo keeps the slice index in 0..7, so call 10 shows
        // slice 2.
        private int frameIndex;

        @Override
        public void run() {
            if (nativeLoadingCat == null || nativeCatFrames == null || nativeCatFrames.length == 0) {
                return;
            }
            nativeLoadingCat.setImageBitmap(nativeCatFrames[frameIndex % nativeCatFrames.length]);
            frameIndex++;
            // 90 ms per frame gives roughly 11 frames a second.
            nativeLoadingHandler.postDelayed(this, 90);
        }
    };

    private final Runnable nativeLoadingProbe = new Runnable() {
        @Override
        public void run() {
            // Ends the polling loop once the overlay is gone or there is no WebView to query.
            if (nativeLoadingLayer == null || bridge == null || bridge.getWebView() == null) {
                return;
            }
            try {
                // The script yields true when the page's loading-screen element has class
                // is-complete or its data-loading-error is 'true', so a failed load also dismisses
                // the overlay; with no such element it yields false and polling continues until
                // the timeout.
                bridge.getWebView().evaluateJavascript(
                    "(function(){var e=document.getElementById('loading-screen');if(!e)return false;return e.classList.contains('is-complete')||e.dataset.loadingError==='true';})()",
                    value -> {
                        // evaluateJavascript hands back the result JSON-encoded on the UI thread,
                        // so boolean true arrives as the string "true"; anything else schedules
                        // another probe in 240 ms.
                        if ("true".equals(value)) {
                            removeNativeLoadingLayer();
                        } else {
                            nativeLoadingHandler.postDelayed(nativeLoadingProbe, 240);
                        }
                    }
                );
            } catch (Exception ex) {
                // If evaluation itself throws, the probe retries at a slower 500 ms.
                nativeLoadingHandler.postDelayed(nativeLoadingProbe, 500);
            }
        }
    };

    private TextView createLoadingText(String value, float sizeSp, int color) {
        TextView textView = new TextView(this);
        textView.setText(value);
        textView.setTextColor(color);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setGravity(Gravity.CENTER);
        textView.setIncludeFontPadding(true);
        return textView;
    }

    private void installNativeLoadingLayer() {
        // The overlay is added as the last child of android.R.id.content so it draws above the
        // WebView; if that view is not a ViewGroup, nothing is built and no runnables are posted.
        View contentView = findViewById(android.R.id.content);
        if (!(contentView instanceof ViewGroup)) {
            return;
        }

        nativeLoadingLayer = new FrameLayout(this);
        nativeLoadingLayer.setBackgroundColor(Color.rgb(9, 22, 31));
        // Clickable and focusable so taps and focus stay on the overlay instead of reaching the
        // WebView while it loads.
        nativeLoadingLayer.setClickable(true);
        nativeLoadingLayer.setFocusable(true);
        ((ViewGroup) contentView).addView(nativeLoadingLayer, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(dp(24), dp(24), dp(24), dp(24));
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        );
        nativeLoadingLayer.addView(panel, panelParams);

        TextView title = createLoadingText(getString(R.string.loading_game_title), 42.0f, Color.rgb(244, 216, 146));
        title.setTypeface(Typeface.SERIF, Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(58)
        );
        panel.addView(title, titleParams);

        TextView studio = createLoadingText(getString(R.string.loading_studio_name), 14.0f, Color.rgb(185, 211, 219));
        studio.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
        LinearLayout.LayoutParams studioParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(28)
        );
        studioParams.bottomMargin = dp(30);
        panel.addView(studio, studioParams);

        nativeLoadingCat = new ImageView(this);
        nativeLoadingCat.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        try (InputStream sheet = getAssets().open("public/assets/art/ui/loading/loading-cat-run.png")) {
            Bitmap catSheet = BitmapFactory.decodeStream(sheet);
            // The sheet is cut into eight equal frames across its full height; a width under 8
            // would give zero-width frames, so such sheets are skipped. A 1030 px wide sheet gives
            // 128 px frames, and the 6 leftover pixels are ignored.
            if (catSheet != null && catSheet.getWidth() >= 8) {
                int frameWidth = catSheet.getWidth() / 8;
                nativeCatFrames = new Bitmap[8];
                for (int i = 0; i < nativeCatFrames.length; i += 1) {
                    nativeCatFrames[i] = Bitmap.createBitmap(catSheet, i * frameWidth, 0, frameWidth, catSheet.getHeight());
                }
                // Shows the first frame at once instead of waiting 90 ms for the first tick.
                nativeLoadingCat.setImageBitmap(nativeCatFrames[0]);
            }
        } catch (Exception ignored) {
            // Asset 缺失时跳过猫动画，加载层照常显示。
        }
        LinearLayout.LayoutParams catParams = new LinearLayout.LayoutParams(dp(144), dp(144));
        catParams.bottomMargin = dp(28);
        panel.addView(nativeLoadingCat, catParams);

        // The age badge is optional: if it cannot be opened or decoded, the panel simply has no
        // badge row.
        try (InputStream badge = getAssets().open("public/assets/art/ui/loading/12age.png")) {
            Bitmap ageBadge = BitmapFactory.decodeStream(badge);
            if (ageBadge != null) {
                ImageView ageView = new ImageView(this);
                ageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                ageView.setImageBitmap(ageBadge);
                LinearLayout.LayoutParams ageParams = new LinearLayout.LayoutParams(dp(72), dp(97));
                ageParams.bottomMargin = dp(12);
                panel.addView(ageView, ageParams);
            }
        } catch (Exception ignored) {
            // 年龄标识 Asset 缺失时不显示该图片。
        }

        TextView noticeTitle = createLoadingText("《健康游戏忠告》", 12.0f, Color.rgb(244, 216, 146));
        noticeTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams noticeTitleParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        noticeTitleParams.bottomMargin = dp(4);
        panel.addView(noticeTitle, noticeTitleParams);

        TextView healthAdvisory = createLoadingText(HEALTH_ADVISORY, 11.0f, Color.rgb(185, 211, 219));
        healthAdvisory.setLineSpacing(0.0f, 1.15f);
        LinearLayout.LayoutParams advisoryParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        advisoryParams.bottomMargin = dp(16);
        panel.addView(healthAdvisory, advisoryParams);

        nativeLoadingProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        nativeLoadingProgress.setMax(100);
        nativeLoadingProgress.setProgress(nativeProgressValue);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(300), dp(12));
        panel.addView(nativeLoadingProgress, progressParams);

        TextView status = createLoadingText(getString(R.string.loading_status), 13.0f, Color.rgb(143, 169, 181));
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(34)
        );
        statusParams.topMargin = dp(10);
        panel.addView(status, statusParams);

        // All four runnables start only once the overlay exists; ticker, cat and probe reschedule
        // themselves, and the timeout runs once.
        nativeLoadingHandler.postDelayed(nativeProgressTicker, 520);
        nativeLoadingHandler.postDelayed(nativeCatTicker, 90);
        nativeLoadingHandler.postDelayed(nativeLoadingProbe, 240);
        nativeLoadingHandler.postDelayed(nativeLoadingTimeout, 15000);
    }

    private void removeNativeLoadingLayer() {
        // Callbacks are cancelled before the null check so a second call, such as onDestroy after
        // the page already completed, still leaves nothing pending.
        nativeLoadingHandler.removeCallbacks(nativeProgressTicker);
        nativeLoadingHandler.removeCallbacks(nativeCatTicker);
        nativeLoadingHandler.removeCallbacks(nativeLoadingProbe);
        nativeLoadingHandler.removeCallbacks(nativeLoadingTimeout);
        if (nativeLoadingLayer == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) nativeLoadingLayer.getParent();
        if (parent != null) {
            parent.removeView(nativeLoadingLayer);
        }
        // Nulling these fields makes any ticker already queued return without rescheduling.
        nativeLoadingLayer = null;
        nativeLoadingProgress = null;
        nativeLoadingCat = null;
        nativeCatFrames = null;
    }

    @Override
    public void onDestroy() {
        if (rewardedAdManager != null) {
            rewardedAdManager.release();
        }
        rewardedAdManager = null;
        rewardedAdJsBridge = null;
        // Cancels pending handler callbacks, which would otherwise keep running against this
        // activity after it is destroyed.
        removeNativeLoadingLayer();
        super.onDestroy();
    }

    private boolean readFullscreenEnabled() {
        return getSharedPreferences(DISPLAY_PREFERENCES, Context.MODE_PRIVATE)
            .getBoolean(KEY_FULLSCREEN_ENABLED, false);
    }

    private void applySystemBarMode(boolean fullscreen) {
        // Fullscreen uses transparent bars; otherwise they match the overlay's dark background.
        int backgroundColor = fullscreen ? Color.TRANSPARENT : Color.rgb(9, 22, 31);
        getWindow().setStatusBarColor(backgroundColor);
        getWindow().setNavigationBarColor(backgroundColor);

        View decorView = getWindow().getDecorView();
        if (fullscreen) {
            // Hides both bars and lets content draw under them; with immersive sticky, a swipe
            // shows the bars only briefly.
            decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        } else {
            // Clears just these six flags and keeps any other visibility flags already set on the
            // decor view.
            decorView.setSystemUiVisibility(
                decorView.getSystemUiVisibility() & ~(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                )
            );
        }

        // From Android 11 the insets controller is driven as well, mirroring the legacy flags:
        // hidden bars revealed transiently by swipe, or visible bars with default behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                int types = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
                if (fullscreen) {
                    controller.hide(types);
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                } else {
                    controller.show(types);
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
                }
            }
        }
    }
}
