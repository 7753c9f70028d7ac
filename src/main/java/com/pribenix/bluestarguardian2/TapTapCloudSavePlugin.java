/*
 * Exposes TapTap account login and cloud-save archive operations to the web layer as Capacitor
 * plugin methods. Every method first passes a gate that checks privacy consent and lazily
 * initializes the SDK once, registering a shared status callback that forwards result codes to JS
 * listeners as "status" events. Archive writes go through a UTF-8 JSON cache file whose path is
 * handed to the SDK. Each SDK request gets its own callback bound to the originating PluginCall,
 * which converts ArchiveData to JSON and resolves or rejects that call.
 */
package com.pribenix.bluestarguardian2;

import android.app.Activity;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.taptap.sdk.cloudsave.ArchiveData;
import com.taptap.sdk.cloudsave.ArchiveMetadata;
import com.taptap.sdk.cloudsave.TapTapCloudSave;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Capacitor plugin for TapTap login and CloudSave APIs.
 */
@CapacitorPlugin(name = "TapTapCloudSave")
public class TapTapCloudSavePlugin extends Plugin {
  /**
   * Scopes requested on every login; a single-element array.
   */
  private static final String[] LOGIN_SCOPES = new String[]{
    "public_profile",
  };

  /**
   * Set only after the SDK is initialized and the status callback registered, so registration
   * happens once per plugin instance; read and written inside the synchronized ensureSdkReady.
   */
  private boolean initialized = false;

  /**
   * Shared across all calls and not tied to any PluginCall, so these results reach the page only
   * through the "status" listener event. resultCode 0 is reported as ok true and anything else as
   * ok false, with the raw code kept in data.
   */
  private final TapCloudSaveCallback cloudSaveCallback = new TapCloudSaveCallback() {
    @Override
    public void onResult(int resultCode) {
      JSObject event = new JSObject();
      event.put("type", "status");
      event.put("ok", resultCode == 0);
      JSObject data = new JSObject();
      data.put("resultCode", resultCode);
      event.put("data", data);
      notifyListeners("status", event);
    }
  };

  @Override
  public void load() {
    super.load();
  }

  /**
   * Returns false before anything else when consent is missing, so the SDK is never initialized
   * without it. Once initialized it short-circuits. On failure or exception the flag stays false,
   * so the next call retries. synchronized keeps two concurrent calls from registering the
   * callback twice.
   */
  private synchronized boolean ensureSdkReady() {
    if (!PrivacyConsent.hasAccepted(getContext())) {
      return false;
    }
    if (initialized) {
      return true;
    }
    try {
      if (!TapTapSdkManager.ensureInitialized(getContext())) {
        return false;
      }
      TapTapCloudSave.registerCloudSaveCallback(cloudSaveCallback);
      initialized = true;
      return true;
    } catch (Exception e) {
      initialized = false;
      return false;
    }
  }

  /**
   * Gate used by every plugin method except logout, which inlines the same two checks. The consent
   * check duplicates ensureSdkReady's so a missing consent gets its own privacy_not_accepted code
   * instead of sdk_not_configured. It rejects before returning false, so callers must return
   * immediately.
   */
  private boolean requireConfigured(PluginCall call) {
    if (!PrivacyConsent.hasAccepted(getContext())) {
      call.reject("请先阅读并同意隐私政策。", "privacy_not_accepted");
      return false;
    }
    if (!ensureSdkReady()) {
      call.reject("TapTap SDK 未配置 Client ID / Client Token。", "sdk_not_configured");
      return false;
    }
    return true;
  }

  @PluginMethod
  public void getStatus(PluginCall call) {
    if (!requireConfigured(call)) {
      return;
    }
    // A null account means nobody is logged in; accountToJson then yields an empty object and only
    // loggedIn false is sent.
    TapTapAccount account = TapTapLogin.getCurrentTapAccount();
    JSObject result = accountToJson(account);
    result.put("loggedIn", account != null);
    call.resolve(result);
  }

