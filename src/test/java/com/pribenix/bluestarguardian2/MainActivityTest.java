/*
 * Starts MainActivity through GameHost with a WebView that records evaluated scripts, then checks
 * what the page gets from the native side: the loading overlay, the clipboard, display and
 * rewarded-ad JavaScript interfaces, and the registered Capacitor plugins. Interfaces are called
 * by reflection as the page calls them, and answers sent into the page are read from the recorded
 * scripts after the main looper has run. Timed behaviour is checked by advancing Robolectric's
 * main looper clock instead of waiting.
 */
package com.pribenix.bluestarguardian2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pribenix.bluestarguardian2.ads.RewardedAdManager;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.RecordingWebView.class)
public class MainActivityTest {
  private MainActivity game;

  @Before
  public void startGame() {
    GameHost.RecordingWebView.SCRIPTS.clear();
    game = GameHost.startGame();
  }

  /**
   * The overlay counts as shown while any TextView in the content view carries the loading title
   * string.
   */
  private boolean overlayShown() {
    for (TextView text : GameHost.views(game.findViewById(android.R.id.content), TextView.class, new ArrayList<>())) {
      if (text.getText().toString().equals(game.getString(R.string.loading_game_title))) {
        return true;
      }
    }
    return false;
  }

  /** The events the page's window.onNativeRewardedAdEvent received, in order. */
  private static List<JSONObject> rewardedEvents() throws Exception {
    // Idles first so scripts posted to the main thread are recorded; the list is not cleared
    // between calls, so each result holds every event so far, oldest first.
    shadowOf(Looper.getMainLooper()).idle();
    List<JSONObject> events = new ArrayList<>();
    for (String script : GameHost.RecordingWebView.SCRIPTS) {
      if (script.contains("window.onNativeRewardedAdEvent")) {
        // Each event script passes a quoted JSON string to JSON.parse, followed by ");if("; 11 is
        // the length of "JSON.parse(", so the substring is the string literal, which JSONTokener
        // unquotes before the object is parsed.
        String quoted = script.substring(script.indexOf("JSON.parse(") + 11, script.indexOf(");if("));
        events.add(new JSONObject((String) new JSONTokener(quoted).nextValue()));
      }
    }
    return events;
  }

  @Test
  public void startsCapacitorWithPluginsAndJavascriptBridges() {
    assertNotNull(game.getBridge());
    assertTrue(game.getBridge().getWebView().isAttachedToWindow());
    assertNotNull(game.getBridge().getPlugin("TapTapCloudSave"));
    assertNotNull(game.getBridge().getPlugin("IdleScreenWakeLock"));
    for (String name : new String[]{"NativeLoading", "NativeClipboard", "NativeDisplay", "NativeRewarded"}) {
      assertNotNull(name, GameHost.jsInterface(game, name));
    }
  }

  @Test
  public void loadingOverlayShowsUntilThePageCompletes() throws Exception {
    assertTrue(overlayShown());
    List<ProgressBar> bars = GameHost.views(game.findViewById(android.R.id.content), ProgressBar.class, new ArrayList<>());
    // The bar starts at 8 and advancing the clock 1040 ms must bring it to 16; the page's complete
    // call then removes the overlay.
    assertEquals(8, bars.get(0).getProgress());
    List<ImageView> images = GameHost.views(game.findViewById(android.R.id.content), ImageView.class, new ArrayList<>());
    // The overlay holds exactly two images, and the first must have a drawable.
    assertEquals(2, images.size());
    assertNotNull(images.get(0).getDrawable());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1040));
    assertEquals(16, bars.get(0).getProgress());

    GameHost.callJs(game, "NativeLoading", "complete");
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(overlayShown());
  }

  @Test
  public void loadingOverlayGoesAfterFifteenSeconds() {
    // At 14900 ms the overlay is still shown and at 15100 ms it is gone, so its timeout lies
    // between the two.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14900));
    assertTrue(overlayShown());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertFalse(overlayShown());
  }

  @Test
  public void clipboardWritesAndReadsText() throws Exception {
    assertEquals(true, GameHost.callJs(game, "NativeClipboard", "writeText", "取件码 8F3K"));
    assertEquals("取件码 8F3K", GameHost.callJs(game, "NativeClipboard", "readText"));
    // Empty or null text is refused with false and leaves the earlier clip in place; the cast
    // passes one null argument instead of a null varargs array.
    assertEquals(false, GameHost.callJs(game, "NativeClipboard", "writeText", ""));
    assertEquals(false, GameHost.callJs(game, "NativeClipboard", "writeText", (Object) null));
    assertEquals("取件码 8F3K", GameHost.callJs(game, "NativeClipboard", "readText"));
  }

  @Test
  public void fullscreenIsStoredAppliedAndReappliedOnTheNextStart() throws Exception {
    View decor = game.getWindow().getDecorView();
    assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    assertEquals(true, GameHost.callJs(game, "NativeDisplay", "setFullscreen", true));
    shadowOf(Looper.getMainLooper()).idle();
    // The choice is stored in display_preferences under fullscreen_enabled, which the second
    // startGame below reads to apply fullscreen at start.
    assertTrue(game.getSharedPreferences("display_preferences", Context.MODE_PRIVATE)
      .getBoolean("fullscreen_enabled", false));
    assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    assertEquals(Color.TRANSPARENT, game.getWindow().getStatusBarColor());

    MainActivity next = GameHost.startGame();
    assertNotEquals(0, next.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);

    GameHost.callJs(next, "NativeDisplay", "setFullscreen", false);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, next.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    // Leaving fullscreen sets the status bar to rgb(9, 22, 31) instead of transparent.
    assertEquals(Color.rgb(9, 22, 31), next.getWindow().getStatusBarColor());
  }

  @Test
  public void rewardedAdAnswersThePageWithItsConfigAndErrors() throws Exception {
    JSONObject config = new JSONObject((String) GameHost.callJs(game, "NativeRewarded", "getRewardedAdConfig"));
    assertFalse(config.getBoolean("configured"));
    assertFalse(config.getBoolean("initialized"));

    // Without configuration, showRewardedAd answers through window.onNativeRewardedAdEvent with an
    // error event carrying the request id and not_configured.
    GameHost.callJs(game, "NativeRewarded", "showRewardedAd", "r1");
    List<JSONObject> events = rewardedEvents();
    assertEquals(1, events.size());
    assertEquals("error", events.get(0).getString("event"));
    assertEquals("r1", events.get(0).getString("requestId"));
    assertEquals("not_configured", events.get(0).getString("code"));

    GameHost.callJs(game, "NativeRewarded", "setRewardedAdUnitIds", "");
    GameHost.callJs(game, "NativeRewarded", "showRewardedAd", "r2");
    events = rewardedEvents();
    // Events accumulate, so r2's answer is the second entry; an empty id list gives
    // no_ad_unit_ids.
    assertEquals("r2", events.get(1).getString("requestId"));
    assertEquals("no_ad_unit_ids", events.get(1).getString("code"));
  }

  @Test
  public void adUnitIdsSplitOnCommasAndWhitespace() {
    // Ids split on commas and runs of whitespace, empty pieces are dropped, and null gives an
    // empty list.
    assertEquals(Arrays.asList("101", "202", "303"), RewardedAdManager.parseAdUnitIdsCsv(" 101, 202  303"));
    assertEquals(Arrays.asList("101"), RewardedAdManager.parseAdUnitIdsCsv(",101,"));
    assertTrue(RewardedAdManager.parseAdUnitIdsCsv(null).isEmpty());
  }
}
