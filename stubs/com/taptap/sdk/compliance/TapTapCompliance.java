/*
 * Stand-in for the TapTap SDK's anti-addiction compliance, a service that is not rebuilt here.
 * There is no real-name server: startup answers every registered callback with the service's
 * verdict, 500 (may play) unless set otherwise.
 */
package com.taptap.sdk.compliance;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TapTapCompliance {
  private static final List<TapTapComplianceCallback> CALLBACKS = new ArrayList<>();

  /** The verdict the stand-in service gives at the next startup. */
  static int verdict = 500;

  private TapTapCompliance() {}

  public static void registerComplianceCallback(TapTapComplianceCallback complianceCallback) {
    CALLBACKS.add(complianceCallback);
  }

  public static void unregisterComplianceCallback(TapTapComplianceCallback complianceCallback) {
    CALLBACKS.remove(complianceCallback);
  }

  public static void startup(Activity activity, String unionId) {
    for (TapTapComplianceCallback callback : new ArrayList<>(CALLBACKS)) {
      callback.onComplianceResult(verdict, Collections.emptyMap());
    }
  }

  public static void exit() {}
}
