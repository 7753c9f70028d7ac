/*
 * Stand-in for the TapTap SDK, which no package registry serves: receives compliance results.
 */
package com.taptap.sdk.compliance;

import java.util.Map;

public interface TapTapComplianceCallback {
  void onComplianceResult(int code, Map<String, ?> extra);
}
