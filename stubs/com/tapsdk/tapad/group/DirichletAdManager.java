/*
 * Stand-in for the Dirichlet (TapADN) ad mediation SDK, which no package registry serves: hands
 * out the ad loaders.
 */
package com.tapsdk.tapad.group;

import android.app.Activity;

public final class DirichletAdManager {
  private static final DirichletAdManager INSTANCE = new DirichletAdManager();

  private DirichletAdManager() {}

  public static DirichletAdManager get() {
    return INSTANCE;
  }

  public DirichletAdNative createAdNative(Activity activity) {
    return new DirichletAdNative();
  }
}
