/*
 * Stand-in for the Dirichlet (TapADN) ad mediation SDK, an ad service that no package registry
 * serves and that is not rebuilt here: init accepts the configuration and succeeds at once.
 */
package com.tapsdk.tapad.group;

import android.content.Context;

public final class DirichletSdk {
  private DirichletSdk() {}

  public static void init(Context context, DirichletAdConfig config, InitListener listener) {
    listener.onInitSuccess();
  }

  public interface InitListener {
    void onInitSuccess();

    void onInitFail(int code, String message);
  }
}
