/*
 * Holds the fixed version string that get returns.
 */
package com.cybemex.nicomsoft;

/**** Define version string here ****/

public class OCRVersion {
  private static String ver = "12.3.3";

  public static String get() {
    return ver;
  }
}
