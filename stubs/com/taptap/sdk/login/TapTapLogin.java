/*
 * Stand-in for the TapTap SDK's login, a sign-in service that is not rebuilt here. There is no
 * TapTap app or server: a login signs in a new account with fresh ids at once, unless the user
 * is set to cancel, and the account stays signed in for the process until logout.
 */
package com.taptap.sdk.login;

import android.app.Activity;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;

import java.util.UUID;

public final class TapTapLogin {
  private static TapTapAccount current;

  /** What the user does at the login prompt: true cancels it. */
  static boolean userCancels;

  private TapTapLogin() {}

  public static void loginWithScopes(Activity activity, String[] scopes, TapTapCallback<TapTapAccount> callback) {
    if (userCancels) {
      callback.onCancel();
      return;
    }
    current = new TapTapAccount(UUID.randomUUID().toString(), UUID.randomUUID().toString(), "TapTap 玩家", "");
    callback.onSuccess(current);
  }

  public static TapTapAccount getCurrentTapAccount() {
    return current;
  }

  public static void logout() {
    current = null;
  }
}