  @PluginMethod
  public void login(PluginCall call) {
    if (!requireConfigured(call)) {
      return;
    }

    Activity activity = getActivity();
    if (activity == null) {
      call.reject("无法访问当前 Activity。", "activity_unavailable");
      return;
    }

    // Started through runOnUiThread with the current Activity; the PluginCall stays pending until
    // one of the three callbacks below resolves or rejects it.
    activity.runOnUiThread(() ->
      TapTapLogin.loginWithScopes(activity, LOGIN_SCOPES, new TapTapCallback<TapTapAccount>() {
        @Override
        public void onSuccess(TapTapAccount account) {
          JSObject result = accountToJson(account);
          result.put("loggedIn", true);
          call.resolve(result);
        }

        @Override
        public void onCancel() {
          call.reject("用户取消 TapTap 登录。", "cancelled");
        }

        @Override
        public void onFail(TapTapException exception) {
          // Falls back to a fixed message when the SDK passes no exception object.
          call.reject(exception == null ? "TapTap 登录失败。" : exception.getMessage(), "login_failed");
        }
      })
    );
  }

  @PluginMethod
  public void logout(PluginCall call) {
    if (!PrivacyConsent.hasAccepted(getContext())) {
      call.reject("请先阅读并同意隐私政策。", "privacy_not_accepted");
      return;
    }
    if (!ensureSdkReady()) {
      call.reject("TapTap SDK 未配置 Client ID / Client Token。", "sdk_not_configured");
      return;
    }
    try {
      // Any exception from the SDK logout becomes a logout_failed rejection instead of escaping
      // the plugin method.
      TapTapLogin.logout();
      JSObject result = new JSObject();
      result.put("loggedIn", false);
      call.resolve(result);
    } catch (Exception e) {
      call.reject(e.getMessage(), "logout_failed");
    }
  }

  @PluginMethod
  public void getArchiveList(PluginCall call) {
    if (!requireConfigured(call)) {
      return;
    }
    TapTapCloudSave.getArchiveList(requestCallback(call));
  }

  @PluginMethod
  public void createArchive(PluginCall call) {
    if (!requireConfigured(call)) {
      return;
    }
    // A missing jsonData defaults to the literal "{}", so an archive holding an empty JSON object
    // is still uploaded.
    File file = writePayload(call.getString("jsonData", "{}"));
    if (file == null) {
      call.reject("无法创建云存档临时文件。", "file_error");
      return;
    }
    // The SDK receives the file path, not the bytes; the result arrives through requestCallback's
    // onArchiveCreated.
    TapTapCloudSave.createArchive(metadata(call), file.getAbsolutePath(), null, requestCallback(call));
  }

  @PluginMethod
  public void updateArchive(PluginCall call) {
    if (!requireConfigured(call)) {
      return;
    }
    String uuid = call.getString("archiveUuid", "");
    File file = writePayload(call.getString("jsonData", "{}"));
    // An empty uuid and a failed temp-file write are rejected with the same invalid_arguments
    // code, so the caller can't tell which one failed.
    if (uuid.isEmpty() || file == null) {
      call.reject("云存档参数无效。", "invalid_arguments");
      return;
    }
    TapTapCloudSave.updateArchive(uuid, metadata(call), file.getAbsolutePath(), null, requestCallback(call));
  }

  @PluginMethod
  public void downloadArchive(PluginCall call) {
    if (!requireConfigured(call)) {
      return;
    }
    String uuid = call.getString("archiveUuid", "");
    String fileId = call.getString("archiveFileId", "");
    // Uses its own callback instead of requestCallback because only this request resolves with the
    // raw archive bytes; the other result hooks are left empty.
    TapTapCloudSave.getArchiveData(uuid, fileId, new TapCloudSaveRequestCallback() {
      @Override
      public void onArchiveDataResult(byte[] data) {
        JSObject result = new JSObject();
        result.put("archiveUuid", uuid);
        result.put("archiveFileId", fileId);
        // The bytes are returned twice: NO_WRAP base64 for a byte-exact copy and a UTF-8 decode
        // for the JSON case; malformed UTF-8 sequences become replacement characters in text only.
        result.put("base64", Base64.encodeToString(data, Base64.NO_WRAP));
        result.put("text", new String(data, StandardCharsets.UTF_8));
        call.resolve(result);
      }

      @Override public void onArchiveCoverResult(byte[] data) {}
      @Override public void onArchiveCreated(ArchiveData archiveData) {}
      @Override public void onArchiveUpdated(ArchiveData archiveData) {}
      @Override public void onArchiveDeleted(ArchiveData archiveData) {}
      @Override public void onArchiveListResult(List<ArchiveData> archiveDataList) {}
      @Override public void onRequestError(int code, String message) {
        // The numeric SDK error code becomes the rejection code as a string, e.g. -1 becomes "-1".
        call.reject(message, String.valueOf(code));
      }
    });
  }

