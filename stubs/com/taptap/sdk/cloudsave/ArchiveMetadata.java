/*
 * Stand-in for the TapTap SDK, which no package registry serves: what describes an archive.
 */
package com.taptap.sdk.cloudsave;

public class ArchiveMetadata {
  String name;
  String summary;
  String extra;
  int playtime;

  private ArchiveMetadata() {}

  public static class Builder {
    private final ArchiveMetadata metadata = new ArchiveMetadata();

    public Builder setName(String name) {
      metadata.name = name;
      return this;
    }

    public Builder setSummary(String summary) {
      metadata.summary = summary;
      return this;
    }

    public Builder setExtra(String extra) {
      metadata.extra = extra;
      return this;
    }

    public Builder setPlaytime(int playtime) {
      metadata.playtime = playtime;
      return this;
    }

    public ArchiveMetadata build() {
      return metadata;
    }
  }
}
