/*
 * Performs a one-time, process-wide TapTap SDK initialization that is allowed only after privacy
 * consent and is shared by all callers.
 */
package com.pribenix.bluestarguardian2;

import android.content.Context;
import android.util.Log;

import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;

public final class TapTapSdkManager {
  private static final String TAG = "TapTapSdkManager";
  /**
   * Static, so initialization happens once per process; only touched inside the synchronized
   * ensureInitialized.
   */
  private static boolean initialized = false;

  private TapTapSdkManager() {}

  /**
   * Always returns true, so only the context and consent checks gate initialization.
   */
  public static boolean isConfigured() {
    return true;
  }

  public static synchronized boolean ensureInitialized(Context context) {
    if (initialized) {
      return true;
    }
    if (context == null || !PrivacyConsent.hasAccepted(context) || !isConfigured()) {
      return false;
    }
    try {
      TapTapSdkOptions options = new TapTapSdkOptions(
        "YOUR_TAPTAP_CLIENT_ID",
        "YOUR_TAPTAP_CLIENT_TOKEN",
        0
      );
      options.setEnableLog(false);
      // Passes the application context rather than the caller's context. An exception is logged
      // and leaves initialized false, so a later call retries.
      TapTapSdk.init(context.getApplicationContext(), options, new TapTapComplianceOptions(true, true));
      initialized = true;
    } catch (Exception e) {
      Log.w(TAG, "TapTap SDK initialization failed", e);
    }
    return initialized;
  }
}
