/*
 * Stand-in for the TapTap SDK, which no package registry serves: the result callback of a request.
 */
package com.taptap.sdk.kit.internal.callback;

import com.taptap.sdk.kit.internal.exception.TapTapException;

public interface TapTapCallback<T> {
  void onSuccess(T result);

  void onFail(TapTapException exception);

  void onCancel();
}
