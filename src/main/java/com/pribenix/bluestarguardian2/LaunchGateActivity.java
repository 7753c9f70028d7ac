/*
 * Gates entry to the game behind a privacy consent dialog and a TapTap login plus real-name
 * compliance check, and launches MainActivity only when the compliance callback reports code 500.
 * Consent is saved through PrivacyConsent, so later launches skip straight to the gate screen,
 * which is built in code. The gate reuses the current TapTap account or runs a login, then passes
 * the account's union id to TapTapCompliance.startup and waits for a result delivered on the UI
 * thread. complianceInProgress blocks overlapping attempts, and setRetryState is the shared exit
 * that clears it and rewires the single button to retry or quit.
 */
package com.pribenix.bluestarguardian2;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.util.Map;

public class LaunchGateActivity extends AppCompatActivity {

    /**
     * Opened by the clickable span over the ad SDK policy phrase in the consent text.
     */
    private static final String TAPAD_PRIVACY_POLICY_URL =
            "https://ssp.dirichlet.cn/docs/agreement/";

    /**
     * Opened by the clickable span over the general privacy policy phrase.
     */
    private static final String PRIVACY_POLICY_URL =
            "https://docs.example/privacy-policy";

    /**
     * Created in showComplianceGate and null before that, which is why setStatus and setRetryState
     * check for null.
     */
    private TextView status;

    /**
     * Single button whose listener is replaced by setRetryState, so its meaning depends on the
     * last state shown.
     */
    private Button action;

    /**
     * Set once per activity instance so that repeated verification attempts never stack extra
     * compliance callbacks. onDestroy unregisters it, so a recreated activity leaves none behind.
     */
    private TapTapComplianceCallback complianceCallback;

    /**
     * True from the start of a login or compliance check until setRetryState runs; it drops repeat
     * taps and onResume auto-starts during that window.
     */
    private boolean complianceInProgress;

    /**
     * Set only after the gate is built with a configured SDK and never cleared in this class, so
     * onResume auto-start only runs for that case.
     */
    private boolean complianceGateVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Consent is read from saved state, so a returning user skips the dialog.
        if (PrivacyConsent.hasAccepted(this)) {
            showComplianceGate();
        } else {
            showPrivacyDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets an account that exists on return to the activity start compliance without a tap;
        // autoStartForExistingAccount rechecks every precondition itself.
        if (complianceGateVisible) {
            autoStartForExistingAccount();
        }
    }

    @Override
    protected void onDestroy() {
        // The anonymous callback holds a reference to this activity, so it is removed from the SDK
        // before the activity goes away.
        if (complianceCallback != null) {
            TapTapCompliance.unregisterComplianceCallback(complianceCallback);
        }
        super.onDestroy();
    }

