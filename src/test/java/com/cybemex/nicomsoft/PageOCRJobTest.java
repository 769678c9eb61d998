/*
 * Runs whole-page recognition on PNGs drawn here with known text, a rule or a tilt. It checks the
 * words and their point coordinates, progress reports, cancelling, the lines found, the skew, and
 * the saved PDF and text file. The page helper writes each image to the working directory and is
 * reused by the rectangle tests.
 */
package com.cybemex.nicomsoft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalmezo.ocr.PageOCR;
import com.dalmezo.ocr.WordOCR;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

public class PageOCRJobTest {

  // A 300 dpi page with the given lines of 24 pt text, drawn from (300, 300), rotated by degrees, with an optional vertical rule.
  static PageOCR page(String name, double degrees, boolean rule, String... lines) throws Exception {
    BufferedImage img = new BufferedImage(2000, 1400, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, img.getWidth(), img.getHeight());
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    // The turn is about the image centre, so tilted text stays roughly inside the frame.
    g.rotate(Math.toRadians(degrees), 1000, 700);
    g.setColor(Color.BLACK);
    // A 100 px font at 300 dpi is 100 × 72 / 300 = 24 pt.
    g.setFont(new Font("DejaVu Sans", Font.PLAIN, 100));
    for (int i = 0; i < lines.length; i++)
      g.drawString(lines[i], 300, 300 + i * 160);
    if (rule) {
      g.setStroke(new BasicStroke(6));
      g.drawLine(1850, 100, 1850, 1300);
    }
    g.dispose();
    File file = new File(name);
    ImageIO.write(img, "png", file);
    return new PageOCR(file, 300, 1.0f);
  }

  static String text(List<WordOCR> words, int page) {
    // The words of one page are joined by single spaces in list order, so an empty string means
    // that page gave no words.
    return words.stream().filter(w -> w.pageno == page).map(w -> w.str).collect(Collectors.joining(" "));
  }

  @Test
  public void readsTwoPagesAndSavesThem() throws Exception {
    List<PageOCR> pages = List.of(page("p1.png", 0, false, "Hello World", "Total 1234"), page("p2.png", 0, false, "Second Page"));
    List<Integer> progress = new ArrayList<>();
    // List.add returns true, so this callback records every progress value and answers false; the
    // other test's callback answers true and gets no words back. The last argument is true only
    // here, and only this test expects OCR.pdf and ocrtext.txt afterwards.
    NicomOCR ocr = new NicomOCR("", 0, "en", p -> !progress.add(p), 0.0F, false, 0, true, true);
    List<WordOCR> words = ocr.doOCR(pages, 10, 90);
    assertEquals("Hello World Total 1234", text(words, 0));
    assertEquals("Second Page", text(words, 1));
    WordOCR hello = words.get(0);
    // drawn at x 300 px, baseline 300 px: 72 pt and 72 pt at 300 dpi
    assertEquals(72, hello.xmin, 3);
    assertEquals(72, hello.liney, 3);
    // The first report must be at least 10, the last at most 90, and the last above the first,
    // matching the range passed to doOCR.
    assertTrue(progress.get(0) >= 10 && progress.get(progress.size() - 1) <= 90 && progress.get(0) < progress.get(progress.size() - 1));
    assertEquals(0, pages.get(0).skew, 0.3);
    try (PDDocument pdf = Loader.loadPDF(new File("OCR.pdf"))) {
      assertEquals(2, pdf.getNumberOfPages());
      assertEquals("OCR", pdf.getDocumentInformation().getTitle());
      PDFTextStripper stripper = new PDFTextStripper();
      // PDFTextStripper counts pages from 1, so this reads only the second image's text layer.
      stripper.setStartPage(2);
      stripper.setEndPage(2);
      assertTrue(stripper.getText(pdf).contains("Second Page"));
    }
    assertTrue(Files.readString(new File("ocrtext.txt").toPath()).contains("Total 1234"));
    ocr.closeOCR();
    // getLines still answers after closeOCR, with one list for each page read.
    assertEquals(2, ocr.getLines().size());
  }

  @Test
  public void cancelMissingFileLinesAndSkew() throws Exception {
    PageOCR ruled = page("ruled.png", 0, true, "Hello World");
    PageOCR tilted = page("tilted.png", 3, false, "Hello World", "Second line of text");
    assertTrue(new NicomOCR("", 0, "en", p -> true, 0.0F, false, 0, true, false).doOCR(List.of(ruled), 0, 100).isEmpty());

    NicomOCR ocr = new NicomOCR("", 0, "en", null, 0.0F, true, 0, true, false);
    // The missing file keeps its place as page 0, with no words and no lines, so the ruled and
    // tilted pages become pages 1 and 2.
    List<WordOCR> words = ocr.doOCR(List.of(new PageOCR(new File("missing.png"), 300, 1.0f), ruled, tilted), 0, 100);
    assertEquals("", text(words, 0));
    assertTrue(text(words, 1).startsWith("Hello"));
    assertTrue(ocr.getLines().get(0).isEmpty());
    assertEquals(1, ocr.getLines().get(1).size());
    // the rule runs from (1850, 100) to (1850, 1300) px: x 444 pt, 24 to 312 pt
    assertEquals(444, ocr.getLines().get(1).get(0).x1, 3);
    assertEquals(288, Math.abs(ocr.getLines().get(1).get(0).y2 - ocr.getLines().get(1).get(0).y1), 6);
    assertEquals(0, ruled.skew, 0.3);
    assertEquals(3, tilted.skew, 0.5);
  }
}
