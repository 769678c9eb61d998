package com.cybemex.nicomsoft;

import NSOCR.Engine;
import NSOCR.HBLK;
import NSOCR.HCFG;
import NSOCR.HIMG;
import NSOCR.HOCR;
import NSOCR.HSVR;
import NSOCR.NSInt;

import com.dalmezo.ocr.AbstractOCR;
import com.dalmezo.ocr.PageOCR;
import com.dalmezo.ocr.SetProgressOCR;
import com.dalmezo.ocr.WordOCR;

import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NicomOCR extends AbstractOCR {
  private HCFG CfgObj;
  private HSVR SvrObj;
  private HIMG ImgObj;
  private HOCR OcrObj;
  private BufferedOutputStream fos;
  static DecimalFormat df1 = new DecimalFormat("##0.0");
  boolean savepdf = true;
  boolean useoptions = true;
  boolean removebarcodes = true;
  boolean onecolumn = true;
  boolean taxform = false;

  private static final Logger Log = LogManager.getLogger();
  private static final Logger LogB = LogManager.getLogger("com.dalmezo.blank");

  public NicomOCR(String key, int threads, String lang, SetProgressOCR progressbar, float yadjust, boolean taxform1, int blur, boolean dogarbage, boolean saveocr) throws RuntimeException {
    super(key, threads, progressbar, yadjust, taxform1, blur, dogarbage, saveocr);
    taxform = taxform1;
    onecolumn = !taxform;
    CfgObj = new HCFG();
    if (!saveocr)
      savepdf = false;
    if (savepdf)
      SvrObj = new HSVR();
    OcrObj = new HOCR();
    ImgObj = new HIMG();

    //  Check that the PDF+ library is loaded
    boolean ok;
    try {
      ok = Engine.IsDllLoaded();
      if (!ok)
        throw new RuntimeException("PDF+ library could not be loaded");
    } catch (Exception err) {
      StackTraceElement[] trace = err.getStackTrace();
      Log.error(err.getMessage());
      for (StackTraceElement e : trace)
        Log.error(e.toString());

      throw new RuntimeException("Error referencing PDF+ library");
    }
    //   Gets the version and sets the license key
    StringBuffer ver = new StringBuffer("");
    int error = Engine.Engine_GetVersion(ver);
    if (error > 0x70000000) {
      Log.error("Error on getversion: " + errortext(error));
      return;
    }
    error = Engine.Engine_SetLicenseKey(key);
    if (error > 0x70000000) {
      Log.error("Error on setlicensekey: " + errortext(error));
    }

    //  Creates configuration, OCR and image objects
    error = Engine.Engine_InitializeAdvanced(CfgObj, OcrObj, ImgObj);
    if (error == 0x70000016) { // unexpected exception, retry once
      System.gc();
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      error = Engine.Engine_InitializeAdvanced(CfgObj, OcrObj, ImgObj);
    }
    if (error > 0x70000000) {
      Log.error("Error on initialize: " + errortext(error));
      throw new RuntimeException("PDF+ could not be initialized.");
    }

    int oerror = 0;
    if (useoptions) {
      String commaup = taxform ? "-0.3" : "-0.3";
      oerror |= setOption("Main/MaxKernels", (threads == 0) ? "4" : "" + threads);
      oerror |= setOption("WordAlizer/CommaUp", commaup);
      if (blur != 0)
        oerror |= setOption("ImgAlizer/Blur", "" + blur);
      if (yadjust != 0) {
        yadjust = Math.max(yadjust, 0.75f);
        oerror |= setOption("ImgAlizer/AspectRatio", "" + yadjust);
        spacingfactor = 0.9f / yadjust;
        oerror |= setOption("Spacer/SpaceFactor", "" + spacingfactor);
        this.yscaleadjust = yadjust;
      } else {
        oerror |= setOption("ImgAlizer/AspectRatio", "0");
        oerror |= setOption("Spacer/SpaceFactor", "1.0");
      }
      oerror |= setOption("Main/DisabledChars", "[]~^<>®µ«»`");
    }
    Log.debug(String.format("Scale Adj: %.3f, spacingfactor %.2f, aspect %.3f, onecolumn %s", this.yscaleadjust, spacingfactor, yadjust, onecolumn));

    if (!lang.equals("en") && !lang.equals("af")) {
      oerror |= setOption("Languages/English", "0");
      if (lang.equals("fr"))
        oerror |= setOption("Languages/French", "1");
      else if (lang.equals("es"))
        oerror |= setOption("Languages/Spanish", "1");
      else if (lang.equals("ee"))
        oerror |= setOption("Languages/German", "1");
      else if (lang.equals("nl") || lang.equals("af"))
        oerror |= setOption("Languages/Dutch", "1");
      else if (lang.equals("pt"))
        oerror |= setOption("Languages/Portuguese", "1");
      else if (lang.equals("it"))
        oerror |= setOption("Languages/Italian", "1");
    }

    if (oerror > 0x70000000) {
      Log.error("Error while setting options: " + errortext(oerror) + ((oerror == 0x70010000) ? ". Restarting." : ""));
      if (error == 0x70010000) {
        Engine.Engine_Uninitialize();
        throw new IllegalStateException("Invalid object when setting option");
      }
    }
    if (oerror == 0x70010000) {
      Engine.Engine_Uninitialize();
      throw new IllegalStateException("Invalid object when setting option");
    }

    if (savepdf) {
      error = Engine.Svr_Create(CfgObj, 1, SvrObj);
      if (error > 0x70000000) {
        Log.error("Error on call to Svr_Create: " + errortext(error));
        return;
      }
      File ocrlog = new File("ocrtext.txt");
      try {
        fos = new BufferedOutputStream(new FileOutputStream(ocrlog));
      } catch (Exception ex) {
      }
    }
  }

  private int setOption(String oname, String value) {
    int error = Engine.Cfg_SetOption(CfgObj, 0, oname, value);
    if (error > 0x70000000) {
      Log.error("Error on " + oname + " option: " + errortext(error));
    }
    if (error == 0x70010000)
      return 0x70010000;
    return 0;
  }

  public ArrayList<WordOCR> doOCR(List<PageOCR> ocrpages, int sper, int eper) throws IllegalStateException {
    super.doOCR(ocrpages, eper, eper);
    ArrayList<WordOCR> words = new ArrayList<WordOCR>();
    if (ocrpages.size() <= 0)
      return words;
    lines = new ArrayList<ArrayList<Line2D.Float>>();

    int page = 0;
    NSInt npwidth = new NSInt(0);
    NSInt npheight = new NSInt(0);

    if (useoptions) {
      int error = Engine.Cfg_SetOption(CfgObj, 0, "Linezer/SmallGarbageMaxLen", "3");
      if (error > 0x70000000) {
        Log.error("Error on call to SetOption SmallGarbageMaxLen: " + errortext(error));
      }

      error = Engine.Cfg_SetOption(CfgObj, 0, "Linezer/RemoveGarbage", dogarbage ? "1" : "0");
      if (error > 0x70000000) {
        Log.error("Error on call to SetOption RemoveGarbage: " + errortext(error));
      }

      error = Engine.Cfg_SetOption(CfgObj, 0, "ImgAlizer/SkewAngle", "360");  // Set to 360 to allow document skew
      if (error > 0x70000000) {
        Log.error("Error on call to SetOption SkewAngle: " + errortext(error));
      }
    }

    for (PageOCR ocrpage : ocrpages) { // loop on pages
      long starttime = System.currentTimeMillis();
      int spageper = (int) (page / (double) ocrpages.size() * (eper - sper)) + sper;
      int epageper = (int) ((page + 1.0) / ocrpages.size() * (eper - sper)) + sper;
      ArrayList<Line2D.Float> plines = new ArrayList();
      if (updatePer(spageper)) {
        words = new ArrayList();
        break;
      }
      int error = Engine.Ocr_Create(CfgObj, OcrObj);
      error = Engine.Img_Create(OcrObj, ImgObj);
      String filename = ocrpage.getfilepath();
      this.resolution = ocrpage.resolution;
      error = Engine.Img_LoadFile(ImgObj, filename);
      if (error > 0x70000000) {
        Log.error("Error on call to Img_LoadFile on " + filename + " : " + errortext(error) + ((error == 0x70010000) ? ". Restarting." : ""));
        if (error == 0x70010000) {
          Engine.Engine_Uninitialize();
          throw new IllegalStateException("Invalid object when setting option");
        }
      }
      Engine.Img_GetSize(ImgObj, npwidth, npheight);
      int pwidth = npwidth.GetValue();
      int pheight = npheight.GetValue();
      float dpi2pnt = PTS / this.resolution;

      //   Zoning options
      if (useoptions) {
        error = Engine.Cfg_SetOption(CfgObj, 0, "Zoning/OneZone", "0");
        if (error > 0x70000000) {
          Log.error("Error on call to SetOption OneZone: " + errortext(error));
        }
        error = Engine.Cfg_SetOption(CfgObj, 0, "Zoning/OneColumn", "0");
        if (error > 0x70000000) {
          Log.error("Error on call to SetOption OneColumn: " + errortext(error));
        }
        error = Engine.Cfg_SetOption(CfgObj, 0, "WordAlizer/GarbageThr", "0");
        if (error > 0x70000000) {
          Log.error("Error on call to SetOption: " + errortext(error));
        }
      }
      int zoningflags = 0;

      if (useoptions) {
        if (onecolumn) {
          error = Engine.Cfg_SetOption(CfgObj, 0, "Zoning/OneColumn", "1");
          if (error > 0x70000000)
            Log.error("Error on call to SetOption: " + errortext(error));
        }
      }
      error = Engine.Cfg_SetOption(CfgObj, 0, "Binarizer/BinTwice", "0");
      if (error > 0x70000000)
        Log.error("Error on call to SetOption: " + errortext(error));

      error = Engine.Img_OCR(ImgObj, 0, 127, zoningflags);
      if (error > 0x70000000) {
        Log.error("Error on call to Img_OCR get Zones: " + errortext(error) + " on page " + page);
        if (error == 0x70000010) { // insufficient memory
          System.gc();
          error = Engine.Img_OCR(ImgObj, 0, 127, zoningflags);
          if (error == 0x70000010)
            throw new OutOfMemoryError("Ran out of memory during OCR");
          else if (error > 0x70000000) {
            Engine.Img_Destroy(ImgObj);
            Engine.Ocr_Destroy(OcrObj);
            lines.add(plines);
            page++;
            continue;
          }
        }
      }
      float pscale = Engine.Img_GetScaleFactor(ImgObj) / 1000.0f;
      int pheightscale = (int) (pheight / pscale + 0.5);

      // Scan through all the blocks on the page, identify barcodes and signatures and mark them so they aren't used
      if (removebarcodes) {
        NSInt nwidth = new NSInt(0);
        NSInt nheight = new NSInt(0);
        NSInt nxpos = new NSInt(0);
        NSInt nypos = new NSInt(0);

        //   This is where you get the number of Blocks
        int cnt = Engine.Img_GetBlockCnt(ImgObj);
        HBLK blk = new HBLK();
        for (int i = 0; i < cnt; i++) {
          error = Engine.Img_GetBlock(ImgObj, i, blk);
          if (error > 0x70000000) {
            Log.error("Error on call to Img_GetBlock: " + errortext(error));
            if (error == 0x70010000)
              throw new IllegalStateException("Invalid object when setting option");
            continue;
          }
          int btype = Engine.Blk_GetType(blk);
          Engine.Blk_GetRect(blk, nxpos, nypos, nwidth, nheight);
          int xpos = nxpos.GetValue();
          int ypos = nypos.GetValue();
          int iwidth = nwidth.GetValue();
          int iheight = nheight.GetValue();
          Log.trace("Page " + page + " Block " + i + " of type " + btype + " at " + xpos + "," + ypos + "   dimensions "
                  + iwidth + "," + iheight + ", scale " + pscale + " on page " + page);
          if (btype == 4 && (
                  (iwidth > pwidth / pscale * (0.80) && ypos < pheightscale * 0.85 && ypos + iheight > pheightscale * 0.15) ||
                  (iwidth > pwidth / pscale * 0.75 && (cnt > 10 || iheight > pheightscale * 0.2)))) {
            Log.trace("Changing block type to text " + btype + " on page " + page + " at " + xpos
                    + ", " + ypos + "  size: " + iwidth + ", " + iheight);
            Engine.Blk_SetType(blk, 1);
          }
          boolean remove = false;
          if (xpos < 100 || xpos + iwidth > pwidth - 100)
            if (iwidth < 80 && iheight > 250) {
              remove = true;
            }
          if (btype == 7)
            if (iheight < 150 || xpos + iwidth < 300 || xpos > pwidth - 300)
              remove = true;
          if (remove) {
            Log.trace("Removing block type " + btype + " on page " + page + " at " + xpos + ", " + ypos
                    + "  size: " + iwidth + ", " + iheight);
            error = Engine.Blk_SetType(blk, 3);
            if (error > 0x70000000)
              Log.error("Error on call to Blk_SetType: " + errortext(error));
          }
        }
      }

      int pixlincnt = Engine.Img_GetPixLineCnt(ImgObj);
      if (pixlincnt > 0) {
        int bighoriz = 0;
        float xscale = dpi2pnt / pscale;
        float yscale = xscale * this.yscaleadjust;
        float inch2dpi = this.resolution * pscale;
        Log.trace(String.format("Scale: %.3f, %.3f  yadjust: %.2f   dpi2pnt: %.4f  pagescale %.3f  size: %d,%d", xscale, yscale, this.yscaleadjust, dpi2pnt, pscale, pwidth, pheight));
        NSInt nx1 = new NSInt(0);
        NSInt ny1 = new NSInt(0);
        NSInt nx2 = new NSInt(0);
        NSInt ny2 = new NSInt(0);
        NSInt width = new NSInt(0);
        for (int i = 0; i < pixlincnt; i++) {
          error = Engine.Img_GetPixLine(ImgObj, i, nx1, ny1, nx2, ny2, width);
          if (error > 0x70000000) {
            Log.error("Error on call to Img_GetPixLine: " + errortext(error));
            break;
          }
          int x1 = nx1.GetValue();
          int y1 = ny1.GetValue();
          int x2 = nx2.GetValue();
          int y2 = ny2.GetValue();
          int dx = Math.abs(x1 - x2);
          int dy = Math.abs(y1 - y2);

          if (taxform || dx <= 1 && dy > 5 * inch2dpi) {
            Line2D.Float line = new Line2D.Float(x1 * xscale, y1 * yscale, x2 * xscale, y2 * yscale);
            plines.add(line);
          }
          if (dy <= 30 && dx > 4.5 * this.resolution) {
            bighoriz++;
          }
        }
        Log.debug("Number of long horizontal lines on page " + page + ": " + bighoriz);
      }

      int ocrstep = 128;
      ArrayList<WordOCR> pagewords;
      for (int pagebintwice = 0; ; ) {
        if (pagebintwice > 0) {
          pagebintwice = -1;
        }
        pagewords = new ArrayList();
        error = Engine.Cfg_SetOption(CfgObj, 0, "Spacer/SpaceFactor", "" +spacingfactor);
        if (error > 0x70000000) {
          Log.error("Error on spacefactor option: " + errortext(error));
        }

        error = Engine.Img_OCR(ImgObj, ocrstep, 255, 1);
        if (error > 0x70000000) {
          Log.error("Error on call to Img_OCR main call: " + errortext(error));
        }
        error = waitUntilDone(ImgObj, spageper, epageper);
        if (error > 0x70000000) {
          Log.error("Error on call to Img_OCR wait: " + errortext(error));
        }
        int skew = Engine.Img_GetSkewAngle(ImgObj);
        Log.trace("Skew " + skew);
        ocrpage.skew = skew/1000.0f;
        int bcnt = Engine.Img_GetBlockCnt(ImgObj);
        for (int i = 0; i < bcnt; i++) {
          HBLK BlkObj = new HBLK();
          error = Engine.Img_GetBlock(ImgObj, i, BlkObj);
          if (error > 0x70000000) {
            Log.error("Error on call to Img_GetBlock: " + errortext(error));
            break;
          }
          int lcnt = Engine.Blk_GetLineCnt(BlkObj);
          if (pagebintwice == 0 && lcnt <= 1) {
            NSInt nwidth = new NSInt(0);
            NSInt nheight = new NSInt(0);
            NSInt nxpos = new NSInt(0);
            NSInt nypos = new NSInt(0);
            Engine.Blk_GetRect(BlkObj, nxpos, nypos, nwidth, nheight);
            if (nwidth.GetValue() > 1000 && nheight.GetValue() > 1000) {
              System.out.println(String.format("***** Found 0 lines on page %d, block %d of %d, size %d by %d", page, i, bcnt, nwidth.GetValue(), nheight.GetValue()));
              Log.debug("Trying again with bintwice on page " + page);
              error = Engine.Cfg_SetOption(CfgObj, 0, "Binarizer/BinTwice", "1");
              if (error > 0x70000000)
                Log.error("Error on call to SetOption: " + errortext(error));
              ocrstep = 32;
              pagebintwice = 1;
              break;
            }
          }
          getWords(BlkObj, page, i, pagewords, dpi2pnt, 23, 0, 0);
        }
        if (savepdf && pagebintwice <= 0) {
          error = Engine.Svr_AddPage(SvrObj, ImgObj, 1);
          if (error > 0x70000000) {
            Log.error("Error on call to Svr_AddPage: " + errortext(error));
          }
        }
        if (pagebintwice <= 0) break;
      }
      long endtime = System.currentTimeMillis();
      if (ImgObj.GetValue() != 0) {
        error = Engine.Img_Destroy(ImgObj);
      }
      if (OcrObj.GetValue() != 0) {
        error = Engine.Ocr_Destroy(OcrObj);
      }
      savetext("\n               -------------------- \n\n");
      lines.add(plines);
      page++;
      updatePer(epageper);
      for (WordOCR w : pagewords)
        words.add(w);
    }

    if (savepdf) {
      int error = Engine.Svr_SetDocumentInfo(SvrObj, 4, "OCR");
      if (error > 0x70000000) {
        Log.error("Error on call to Svr_SetDocumentInfo: " + errortext(error));
      }
      error = Engine.Svr_SaveToFile(SvrObj, "OCR.pdf");
      if (error > 0x70000000) {
        Log.error("Error on call to Svr_SaveToFile: " + errortext(error));
      }
    }
    if (fos != null) {
      try {
        fos.close();
      } catch (IOException ex) {
      }
    }
    fos = null;
    currpage = -1;

    return words;
  }

  public ArrayList<ArrayList<Line2D.Float>> getLines() {
    return lines;
  }

  public ArrayList<WordOCR> doOCR(int pageNum, Rectangle2D.Float scaledrect, String charlist, String pattern) throws IllegalStateException {
    boolean micr = false;
    if (pattern != null && pattern.equals("MICR")) {
      micr = true;
      pattern = null;
    }
    int error = 0;

    if (pageNum != currpage) {
      if (ImgObj.GetValue() != 0)
        error = Engine.Img_Destroy(ImgObj);
      if (OcrObj.GetValue() != 0)
        error = Engine.Ocr_Destroy(OcrObj);
      error = Engine.Ocr_Create(CfgObj, OcrObj);
      error = Engine.Img_Create(OcrObj, ImgObj);
      PageOCR ocrpage = ocrpages.get(pageNum);
      error = Engine.Img_LoadFile(ImgObj, ocrpage.getfilepath());
      if (error > 0x70000000) {
        Log.error("Error on call to Img_LoadFile on " + ocrpage.getfilename() + " : " + errortext(error) + ((error == 0x70010000) ? ". Restarting." : ""));
        if (error == 0x70010000) {
          Engine.Engine_Uninitialize();
          throw new IllegalStateException("Invalid object when setting option");
        }
      }
      if (useoptions) {
        error = Engine.Cfg_SetOption(CfgObj, 0, "Zoning/OneZone", "0");
        if (error > 0x70000000) {
          Log.error("Error on call to SetOption: " + errortext(error));
        }
        error = Engine.Cfg_SetOption(CfgObj, 0, "Zoning/OneColumn", "0");
        if (error > 0x70000000) {
          Log.error("Error on call to SetOption: " + errortext(error));
        }
        error = Engine.Cfg_SetOption(CfgObj, 0, "Binarizer/BinTwice", "0");
        if (error > 0x70000000)
          Log.error("Error on call to SetOption: " + errortext(error));
        error = Engine.Cfg_SetOption(CfgObj, 0, "WordAlizer/GarbageThr", "0");
        if (error > 0x70000000) {
          Log.error("Error on call to SetOption: " + errortext(error));
        }
      }

      error = Engine.Img_OCR(ImgObj, 0, 111, 0);
      if (error > 0x70000000) {
        Log.error("Error on call to Img_OCR: " + errortext(error));
        return null;
      }
      currpage = pageNum;
      this.resolution = ocrpage.resolution;
    }

    HBLK BlkObj = new HBLK();

    int pagescale = Engine.Img_GetScaleFactor(ImgObj);
    if (pagescale > 0x70000000)
      pagescale = 1000;
    float pnt2dpi = this.resolution/PTS;
    float dpi2pnt = PTS / this.resolution;
    float xscale = pnt2dpi * (pagescale/1000.0f);
    float yscale = xscale/ this.yscaleadjust;
    Log.trace("doOCR " + toDPI(xscale, scaledrect.x) + ","
            + toDPI(yscale, scaledrect.y%1000) + ", "
            + toDPI(xscale, scaledrect.width) + ", "
            + toDPI(yscale, scaledrect.height));

    error = Engine.Img_AddBlock(ImgObj, toDPI(xscale, scaledrect.x), toDPI(yscale, scaledrect.y%1000), toDPI(xscale, scaledrect.width), toDPI(yscale, scaledrect.height), BlkObj);
    if (error > 0x70000000) {
      Log.error("Error on call to Img_AddBlock in PinPoint: " + errortext(error));
      return null;
    }

    if (useoptions) {
      error = Engine.Blk_SetType(BlkObj, micr ? 1 : 1);
      error = Engine.Cfg_SetOption(CfgObj, 0, "Main/EnabledChars", charlist + "·•\u0004");
      error = Engine.Cfg_SetOption(CfgObj, 0, "Linezer/RemoveGarbage", charlist.contains(".") ? "0" : "1");
    }
    if (pattern != null) {
      error = Engine.Blk_SetWordRegEx(BlkObj, 0, 0, pattern, 12);
    }

    error = Engine.Img_OCR(ImgObj, 112, 255, 0);
    if (error > 0x70000000) {
      Log.error("Error on call to OCR for PP value: " + errortext(error));
      return null;
    }
    ArrayList<WordOCR> words = new ArrayList<WordOCR>();
    int cnt = getWords(BlkObj, pageNum, 0, words, dpi2pnt, 0, 0, 0);
    if (BlkObj.GetValue() > 0) {
      error = Engine.Img_DeleteBlock(ImgObj, BlkObj);
      if (error > 0x70000000)
        Log.error("Error on call to Img_DeleteBlock: " + errortext(error));
    }
    if (cnt > 0)
      return words;
    return null;
  }

  public ArrayList<WordOCR> doOCR(PageOCR page, Rectangle2D.Float scaledrect, String charlist, String pattern) throws IllegalStateException {
    return doOCR(ocrpages.indexOf(page), scaledrect, charlist, pattern);
  }

  public ArrayList<WordOCR> doOCR(BufferedImage image, int pageNum, float x, float y, float dpi2pnt) {
    // OCR doesn't work on created images so convert to BMP
    y -= image.getTileHeight() * dpi2pnt;
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      ImageIO.write(image, "BMP", os);
    } catch (IOException e) {
      e.printStackTrace();
      return new ArrayList();
    }

    int error;
    if (ImgObj.GetValue() != 0)
      error = Engine.Img_Destroy(ImgObj);
    if (OcrObj.GetValue() != 0)
      error = Engine.Ocr_Destroy(OcrObj);
    error = Engine.Ocr_Create(CfgObj, OcrObj);
    error = Engine.Img_Create(OcrObj, ImgObj);
    currpage = -1;
    error = Engine.Img_LoadFromMemory(ImgObj, os.toByteArray(), os.size());
    if (error > 0x70000000) {
      return new ArrayList();
    }
    HBLK BlkObj = new HBLK();

    NSInt w = new NSInt(0);
    NSInt h = new NSInt(0);
    error = Engine.Img_OCR(ImgObj, 0, 111, 0);
    if (error > 0x70000000) {
      Log.error("Error on call to to do zoning on memory image: " + errortext(error));
      return null;
    }
    Engine.Img_GetSize(ImgObj, w, h);

    Engine.Img_AddBlock(ImgObj, 0, 0, w.GetValue(), h.GetValue(), BlkObj);

    error = Engine.Img_OCR(ImgObj, 112, 255, 0);
    if (error > 0x70000000) {
      Log.error("Error on call to do OCR on memory image: " + errortext(error));
      return null;
    }

    ArrayList<WordOCR> words = new ArrayList<WordOCR>();
    int cnt = getWords(BlkObj, pageNum, 0, words, dpi2pnt, 0, x, y);
    if (BlkObj.GetValue() > 0) {
      error = Engine.Img_DeleteBlock(ImgObj, BlkObj);
      if (error > 0x70000000)
        Log.error("Error on call to Img_DeleteBlock: " + errortext(error));
    }
    if (cnt > 0)
      return words;
    return null;
  }

  private int getWords(HBLK BlkObj, int page, int iblock, ArrayList<WordOCR> words, float dpi2pnt, int minquality,
                       float dx, float dy) {
    NSInt nwidth = new NSInt(0);
    NSInt nheight = new NSInt(0);
    NSInt xpos = new NSInt(0);
    NSInt ypos = new NSInt(0);
    int blocktype = Engine.Blk_GetType(BlkObj);
    if (blocktype > 0x70000000)
      return 0;

    int error = Engine.Blk_GetRect(BlkObj, xpos, ypos, nwidth, nheight);
    if (error > 0x70000000) {
      Log.error("Error on call to GetRect " + errortext(error));
    }

    Engine.Blk_Inversion(BlkObj, -1);

    //   Get Angle; rotated blocks are skipped
    int rotate = Engine.Blk_Rotation(BlkObj, -1);
    if (rotate == 3 || rotate == 1)
      return 0;

    //    Mirror
    Engine.Blk_Mirror(BlkObj, -1);

    //  Get color
    int bcolor = Engine.Blk_GetBackgroundColor(BlkObj);

    StringBuffer strbuf = new StringBuffer();
    error = Engine.Blk_GetText(BlkObj, strbuf, 0);
    if (error > 0x70000000) {
      Log.error("Error on call to GetText " + errortext(error));
    }

    int lcnt = Engine.Blk_GetLineCnt(BlkObj);
    if (lcnt > 0x70000000)
      return 0;
    WordOCR word;
    int iscale = Engine.Img_GetScaleFactor(ImgObj);
    float xscale = dpi2pnt / (iscale/1000.0f);
    float yscale = xscale * this.yscaleadjust;
    savetext("PAGE SCALE " + (iscale/1000.0) + "\n");

    Log.trace("Block-> X:" + xpos.GetValue() + ", Y:" + ypos.GetValue() + ", "
            + nwidth.GetValue() + " by " + nheight.GetValue()
            + ", lines:" + lcnt + ", text length: " + strbuf.length());

    for (int iline = 0; iline < lcnt; iline++) {
      error = Engine.Blk_GetTextRect(BlkObj, iline, -1, xpos, ypos, nwidth, nheight);
      int charcnt = Engine.Blk_GetLineText(BlkObj, iline, strbuf);

      String lstr = new String(strbuf);
      if (lstr.length() > 0)
        lstr = lstr.substring(0, lstr.length()-1); // remove line ending
      int lheight = nheight.GetValue();
      int liney = ypos.GetValue() + lheight;

      int wcnt = Engine.Blk_GetWordCnt(BlkObj, iline);
      if (wcnt > 0x70000000)
        continue;
      int xmin = 100000;
      int ymin = 100000;
      float maxsize = 0;
      WordOCR prevnumb = null;
      WordOCR prevalpha = null;
      WordOCR prevhead1 = null;
      WordOCR prevminus = null;
      ArrayList<WordOCR> wordsonline = new ArrayList<WordOCR>();

      for (int iword = 0; iword < wcnt; iword++) {
        error = Engine.Blk_GetTextRect(BlkObj, iline, iword, xpos, ypos, nwidth, nheight);
        int fcolor = Engine.Blk_GetWordFontColor(BlkObj, iline, iword);
        float fontsize = Engine.Blk_GetWordFontSize(BlkObj, iline, iword) / 1000.0f;
        int fontstyle = Engine.Blk_GetWordFontStyle(BlkObj, iline, iword);
        int wquality = Engine.Blk_GetWordQual(BlkObj, iline, iword);
        int dict = Engine.Blk_IsWordInDictionary(BlkObj, iline, iword);

        error = Engine.Blk_GetWordText(BlkObj, iline, iword, strbuf);
        if (strbuf.length() == 0)
          continue;
        int x = xpos.GetValue();
        int y = ypos.GetValue();
        xmin = Math.min(xmin, x);
        ymin = Math.min(ymin, y);
        int width = nwidth.GetValue();
        int height = nheight.GetValue();
        maxsize = Math.max(fontsize, maxsize);
        String str = new String(strbuf);

        boolean underlined = (fontstyle & 1) != 0;

        charcnt = Engine.Blk_GetCharCnt(BlkObj, iline, iword);

        // the word text carries a trailing character beyond the char count
        if (charcnt != 0 && charcnt < str.length()) {
          str = str.substring(0, charcnt);
          if (wquality >= minquality || alwaysuse.matcher(str).matches()) {
            if (fontsize < height/2 && str.length() <= 2)
              fontsize = height;
            word = new WordOCR(str, x, y, x + width, y + height, liney, fontsize * yscale, false, fcolor,
                    bcolor, underlined, wquality, dict == 1, page, iblock, iline, xscale, yscale, dx, dy);
            StringBuffer chrbuf = new StringBuffer();
            int hiq = 0;
            int lowq = 0;
            int hipart = -1;
            for (int ichar = 0; ichar < charcnt; ichar++) {
              error = Engine.Blk_GetCharRect(BlkObj, iline, iword, ichar, xpos, ypos, nwidth, nheight);
              int cquality = Engine.Blk_GetCharQual(BlkObj, iline, iword, ichar, 0);
              Engine.Blk_GetCharText(BlkObj, iline, iword, ichar, 0, chrbuf);
              String thechar = new String(chrbuf).substring(0, 1);
              if (cquality > HIGHQUAL) {
                hiq += 1;
                if (hipart < 0)
                  hipart = ichar;
              } else if (cquality <= 0 || thechar.equals(".") || thechar.equals(",")) {

              } else if (cquality <= LOWQUAL) {
                lowq += 1;
                hipart = -1;
              } else
                hiq = -100;
              int cwidth = nwidth.GetValue();
              int cheight = nheight.GetValue();
              if (taxform && cheight - fontsize > 22) // very tall chars are rotated or vertically oriented
                word.fontsize = Math.max(cheight*yscale, word.fontsize);

              word.chars.add(word.new CharOCR(thechar, xpos.GetValue(), ypos.GetValue(), cwidth, cheight, xscale, yscale, dx, dy, cquality));
            }
            if (hiq >= 3 && lowq > 0) {
              word.suspsect = true;
            }
            if (word.xmin < 50 && wquality < 50 && hipart > 0) {
              if (charcnt >= 5 && charcnt <= 10 && charcnt - hipart >= 3) {
                word = word.split(hipart, true);
                word.ymin = word.ymax = word.chars.get(0).yminc;
                for (WordOCR.CharOCR wchar : word.chars) {
                  if (wchar.yminc < word.ymin)
                    word.ymin = wchar.yminc;
                  if (wchar.yminc + wchar.height > word.ymax)
                    word.ymax = wchar.yminc + wchar.height;
                }
              }
            }
            if (word.str.length() <= 5 && word.str.indexOf("1n") == 0 &&
                    word.chars.get(0).quality <= 70) {
              word.str = word.str.replace("1n", "In");
              word.chars.get(0).str = "I";
            }
            boolean isCurrency = pcurrency.matcher(word.str).matches();
            if (isCurrency && word.chars.get(0).str.equals("S") && word.chars.get(1).str.matches("[1-9]")) {
              word.str = "$" + word.str.substring(1);
              word.chars.get(0).str = "$";
            }

            savetext("    " + str + " at " + x + ", " + y + ", fontsize: " + df1.format(fontsize * yscale) + ", quality: " + wquality + ", dict: " + (dict == 0 ? "false" : "true") + "\n");
            String cleanword;
            if ((cleanword = cleanword(word, prevalpha, prevnumb)) != null) {
              if (isCurrency && prevminus != null && prevminus.xmax+ 1.5f*(prevminus.xmax-prevminus.xmin) > word.xmin) {
                wordsonline.add(prevminus);
              }
              if (prevhead1 != null && word.str.length() < 4 && word.xmin - prevhead1.xmax < 4.5f ) {
                prevhead1.join(word, "");
              } else
                wordsonline.add(word);
            }
            prevnumb = pnumber.matcher(str).matches() ? word : null;
            prevalpha = palpha.matcher(str).matches() ? word : null;
            prevminus = word.str.equals("-") ? word : null;
            prevhead1 = taxform && y < 400 && phead1.matcher(str).matches() ? word : null;
          }
        }
      }
      if (wordsonline.size() > 0 && emphasisfront.matcher(wordsonline.get(0).str).find() &&
              emphasisfront.matcher(wordsonline.get(wordsonline.size() - 1).str).find()) {
        // remove starting and ending *****
        for (int i = 0; i < 2; i++) {
          int ii = (i == 0 ? 0 : wordsonline.size() - 1);
          WordOCR w = wordsonline.get(ii);
          String str = w.str;
          if (str.matches("[\\-*\\s]{5,}")) {
            wordsonline.remove(ii);
            if (wordsonline.size() == 0)
              break;
            continue;
          }
          if (i == 0) {
            Matcher m;
            (m = emphasisfront.matcher(str)).find();
            if (m.groupCount() > 0)
              w.truncate(-m.group(1).length());
          } else {
            Matcher m;
            (m = emphasisback.matcher(str)).find();
            if (m.groupCount() > 0)
              w.truncate(m.group(1).length());
          }
        }
        for (WordOCR boldword : wordsonline) { // second loop so bold and capitalization doesn't add ****
          boldword.bold = true;
        }
      }
      if (spacedtitle.matcher(lstr).matches()) {
        for (WordOCR boldword : wordsonline) {
          boldword.bold = true;
        }
      }
      for (WordOCR w : wordsonline)
        words.add(w);
      savetext(lstr + " [@" + xmin + ", " + ymin + " : " + maxsize + "]\n");
    }
    return words.size();
  }

  private int waitUntilDone(HIMG ImgObj, int spageper, int epageper) {
    int error, val;
    for (; ; ) {
      try {
        Thread.sleep(500);
      }
      catch(InterruptedException ex) {
      }
      error = Engine.Img_OCR(ImgObj, 0, 0, 2);
      if (error != 0x7000001B) // still busy
        return error;
      val = Engine.Img_OCR(ImgObj, 0, 0, 3);
      if (val > 0 && val < 100)
        if (updatePer((int)((val/100.0) * (epageper - spageper)) + spageper))
          return error;
      if (error != 0x7000001B)
        return error;
    }
  }

  private boolean updatePer(int per) {
    if (progressBar != null)
      return progressBar.bkSetProgress(per);
    return false;
  }
  public void finalize() {
    int error;
    if (ImgObj.GetValue() != 0)
      error = Engine.Img_Destroy(ImgObj);
    if (OcrObj.GetValue() != 0)
      error = Engine.Ocr_Destroy(OcrObj);
    if (CfgObj.GetValue() != 0)
      error = Engine.Cfg_Destroy(CfgObj);
    if (SvrObj != null && SvrObj.GetValue() != 0)
      error = Engine.Svr_Destroy(SvrObj);
    if (fos != null)
      try {
        fos.close();
      } catch (IOException ex) {
      }
    fos = null;
  }

  private void savetext(String s) {
    if (fos != null)
      try {
        fos.write(s.getBytes());
      }
      catch(IOException ex) {
      }
  }

  private String errortext(int number) {
    if (number == 0x70000010)
      return "Out of memory (" + String.format("0x%08X", number) + ")";
    if (number == 0x70010000)
      return "Invalid object (" + String.format("0x%08X", number) + ")";
    if (number == 0x70000015)
      return "Block out of Image (" + String.format("0x%08X", number) + ")";
    if (number == 0x70000014)
      return "Missed Step (" + String.format("0x%08X", number) + ")";
    if (number == 0x7000000A)
      return "Failed (" + String.format("0x%08X", number) + ")";
    if (number == 0x70000016)
      return "Unexpected exception (" + String.format("0x%08X", number) + ")";
    if (number == 0x7000001E)
      return "Timeout (" + String.format("0x%08X", number) + ")";
    if (number == 0x70010002)
      return "DLL not loaded (" + String.format("0x%08X", number) + ")";
    if (number == 0x70010001)
      return "Too many objects (" + String.format("0x%08X", number) + ")";
    if (number == 0x70010000)
      return "Invalid object (" + String.format("0x%08X", number) + ")";
    return String.format("0x%08X", number);
  }
}
