/*
 * Stand-in for the NSOCR engine library, which no registry serves: the calls that NicomOCR makes,
 * with recognition handed to Tesseract (tess4j, the system's tessdata), PDF writing to PDFBox and
 * image reading to ImageIO. A handle holds the number of the object it names in a table here.
 */
package NSOCR;

import com.sun.jna.Pointer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.sourceforge.tess4j.ITessAPI.TessBaseAPI;
import net.sourceforge.tess4j.ITessAPI.TessPageIterator;
import net.sourceforge.tess4j.ITessAPI.TessPageIteratorLevel;
import net.sourceforge.tess4j.ITessAPI.TessPageSegMode;
import net.sourceforge.tess4j.ITessAPI.TessPolyBlockType;
import net.sourceforge.tess4j.ITessAPI.TessResultIterator;
import net.sourceforge.tess4j.TessAPI;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.util.Matrix;

public class Engine {
  static final int FAILED = 0x7000000A;
  static final int MISSED_STEP = 0x70000014;
  static final int OUT_OF_IMAGE = 0x70000015;
  static final int BUSY = 0x7000001B;
  static final int INVALID = 0x70010000;

  // Languages/<name> options and their tessdata, English on unless turned off
  private static final String[] LANGUAGES = {"English", "eng", "French", "fra", "Spanish", "spa", "German", "deu",
          "Dutch", "nld", "Portuguese", "por", "Italian", "ita"};
  // fields of Svr_SetDocumentInfo, by number
  private static final String[] INFO = {"Author", "Creator", "Keywords", "Subject", "Title"};

  private static final Map<Integer, Object> objects = new ConcurrentHashMap<>();
  private static final AtomicInteger lastid = new AtomicInteger();

  static class Cfg {
    final Map<String, String> options = new ConcurrentHashMap<>();
  }

  static class Ocr {
    final Cfg cfg;
    TessBaseAPI api;

    Ocr(Cfg cfg) {
      this.cfg = cfg;
    }
  }

  static class Img {
    final Ocr ocr;
    BufferedImage bits;
    byte[] gray;
    int step = -1;
    int skew;
    final List<Blk> blocks = new CopyOnWriteArrayList<>();
    final List<Blk> found = new ArrayList<>();
    final List<int[]> pixlines = new ArrayList<>();
    volatile Thread worker;
    volatile int result, done, total;

    Img(Ocr ocr) {
      this.ocr = ocr;
    }
  }

  static class Blk {
    final int id = lastid.incrementAndGet();
    final Rectangle rect;
    int type;
    int rotation;
    Pattern regex;
    volatile List<Item> lines = List.of();

    Blk(Rectangle rect, int type) {
      this.rect = rect;
      this.type = type;
    }
  }

  static class Svr {
    final List<BufferedImage> pages = new ArrayList<>();
    final List<List<Item>> words = new ArrayList<>();
    final String[] info = new String[INFO.length];
  }

  // a recognised line, word or character with its box in pixels; a line's parts are words, a word's characters
  static class Item {
    final String text;
    final Rectangle box;
    final int conf;
    boolean dict;
    final List<Item> parts = new ArrayList<>();

    Item(String text, Rectangle box, int conf) {
      this.text = text;
      this.box = box;
      this.conf = conf;
    }
  }

  private static int create(NSInt handle, Object obj) {
    if (handle.value != 0)
      free(objects.remove(handle.value));
    handle.value = lastid.incrementAndGet();
    objects.put(handle.value, obj);
    return 0;
  }

  private static <T> T get(NSInt handle, Class<T> type) {
    Object obj = objects.get(handle.value);
    return type.isInstance(obj) ? type.cast(obj) : null;
  }

  private static int destroy(NSInt handle, Class<?> type) {
    if (get(handle, type) == null)
      return INVALID;
    free(objects.remove(handle.value));
    handle.value = 0;
    return 0;
  }

