/*
 * Example: OCRs the given page image files and prints each word with its page and box, then each
 * page's vertical lines. Run after `mvn package`:
 *   java -cp "target/classes:target/lib/*" examples/OcrPages.java page1.png page2.png [resolution]
 */
import com.cybemex.nicomsoft.NicomOCR;
import com.dalmezo.ocr.PageOCR;
import com.dalmezo.ocr.WordOCR;

import java.awt.geom.Line2D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OcrPages {

  public static void main(String[] args) {
    int resolution = 300;
    List<PageOCR> pages = new ArrayList<PageOCR>();
    for (String arg : args) {
      if (arg.matches("\\d+"))
        resolution = Integer.parseInt(arg);
      else
        pages.add(new PageOCR(new File(arg), 0, 1.0f));
    }
    for (PageOCR page : pages)
      page.resolution = resolution;
    NicomOCR ocr = new NicomOCR("", 0, "en", null, 0.0F, true, 0, true, false);
    for (WordOCR word : ocr.doOCR(pages, 0, 100))
      System.out.printf("page %d  %-20s  x %.1f-%.1f  y %.1f-%.1f pt%n", word.pageno, word.str, word.xmin, word.xmax, word.ymin, word.ymax);
    for (int i = 0; i < ocr.getLines().size(); i++)
      for (Line2D.Float line : ocr.getLines().get(i))
        System.out.printf("page %d  line (%.1f, %.1f) - (%.1f, %.1f) pt%n", i, line.x1, line.y1, line.x2, line.y2);
    ocr.closeOCR();
  }
}
