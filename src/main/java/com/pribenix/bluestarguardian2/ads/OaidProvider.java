/*
 * Fetches the device OAID once per process through MdidSdkHelper and notifies any number of
 * waiters on the main thread when the lookup ends. The first prefetch starts the lookup and a 1500
 * ms timeout; later prefetches only queue their callback, or have it posted right away if the
 * lookup already finished. Whichever comes first, the SDK answer or the timeout, completes the
 * lookup, and completeLookupOnMain ignores the second arrival, so each queued callback runs once.
 * getOaid can be read at any time and keeps its initial value if no identifier was delivered.
 */
package com.pribenix.bluestarguardian2.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.util.ArrayList;
import java.util.List;

final class OaidProvider {
  private static final String TAG = "DirichletOaid";
  private static final long LOOKUP_TIMEOUT_MS = 1500L;
  private static final Object LOCK = new Object();
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  /**
   * pendingCallbacks, lookupStarted and lookupFinished are only changed under LOCK; oaid is
   * volatile because it is written from the SDK listener and read by getOaid without the lock.
   */
  private static final List<ReadyCallback> pendingCallbacks = new ArrayList<>();
  private static boolean lookupStarted = false;
  private static boolean lookupFinished = false;
  private static volatile String oaid = "";

  private OaidProvider() {
  }

  static void prefetch(Context context, ReadyCallback callback) {
    Log.i(TAG, "stage=oaid_prefetch entered, finished=" + lookupFinished + ", started=" + lookupStarted);
    boolean shouldStart;
    synchronized (LOCK) {
      if (lookupFinished) {
        // Even when the lookup is already done the callback is posted, not run inline, so every
        // caller is notified asynchronously on the main thread.
        MAIN.post(callback::onReady);
        return;
      }
      pendingCallbacks.add(callback);
      shouldStart = !lookupStarted;
      if (shouldStart) {
        lookupStarted = true;
      }
    }
    if (!shouldStart) {
      return;
    }

    Log.i(TAG, "stage=oaid_lookup start timeoutMs=" + LOOKUP_TIMEOUT_MS);
    // The timeout is armed before InitSdk so waiters are still released after 1500 ms if the
    // listener never fires.
    MAIN.postDelayed(timeout, LOOKUP_TIMEOUT_MS);
    try {
      MdidSdkHelper.InitSdk(context.getApplicationContext(), false, new IIdentifierListener() {
        @Override
        public void OnSupport(boolean supported, IdSupplier supplier) {
          boolean hasOaid = false;
          try {
            if (supported && supplier != null) {
              String value = supplier.getOAID();
              // Blank or whitespace-only values count as no OAID and leave the stored value
              // unchanged.
              if (value != null && !value.trim().isEmpty()) {
                oaid = value.trim();
                hasOaid = true;
              }
            }
          } catch (Throwable e) {
            Log.w(TAG, "stage=oaid_callback result=exception type=" + e.getClass().getName(), e);
          }
          Log.i(
            TAG,
            "stage=oaid_callback supported=" + supported +
              ", supplier=" + (supplier != null) +
              ", hasOaid=" + hasOaid
          );
          // Reached on every path through the listener, so waiters are released as soon as the SDK
          // answers, with or without an OAID.
          finishLookup();
        }
      });
    } catch (Throwable e) {
      Log.w(TAG, "stage=oaid_lookup result=exception type=" + e.getClass().getName(), e);
      // An exception from InitSdk itself completes the lookup at once instead of waiting for the
      // timeout.
      finishLookup();
    }
  }

  static String getOaid() {
    return oaid;
  }

  /**
   * Cancels the pending timeout and moves completion to the main thread; if the timeout already
   * ran, completeLookupOnMain sees lookupFinished and returns.
   */
  private static void finishLookup() {
    MAIN.removeCallbacks(timeout);
    MAIN.post(OaidProvider::completeLookupOnMain);
  }

  /**
   * Held in a field so the same Runnable instance posted with postDelayed can be passed to
   * removeCallbacks.
   */
  private static final Runnable timeout = OaidProvider::completeLookupOnMain;

  private static void completeLookupOnMain() {
    List<ReadyCallback> callbacks;
    synchronized (LOCK) {
      if (lookupFinished) {
        return;
      }
      lookupFinished = true;
      // Callbacks are copied and run after LOCK is released; a callback that calls prefetch again
      // sees lookupFinished and is simply posted.
      callbacks = new ArrayList<>(pendingCallbacks);
      pendingCallbacks.clear();
    }
    Log.i(TAG, "stage=oaid_complete hasOaid=" + !oaid.isEmpty() + ", callbacks=" + callbacks.size());
    for (ReadyCallback callback : callbacks) {
      callback.onReady();
    }
  }

  interface ReadyCallback {
    void onReady();
  }
}
