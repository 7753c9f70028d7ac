/*
 * Supplies fixed privacy answers to the Dirichlet SDK; TapAdSdkInitializer passes a new instance
 * in the SDK config. Unlike the refused items, Android ID and Wi-Fi state access are allowed.
 */
package com.pribenix.bluestarguardian2.ads;

import com.tapsdk.tapad.group.DirichletAdCustomController;

/**
 * 向 Dirichlet SDK 声明的隐私权限配置。
 *
 * - OAID 由 {@link OaidProvider} 提供
 * - 应用列表（alist）收集保持禁用
 * - IMEI、位置、电话状态和外部存储写入始终拒绝
 */
final class TapAdPrivacyController extends DirichletAdCustomController {
    @Override
    public boolean isCanUseLocation() {
        return false;
    }

    @Override
    public boolean isCanUsePhoneState() {
        return false;
    }

    @Override
    public boolean alist() {
        return false;
    }

    @Override
    public boolean isCanUseWriteExternal() {
        return false;
    }

    @Override
    public String getDevImei() {
        // 不提供 IMEI。
        return "";
    }

    @Override
    public boolean isCanUseAndroidId() {
        return true;
    }

    @Override
    public String getDevOaid() {
        // The OAID value comes from the same OaidProvider that TapAdSdkInitializer prefetches
        // before init.
        return OaidProvider.getOaid();
    }

    @Override
    public boolean isCanUseWifiState() {
        return true;
    }
}
