/*
 * Stand-in for the TapTap SDK, which no package registry serves: the answer to one cloud-save
 * request.
 */
package com.taptap.sdk.cloudsave.internal;

import com.taptap.sdk.cloudsave.ArchiveData;

import java.util.List;

public interface TapCloudSaveRequestCallback {
  void onArchiveListResult(List<ArchiveData> archiveDataList);

  void onArchiveCreated(ArchiveData archiveData);

  void onArchiveUpdated(ArchiveData archiveData);

  void onArchiveDeleted(ArchiveData archiveData);

  void onArchiveDataResult(byte[] data);

  void onArchiveCoverResult(byte[] data);

  void onRequestError(int code, String message);
}
