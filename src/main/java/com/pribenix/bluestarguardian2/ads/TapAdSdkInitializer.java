/*
 * Initializes the Dirichlet SDK once per process behind the class lock. ensureInitialized answers
 * at once when the SDK is ready, or when the context, consent, media id or retry limit rules an
 * attempt out. Otherwise it queues the callback, and only a caller that finds no attempt running
 * starts one: it prefetches the OAID, then builds the config and calls DirichletSdk.init.
 * completeInitialization records the outcome and releases every queued callback with that same
 * result. The static fields are shared by all callers.
 */
package com.pribenix.bluestarguardian2.ads;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.pribenix.bluestarguardian2.PrivacyConsent;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletSdk;

import java.util.ArrayList;
import java.util.List;

/**
 * 聚合广告 SDK Dirichlet 初始化的单路径，包括失败后的有限重试次数。
 */
final class TapAdSdkInitializer {
    private static final String TAG = "TapAdSdkInitializer";
    /** 初始化最多尝试的次数。 */
    private static final int MAX_ATTEMPTS = 3;

    private static final String MEDIA_ID = "YOUR_MEDIA_ID";
    private static final String MEDIA_NAME = "\u672f\u68162";
    private static final String MEDIA_KEY = "YOUR_MEDIA_KEY";
    private static final String GAME_CHANNEL = "domestic";
    private static final String SLOT_IDS = "YOUR_SLOT_IDS";
    private static final String TAP_CLIENT_ID = "YOUR_TAP_CLIENT_ID";

    interface InitCallback {
        void onReady();
        void onFailed(String reason);
    }

    /**
     * Guarded by the class lock. It holds the callbacks of every caller waiting on the running
     * attempt, including the caller that started it.
     */
    private static final List<InitCallback> PENDING = new ArrayList<InitCallback>();
    /**
     * Set only by completeInitialization. An attempt starts only while this is false, so once it
     * becomes true it stays true, and ensureInitialized then answers onReady at once.
     */
    private static volatile boolean initialized;
    /**
     * True from the start of an attempt until completeInitialization; while it is set, new callers
     * are queued.
     */
    private static boolean initializing;
    /**
     * This counts started attempts and is never reset. Once three attempts have failed, every
     * later call fails at once.
     */
    private static int attempts;

    private TapAdSdkInitializer() {
    }

    /**
     * True only when MEDIA_ID parses to a positive long: "12345" is configured, while "0" or
     * non-numeric text is not.
     */
    static boolean isConfigured() {
        return parseMediaId() > 0L;
    }

    static synchronized boolean isReady() {
        return initialized;
    }

    /** 在用户同意隐私政策后初始化 SDK；初始化进行中时回调会排队等待结果。 */
    static synchronized void ensureInitialized(Context context, InitCallback callback) {
        Log.i(TAG, "stage=ensure_initialized entered, initialized=" + initialized
                + ", initializing=" + initializing
                + ", attempts=" + attempts
                + ", configured=" + isConfigured());
        if (initialized) {
            Log.i(TAG, "stage=ensure_initialized already_ready");
            // Callbacks here run on the caller's thread while the class lock is held;
            // RewardedAdManager reposts its handling to the main thread.
            callback.onReady();
            return;
        }
        if (context == null) {
            Log.w(TAG, "stage=ensure_initialized failed reason=context_null");
            callback.onFailed("Application context is unavailable");
            return;
        }
        if (!PrivacyConsent.hasAccepted(context)) {
            Log.w(TAG, "stage=ensure_initialized failed reason=privacy_not_accepted");
            callback.onFailed("Privacy consent is missing");
            return;
        }
        if (!isConfigured()) {
            Log.w(TAG, "stage=ensure_initialized failed reason=media_credentials_incomplete"
                    + ", mediaId=" + MEDIA_ID
                    + ", mediaNameConfigured=" + true
                    + ", mediaKeyConfigured=" + true);
            callback.onFailed("Media credentials are incomplete");
            return;
        }
        // With MAX_ATTEMPTS = 3, a caller arriving during the third attempt is still queued. Once
        // that attempt fails, attempts is 3 and each later call fails here.
        if (attempts >= MAX_ATTEMPTS && !initializing) {
            Log.w(TAG, "stage=ensure_initialized failed reason=retry_limit attempts=" + attempts);
            callback.onFailed("Initialization retry limit reached");
            return;
        }
        if (initializing) {
            Log.i(TAG, "stage=ensure_initialized queued_callback");
            PENDING.add(callback);
            return;
        }
        // The starter's callback joins the queue, so completeInitialization resolves it together
        // with any callers that arrive during the attempt.
        PENDING.add(callback);
        initializing = true;
        attempts++;
        Log.i(TAG, "stage=ensure_initialized start_attempt=" + attempts
                + ", slotIds=" + SLOT_IDS);
        // initializeDirichlet runs when OaidProvider invokes the lambda. Until
        // completeInitialization runs, initializing stays true.
        OaidProvider.prefetch(context, () -> initializeDirichlet(context));
    }

