/*
 * Holds this app's permission names as string constants, so code can refer to them without
 * spelling them out.
 */
package com.teltevex.htc;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.teltevex.htc.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE="com.teltevex.htc.permission.MAPS_RECEIVE";
    public static final String INTERACT_ACROSS_USERS_FULL="android.permission.INTERACT_ACROSS_USERS_FULL";
  }
}
