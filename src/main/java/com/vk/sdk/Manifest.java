/*
 * Exposes one permission-name string as a constant, nested under Manifest.permission, for other
 * code to reference.
 */
package com.vk.sdk;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.sampledev.YummyWars.permission.C2D_MESSAGE";
  }
}
