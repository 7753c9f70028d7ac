/*
 * Lets the web layer keep the screen from sleeping while the game wants it awake, and let it
 * sleep again. It only sets or clears the activity window's keep-screen-on flag, so no
 * permission or system wake lock is involved.
 */
package com.pribenix.bluestarguardian2;

import android.app.Activity;
import android.view.WindowManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor plugin that keeps the screen on.
 */
@CapacitorPlugin(name = "IdleScreenWakeLock")
public class IdleScreenWakeLockPlugin extends Plugin {
  /**
   * Window flags may only change on the UI thread; the call resolves once the flag is set.
   */
  @PluginMethod
  public void acquire(PluginCall call) {
    Activity activity = getActivity();
    activity.runOnUiThread(() -> {
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      call.resolve();
    });
  }

  @PluginMethod
  public void release(PluginCall call) {
    Activity activity = getActivity();
    activity.runOnUiThread(() -> {
      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      call.resolve();
    });
  }
}