  private static void free(Object obj) {
    if (obj instanceof Ocr ocr) {
      synchronized (ocr) { // waits for a recognition still running on it
        if (ocr.api != null)
          TessAPI.INSTANCE.TessBaseAPIDelete(ocr.api);
        ocr.api = null;
      }
    } else if (obj instanceof Img img) {
      for (Blk blk : img.blocks)
        objects.remove(blk.id);
    }
  }

  private static int put(StringBuffer buf, String s) {
    buf.setLength(0);
    buf.append(s);
    return buf.length();
  }

  private static void set(NSInt n, int value) {
    n.value = value;
  }

  public static boolean IsDllLoaded() {
    try {
      return TessAPI.INSTANCE.TessVersion() != null;
    } catch (Throwable err) {
      return false;
    }
  }

  public static int Engine_GetVersion(StringBuffer ver) {
    put(ver, TessAPI.INSTANCE.TessVersion());
    return 0;
  }

  public static int Engine_SetLicenseKey(String key) {
    return FAILED; // no key is valid for the stand-in
  }

  public static int Engine_InitializeAdvanced(HCFG cfgobj, HOCR ocrobj, HIMG imgobj) {
    create(cfgobj, new Cfg());
    int error = Ocr_Create(cfgobj, ocrobj);
    return error != 0 ? error : Img_Create(ocrobj, imgobj);
  }

  public static int Engine_Uninitialize() {
    for (Integer id : objects.keySet())
      free(objects.remove(id));
    return 0;
  }

  public static int Cfg_SetOption(HCFG cfgobj, int block, String name, String value) {
    Cfg cfg = get(cfgobj, Cfg.class);
    if (cfg == null)
      return INVALID;
    cfg.options.put(name, value);
    return 0;
  }

  public static int Cfg_Destroy(HCFG cfgobj) {
    return destroy(cfgobj, Cfg.class);
  }

  public static int Ocr_Create(HCFG cfgobj, HOCR ocrobj) {
    Cfg cfg = get(cfgobj, Cfg.class);
    if (cfg == null)
      return INVALID;
    StringJoiner langs = new StringJoiner("+");
    for (int i = 0; i < LANGUAGES.length; i += 2)
      if (cfg.options.getOrDefault("Languages/" + LANGUAGES[i], i == 0 ? "1" : "0").equals("1"))
        langs.add(LANGUAGES[i + 1]);
    Ocr ocr = new Ocr(cfg);
    ocr.api = TessAPI.INSTANCE.TessBaseAPICreate();
    create(ocrobj, ocr);
    if (TessAPI.INSTANCE.TessBaseAPIInit3(ocr.api, null, langs.length() == 0 ? "eng" : langs.toString()) != 0) {
      destroy(ocrobj, Ocr.class);
      return FAILED;
    }
    return 0;
  }

  public static int Ocr_Destroy(HOCR ocrobj) {
    return destroy(ocrobj, Ocr.class);
  }

  public static int Img_Create(HOCR ocrobj, HIMG imgobj) {
    Ocr ocr = get(ocrobj, Ocr.class);
    if (ocr == null)
      return INVALID;
    return create(imgobj, new Img(ocr));
  }

  public static int Img_Destroy(HIMG imgobj) {
    return destroy(imgobj, Img.class);
  }

  public static int Img_LoadFile(HIMG imgobj, String filename) {
    Img img = get(imgobj, Img.class);
    if (img == null)
      return INVALID;
    try {
      return load(img, ImageIO.read(new File(filename)));
    } catch (IOException err) {
      return FAILED;
    }
  }

  public static int Img_LoadFromMemory(HIMG imgobj, byte[] data, int size) {
    Img img = get(imgobj, Img.class);
    if (img == null)
      return INVALID;
    try {
      return load(img, ImageIO.read(new ByteArrayInputStream(data, 0, size)));
    } catch (IOException err) {
      return FAILED;
    }
  }

