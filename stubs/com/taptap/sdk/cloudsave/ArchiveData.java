/*
 * Stand-in for the TapTap SDK, which no package registry serves: one stored archive as the
 * cloud-save service describes it.
 */
package com.taptap.sdk.cloudsave;

public class ArchiveData {
  private final String uuid;
  private final String fileId;
  private final long createdTime;
  ArchiveMetadata metadata;
  byte[] save;
  long coverSize;
  long modifiedTime;

  ArchiveData(String uuid, String fileId, long createdTime) {
    this.uuid = uuid;
    this.fileId = fileId;
    this.createdTime = createdTime;
  }

  public String getUuid() {
    return uuid;
  }

  public String getFileId() {
    return fileId;
  }

  public String getName() {
    return metadata.name;
  }

  public String getSummary() {
    return metadata.summary;
  }

  public String getExtra() {
    return metadata.extra;
  }

  public int getPlaytime() {
    return metadata.playtime;
  }

  public long getSaveSize() {
    return save.length;
  }

  public long getCoverSize() {
    return coverSize;
  }

  public long getCreatedTime() {
    return createdTime;
  }

  public long getModifiedTime() {
    return modifiedTime;
  }
}
