/*
 * Reads single rectangles, given in points, from a page saved once for all the tests and from an
 * image held in memory. It checks allowed characters, a word pattern, a rectangle off the page,
 * and that words come back in page coordinates.
 */
package com.cybemex.nicomsoft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalmezo.ocr.PageOCR;
import com.dalmezo.ocr.WordOCR;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class RectangleOCRTest {

  static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  // "Total 1234" is drawn at 72 pt from the left on the 110.4 pt baseline; "1234" starts near 142 pt
  static final Rectangle2D.Float AMOUNT = new Rectangle2D.Float(135, 85, 80, 32);
  /**
   * Spans x 60 to 220 pt and y 85 to 117 pt, wide enough for both words of the line.
   */
  static final Rectangle2D.Float TOTAL_LINE = new Rectangle2D.Float(60, 85, 160, 32);
  /**
   * Shared by every test and filled once before them, so each test relies on page 0 staying saved
   * in the engine.
   */
  static PageOCR page;
  static NicomOCR ocr;

  @BeforeAll
  static void read() throws Exception {
    page = PageOCRJobTest.page("amounts.png", 0, false, "Hello World", "Total 1234");
    ocr = new NicomOCR("", 0, "en", null, 0.0F, false, 0, true, false);
    ocr.savePages(List.of(page));
  }

  @Test
  public void readsTheAmountInARectangle() {
    List<WordOCR> words = ocr.doOCR(0, AMOUNT, LETTERS, null);
    assertEquals("1234", PageOCRJobTest.text(words, 0));
    // Coordinates are on the page, not relative to the rectangle: the digits start near 142 pt
    // although the rectangle starts at 135.
    assertEquals(142, words.get(0).xmin, 3);
  }

  @Test
  public void pageOverloadReadsThePagesPlace() {
    assertEquals(PageOCRJobTest.text(ocr.doOCR(0, TOTAL_LINE, LETTERS, null), 0),
        PageOCRJobTest.text(ocr.doOCR(page, TOTAL_LINE, LETTERS, null), 0));
  }

  @Test
  public void allowedCharsRegexAndOutsideThePage() {
    List<WordOCR> digits = ocr.doOCR(0, TOTAL_LINE, "0123456789", null);
    assertTrue(PageOCRJobTest.text(digits, 0).contains("1234"));
    assertTrue(digits.stream().allMatch(w -> w.str.matches("\\d+")), PageOCRJobTest.text(digits, 0));
    assertEquals("1234", PageOCRJobTest.text(ocr.doOCR(0, TOTAL_LINE, LETTERS, "\\d{4}"), 0));
    // Given "MICR", both words still come back, so that value does not act as an ordinary pattern
    // filter.
    assertEquals("Total 1234", PageOCRJobTest.text(ocr.doOCR(0, TOTAL_LINE, LETTERS, "MICR"), 0));
    // The page is 2000 × 1400 px, or 480 × 336 pt, so this rectangle lies wholly outside it, and
    // the answer is null rather than an empty list.
    assertNull(ocr.doOCR(0, new Rectangle2D.Float(900, 900, 50, 50), LETTERS, null));
  }

  @Test
  public void readsAnImageInMemoryAtItsOffset() {
    BufferedImage image = new BufferedImage(600, 200, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 600, 200);
    g.setColor(Color.BLACK);
    g.setFont(new Font("DejaVu Sans", Font.PLAIN, 100));
    g.drawString("Hello", 50, 130);
    g.dispose();
    // After the image come the page number given to its words, the x and y in points, and the
    // points per pixel, 72 / 300 here.
    List<WordOCR> words = ocr.doOCR(image, 3, 100, 200, 72 / 300f);
    assertEquals("Hello", PageOCRJobTest.text(words, 3));
    // x: 50 px = 12 pt past 100; the baseline 130 px = 31.2 pt below y less the image's 48 pt height
    assertEquals(112, words.get(0).xmin, 3);
    assertEquals(183.2, words.get(0).liney, 3);
    // the page is read again after the image took the engine's place
    assertEquals("1234", PageOCRJobTest.text(ocr.doOCR(0, AMOUNT, LETTERS, null), 0));
  }
}
