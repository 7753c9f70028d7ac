/*
 * Runs at most one rewarded-video request at a time against the Dirichlet ad SDK and reports its
 * progress to one listener as JSON events. show() moves to the main thread, requestShow checks
 * state and configuration, and TapAdSdkInitializer makes the SDK ready before showAutomatically
 * sends a request for the first configured slot. SDK callbacks arrive through
 * AutoRewardedAdListener, are reposted to the main thread, and update the shared fields
 * activeRequestId, showing and rewardSent. A close, an error or release() clears those fields so
 * the next show() can start.
 */
package com.pribenix.bluestarguardian2.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * 管理应用内的 Dirichlet 激励视频广告。
 *
 * 调用方传入激励广告位列表，并通过 {@link Listener} 接收 JSON 格式的状态事件。
 * 所有 SDK 回调都会切回主线程处理。
 */
public final class RewardedAdManager {
    private static final String TAG = "RewardedAdManager";

    private final Activity activity;
    /**
     * runOnMain posts to this handler. The request-state fields below are changed only inside
     * tasks run through runOnMain, so they are read and written on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Created lazily by ensureAdNative and reused across requests. It is dropped by release() and
     * after context-related SDK errors.
     */
    private DirichletAdNative adNative;
    private Listener listener;
    private List<String> adUnitIds = Collections.emptyList();
    private String userId;

    /**
     * Non-null from a validated show until close, error or release. Every SDK callback handler
     * returns early when it is null, so callbacks that arrive after a clear do nothing.
     */
    private String activeRequestId;
    private String activeSlotId;
    /**
     * True between the SDK's show and close callbacks. Together with activeRequestId it makes
     * requestShow reject a second request as busy.
     */
    private boolean showing;
    /** 对同一个展示过程避免多次发出已验证的奖励。 */
    private boolean rewardSent;

    /** 广告事件回调。 */
    public interface Listener {
        void onEvent(JSONObject payload);
    }

