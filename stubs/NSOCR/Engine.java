/*
 * Stand-in for the NSOCR engine library, which no registry serves: the calls that NicomOCR makes,
 * with recognition handed to Tesseract (tess4j, the system's tessdata), PDF writing to PDFBox and
 * image reading to ImageIO. A handle holds the number of the object it names in a table here.
 * Recognition, blocks and saving answer 0x70000016 (unexpected exception) for now.
 */
package NSOCR;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import net.sourceforge.tess4j.ITessAPI.TessBaseAPI;
import net.sourceforge.tess4j.TessAPI;

public class Engine {
  static final int FAILED = 0x7000000A;
  static final int UNEXPECTED = 0x70000016;
  static final int INVALID = 0x70010000;

  // Languages/<name> options and their tessdata, English on unless turned off
  private static final String[] LANGUAGES = {"English", "eng", "French", "fra", "Spanish", "spa", "German", "deu",
          "Dutch", "nld", "Portuguese", "por", "Italian", "ita"};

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

    Img(Ocr ocr) {
      this.ocr = ocr;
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
    img.bits = bits;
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
    return UNEXPECTED;
  }

  public static int Img_OCR(HIMG imgobj, int first, int last, int flags) {
    return UNEXPECTED;
  }

  public static int Img_GetBlockCnt(HIMG imgobj) {
    return UNEXPECTED;
  }

  public static int Img_GetBlock(HIMG imgobj, int index, HBLK blkobj) {
    return UNEXPECTED;
  }

  public static int Img_AddBlock(HIMG imgobj, int x, int y, int width, int height, HBLK blkobj) {
    return UNEXPECTED;
  }

  public static int Img_DeleteBlock(HIMG imgobj, HBLK blkobj) {
    return UNEXPECTED;
  }

  public static int Img_GetPixLineCnt(HIMG imgobj) {
    return UNEXPECTED;
  }

  public static int Img_GetPixLine(HIMG imgobj, int index, NSInt x1, NSInt y1, NSInt x2, NSInt y2, NSInt width) {
    return UNEXPECTED;
  }

  public static int Blk_GetType(HBLK blkobj) {
    return UNEXPECTED;
  }

  public static int Blk_SetType(HBLK blkobj, int type) {
    return UNEXPECTED;
  }

  public static int Blk_GetRect(HBLK blkobj, NSInt x, NSInt y, NSInt width, NSInt height) {
    return UNEXPECTED;
  }

  public static int Blk_Inversion(HBLK blkobj, int inversion) {
    return UNEXPECTED;
  }

  public static int Blk_Mirror(HBLK blkobj, int mirror) {
    return UNEXPECTED;
  }

  public static int Blk_Rotation(HBLK blkobj, int rotation) {
    return UNEXPECTED;
  }

  public static int Blk_GetBackgroundColor(HBLK blkobj) {
    return UNEXPECTED;
  }

  public static int Blk_GetWordFontColor(HBLK blkobj, int line, int word) {
    return UNEXPECTED;
  }

  public static int Blk_GetText(HBLK blkobj, StringBuffer buf, int flags) {
    return UNEXPECTED;
  }

  public static int Blk_GetLineCnt(HBLK blkobj) {
    return UNEXPECTED;
  }

  public static int Blk_GetLineText(HBLK blkobj, int line, StringBuffer buf) {
    return UNEXPECTED;
  }

  public static int Blk_GetWordCnt(HBLK blkobj, int line) {
    return UNEXPECTED;
  }

  public static int Blk_GetTextRect(HBLK blkobj, int line, int word, NSInt x, NSInt y, NSInt width, NSInt height) {
    return UNEXPECTED;
  }

  public static int Blk_GetWordText(HBLK blkobj, int line, int word, StringBuffer buf) {
    return UNEXPECTED;
  }

  public static int Blk_GetWordFontSize(HBLK blkobj, int line, int word) {
    return UNEXPECTED;
  }

  public static int Blk_GetWordFontStyle(HBLK blkobj, int line, int word) {
    return UNEXPECTED;
  }

  public static int Blk_GetWordQual(HBLK blkobj, int line, int word) {
    return UNEXPECTED;
  }

  public static int Blk_IsWordInDictionary(HBLK blkobj, int line, int word) {
    return UNEXPECTED;
  }

  public static int Blk_GetCharCnt(HBLK blkobj, int line, int word) {
    return UNEXPECTED;
  }

  public static int Blk_GetCharRect(HBLK blkobj, int line, int word, int ch, NSInt x, NSInt y, NSInt width, NSInt height) {
    return UNEXPECTED;
  }

  public static int Blk_GetCharQual(HBLK blkobj, int line, int word, int ch, int variant) {
    return UNEXPECTED;
  }

  public static int Blk_GetCharText(HBLK blkobj, int line, int word, int ch, int variant, StringBuffer buf) {
    return UNEXPECTED;
  }

  public static int Blk_SetWordRegEx(HBLK blkobj, int line, int word, String regex, int flags) {
    return UNEXPECTED;
  }

  public static int Svr_Create(HCFG cfgobj, int format, HSVR svrobj) {
    return UNEXPECTED;
  }

  public static int Svr_AddPage(HSVR svrobj, HIMG imgobj, int flags) {
    return UNEXPECTED;
  }

  public static int Svr_SetDocumentInfo(HSVR svrobj, int field, String value) {
    return UNEXPECTED;
  }

  public static int Svr_SaveToFile(HSVR svrobj, String filename) {
    return UNEXPECTED;
  }
}
