/*
 * Holds the package-scoped C2D_MESSAGE permission name as a nested string constant.
 */
package com.garvitia.android.DTR;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.garvitia.android.DTR.permission.C2D_MESSAGE";
  }
}
