/*
 * Stand-in for the MSA device-identifier (OAID) SDK, a device service that no package registry
 * serves and that is not rebuilt here: this device offers no OAID, which the listener is told
 * at once.
 */
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public final class MdidSdkHelper {
  /** The result code of an init on a device without an identifier service. */
  private static final int DEVICE_NOT_SUPPORTED = -1;

  private MdidSdkHelper() {}

  public static int InitSdk(Context context, boolean isSdkLogOn, IIdentifierListener listener) {
    listener.OnSupport(false, null);
    return DEVICE_NOT_SUPPORTED;
  }
}
