/*
 * Stand-in for the MSA device-identifier (OAID) SDK, which no package registry serves.
 */
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
  String getOAID();
}