  @PluginMethod
  public void deleteArchive(PluginCall call) {
    if (!requireConfigured(call)) {
      return;
    }
    String uuid = call.getString("archiveUuid", "");
    if (uuid.isEmpty()) {
      call.reject("云存档参数无效。", "invalid_arguments");
      return;
    }
    TapTapCloudSave.deleteArchive(uuid, requestCallback(call));
  }

  /**
   * Builds a fresh callback per request so each SDK result settles the PluginCall that started it.
   * Create, update and delete all resolve with {archive: ...}, the list resolves with {archives:
   * [...]}, cover and data results are ignored, and errors reject with the SDK message and
   * stringified code.
   */
  private TapCloudSaveRequestCallback requestCallback(PluginCall call) {
    return new TapCloudSaveRequestCallback() {
      @Override public void onArchiveCreated(ArchiveData archiveData) { resolveArchive(call, archiveData); }
      @Override public void onArchiveUpdated(ArchiveData archiveData) { resolveArchive(call, archiveData); }
      @Override public void onArchiveDeleted(ArchiveData archiveData) { resolveArchive(call, archiveData); }
      @Override
      public void onArchiveListResult(List<ArchiveData> archiveDataList) {
        JSArray archives = new JSArray();
        // An empty list resolves with archives as an empty array.
        for (ArchiveData archive : archiveDataList) {
          archives.put(archiveToJson(archive));
        }
        JSObject result = new JSObject();
        result.put("archives", archives);
        call.resolve(result);
      }
      @Override public void onArchiveCoverResult(byte[] data) {}
      @Override public void onArchiveDataResult(byte[] data) {}
      @Override
      public void onRequestError(int code, String message) {
        call.reject(message, String.valueOf(code));
      }
    };
  }

  private void resolveArchive(PluginCall call, ArchiveData archive) {
    JSObject result = new JSObject();
    result.put("archive", archiveToJson(archive));
    call.resolve(result);
  }

  /**
   * Each field comes from the call when present and from the default otherwise; playtime is always
   * 0 whatever the caller sends.
   */
  private ArchiveMetadata metadata(PluginCall call) {
    return new ArchiveMetadata.Builder()
      .setName(call.getString("name", "save_1"))
      .setSummary(call.getString("summary", "术栖2云存档"))
      .setExtra(call.getString("extra", "slot:1"))
      .setPlaytime(0)
      .build();
  }

  /**
   * Writes the payload as UTF-8 into the app cache dir under a new unique name and returns the
   * file, or null on any exception, which callers turn into a rejection.
   */
  private File writePayload(String payload) {
    try {
      File file = File.createTempFile("taptap-save-", ".json", getContext().getCacheDir());
      try (FileOutputStream output = new FileOutputStream(file)) {
        output.write(payload.getBytes(StandardCharsets.UTF_8));
      }
      return file;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Flattens an SDK archive into the JSON shape shared by list, create, update and delete results;
   * each put returns the JSObject, so the calls chain.
   */
  private JSObject archiveToJson(ArchiveData data) {
    return new JSObject()
      .put("uuid", data.getUuid())
      .put("fileId", data.getFileId())
      .put("name", data.getName())
      .put("summary", data.getSummary())
      .put("extra", data.getExtra())
      .put("playtime", data.getPlaytime())
      .put("saveSize", data.getSaveSize())
      .put("coverSize", data.getCoverSize())
      .put("createdTime", data.getCreatedTime())
      .put("modifiedTime", data.getModifiedTime());
  }

  /**
   * Returns an empty object for null so callers can add loggedIn without their own null check.
   */
  private JSObject accountToJson(TapTapAccount account) {
    JSObject result = new JSObject();
    if (account == null) {
      return result;
    }
    result.put("openId", account.getOpenId());
    result.put("unionId", account.getUnionId());
    result.put("name", account.getName());
    result.put("avatar", account.getAvatar());
    return result;
  }
}