  private static int load(Img img, BufferedImage read) {
    if (read == null)
      return FAILED;
    String ratio = img.ocr.cfg.options.getOrDefault("ImgAlizer/AspectRatio", "0");
    float r = Float.parseFloat(ratio);
    int w = read.getWidth();
    int h = r != 0 ? Math.round(read.getHeight() / r) : read.getHeight();
    BufferedImage bits = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = bits.createGraphics();
    g.drawImage(read, 0, 0, w, h, Color.WHITE, null);
    g.dispose();
    byte[] gray = new byte[w * h];
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) {
        int rgb = bits.getRGB(x, y);
        gray[y * w + x] = (byte) ((((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 3);
      }
    free(img);
    img.blocks.clear();
    img.bits = bits;
    img.gray = gray;
    img.step = -1;
    return 0;
  }

  public static int Img_GetSize(HIMG imgobj, NSInt width, NSInt height) {
    Img img = get(imgobj, Img.class);
    if (img == null || img.bits == null)
      return INVALID;
    set(width, img.bits.getWidth());
    set(height, img.bits.getHeight());
    return 0;
  }

  public static int Img_GetScaleFactor(HIMG imgobj) {
    return get(imgobj, Img.class) == null ? INVALID : 1000; // the image is never rescaled
  }

  public static int Img_GetSkewAngle(HIMG imgobj) {
    Img img = get(imgobj, Img.class);
    return img == null ? INVALID : img.skew;
  }

  public static int Img_OCR(HIMG imgobj, int first, int last, int flags) {
    Img img = get(imgobj, Img.class);
    if (img == null)
      return INVALID;
    if (flags == 2)
      return img.worker != null && img.worker.isAlive() ? BUSY : img.result;
    if (flags == 3)
      return img.total == 0 ? 0 : 100 * img.done / img.total;
    if (flags == 1) {
      img.worker = new Thread(() -> img.result = run(img, first, last));
      img.worker.setDaemon(true);
      img.worker.start();
      return 0;
    }
    return run(img, first, last);
  }

  private static int run(Img img, int first, int last) {
    synchronized (img.ocr) {
      TessBaseAPI api = img.ocr.api;
      if (api == null)
        return INVALID;
      if (img.bits == null || first > img.step + 1)
        return MISSED_STEP;
      if (first <= 63) {
        free(img);
        img.blocks.clear();
        layout(img, api);
        img.pixlines.clear();
        pixlines(img, true);
        pixlines(img, false);
      }
      if (first <= 127 && last >= 127 && img.blocks.isEmpty())
        for (Blk blk : img.found)
          addblock(img, new Blk(blk.rect, blk.type));
      if (last >= 128)
        recognise(img, api);
      img.step = last;
      return 0;
    }
  }

  private static void setimage(Img img, TessBaseAPI api) {
    int w = img.bits.getWidth();
    ByteBuffer buf = ByteBuffer.allocateDirect(img.gray.length).put(img.gray);
    TessAPI.INSTANCE.TessBaseAPISetImage(api, buf.flip(), w, img.bits.getHeight(), 1, w);
  }

  // Tesseract's blocks (text 1, picture 4) and the skew of the page
  private static void layout(Img img, TessBaseAPI api) {
    TessAPI t = TessAPI.INSTANCE;
    setimage(img, api);
    boolean onecolumn = "1".equals(img.ocr.cfg.options.get("Zoning/OneColumn"));
    t.TessBaseAPISetPageSegMode(api, onecolumn ? TessPageSegMode.PSM_SINGLE_COLUMN : TessPageSegMode.PSM_AUTO);
    img.found.clear();
    TessPageIterator it = t.TessBaseAPIAnalyseLayout(api);
    if (it != null) {
      do {
        int type = t.TessPageIteratorBlockType(it);
        if (type < TessPolyBlockType.PT_FLOWING_TEXT || type > TessPolyBlockType.PT_PULLOUT_IMAGE)
          continue; // lines and noise are not blocks
        boolean text = type < TessPolyBlockType.PT_FLOWING_IMAGE;
        img.found.add(new Blk(box(it, TessPageIteratorLevel.RIL_BLOCK), text ? 1 : 4));
      } while (t.TessPageIteratorNext(it, TessPageIteratorLevel.RIL_BLOCK) != 0);
      t.TessPageIteratorDelete(it);
    }
    img.skew = skew(img);
  }

  // degrees x 1000, positive when the lines fall to the right: the angle, in tenths of a degree up to 10 degrees,
  // at which the dark pixels' rows are the most sharply peaked
  private static int skew(Img img) {
    int w = img.bits.getWidth(), h = img.bits.getHeight(), best = 0;
    List<int[]> darks = new ArrayList<>();
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
        if (dark(img, x, y))
          darks.add(new int[] {x, y});
    double bestscore = -1;
    for (int a = -100; a <= 100; a++) {
      double tan = Math.tan(Math.toRadians(a / 10.0)), score = 0;
      int[] rows = new int[h + 2 * w];
      for (int[] p : darks)
        rows[(int) Math.round(p[1] - p[0] * tan) + w]++;
      for (int n : rows)
        score += (double) n * n;
      if (score > bestscore) {
        bestscore = score;
        best = a;
      }
    }
    return best * 100;
  }

  private static Rectangle box(TessPageIterator it, int level) {
    IntBuffer l = IntBuffer.allocate(1), t = IntBuffer.allocate(1), r = IntBuffer.allocate(1), b = IntBuffer.allocate(1);
    TessAPI.INSTANCE.TessPageIteratorBoundingBox(it, level, l, t, r, b);
    return new Rectangle(l.get(0), t.get(0), r.get(0) - l.get(0), b.get(0) - t.get(0));
  }

  private static boolean dark(Img img, int x, int y) {
    return (img.gray[y * img.bits.getWidth() + x] & 0xff) < 128;
  }

  // straight dark lines: runs of dark pixels at least an eighth of the page long, joined across neighbouring columns (rows)
  private static void pixlines(Img img, boolean vertical) {
    int w = img.bits.getWidth(), h = img.bits.getHeight();
    int along = vertical ? h : w, across = vertical ? w : h, min = Math.min(w, h) / 8;
    List<int[]> open = new ArrayList<>(); // first and last column (row), start and end of the run
    for (int a = 0; a <= across; a++) {
      List<int[]> next = new ArrayList<>();
      for (int s = 0; a < across && s < along; s++) {
        int e = s;
        while (e < along && dark(img, vertical ? a : e, vertical ? e : a))
          e++;
        if (e - s >= min) {
          int[] line = null;
          for (int[] o : open)
            if (o[1] == a - 1 && o[2] < e && s < o[3])
              line = o;
          if (line == null || next.contains(line))
            line = new int[] {a, a, s, e};
          line[1] = a;
          line[2] = Math.min(line[2], s);
          line[3] = Math.max(line[3], e);
          next.add(line);
        }
        s = e;
      }
      for (int[] o : open)
        if (!next.contains(o)) {
          int mid = (o[0] + o[1]) / 2;
          img.pixlines.add(vertical ? new int[] {mid, o[2], mid, o[3] - 1, o[1] - o[0] + 1}
                  : new int[] {o[2], mid, o[3] - 1, mid, o[1] - o[0] + 1});
        }
      open = next;
    }
  }

  private static void addblock(Img img, Blk blk) {
    objects.put(blk.id, blk);
    img.blocks.add(blk);
  }

  // each text block on its own: its lines, words and characters
  private static void recognise(Img img, TessBaseAPI api) {
    TessAPI t = TessAPI.INSTANCE;
    Map<String, String> options = img.ocr.cfg.options;
    // enabled characters keep the space between words
    String enabled = options.getOrDefault("Main/EnabledChars", "");
    t.TessBaseAPISetVariable(api, "tessedit_char_whitelist", enabled.isEmpty() ? "" : enabled + " ");
    t.TessBaseAPISetVariable(api, "tessedit_char_blacklist", options.getOrDefault("Main/DisabledChars", ""));
    t.TessBaseAPISetPageSegMode(api, TessPageSegMode.PSM_SINGLE_BLOCK);
    setimage(img, api);
    img.done = 0;
    img.total = img.blocks.size();
    for (Blk blk : img.blocks) {
      if (blk.type == 1) {
        t.TessBaseAPISetRectangle(api, blk.rect.x, blk.rect.y, blk.rect.width, blk.rect.height);
        List<Item> lines = new ArrayList<>();
        if (t.TessBaseAPIRecognize(api, null) == 0) {
          TessResultIterator ri = t.TessBaseAPIGetIterator(api);
          if (ri != null) {
            blk.rotation = read(ri, lines);
            t.TessResultIteratorDelete(ri);
          }
        }
        if (blk.regex != null)
          for (Item line : lines)
            line.parts.removeIf(word -> !blk.regex.matcher(word.text).matches());
        lines.removeIf(line -> line.parts.isEmpty());
        blk.lines = lines;
      }
      img.done++;
    }
  }

  private static int read(TessResultIterator ri, List<Item> lines) {
    TessAPI t = TessAPI.INSTANCE;
    TessPageIterator it = t.TessResultIteratorGetPageIterator(ri);
    IntBuffer orientation = IntBuffer.allocate(1);
    t.TessPageIteratorOrientation(it, orientation, IntBuffer.allocate(1), IntBuffer.allocate(1), FloatBuffer.allocate(1));
    Item line = null, word = null;
    do {
      Item symbol = item(ri, TessPageIteratorLevel.RIL_SYMBOL);
      if (symbol == null)
        continue;
      if (line == null || t.TessPageIteratorIsAtBeginningOf(it, TessPageIteratorLevel.RIL_TEXTLINE) != 0) {
        lines.add(line = item(ri, TessPageIteratorLevel.RIL_TEXTLINE));
        word = null;
      }
      if (word == null || t.TessPageIteratorIsAtBeginningOf(it, TessPageIteratorLevel.RIL_WORD) != 0) {
        line.parts.add(word = item(ri, TessPageIteratorLevel.RIL_WORD));
        word.dict = t.TessResultIteratorWordIsFromDictionary(ri) != 0;
      }
      word.parts.add(symbol);
    } while (t.TessPageIteratorNext(it, TessPageIteratorLevel.RIL_SYMBOL) != 0);
    return orientation.get(0);
  }

  private static Item item(TessResultIterator ri, int level) {
    TessAPI t = TessAPI.INSTANCE;
    Pointer text = t.TessResultIteratorGetUTF8Text(ri, level);
    if (text == null)
      return null;
    String str = text.getString(0, "UTF-8").strip();
    t.TessDeleteText(text);
    Rectangle box = box(t.TessResultIteratorGetPageIterator(ri), level);
    return new Item(str, box, Math.round(t.TessResultIteratorConfidence(ri, level)));
  }

  public static int Img_GetBlockCnt(HIMG imgobj) {
    Img img = get(imgobj, Img.class);
    return img == null ? INVALID : img.blocks.size();
  }

  public static int Img_GetBlock(HIMG imgobj, int index, HBLK blkobj) {
    Img img = get(imgobj, Img.class);
    if (img == null)
      return INVALID;
    if (index < 0 || index >= img.blocks.size())
      return FAILED;
    set(blkobj, img.blocks.get(index).id);
    return 0;
  }

  public static int Img_AddBlock(HIMG imgobj, int x, int y, int width, int height, HBLK blkobj) {
    Img img = get(imgobj, Img.class);
    if (img == null || img.bits == null)
      return INVALID;
    Rectangle rect = new Rectangle(x, y, width, height).intersection(new Rectangle(img.bits.getWidth(), img.bits.getHeight()));
    if (rect.isEmpty())
      return OUT_OF_IMAGE;
    Blk blk = new Blk(rect, 1);
    addblock(img, blk);
    set(blkobj, blk.id);
    return 0;
  }

  public static int Img_DeleteBlock(HIMG imgobj, HBLK blkobj) {
    Img img = get(imgobj, Img.class);
    Blk blk = get(blkobj, Blk.class);
    if (img == null || blk == null || !img.blocks.remove(blk))
      return INVALID;
    objects.remove(blk.id);
    set(blkobj, 0);
    return 0;
  }

  public static int Img_GetPixLineCnt(HIMG imgobj) {
    Img img = get(imgobj, Img.class);
    return img == null ? INVALID : img.pixlines.size();
  }

  public static int Img_GetPixLine(HIMG imgobj, int index, NSInt x1, NSInt y1, NSInt x2, NSInt y2, NSInt width) {
    Img img = get(imgobj, Img.class);
    if (img == null)
      return INVALID;
    if (index < 0 || index >= img.pixlines.size())
      return FAILED;
    int[] line = img.pixlines.get(index);
    set(x1, line[0]);
    set(y1, line[1]);
    set(x2, line[2]);
    set(y2, line[3]);
    set(width, line[4]);
    return 0;
  }

  private static Img image(Blk blk) {
    for (Object obj : objects.values())
      if (obj instanceof Img img && img.blocks.contains(blk))
        return img;
    return null;
  }

  // the line, word (-1: none) or character (-1: none) of a block, null when there is none
  private static Item part(HBLK blkobj, int line, int word, int ch) {
    Blk blk = get(blkobj, Blk.class);
    if (blk == null || line < 0 || line >= blk.lines.size())
      return null;
    Item item = blk.lines.get(line);
    if (word >= 0)
      item = word < item.parts.size() ? item.parts.get(word) : null;
    if (item != null && ch >= 0)
      item = ch < item.parts.size() ? item.parts.get(ch) : null;
    return item;
  }

  public static int Blk_GetType(HBLK blkobj) {
    Blk blk = get(blkobj, Blk.class);
    return blk == null ? INVALID : blk.type;
  }

  public static int Blk_SetType(HBLK blkobj, int type) {
    Blk blk = get(blkobj, Blk.class);
    if (blk == null)
      return INVALID;
    blk.type = type;
    return 0;
  }

  public static int Blk_GetRect(HBLK blkobj, NSInt x, NSInt y, NSInt width, NSInt height) {
    Blk blk = get(blkobj, Blk.class);
    if (blk == null)
      return INVALID;
    return rect(blk.rect, x, y, width, height);
  }

  private static int rect(Rectangle r, NSInt x, NSInt y, NSInt width, NSInt height) {
    set(x, r.x);
    set(y, r.y);
    set(width, r.width);
    set(height, r.height);
    return 0;
  }

  public static int Blk_Inversion(HBLK blkobj, int inversion) {
    return get(blkobj, Blk.class) == null ? INVALID : 0;
  }

  public static int Blk_Mirror(HBLK blkobj, int mirror) {
    return get(blkobj, Blk.class) == null ? INVALID : 0;
  }

  public static int Blk_Rotation(HBLK blkobj, int rotation) {
    Blk blk = get(blkobj, Blk.class);
    return blk == null ? INVALID : blk.rotation;
  }

  // mean colour of the dark or the light pixels of a rectangle, 0xRRGGBB
  private static int color(Blk blk, Rectangle r, boolean ofdark) {
    Img img = image(blk);
    if (img == null)
      return INVALID;
    long[] sum = new long[4];
    Rectangle in = r.intersection(new Rectangle(img.bits.getWidth(), img.bits.getHeight()));
    for (int y = in.y; y < in.y + in.height; y++)
      for (int x = in.x; x < in.x + in.width; x++)
        if (dark(img, x, y) == ofdark) {
          int rgb = img.bits.getRGB(x, y);
          sum[0] += (rgb >> 16) & 0xff;
          sum[1] += (rgb >> 8) & 0xff;
          sum[2] += rgb & 0xff;
          sum[3]++;
        }
    if (sum[3] == 0)
      return ofdark ? 0 : 0xffffff;
    return (int) (sum[0] / sum[3] << 16 | sum[1] / sum[3] << 8 | sum[2] / sum[3]);
  }

  public static int Blk_GetBackgroundColor(HBLK blkobj) {
    Blk blk = get(blkobj, Blk.class);
    return blk == null ? INVALID : color(blk, blk.rect, false);
  }

  public static int Blk_GetWordFontColor(HBLK blkobj, int line, int word) {
    Item item = part(blkobj, line, word, -1);
    return item == null ? FAILED : color(get(blkobj, Blk.class), item.box, true);
  }

  public static int Blk_GetText(HBLK blkobj, StringBuffer buf, int flags) {
    Blk blk = get(blkobj, Blk.class);
    if (blk == null)
      return INVALID;
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < blk.lines.size(); i++)
      text.append(linetext(blk.lines.get(i)));
    return put(buf, text.toString());
  }

  private static String linetext(Item line) {
    StringJoiner text = new StringJoiner(" ", "", "\n");
    for (Item word : line.parts)
      text.add(word.text);
    return text.toString();
  }

  public static int Blk_GetLineCnt(HBLK blkobj) {
    Blk blk = get(blkobj, Blk.class);
    return blk == null ? INVALID : blk.lines.size();
  }

  public static int Blk_GetLineText(HBLK blkobj, int line, StringBuffer buf) {
    Item item = part(blkobj, line, -1, -1);
    return item == null ? FAILED : put(buf, linetext(item));
  }

  public static int Blk_GetWordCnt(HBLK blkobj, int line) {
    Item item = part(blkobj, line, -1, -1);
    return item == null ? FAILED : item.parts.size();
  }

  public static int Blk_GetTextRect(HBLK blkobj, int line, int word, NSInt x, NSInt y, NSInt width, NSInt height) {
    Item item = part(blkobj, line, word, -1);
    return item == null ? FAILED : rect(item.box, x, y, width, height);
  }

  public static int Blk_GetWordText(HBLK blkobj, int line, int word, StringBuffer buf) {
    Item item = part(blkobj, line, word, -1);
    if (item == null)
      return FAILED;
    boolean last = word == part(blkobj, line, -1, -1).parts.size() - 1;
    return put(buf, item.text + (last ? "\n" : " "));
  }

  public static int Blk_GetWordFontSize(HBLK blkobj, int line, int word) {
    Item item = part(blkobj, line, word, -1);
    return item == null ? FAILED : 1000 * part(blkobj, line, -1, -1).box.height;
  }

  // bit 1: underlined, a row under the word that is dark for nine tenths of its width
  public static int Blk_GetWordFontStyle(HBLK blkobj, int line, int word) {
    Item item = part(blkobj, line, word, -1);
    if (item == null)
      return FAILED;
    Img img = image(get(blkobj, Blk.class));
    Rectangle r = item.box;
    int bottom = Math.min(img.bits.getHeight(), r.y + r.height + Math.max(2, r.height / 4));
    for (int y = r.y + r.height; y < bottom; y++) {
      int cnt = 0;
      for (int x = r.x; x < r.x + r.width; x++)
        if (dark(img, x, y))
          cnt++;
      if (cnt >= 0.9 * r.width)
        return 1;
    }
    return 0;
  }

  public static int Blk_GetWordQual(HBLK blkobj, int line, int word) {
    Item item = part(blkobj, line, word, -1);
    return item == null ? FAILED : item.conf;
  }

  public static int Blk_IsWordInDictionary(HBLK blkobj, int line, int word) {
    Item item = part(blkobj, line, word, -1);
    return item == null ? FAILED : item.dict ? 1 : 0;
  }

  public static int Blk_GetCharCnt(HBLK blkobj, int line, int word) {
    Item item = part(blkobj, line, word, -1);
    return item == null ? FAILED : item.parts.size();
  }

  public static int Blk_GetCharRect(HBLK blkobj, int line, int word, int ch, NSInt x, NSInt y, NSInt width, NSInt height) {
    Item item = part(blkobj, line, word, ch);
    return item == null ? FAILED : rect(item.box, x, y, width, height);
  }

  public static int Blk_GetCharQual(HBLK blkobj, int line, int word, int ch, int variant) {
    Item item = part(blkobj, line, word, ch);
    return item == null ? FAILED : item.conf;
  }

  public static int Blk_GetCharText(HBLK blkobj, int line, int word, int ch, int variant, StringBuffer buf) {
    Item item = part(blkobj, line, word, ch);
    return item == null ? FAILED : put(buf, item.text);
  }

  public static int Blk_SetWordRegEx(HBLK blkobj, int line, int word, String regex, int flags) {
    Blk blk = get(blkobj, Blk.class);
    if (blk == null)
      return INVALID;
    blk.regex = Pattern.compile(regex);
    return 0;
  }

  public static int Svr_Create(HCFG cfgobj, int format, HSVR svrobj) {
    if (get(cfgobj, Cfg.class) == null)
      return INVALID;
    return create(svrobj, new Svr());
  }

  public static int Svr_Destroy(HSVR svrobj) {
    return destroy(svrobj, Svr.class);
  }

  // the page image with the words of its text blocks
  public static int Svr_AddPage(HSVR svrobj, HIMG imgobj, int flags) {
    Svr svr = get(svrobj, Svr.class);
    Img img = get(imgobj, Img.class);
    if (svr == null || img == null || img.bits == null)
      return INVALID;
    List<Item> words = new ArrayList<>();
    for (Blk blk : img.blocks)
      if (blk.type == 1)
        for (Item line : blk.lines)
          words.addAll(line.parts);
    svr.pages.add(img.bits);
    svr.words.add(words);
    return 0;
  }

  public static int Svr_SetDocumentInfo(HSVR svrobj, int field, String value) {
    Svr svr = get(svrobj, Svr.class);
    if (svr == null)
      return INVALID;
    if (field < 0 || field >= INFO.length)
      return FAILED;
    svr.info[field] = value;
    return 0;
  }

  // a searchable PDF: each page image, one pixel a point, with its words as invisible text over them
  public static int Svr_SaveToFile(HSVR svrobj, String filename) {
    Svr svr = get(svrobj, Svr.class);
    if (svr == null)
      return INVALID;
    try (PDDocument doc = new PDDocument()) {
      PDFont font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
      for (int i = 0; i < svr.pages.size(); i++) {
        BufferedImage bits = svr.pages.get(i);
        PDPage page = new PDPage(new PDRectangle(bits.getWidth(), bits.getHeight()));
        doc.addPage(page);
        try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
          cs.drawImage(LosslessFactory.createFromImage(doc, bits), 0, 0);
          cs.beginText();
          cs.setRenderingMode(RenderingMode.NEITHER);
          for (Item word : svr.words.get(i)) {
            try {
              float size = Math.max(1, word.box.height);
              float width = font.getStringWidth(word.text) / 1000 * size;
              cs.setFont(font, size);
              cs.setHorizontalScaling(width > 0 ? 100 * word.box.width / width : 100);
              cs.setTextMatrix(Matrix.getTranslateInstance(word.box.x, bits.getHeight() - word.box.y - word.box.height));
              cs.showText(word.text);
            } catch (IllegalArgumentException err) {
              // a word the font cannot show stays out of the text layer
            }
          }
          cs.endText();
        }
      }
      for (int i = 0; i < INFO.length; i++)
        if (svr.info[i] != null)
          doc.getDocumentInformation().setCustomMetadataValue(INFO[i], svr.info[i]);
      doc.save(new File(filename));
      return 0;
    } catch (IOException err) {
      return FAILED;
    }
  }
}
