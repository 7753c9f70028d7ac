/*
 * Stand-in for the TapTap SDK's cloud saves, a service that is not rebuilt here. There is no
 * server: archives are kept in memory for the running process, each with the bytes of the file
 * it was given, and every request is answered at once on the calling thread.
 */
package com.taptap.sdk.cloudsave;

import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class TapTapCloudSave {
  private static final int ERROR_NOT_FOUND = 404;
  private static final int ERROR_FILE = 400;
  private static final Map<String, ArchiveData> ARCHIVES = new LinkedHashMap<>();

  private TapTapCloudSave() {}

  /** The service is ready at once, which it reports as status 0. */
  public static void registerCloudSaveCallback(TapCloudSaveCallback callback) {
    callback.onResult(0);
  }

  public static synchronized void getArchiveList(TapCloudSaveRequestCallback callback) {
    callback.onArchiveListResult(new ArrayList<>(ARCHIVES.values()));
  }

  public static synchronized void createArchive(ArchiveMetadata metadata, String filePath, String coverPath,
                                                TapCloudSaveRequestCallback callback) {
    ArchiveData archive = new ArchiveData(UUID.randomUUID().toString(), UUID.randomUUID().toString(),
      System.currentTimeMillis());
    if (store(archive, metadata, filePath, coverPath, callback)) {
      ARCHIVES.put(archive.getUuid(), archive);
      callback.onArchiveCreated(archive);
    }
  }

  public static synchronized void updateArchive(String uuid, ArchiveMetadata metadata, String filePath,
                                                String coverPath, TapCloudSaveRequestCallback callback) {
    ArchiveData archive = find(uuid, callback);
    if (archive != null && store(archive, metadata, filePath, coverPath, callback)) {
      callback.onArchiveUpdated(archive);
    }
  }

  public static synchronized void getArchiveData(String uuid, String fileId, TapCloudSaveRequestCallback callback) {
    ArchiveData archive = find(uuid, callback);
    if (archive == null) {
      return;
    }
    if (!archive.getFileId().equals(fileId)) {
      callback.onRequestError(ERROR_NOT_FOUND, "archive file not found: " + fileId);
      return;
    }
    callback.onArchiveDataResult(archive.save.clone());
  }

  public static synchronized void deleteArchive(String uuid, TapCloudSaveRequestCallback callback) {
    ArchiveData archive = find(uuid, callback);
    if (archive != null) {
      ARCHIVES.remove(uuid);
      callback.onArchiveDeleted(archive);
    }
  }

  private static ArchiveData find(String uuid, TapCloudSaveRequestCallback callback) {
    ArchiveData archive = ARCHIVES.get(uuid);
    if (archive == null) {
      callback.onRequestError(ERROR_NOT_FOUND, "archive not found: " + uuid);
    }
    return archive;
  }

  /** Reads the save file (and cover, when given) into the archive; a file that can't be read is a request error. */
  private static boolean store(ArchiveData archive, ArchiveMetadata metadata, String filePath, String coverPath,
                               TapCloudSaveRequestCallback callback) {
    try {
      byte[] save = Files.readAllBytes(new File(filePath).toPath());
      archive.coverSize = coverPath == null ? 0 : new File(coverPath).length();
      archive.save = save;
      archive.metadata = metadata;
      archive.modifiedTime = System.currentTimeMillis();
      return true;
    } catch (IOException | RuntimeException e) {
      callback.onRequestError(ERROR_FILE, "archive file unreadable: " + e.getMessage());
      return false;
    }
  }
}