    public RewardedAdManager(Activity activity) {
        this.activity = activity;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** 设置随广告请求传给 SDK 的用户标识。 */
    public void setUserId(String userId) {
        // Null becomes the empty string and other values are trimmed. showAutomatically sends the
        // stored value as the request's user id.
        final String normalizedUserId = userId == null ? "" : userId.trim();
        runOnMain(new Runnable() {
            @Override
            public void run() {
                RewardedAdManager.this.userId = normalizedUserId;
            }
        });
    }

    /**
     * 更新激励视频广告位 ID 列表。
     * 空列表会禁用广告展示。
     */
    public void setAdUnitIds(List<String> ids) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // The list is copied, so later changes to the caller's list have no effect. Null
                // maps to an empty list, which makes later show() calls fail with no_ad_unit_ids.
                adUnitIds = ids == null ? Collections.<String>emptyList() : new ArrayList<String>(ids);
                Log.i(TAG, "stage=ad_units_configured count=" + adUnitIds.size()
                        + ", ids=" + adUnitIds);
            }
        });
    }

    /** 把以逗号或空白分隔的广告位 ID 配置转换为列表。 */
    public static List<String> parseAdUnitIdsCsv(String csv) {
        String safe = csv == null ? "" : csv.trim();
        if (safe.isEmpty()) {
            return Collections.emptyList();
        }
        // Runs of commas and whitespace count as one separator, so " 101, 102  103" gives 101, 102
        // and 103. A leading comma yields an empty first part, which the isEmpty check below
        // drops.
        String[] parts = safe.split("[,\\s]+");
        ArrayList<String> ids = new ArrayList<String>(parts.length);
        for (String part : parts) {
            if (part == null) {
                continue;
            }
            String value = part.trim();
            if (!value.isEmpty()) {
                ids.add(value);
            }
        }
        return ids;
    }

    public void show(String requestId) {
        // A null or blank id is replaced by the current time in milliseconds, so events for the
        // request can still be matched. Any other id is trimmed.
        final String safeRequestId = requestId == null || requestId.trim().isEmpty()
                ? String.valueOf(System.currentTimeMillis())
                : requestId.trim();
        Log.i(TAG, "stage=show_requested requestId=" + safeRequestId);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                requestShow(safeRequestId);
            }
        });
    }

    /**
     * Resets request state and the cached AdNative without emitting any event. SDK callbacks still
     * pending afterwards are ignored because activeRequestId is null.
     */
    public void release() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                activeRequestId = null;
                activeSlotId = null;
                showing = false;
                rewardSent = false;
                adNative = null;
            }
        });
    }

    /**
     * Checks run in this order: busy, slots, media credentials, activity. Each failure emits an
     * "error" event carrying the caller's request id and leaves the active request untouched.
     */
    private void requestShow(final String requestId) {
        Log.i(TAG, "stage=show_request_enter requestId=" + requestId
                + ", active=" + (activeRequestId != null)
                + ", showing=" + showing
                + ", slotCount=" + adUnitIds.size());
        // 同一时间只处理一个广告请求。
        if (showing || activeRequestId != null) {
            emitError(requestId, "busy", "Rewarded ad request already in progress");
            return;
        }
        if (adUnitIds.isEmpty()) {
            Log.w(TAG, "stage=show_request_failed reason=no_ad_unit_ids");
            emitError(requestId, "no_ad_unit_ids", "No rewarded slot ids configured");
            return;
        }
        if (!TapAdSdkInitializer.isConfigured()) {
            Log.w(TAG, "stage=show_request_failed reason=media_not_configured");
            emitError(requestId, "not_configured", "Ad media credentials are not configured");
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed()) {
            Log.w(TAG, "stage=show_request_failed reason=activity_unavailable");
            emitError(requestId, "activity_unavailable", "Activity is not available");
            return;
        }
        // 使用列表中的首个广告位作为请求目标。
        final String slotId = adUnitIds.get(0);
        final long spaceId;
        try {
            // The slot id must parse as a long; for example " 1001 " gives 1001. A non-numeric id
            // fails here, before any request state is set.
            spaceId = Long.parseLong(slotId.trim());
        } catch (NumberFormatException exception) {
            emitError(requestId, "bad_slot_id", "Slot id must be numeric: " + slotId);
            return;
        }

        // State is set before SDK initialization, so a show() that arrives during init is rejected
        // as busy. The init callbacks use the same field to detect a release() that happened in
        // the meantime.
        activeRequestId = requestId;
        activeSlotId = slotId;
        rewardSent = false;
        emit(buildEvent("load_start", slotId));
        Log.i(TAG, "stage=show_request_validated requestId=" + requestId
                + ", slot=" + slotId
                + ", userIdPresent=" + (userId != null && !userId.isEmpty()));
        // SDK 就绪后才创建 AdNative 并展示广告。
        TapAdSdkInitializer.ensureInitialized(activity, new TapAdSdkInitializer.InitCallback() {
            @Override
            public void onReady() {
                Log.i(TAG, "stage=sdk_ready requestId=" + requestId + ", slot=" + slotId);
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // release() may have run while initialization was pending; in that case
                        // nothing is shown.
                        if (activeRequestId == null) {
                            return;
                        }
                        showAutomatically(spaceId, slotId);
                    }
                });
            }

            @Override
            public void onFailed(final String message) {
                Log.w(TAG, "stage=sdk_ready_failed requestId=" + requestId
                        + ", message=" + (message == null ? "" : message));
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (activeRequestId == null) {
                            return;
                        }
                        // After the error event, state is cleared so a new show() is accepted.
                        emitError(activeRequestId, "sdk_unavailable",
                                message == null || message.trim().isEmpty()
                                        ? "Ad SDK initialization failed"
                                        : message);
                        clearActiveRequest();
                    }
                });
            }
        });
    }

    /**
     * The SDK loads and shows in one call. A missing AdNative, or anything thrown by that call,
     * emits an all_load_failed error and ends the request.
     */
    private void showAutomatically(long spaceId, final String slotId) {
        Log.i(TAG, "stage=ad_auto_show_enter slot=" + slotId + ", spaceId=" + spaceId);
        final DirichletAdNative nativeAd = ensureAdNative();
        if (nativeAd == null) {
            emitAllLoadFailed(slotId, "sdk_missing", "Ad SDK is not integrated", null);
            clearActiveRequest();
            return;
        }
        // The reward name and amount are fixed at "reward" and 1, the extra field is an empty JSON
        // object, and a missing user id is sent as an empty string.
        DirichletAdRequest request = new DirichletAdRequest.Builder()
                .withSpaceId(spaceId)
                .withExtra1("{}")
                .withUserId(userId == null ? "" : userId)
                .withRewardName("reward")
                .withRewardAmount(1)
                .build();
        Log.i(TAG, "stage=ad_request_built slot=" + slotId
                + ", userIdPresent=" + (userId != null && !userId.isEmpty())
                + ", rewardName=reward, rewardAmount=1");
        try {
            Log.i(TAG, "stage=ad_auto_show_call slot=" + slotId);
            // Any Throwable from this call is caught, Errors included, and is turned into events
            // rather than propagating.
            nativeAd.showRewardVideoAutoAd(request, activity, new AutoRewardedAdListener(slotId));
        } catch (Throwable failure) {
            Log.w(TAG, "stage=ad_auto_show_call result=exception type="
                    + failure.getClass().getName() + ", message=" + failure.getMessage(), failure);
            emitAllLoadFailed(slotId, "sdk_exception", String.valueOf(failure.getMessage()), null);
            clearActiveRequest();
        }
    }

    /**
     * Returns the cached instance if there is one. Otherwise it creates one only while the
     * activity is alive. It returns null when creation throws or yields null, which
     * showAutomatically reports as sdk_missing.
     */
    private DirichletAdNative ensureAdNative() {
        if (adNative != null) {
            return adNative;
        }
        if (activity.isFinishing() || activity.isDestroyed()) {
            Log.w(TAG, "createAdNative skipped: activity is finishing/destroyed");
            return null;
        }
        try {
            adNative = DirichletAdManager.get().createAdNative(activity);
            Log.i(TAG, "stage=ad_native_created success=" + (adNative != null));
        } catch (Throwable failure) {
            Log.w(TAG, "stage=ad_native_created result=exception type="
                    + failure.getClass().getName() + ", message=" + failure.getMessage(), failure);
            adNative = null;
        }
        return adNative;
    }

    /**
     * Captures the slot id for one show call. Each SDK callback is reposted through runOnMain, so
     * the handlers below run on the main thread whatever thread the SDK uses.
     */
    private final class AutoRewardedAdListener implements DirichletAdNative.RewardVideoAutoAdListener {
        private final String slotId;

        AutoRewardedAdListener(String slotId) {
            this.slotId = slotId;
        }

        @Override
        public void onAdShow() {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    onAutoShow(slotId);
                }
            });
        }

        @Override
        public void onAdClick() {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    onAutoClick(slotId);
                }
            });
        }

        @Override
        public void onRewardVerify(final boolean rewardVerify,
                                   final int rewardAmount,
                                   final String rewardName,
                                   final int errorCode,
                                   final String errorMsg) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    onAutoReward(slotId, rewardVerify, rewardAmount, rewardName, errorCode, errorMsg);
                }
            });
        }

        @Override
        public void onAdClose() {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    onAutoClose(slotId);
                }
            });
        }

        @Override
        public void onError(final int errorCode, final String errorMessage) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    onAutoError(slotId, errorCode, errorMessage);
                }
            });
        }
    }

    private void onAutoShow(String slotId) {
        if (activeRequestId == null) {
            return;
        }
        showing = true;
        Log.i(TAG, "stage=ad_callback result=shown slot=" + slotId);
        emit(buildEvent("shown", slotId));
    }

    private void onAutoClick(String slotId) {
        if (activeRequestId == null) {
            return;
        }
        emit(buildEvent("click", slotId));
    }

    private void onAutoReward(final String slotId,
                              final boolean rewardVerify,
                              final int rewardAmount,
                              final String rewardName,
                              final int errorCode,
                              final String errorMsg) {
        // After one verified reward, later reward callbacks for the same request are dropped. An
        // unverified reward is still emitted and does not block later ones: false then true gives
        // two events, true then true gives one.
        if (activeRequestId == null || rewardSent) {
            return;
        }
        Log.i(TAG, "stage=ad_callback result=reward slot=" + slotId
                + ", verified=" + rewardVerify
                + ", amount=" + rewardAmount
                + ", code=" + errorCode);
        // 只有验证通过的奖励才标记为已发放；事件中保留验证详情。
        if (rewardVerify) {
            rewardSent = true;
        }
        JSONObject payload = buildEvent("reward", slotId);
        putSafe(payload, "rewardVerify", rewardVerify);
        putSafe(payload, "rewardAmount", rewardAmount);
        putSafe(payload, "rewardName", rewardName == null ? "" : rewardName);
        putSafe(payload, "errorCode", errorCode);
        putSafe(payload, "errorMsg", errorMsg == null ? "" : errorMsg);
        emit(payload);
    }

    /**
     * The closed event is emitted before state is cleared, so it still carries the request id.
     */
    private void onAutoClose(String slotId) {
        if (activeRequestId == null) {
            return;
        }
        showing = false;
        Log.i(TAG, "stage=ad_callback result=closed slot=" + slotId);
        emit(buildEvent("closed", slotId));
        clearActiveRequest();
    }

    /**
     * Emits two events: "load_failed" with the SDK's numeric code, then an "error" with code
     * all_load_failed that carries the SDK code as the text causeCode. Both are sent before
     * clearing, so both keep the request id.
     */
    private void onAutoError(final String slotId, final int errorCode, final String errorMessage) {
        if (activeRequestId == null) {
            return;
        }
        final String safeMessage = errorMessage == null ? "" : errorMessage;
        final String hint = describeHint(errorCode, safeMessage);
        Log.w(TAG, "Rewarded ad automatic load/show failed for slot " + slotId
                + ": " + errorCode + ", " + safeMessage);
        Log.w(TAG, "stage=ad_callback result=error slot=" + slotId
                + ", code=" + errorCode + ", message=" + safeMessage);
        JSONObject payload = buildEvent("load_failed", slotId);
        putSafe(payload, "code", errorCode);
        putSafe(payload, "message", safeMessage);
        if (hint != null) {
            putSafe(payload, "hint", hint);
        }
        emit(payload);
        emitAllLoadFailed(slotId, String.valueOf(errorCode), safeMessage, hint);
        // For example, a message "Activity is null" lowercases to text containing "activity", so
        // the cached AdNative is discarded.
        if (isContextFailure(safeMessage)) {
            // 上下文相关的失败后丢弃 AdNative，下次请求时重新创建。
            adNative = null;
        }
        clearActiveRequest();
    }

    /**
     * Missing cause fields or hint are left out of the payload. It always runs before
     * clearActiveRequest, so requestId is still filled.
     */
    private void emitAllLoadFailed(String slotId, String rawCode, String rawMessage, String hint) {
        Log.w(TAG, "Rewarded ad automatic request failed: " + rawCode + ", " + rawMessage);
        JSONObject payload = buildEvent("error", slotId);
        putSafe(payload, "code", "all_load_failed");
        putSafe(payload, "message", "Rewarded ad failed to load");
        if (rawCode != null) {
            putSafe(payload, "causeCode", rawCode);
        }
        if (rawMessage != null) {
            putSafe(payload, "causeMessage", rawMessage);
        }
        if (hint != null) {
            putSafe(payload, "hint", hint);
        }
        emit(payload);
    }

    /**
     * Message checks come before code checks. A message containing "has no permission" gives the
     * authorization hint whatever the code, and code 200001 with any other message gives the
     * no-fill hint. Otherwise it returns null and no hint field is added.
     */
    private static String describeHint(int errorCode, String message) {
        if (message != null && message.contains("has no permission")) {
            return "Check Dirichlet console authorization for this package name and signing SHA1";
        }
        if (message != null && message.contains("space_missing")) {
            return "聚合后台没有为该推广位下发路由：确认广告位 ID 属于当前 mediaId、类型是激励视频、状态和开关正确，并确认媒体已开通 Dirichlet 聚合白名单；测试推广位请使用 TAPAD_DEBUG debug 构建";
        }
        if (errorCode == 200001 || errorCode == 200002) {
            return "Dirichlet returned no fill; check the rewarded space and mediation configuration in the console";
        }
        return null;
    }

    private static boolean isContextFailure(String message) {
        if (message == null) {
            return false;
        }
        // The English words are matched case-insensitively on the lowercased text; the Chinese
        // phrases are matched on the original message.
        String lower = message.toLowerCase();
        return lower.contains("context")
                || lower.contains("activity")
                || message.contains("已被回收")
                || message.contains("已被销毁");
    }

    /**
     * Clears only the request state; the cached AdNative is kept for the next request.
     */
    private void clearActiveRequest() {
        activeRequestId = null;
        activeSlotId = null;
        showing = false;
        rewardSent = false;
    }

    private void emit(JSONObject payload) {
        // The listener is read once into a local. With no listener set, the event is dropped.
        Listener target = listener;
        if (target == null) {
            return;
        }
        target.onEvent(payload);
    }

    private void emitError(String requestId, String code, String message) {
        // No slotId key is written. The requestId that buildEvent fills from the active request is
        // then overwritten, so a busy error reports the rejected request's id rather than the
        // running one.
        JSONObject payload = buildEvent("error", null);
        if (requestId != null) {
            putSafe(payload, "requestId", requestId);
        }
        putSafe(payload, "code", code);
        putSafe(payload, "message", message);
        emit(payload);
    }

    private JSONObject buildEvent(String type, String slotId) {
        JSONObject payload = new JSONObject();
        putSafe(payload, "type", "rewarded");
        putSafe(payload, "event", type);
        // Holds the empty string when no request is active.
        putSafe(payload, "requestId", safeRequestId());
        if (slotId != null) {
            putSafe(payload, "slotId", slotId);
        }
        return payload;
    }

    private String safeRequestId() {
        return activeRequestId == null ? "" : activeRequestId;
    }

    /**
     * JSONObject.put declares a checked JSONException; catching it here lets every event builder
     * call put without its own try block.
     */
    private static void putSafe(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception ignored) {
            // JSON 生成无法修复，直接丢弃该字段。
        }
    }

    private void runOnMain(Runnable task) {
        // Already on the main thread, the task runs inline, so state changes take effect before
        // the caller continues. Otherwise it is queued on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        mainHandler.post(task);
    }
}
