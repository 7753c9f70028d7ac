/*
 * Drives the two Capacitor plugins end to end. Each call posts a JSON message with a fresh
 * callback id to the androidBridge interface, runs the main looper, and reads the answer from the
 * window.Capacitor.fromNative script the recording WebView captured; the answer carries success
 * plus either data or an error code. The account and archive calls need stored privacy consent,
 * and the archive test must run create, list, update, download and delete in that order, since
 * later steps use the uuid and file id returned by earlier ones.
 */
package com.pribenix.bluestarguardian2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.view.WindowManager;

import com.taptap.sdk.login.TapTapLogin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The Capacitor plugins, called through Capacitor's own message path as the page calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.RecordingWebView.class)
public class CapacitorPluginsTest {
  private MainActivity game;

  /**
   * TapTapLogin keeps its account in static state that outlives a test, so logging out makes every
   * test start signed out; the recorded scripts list is static too and is emptied so answers from
   * an earlier test are not scanned.
   */
  @Before
  public void startGame() {
    TapTapLogin.logout();
    GameHost.RecordingWebView.SCRIPTS.clear();
    game = GameHost.startGame();
  }

  private JSONObject call(String plugin, String method, JSONObject options) throws Exception {
    return GameHost.callPlugin(game, plugin, method, options);
  }

  /**
   * Fails with the whole reply text when success is false, so a refused call shows its error code
   * instead of a missing data key.
   */
  private JSONObject cloudSave(String method, JSONObject options) throws Exception {
    JSONObject reply = call("TapTapCloudSave", method, options);
    assertTrue(reply.toString(), reply.getBoolean("success"));
    return reply.getJSONObject("data");
  }

  /**
   * Collects the uuid of each entry in the archives array; callers then search the array's JSON
   * text for one uuid.
   */
  private static JSONArray uuids(JSONObject list) throws Exception {
    JSONArray uuids = new JSONArray();
    JSONArray archives = list.getJSONArray("archives");
    for (int i = 0; i < archives.length(); i++) {
      uuids.put(archives.getJSONObject(i).getString("uuid"));
    }
    return uuids;
  }

  @Test
  public void wakeLockKeepsTheScreenOnAndLetsItSleep() throws Exception {
    int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    // The plugin resolves only after setting the flag on the UI thread, so once success arrives
    // the window flags can be read directly.
    assertTrue(call("IdleScreenWakeLock", "acquire", new JSONObject()).getBoolean("success"));
    assertNotEquals(0, game.getWindow().getAttributes().flags & keepOn);
    assertTrue(call("IdleScreenWakeLock", "release", new JSONObject()).getBoolean("success"));
    assertEquals(0, game.getWindow().getAttributes().flags & keepOn);
  }

  @Test
  public void accountMethodsAreRefusedWithoutConsent() throws Exception {
    // No consent is stored in this test, so each of the three account methods must answer
    // privacy_not_accepted.
    for (String method : new String[]{"getStatus", "login", "logout"}) {
      JSONObject reply = call("TapTapCloudSave", method, new JSONObject());
      assertFalse(method, reply.getBoolean("success"));
      assertEquals(method, "privacy_not_accepted", reply.getJSONObject("error").getString("code"));
    }
  }

  @Test
  public void loginShowsInStatusUntilLogout() throws Exception {
    PrivacyConsent.setAccepted(RuntimeEnvironment.getApplication(), true);
    assertFalse(cloudSave("getStatus", new JSONObject()).getBoolean("loggedIn"));
    JSONObject account = cloudSave("login", new JSONObject());
    assertTrue(account.getBoolean("loggedIn"));
    JSONObject status = cloudSave("getStatus", new JSONObject());
    assertTrue(status.getBoolean("loggedIn"));
    assertEquals(account.getString("unionId"), status.getString("unionId"));
    assertFalse(cloudSave("logout", new JSONObject()).getBoolean("loggedIn"));
    assertFalse(cloudSave("getStatus", new JSONObject()).getBoolean("loggedIn"));
  }

  @Test
  public void archivesAreCreatedListedUpdatedDownloadedAndDeleted() throws Exception {
    PrivacyConsent.setAccepted(RuntimeEnvironment.getApplication(), true);
    // The listener is posted without waiting; its callback id stays open and receives status
    // events, so the answer awaited after createArchive is the status event the archive call
    // produced.
    String statusListener = GameHost.post(game, "TapTapCloudSave", "addListener",
      new JSONObject().put("eventName", "status"));

    JSONObject created = cloudSave("createArchive",
      new JSONObject().put("jsonData", "{\"level\":3}").put("name", "slot 1")).getJSONObject("archive");
    JSONObject status = GameHost.awaitReply(statusListener).getJSONObject("data");
    assertEquals("status", status.getString("type"));
    assertTrue(status.getBoolean("ok"));
    assertEquals(0, status.getJSONObject("data").getInt("resultCode"));
    String uuid = created.getString("uuid");
    assertEquals("slot 1", created.getString("name"));
    // saveSize counts the bytes of jsonData: {"level":3} is 11 ASCII characters, so 11 bytes.
    assertEquals(11, created.getLong("saveSize"));
    assertTrue(uuids(cloudSave("getArchiveList", new JSONObject())).toString().contains(uuid));

    JSONObject updated = cloudSave("updateArchive", new JSONObject().put("archiveUuid", uuid)
      .put("jsonData", "{\"level\":4,\"名\":\"猫\"}").put("name", "slot 1b")).getJSONObject("archive");
    assertEquals(uuid, updated.getString("uuid"));
    assertEquals("slot 1b", updated.getString("name"));

    JSONObject download = cloudSave("downloadArchive", new JSONObject()
      .put("archiveUuid", uuid).put("archiveFileId", updated.getString("fileId")));
    assertEquals("{\"level\":4,\"名\":\"猫\"}", download.getString("text"));
    assertEquals("{\"level\":4,\"名\":\"猫\"}",
      new String(Base64.decode(download.getString("base64"), Base64.NO_WRAP), "UTF-8"));

    assertEquals(uuid, cloudSave("deleteArchive", new JSONObject().put("archiveUuid", uuid))
      .getJSONObject("archive").getString("uuid"));
    assertFalse(uuids(cloudSave("getArchiveList", new JSONObject())).toString().contains(uuid));
    // Once deleted, the same uuid and file id must no longer download.
    JSONObject gone = call("TapTapCloudSave", "downloadArchive", new JSONObject()
      .put("archiveUuid", uuid).put("archiveFileId", updated.getString("fileId")));
    assertFalse(gone.getBoolean("success"));

    // An update without archiveUuid is refused with invalid_arguments.
    JSONObject noUuid = call("TapTapCloudSave", "updateArchive", new JSONObject().put("jsonData", "{}"));
    assertFalse(noUuid.getBoolean("success"));
    assertEquals("invalid_arguments", noUuid.getJSONObject("error").getString("code"));
  }
}
