/*
 * Stand-in for the Dirichlet (TapADN) ad mediation SDK, an ad service that is not rebuilt here.
 * There are no ads to load: a rewarded video "plays" at once, in the order a watched ad reports
 * it (shown, reward verified with the request's reward, closed).
 */
package com.tapsdk.tapad.group;

import android.app.Activity;

public class DirichletAdNative {
  DirichletAdNative() {}

  public void showRewardVideoAutoAd(DirichletAdRequest request, Activity activity, RewardVideoAutoAdListener listener) {
    listener.onAdShow();
    listener.onRewardVerify(true, request.rewardAmount, request.rewardName, 0, "");
    listener.onAdClose();
  }

  public interface RewardVideoAutoAdListener {
    void onAdShow();

    void onAdClick();

    void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

    void onAdClose();

    void onError(int errorCode, String errorMessage);
  }
}
