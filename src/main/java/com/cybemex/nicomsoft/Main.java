/*
 * Builds one NicomOCR with fixed arguments and prints the stack trace of any exception.
 */
package com.cybemex.nicomsoft;

// test harness
public class Main {

  public static void main(String[] args) {
    try {
      new NicomOCR("", 0, "en", null, 0.0F, true, 0, true, false);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
