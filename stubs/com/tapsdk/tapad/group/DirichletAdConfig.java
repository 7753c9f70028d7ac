/*
 * Stand-in for the Dirichlet (TapADN) ad mediation SDK, which no package registry serves: the
 * media configuration given to DirichletSdk.init. The stand-in has no ad server to send it to.
 */
package com.tapsdk.tapad.group;

public class DirichletAdConfig {
  private DirichletAdConfig() {}

  public static class Builder {
    public Builder withMediaId(long mediaId) {
      return this;
    }

    public Builder withCustomController(DirichletAdCustomController controller) {
      return this;
    }

    public Builder enableDebug(boolean debug) {
      return this;
    }

    public Builder withMediaName(String mediaName) {
      return this;
    }

    public Builder withMediaKey(String mediaKey) {
      return this;
    }

    public Builder withGameChannel(String gameChannel) {
      return this;
    }

    public Builder withTapClientId(String tapClientId) {
      return this;
    }

    public DirichletAdConfig build() {
      return new DirichletAdConfig();
    }
  }
}