    private static void initializeDirichlet(Context context) {
        try {
            DirichletAdConfig.Builder builder = new DirichletAdConfig.Builder()
                    .withMediaId(parseMediaId())
                    .withCustomController(new TapAdPrivacyController())
                    .enableDebug(debugEnabled())
                    .withMediaName(MEDIA_NAME)
                    .withMediaKey(MEDIA_KEY)
                    .withGameChannel(GAME_CHANNEL);
            String clientId = resolveTapClientId();
            if (!clientId.isEmpty()) {
                builder = builder.withTapClientId(clientId);
            }
            String packageName = context.getPackageName();
            String versionName = "<unknown>";
            int versionCode = -1;
            int targetSdk = -1;
            // The package details are only logged. If reading them fails, init still proceeds with
            // the -1 and "<unknown>" defaults.
            try {
                PackageInfo pkg = context.getPackageManager().getPackageInfo(packageName, 0);
                versionName = pkg.versionName == null ? "<null>" : pkg.versionName;
                // getLongVersionCode exists from API 28; older devices use the int versionCode
                // field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    versionCode = (int) pkg.getLongVersionCode();
                } else {
                    versionCode = pkg.versionCode;
                }
                targetSdk = context.getApplicationInfo().targetSdkVersion;
            } catch (Throwable packageFailure) {
                Log.w(TAG, "stage=init_package_info_failed type="
                        + packageFailure.getClass().getSimpleName());
            }
            Log.i(TAG, "stage=init_config package=" + packageName
                    + ", versionCode=" + versionCode
                    + ", versionName=" + versionName
                    + ", targetSdk=" + targetSdk
                    + ", deviceSdk=" + Build.VERSION.SDK_INT
                    + ", mediaId=" + parseMediaId()
                    + ", mediaName=" + MEDIA_NAME
                    + ", mediaKey=" + "set"
                    + ", gameChannel=" + GAME_CHANNEL
                    + ", tapClientId=" + (clientId.isEmpty() ? "<none>" : clientId)
                    + ", debug=" + debugEnabled()
                    + ", androidIdAllowed=" + true
                    + ", slots=" + SLOT_IDS);
            Log.i(TAG, "stage=sdk_init_call context=" + context.getClass().getName()
                    + ", applicationContext=" + context.getApplicationContext().getClass().getName());
            // The application context is passed instead of the given context, which may be an
            // Activity.
            DirichletSdk.init(context.getApplicationContext(), builder.build(), new DirichletSdk.InitListener() {
                @Override
                public void onInitSuccess() {
                    Log.i(TAG, "stage=sdk_init_callback result=success");
                    completeInitialization(true, "");
                }

                @Override
                public void onInitFail(int code, String message) {
                    // For example, code 10 with message "x" gives "SDK initialization failed with
                    // code 10: x"; a blank message drops the part after the code.
                    String safeMessage = message == null || message.trim().isEmpty()
                            ? "SDK initialization failed with code " + code
                            : "SDK initialization failed with code " + code + ": " + message;
                    Log.w(TAG, "stage=sdk_init_callback result=failed code=" + code
                            + ", message=" + (message == null ? "" : message));
                    completeInitialization(false, safeMessage);
                }
            });
        } catch (Throwable failure) {
            Log.w(TAG, "stage=sdk_init_call result=exception type="
                    + failure.getClass().getName()
                    + ", message=" + failure.getMessage(), failure);
            // A throw while building the config or calling init also ends the attempt; a null
            // exception message becomes the text "null".
            completeInitialization(false, String.valueOf(failure.getMessage()));
        }
    }

    /**
     * The queue is copied and cleared before any callback runs. The method holds the class lock,
     * but Java monitors are reentrant, so a callback that calls ensureInitialized after a failure
     * can start a new attempt if the limit allows.
     */
    private static synchronized void completeInitialization(boolean success, String errorHint) {
        initialized = success;
        initializing = false;
        List<InitCallback> callbacks = new ArrayList<InitCallback>(PENDING);
        PENDING.clear();
        Log.i(TAG, "stage=init_complete success=" + success
                + ", callbacks=" + callbacks.size()
                + ", attempts=" + attempts
                + ", message=" + (errorHint == null ? "" : errorHint));
        for (InitCallback cb : callbacks) {
            if (success) cb.onReady();
            else cb.onFailed(errorHint);
        }
    }

    /**
     * Non-numeric text gives 0, which isConfigured treats as not configured.
     */
    private static long parseMediaId() {
        try {
            return Long.parseLong(MEDIA_ID);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    static boolean debugEnabled() {
        return false;
    }

    static String resolveTapClientId() {
        return TAP_CLIENT_ID;
    }

}
