/*
 * Exposes rewarded-ad controls to page JavaScript and pushes RewardedAdManager events back into
 * the page. The show and slot methods are called on the WebView's JavaScript bridge thread and hop
 * to the UI thread before touching the manager, while release and the config read run on the
 * calling thread. Events arrive through the Listener interface, are serialized to JSON and
 * delivered by evaluating a script that calls window.onNativeRewardedAdEvent if the page defines
 * it.
 */
package com.pribenix.bluestarguardian2.ads;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

public final class RewardedAdJsBridge implements RewardedAdManager.Listener {
  private static final String TAG = "RewardedAdJsBridge";

  private final Activity activity;
  private final WebView webView;
  private final RewardedAdManager rewardedAdManager;

  public RewardedAdJsBridge(Activity activity, WebView webView, RewardedAdManager rewardedAdManager) {
    this.activity = activity;
    this.webView = webView;
    this.rewardedAdManager = rewardedAdManager;
  }

  @JavascriptInterface
  public void showRewardedAd(final String requestId) {
    Log.i(TAG, "stage=js_show_called requestId=" + requestId);
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        rewardedAdManager.show(requestId);
      }
    });
  }

  @JavascriptInterface
  public void setRewardedAdUnitIds(final String csv) {
    Log.i(TAG, "stage=js_slots_called csv=" + csv);
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        rewardedAdManager.setAdUnitIds(RewardedAdManager.parseAdUnitIdsCsv(csv));
      }
    });
  }

  @JavascriptInterface
  public void releaseRewardedAd() {
    Log.i(TAG, "stage=js_release_called");
    // Unlike show and slot updates this is not posted to the UI thread, so release runs on the
    // bridge thread that called it.
    rewardedAdManager.release();
  }

  @JavascriptInterface
  public String getRewardedAdConfig() {
    // Built as a JSONObject and returned as a string, which the page parses itself.
    JSONObject result = new JSONObject();
    try {
      result.put("available", true);
      result.put("mediaId", "YOUR_TAPAD_MEDIA_ID");
      result.put("slotIds", "YOUR_TAPAD_SLOT_ID");
      result.put("debug", TapAdSdkInitializer.debugEnabled());
      result.put("gameChannel", "domestic");
      result.put("mediaNameConfigured", true);
      result.put("mediaKeyConfigured", true);
      result.put("tapClientId", TapAdSdkInitializer.resolveTapClientId());
      result.put("configured", TapAdSdkInitializer.isConfigured());
      result.put("initialized", TapAdSdkInitializer.isReady());
    } catch (Exception ignored) {
      // Keep whatever was filled in so far.
    }
    return result.toString();
  }

  @Override
  public void onEvent(final JSONObject event) {
    // A null event is sent to the page as an empty object.
    final String payload = event == null ? "{}" : event.toString();
    // evaluateJavascript is posted to the WebView's thread so onEvent can be called from other
    // threads.
    webView.post(new Runnable() {
      @Override
      public void run() {
        // JSONObject.quote turns the payload into a JS string literal that the page reads with
        // JSON.parse, instead of splicing raw JSON into code; a missing handler or parse error is
        // swallowed inside the script.
        String script =
          "(function(){try{var p=JSON.parse(" + JSONObject.quote(payload) +
          ");if(window.onNativeRewardedAdEvent){window.onNativeRewardedAdEvent(p);} }catch(e){}})();";
        try {
          webView.evaluateJavascript(script, null);
        } catch (Exception ignored) {
          // Ignore failures to deliver the event to the page.
        }
      }
    });
  }
}
