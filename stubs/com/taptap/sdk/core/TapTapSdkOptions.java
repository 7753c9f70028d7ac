/*
 * Stand-in for the TapTap SDK, which no package registry serves: the options the app passes to
 * TapTapSdk.init. The stand-in has no service to send them to.
 */
package com.taptap.sdk.core;

public class TapTapSdkOptions {
  public TapTapSdkOptions(String clientId, String clientToken, int region) {}

  public void setEnableLog(boolean enableLog) {}
}
