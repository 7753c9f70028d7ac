package com.pribenix.bluestarguardian2;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the Android host gives the app in the tests: a WebView package (Robolectric has none), a
 * WebView that records every script the app evaluates in the page, and the page's side of
 * Capacitor's message path.
 */
final class GameHost {
  /** How Capacitor's legacy bridge hands a plugin reply to the page. */
  private static final String REPLY = "window.Capacitor.fromNative(";
  private static final AtomicInteger CALLBACK_IDS = new AtomicInteger();

  private GameHost() {}

  /** Records each script evaluated in any WebView, in order. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      SCRIPTS.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  static MainActivity startGame() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  static Object jsInterface(MainActivity activity, String name) {
    return shadowOf(activity.getBridge().getWebView()).getJavascriptInterface(name);
  }

  /** The views of a type in a view tree, in layout order. */
  static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
    if (type.isInstance(view)) {
      found.add(type.cast(view));
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        views(((ViewGroup) view).getChildAt(i), type, found);
      }
    }
    return found;
  }

  /** Calls a method of a JavaScript interface by name, as the page does. */
  static Object callJs(MainActivity activity, String name, String method, Object... args) throws Exception {
    Object target = jsInterface(activity, name);
    for (Method candidate : target.getClass().getMethods()) {
      if (candidate.getName().equals(method)) {
        candidate.setAccessible(true);
        return candidate.invoke(target, args);
      }
    }
    throw new AssertionError(name + " has no method " + method);
  }

  /**
   * Calls a plugin method the way native-bridge.js does and returns the reply the page gets,
   * window.Capacitor.fromNative({...}), as JSON.
   */
  static JSONObject callPlugin(MainActivity activity, String plugin, String method, JSONObject options)
    throws Exception {
    return awaitReply(post(activity, plugin, method, options));
  }

  /** Posts a plugin call as the page does and returns its callback id. */
  static String post(MainActivity activity, String plugin, String method, JSONObject options) throws Exception {
    String callbackId = String.valueOf(CALLBACK_IDS.incrementAndGet());
    JSONObject message = new JSONObject()
      .put("callbackId", callbackId)
      .put("pluginId", plugin)
      .put("methodName", method)
      .put("options", options);
    ((MessageHandler) jsInterface(activity, "androidBridge")).postMessage(message.toString());
    return callbackId;
  }

  /** Waits, running the main looper, for the page to get a reply for this callback id. */
  static JSONObject awaitReply(String callbackId) throws Exception {
    long deadline = System.currentTimeMillis() + 10_000;
    while (System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      for (String script : RecordingWebView.SCRIPTS) {
        if (script.startsWith(REPLY)) {
          JSONObject reply = new JSONObject(script.substring(REPLY.length(), script.length() - 1));
          if (callbackId.equals(reply.optString("callbackId"))) {
            RecordingWebView.SCRIPTS.remove(script);
            return reply;
          }
        }
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no reply for call " + callbackId);
  }

  /** Sets what a stand-in service answers next, through the field the stand-in keeps for it. */
  static void setStandIn(Class<?> standIn, String field, Object value) throws Exception {
    Field answer = standIn.getDeclaredField(field);
    answer.setAccessible(true);
    answer.set(null, value);
  }
}
