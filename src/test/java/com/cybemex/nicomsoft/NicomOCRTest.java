/*
 * Builds and closes an engine with the arguments the example program uses, then again with "fr" as
 * the language, expecting neither to throw.
 */
package com.cybemex.nicomsoft;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import org.junit.jupiter.api.Test;

public class NicomOCRTest {

  @Test
  public void startsAsMainDoesAndInFrench() {
    assertDoesNotThrow(() -> new NicomOCR("", 0, "en", null, 0.0F, true, 0, true, false).closeOCR());
    assertDoesNotThrow(() -> new NicomOCR("", 0, "fr", null, 0.0F, true, 0, true, false).closeOCR());
  }
}
