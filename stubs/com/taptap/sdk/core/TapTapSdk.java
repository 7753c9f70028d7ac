/*
 * Stand-in for the TapTap SDK, which no package registry serves. The real SDK connects to
 * TapTap's services; this one has none to connect to, so login, compliance and cloud saves run
 * on the stand-ins beside it.
 */
package com.taptap.sdk.core;

import android.content.Context;

import com.taptap.sdk.compliance.option.TapTapComplianceOptions;

public final class TapTapSdk {
  private TapTapSdk() {}

  public static void init(Context context, TapTapSdkOptions options, TapTapComplianceOptions complianceOptions) {}
}