    /**
     * Converts dp to pixels with rounding, e.g. at density 1.5, dp(8) is 12 and dp(28) is 42.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView createText(String text, float size, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(true);
        return view;
    }

    private void showPrivacyDialog() {
        TextView message = new TextView(this);
        message.setPadding(dp(20), dp(8), dp(20), dp(8));
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        message.setTextColor(Color.rgb(35, 43, 48));
        // Without a movement method the clickable spans below would not react to taps.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        String policyName = "《术栖2》";
        String text = "欢迎使用" + policyName + "。请阅读并同意"
                + "《隐私政策》"
                + "后继续。\n\n"
                + "为了提供 TapTap 登录、实名认证和防沉迷、云存档服务，"
                + "我们将在你同意后、且你主动开始验证时初始化 TapTap SDK。"
                + "SDK 可能处理登录账号、昵称头像及运行所需的设备信息"
                + "（包括 Android ID），用于身份校验、防沉迷和存档同步；"
                + "游戏本身不会在同意前读取这些信息。点击取件页面的"
                + "“一键替换”时，游戏才会读取当前剪贴板文本用于填入"
                + "取件码，不会在后台读取。\n\n"
                + "当你主动点击“看广告领钻石/金币”时，我们才会初始化 TapADN SDK（聚合）"
                + "（主体：上海艾得蒽数字科技有限公司，详见《TapADN SDK 隐私政策》）。"
                + "该 SDK 用于向你投放激励视频广告、完成广告统计、监测归因、反作弊"
                + "校验和广告结算。为实现这些功能，SDK 及参与竞价的广告合作方可能"
                + "处理设备基础信息、OAID、Android ID、网络和 Wi-Fi 状态、应用包名/版本"
                + "及运行状态、广告展示/点击/转化记录、性能和崩溃数据。当前接入的广告"
                + "合作方包括穿山甲广告 SDK（北京巨量引擎网络技术有限公司）和优量汇 SDK"
                + "（深圳市腾讯计算机系统有限公司），相关信息可能由这些合作方按照各自"
                + "隐私政策直接收集和处理。在你点击广告入口之前，广告 SDK 不会初始化，"
                + "也不会读取上述信息；该 SDK 不会获取你的位置、通话状态、已安装应用列表，"
                + "也不会写入外部存储。广告仅在你主动点击时加载，每次看完一支激励视频发放"
                + "一次奖励，每日每类奖励上限 5 次。如广告内容为应用推广，安装行为由你在系统"
                + "安装界面单独确认，游戏不会自动安装。广告为可选功能，拒绝或关闭广告不影响"
                + "正常游戏。\n\n"
                + "不同意将退出游戏；同意后可继续使用游戏及相关功能。";
        SpannableString spannable = new SpannableString(text);
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Swallowing the exception keeps the dialog usable when no activity can handle the
                // link.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(PRIVACY_POLICY_URL)));
                } catch (Exception ignored) {
                }
            }
        };
        ClickableSpan tapadSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(TAPAD_PRIVACY_POLICY_URL)));
                } catch (Exception ignored) {
                }
            }
        };
        // Both phrases must stay in the text exactly as written; if indexOf returns -1 the span
        // range passed to setSpan would be invalid.
        int first = text.indexOf("《隐私政策》");
        spannable.setSpan(privacySpan, first, first + "《隐私政策》".length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int second = text.indexOf("《TapADN SDK 隐私政策》");
        spannable.setSpan(tapadSpan, second, second + "《TapADN SDK 隐私政策》".length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        message.setText(spannable);
        // Not cancelable, so the user must pick a button; declining closes the task's activities
        // through finishAffinity.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("用户协议与隐私政策")
                .setView(message)
                .setCancelable(false)
                .setNegativeButton("不同意", (dialogInterface, which) -> {
                    dialogInterface.dismiss();
                    finishAffinity();
                })
                .setPositiveButton("同意", (dialogInterface, which) -> {
                    dialogInterface.dismiss();
                    // Consent is saved before the gate is built so the hasAccepted check in
                    // autoStartForExistingAccount passes.
                    PrivacyConsent.setAccepted(this, true);
                    showComplianceGate();
                })
                .create();
        // Buttons are styled in the show listener, with null checks, because that is when the
        // dialog's buttons are available.
        dialog.setOnShowListener(dialogInterface -> {
            if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(Color.rgb(25, 118, 210));
            }
            if (dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(Color.rgb(25, 118, 210));
            }
        });
        dialog.show();
    }

    /**
     * Replaces the whole content view.
     */
    private void showComplianceGate() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(9, 22, 31));
        root.setClickable(true);
        root.setFocusable(true);
        // Each call replaces the content view, and the status and action fields are then
        // reassigned to the new views.
        setContentView(root);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(dp(28), dp(28), dp(28), dp(28));
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        TextView title = createText("实名认证与防沉迷", 24,
                Color.rgb(244, 216, 146));
        panel.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        status = createText("完成 TapTap 登录和实名认证后即可进入游戏。", 15,
                Color.rgb(215, 228, 232));
        status.setLineSpacing(dp(4), 1f);
        LinearLayout.LayoutParams statusParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = dp(18);
        statusParams.bottomMargin = dp(22);
        panel.addView(status, statusParams);
        action = new Button(this);
        action.setAllCaps(false);
        action.setText("登录并开始验证");
        action.setOnClickListener(view -> beginLoginAndCompliance());
        panel.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dp(52)));
        TextView note = createText("未通过实名认证或处于限制时段将无法进入游戏。", 12,
                Color.rgb(157, 183, 194));
        LinearLayout.LayoutParams noteParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        noteParams.topMargin = dp(14);
        panel.addView(note, noteParams);
        // Without configuration the screen offers only the exit button and complianceGateVisible
        // stays false, so no auto-start ever runs.
        if (!TapTapSdkManager.isConfigured()) {
            setRetryState("当前安装包未配置 TapTap 防沉迷服务，无法进入游戏。", false);
            return;
        }
        complianceGateVisible = true;
        autoStartForExistingAccount();
    }

    /**
     * Runs without showing anything: any failed precondition, missing account or thrown exception
     * simply returns and leaves the button for a manual start.
     */
    private void autoStartForExistingAccount() {
        if (!complianceGateVisible
                || complianceInProgress
                || !PrivacyConsent.hasAccepted(this)) {
            return;
        }
        if (!TapTapSdkManager.isConfigured()
                || !TapTapSdkManager.ensureInitialized(this)) {
            return;
        }
        TapTapAccount account;
        try {
            account = TapTapLogin.getCurrentTapAccount();
            if (account == null) {
                return;
            }
        } catch (Exception ignored) {
            return;
        }
        // The callback is registered before startup so the asynchronous result has a listener when
        // it arrives.
        registerComplianceCallback();
        beginCompliance(account);
    }

    /**
     * Manual path from the button; unlike the auto-start, a failed SDK initialisation is reported
     * with a retryable state.
     */
    private void beginLoginAndCompliance() {
        if (complianceInProgress) {
            return;
        }
        if (!TapTapSdkManager.ensureInitialized(this)) {
            setRetryState("TapTap 防沉迷服务初始化失败，请检查网络或安装包配置。",
                    true);
            return;
        }
        registerComplianceCallback();
        // An existing account skips the login screen and goes straight to compliance.
        TapTapAccount account = TapTapLogin.getCurrentTapAccount();
        if (account != null) {
            beginCompliance(account);
            return;
        }
        // The flag is set before login so taps and onResume during the login flow are ignored;
        // every login outcome comes back through runOnUiThread.
        complianceInProgress = true;
        setActionEnabled(false);
        setStatus("正在打开 TapTap 登录…");
        TapTapLogin.loginWithScopes(this, new String[]{"public_profile"},
                new TapTapCallback<TapTapAccount>() {
                    @Override
                    public void onSuccess(TapTapAccount result) {
                        runOnUiThread(() -> beginCompliance(result));
                    }

                    @Override
                    public void onFail(TapTapException exception) {
                        // A null exception gets the generic message, since getMessage cannot be
                        // called on it.
                        runOnUiThread(() -> setRetryState(
                                exception == null
                                        ? "TapTap 登录失败，请重试。"
                                        : "TapTap 登录失败："
                                                + exception.getMessage(),
                                true));
                    }

                    @Override
                    public void onCancel() {
                        runOnUiThread(() -> setRetryState("已取消 TapTap 登录。", true));
                    }
                });
    }

    /**
     * Idempotent: only the first call registers, and later attempts reuse the same callback.
     */
    private void registerComplianceCallback() {
        if (complianceCallback != null) {
            return;
        }
        complianceCallback =
                new TapTapComplianceCallback() {
                    @Override
                    public void onComplianceResult(int code,
                                                   Map<String, ?> extra) {
                        // The result is moved to the main thread because handleComplianceResult
                        // touches views.
                        runOnUiThread(
                                () -> handleComplianceResult(code));
                    }
                };
        TapTapCompliance.registerComplianceCallback(complianceCallback);
    }

    /**
     * A null account, null union id or blank id such as "  " (which trims to empty) are all
     * handled as a missing account with a retry prompt.
     */
    private void beginCompliance(TapTapAccount account) {
        String unionId = account == null
                ? null
                : account.getUnionId();
        if (unionId == null
                || unionId.trim().isEmpty()) {
            setRetryState("未能获取 TapTap 账号信息，请重新登录。",
                    true);
            return;
        }
        // No result comes back from startup here; the state stays busy until the registered
        // callback fires.
        complianceInProgress = true;
        setActionEnabled(false);
        setStatus("正在进行实名认证和防沉迷校验…");
        TapTapCompliance.startup(this, unionId);
    }

    /**
     * Code 500 opens the game; 1000 and 1001 end compliance and log out so the next attempt starts
     * with a fresh login; 1030 and 1050 leave only an exit button; 1200 and any other code allow a
     * retry.
     */
    private void handleComplianceResult(int code) {
        switch (code) {
            case 500:
                openGame();
                break;
            case 1000:
            case 1001:
                TapTapCompliance.exit();
                TapTapLogin.logout();
                setRetryState("实名认证已退出，请重新登录验证。",
                        true);
                break;
            case 1030:
                setRetryState("当前时段不可游玩。", false);
                break;
            case 1050:
                setRetryState("今日游戏时长已达到限制。",
                        false);
                break;
            case 1200:
                setRetryState("实名认证初始化失败，请检查网络后重试。",
                        true);
                break;
            default:
                setRetryState("实名认证未完成，请重新验证。",
                        true);
                break;
        }
    }

    /**
     * CLEAR_TOP together with finish keeps this gate off the back stack once the game starts.
     */
    private void openGame() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Always clears the busy flag and updates the status, even when the button does not exist yet;
     * retry is captured by the new listener, choosing between another attempt and finishAffinity.
     */
    private void setRetryState(String message, boolean retry) {
        complianceInProgress = false;
        setStatus(message);
        if (action == null) {
            return;
        }
        action.setText(retry ? "重新验证" : "退出游戏");
        action.setOnClickListener(view -> {
            if (retry) {
                beginLoginAndCompliance();
            } else {
                finishAffinity();
            }
        });
        setActionEnabled(true);
    }

    private void setStatus(String message) {
        if (status != null) {
            status.setText(message);
        }
    }

    private void setActionEnabled(boolean enabled) {
        if (action == null) {
            return;
        }
        action.setEnabled(enabled);
        // Reduced alpha is the only visual sign, besides setEnabled, that the button is inactive
        // during an attempt.
        action.setAlpha(enabled ? 1f : 0.6f);
    }
}
