/*
 * Stand-in for the TapTap SDK, which no package registry serves: cloud-save status reports.
 */
package com.taptap.sdk.cloudsave.internal;

public interface TapCloudSaveCallback {
  void onResult(int resultCode);
}
