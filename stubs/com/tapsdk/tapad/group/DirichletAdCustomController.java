/*
 * Stand-in for the Dirichlet (TapADN) ad mediation SDK, which no package registry serves: the
 * privacy answers a media app gives the SDK.
 */
package com.tapsdk.tapad.group;

public abstract class DirichletAdCustomController {
  public abstract boolean isCanUseLocation();

  public abstract boolean isCanUsePhoneState();

  public abstract boolean alist();

  public abstract boolean isCanUseWriteExternal();

  public abstract String getDevImei();

  public abstract boolean isCanUseAndroidId();

  public abstract String getDevOaid();

  public abstract boolean isCanUseWifiState();
}
