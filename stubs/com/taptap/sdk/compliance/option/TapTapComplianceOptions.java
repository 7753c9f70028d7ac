/*
 * Stand-in for the TapTap SDK, which no package registry serves: compliance options given at init.
 */
package com.taptap.sdk.compliance.option;

public class TapTapComplianceOptions {
  public TapTapComplianceOptions(boolean showSwitchAccount, boolean useAgeRange) {}
}
