/*
 * Stand-in for the TapTap SDK, which no package registry serves: a failed request.
 */
package com.taptap.sdk.kit.internal.exception;

public class TapTapException extends Exception {
}
