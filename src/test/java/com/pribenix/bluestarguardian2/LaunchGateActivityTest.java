/*
 * Tests the gate activity that precedes the game: a consent dialog on first start, then a button
 * that logs in through TapTapLogin, runs the TapTapCompliance check and, by the verdict set in
 * that class's static field, opens MainActivity, offers a retry or leaves only quitting. Every
 * gate built is kept so it can be recreated mid-test and torn down at the end. Login and
 * compliance state is static and outlives a test, so it is reset on both sides of each test.
 */
package com.pribenix.bluestarguardian2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchGateActivityTest {
  /**
   * Runs before and after each test so no test inherits or leaves behind a signed-in account, a
   * blocking verdict or a cancelled login; verdict 500 is the one under which these tests expect
   * the game to open.
   */
  @Before
  @After
  public void signedOutAndAllowedToPlay() throws Exception {
    TapTapLogin.logout();
    GameHost.setStandIn(TapTapCompliance.class, "verdict", 500);
    GameHost.setStandIn(TapTapLogin.class, "userCancels", false);
  }

  /**
   * Holds every controller start() built, in order; recreate and teardown both reach the gates
   * through it.
   */
  private final List<ActivityController<LaunchGateActivity>> gates = new ArrayList<>();

  /**
   * Takes each gate through pause, stop and destroy so its activity does not carry into the next
   * test.
   */
  @After
  public void closeGates() {
    for (ActivityController<LaunchGateActivity> gate : gates) {
      gate.pause().stop().destroy();
    }
  }

  private LaunchGateActivity start() {
    gates.add(Robolectric.buildActivity(LaunchGateActivity.class).setup());
    return gates.get(gates.size() - 1).get();
  }

  private LaunchGateActivity startWithConsent() {
    PrivacyConsent.setAccepted(RuntimeEnvironment.getApplication(), true);
    return start();
  }

  /**
   * ShadowDialog keeps the latest dialog even after dismissal, so isShowing decides whether the
   * consent dialog is still up; null means none is shown.
   */
  private static AlertDialog consentDialog() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
  }

  /**
   * Idling the main looper runs whatever the click posted before the test asserts on the result.
   */
  private static void click(View view) {
    view.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * The first Button under the content view is the gate button; the gate's state is read from its
   * text.
   */
  private static Button gateButton(LaunchGateActivity gate) {
    return GameHost.views(gate.findViewById(android.R.id.content), Button.class, new ArrayList<>()).get(0);
  }

  /**
   * Opening the game means both a started intent naming MainActivity and the gate finishing
   * itself.
   */
  private static void assertGameOpened(LaunchGateActivity gate) {
    Intent next = shadowOf(gate).getNextStartedActivity();
    assertNotNull(next);
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(gate.isFinishing());
  }

  @Test
  public void firstStartShowsConsentDialogWithBothPolicyLinks() {
    start();
    AlertDialog dialog = consentDialog();
    assertNotNull(dialog);
    assertEquals("用户协议与隐私政策",
      ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    assertEquals("同意", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    assertEquals("不同意", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    // The message sits in a custom view; its first TextView holds the policy text, whose two
    // clickable spans must cover exactly the two policy titles.
    TextView message = GameHost.views(dialog.findViewById(androidx.appcompat.R.id.custom), TextView.class, new ArrayList<>()).get(0);
    Spanned text = (Spanned) message.getText();
    ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
    assertEquals(2, links.length);
    assertEquals("《隐私政策》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
    assertEquals("《TapADN SDK 隐私政策》",
      text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());
  }

  @Test
  public void agreeingStoresConsentAndShowsTheGate() {
    LaunchGateActivity gate = start();
    click(consentDialog().getButton(DialogInterface.BUTTON_POSITIVE));
    assertTrue(PrivacyConsent.hasAccepted(gate));
    assertNull(consentDialog());
    // After agreeing, the dialog is gone and the button offers logging in and starting
    // verification.
    assertEquals("登录并开始验证", gateButton(gate).getText().toString());
  }

  @Test
  public void decliningClosesTheApp() {
    LaunchGateActivity gate = start();
    click(consentDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
    assertTrue(gate.isFinishing());
    assertFalse(PrivacyConsent.hasAccepted(gate));
  }

  @Test
  public void storedConsentSkipsTheDialog() {
    LaunchGateActivity gate = startWithConsent();
    assertNull(consentDialog());
    assertEquals("登录并开始验证", gateButton(gate).getText().toString());
  }

  @Test
  public void gateButtonLogsInPassesComplianceAndOpensTheGame() {
    LaunchGateActivity gate = startWithConsent();
    click(gateButton(gate));
    assertNotNull(TapTapLogin.getCurrentTapAccount());
    assertGameOpened(gate);
  }

  @Test
  public void signedInAccountStartsComplianceWithoutTheButton() {
    PrivacyConsent.setAccepted(RuntimeEnvironment.getApplication(), true);
    // Logging in before the gate exists, with a null activity and callbacks that ignore the
    // result, leaves an account the gate finds when it starts, so it must open the game with no
    // click.
    TapTapLogin.loginWithScopes(null, new String[]{"public_profile"}, new TapTapCallback<TapTapAccount>() {
      @Override public void onSuccess(TapTapAccount result) {}
      @Override public void onFail(TapTapException exception) {}
      @Override public void onCancel() {}
    });
    assertGameOpened(start());
  }

  @Test
  public void recreatedGateOpensTheGameOnce() throws Exception {
    // The first pass under verdict 1030 leaves the gate waiting; the verdict then changes to 500
    // and the activity is recreated, and the new instance must open the game.
    GameHost.setStandIn(TapTapCompliance.class, "verdict", 1030);
    click(gateButton(startWithConsent()));
    GameHost.setStandIn(TapTapCompliance.class, "verdict", 500);
    gates.get(0).recreate();
    shadowOf(Looper.getMainLooper()).idle();
    assertGameOpened(gates.get(0).get());
    // assertGameOpened already took one started intent off the application's queue, so null here
    // means the game was not started a second time.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }

  @Test
  public void restrictedPlayTimeLeavesOnlyQuitting() throws Exception {
    // Both verdicts must turn the button into 退出游戏 (quit game) without finishing; only a second
    // click finishes. Logging out at the top of each pass undoes the previous pass's login.
    for (int verdict : new int[]{1030, 1050}) {
      TapTapLogin.logout();
      GameHost.setStandIn(TapTapCompliance.class, "verdict", verdict);
      LaunchGateActivity gate = startWithConsent();
      click(gateButton(gate));
      assertEquals("退出游戏", gateButton(gate).getText().toString());
      assertFalse(gate.isFinishing());
      click(gateButton(gate));
      assertTrue(gate.isFinishing());
    }
  }

  @Test
  public void leavingComplianceLogsOutAndOffersRetry() throws Exception {
    // Under verdict 1000 the gate signs the account out and the button turns to 重新验证 (verify
    // again); a retry under 500 then opens the game.
    GameHost.setStandIn(TapTapCompliance.class, "verdict", 1000);
    LaunchGateActivity gate = startWithConsent();
    click(gateButton(gate));
    assertNull(TapTapLogin.getCurrentTapAccount());
    assertEquals("重新验证", gateButton(gate).getText().toString());
    GameHost.setStandIn(TapTapCompliance.class, "verdict", 500);
    click(gateButton(gate));
    assertGameOpened(gate);
  }

  @Test
  public void cancelledLoginOffersRetry() throws Exception {
    // A cancelled login leaves no account, an enabled retry button and a gate that stays open.
    GameHost.setStandIn(TapTapLogin.class, "userCancels", true);
    LaunchGateActivity gate = startWithConsent();
    click(gateButton(gate));
    assertNull(TapTapLogin.getCurrentTapAccount());
    assertEquals("重新验证", gateButton(gate).getText().toString());
    assertTrue(gateButton(gate).isEnabled());
    assertFalse(gate.isFinishing());
  }
}
