/*
 * Holds one recognised word with its box, baseline, font, gray shades and per-character boxes, and
 * edits them in place. The scaled constructors map recognition-engine coordinates to page units
 * with a scale and an offset; the other constructors take values as given. Words sort by page,
 * then baseline, then left edge. The editing methods split, join, insertchar and truncate assume
 * str and chars line up index for index, adjust xmin or xmax to match, and set ocrChanged. Copies
 * made by clone share the chars list with the original until a method replaces it.
 */
package com.dalmezo.ocr;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Stores an OCR'd word including coordinates, font info, colours, etc.
 */
public class WordOCR implements Comparable<Object>, Comparator<Object>, Cloneable {
  /**
   * Box and quality of one character; hiconf treats a quality of 50 or more as high confidence.
   */
  public class CharOCR {
    public String str;
    public float xminc;
    public float yminc;
    public float width;
    public float height;
    public int quality;

    /**
     * Creates new character with a scale factor and offset from internal Nicom coordinates
     */
    public CharOCR(String str, float x, float y, float width, float height, float xscale, float yscale, float dx, float dy, int cquality) {
      this.str = str;
      // Only the position gets the offset; the size is only scaled. For example, x 10 with xscale
      // 0.5 and dx 3 gives xminc 8.
      xminc = x * xscale + dx;
      yminc = y * yscale + dy;
      this.width = width * xscale;
      this.height = height * yscale;
      this.quality = cquality;
    }

    /**
     * Creates new character with supplied screen coordinates
     */
    public CharOCR(String str, float x, float y, float width, float height, int cquality) {
      this.str = str;
      xminc = x;
      yminc = y;
      this.width = width;
      this.height = height;
      this.quality = cquality;
    }

    public String toString() {
      StringBuilder result = new StringBuilder("CharOCR ");
      result.append(str).append(" at ");
      result.append(df1.format(xminc)).append(", ").append(df1.format(yminc)).append(" size ");
      result.append(df1.format(height)).append(", width ").append(df1.format(width));
      result.append(", quality ").append(quality);
      return result.toString();
    }
  }

  public String str;
  // uncorrected OCR word string

  public ArrayList<CharOCR> chars = new ArrayList<CharOCR>();
  public float fontsize;

  public float xmin, ymin, xmax, ymax; // position of word
  public float liney; // baseline of text
  public boolean bold; // indicates if font is bold
  public int fgray; // foreground gray shade
  public int bgray; // background gray shade
  public boolean underlined; // indicates line under text
  public int quality; // Nicom quality value representing readability
  public boolean dict; // indicates if in dictionary
  public boolean corrected; // indicates user corrected
  public int pageno;
  public int linenum;
  public boolean suspsect; // suspect OCR match
  public boolean foundpp; // pre or post background found
  public boolean ocrChanged; // indicates that OCR has been changed
  /**
   * One-decimal format shared by both toString methods.
   */
  static final DecimalFormat df1 = new DecimalFormat("##0.0");
  static final DecimalFormat df3 = new DecimalFormat("##0.000");

  /**
   * Creates new word with a scale factor and offset from internal Nicom coordinates
   */
  public WordOCR(String str, int xmin, int ymin, int xmax, int ymax, int liney, float fontsize, boolean bold, int fcolor, int bcolor, boolean underlined, int quality, boolean dict, int pagenum, int block, int linenum, float xscale, float yscale, float dx, float dy) {
    this.str = str;
    this.xmin = xmin * xscale + dx;
    this.ymin = ymin * yscale + dy;
    this.xmax = xmax * xscale + dx;
    this.ymax = ymax * yscale + dy;
    this.liney = liney * yscale + dy;
    this.fontsize = fontsize;
    this.bold = bold;
    // compute gray scale of colours
    fgray = togray(fcolor);
    bgray = togray(bcolor);
    this.underlined = underlined;
    this.dict = dict;
    this.pageno = pagenum;
    this.quality = quality;
    // assign a unique line number for now based on page, block and line number
    this.linenum = linenum >= 0 ? pagenum * 1000 + block * 100 + linenum : linenum;
  }

  public WordOCR() {
    // null constructor
  }

  private int togray(int color) {
    // Averages the lowest three bytes of the colour; 0x102030 gives (48+32+16)/3 = 32.
    return ((color & 0xff) + ((color >> 8) & 0xff) + ((color >> 16) & 0xff)) / 3;
  }

  /**
   * Compare to other word in terms of position on page to support sorting
   */
  public int compareTo(Object arg0) {
    return compare(this, arg0);
  }

  /**
   * Compare this to another word in terms of position on page to support sorting
   */
  public int compare(Object arg0, Object arg1) {
    // Orders by page, then baseline, then left edge; both arguments must be WordOCR or the casts
    // throw ClassCastException.
    int c = Integer.compare(((WordOCR) arg0).pageno, ((WordOCR) arg1).pageno);
    if (c != 0)
      return c;
    c = Float.compare(((WordOCR) arg0).liney, ((WordOCR) arg1).liney);
    if (c != 0)
      return c;
    return Float.compare(((WordOCR) arg0).xmin, ((WordOCR) arg1).xmin);
  }

  @Override
  public WordOCR clone() {
    try {
      // Shallow copy: the chars list and its CharOCR objects are shared with this word.
      return (WordOCR) super.clone();
    } catch (CloneNotSupportedException e) {
      // can never happen
      return null;
    }
  }

  public String toString() {
    StringBuilder result = new StringBuilder("WordOCR ");
    result.append(str).append(" at ");
    result.append(df1.format(xmin)).append(", ").append(df1.format(ymin)).append(" size ");
    result.append(df1.format(fontsize)).append(", xmax ").append(df1.format(xmax));
    return result.toString();
  }

  /**
   * Split a word by the supplied index, keeping the split character in the new word if keepsplit
   */
  public WordOCR split(int index, boolean keepsplit) {
    WordOCR nword = null;
    try {
      nword = (WordOCR) super.clone();
    } catch (CloneNotSupportedException e) {
      // should never happen
      e.printStackTrace();
    }
    // A tenth of the mean character width, used as the gap between the two halves; with xmin 0,
    // xmax 100 and five characters it is 2.
    float delta = (xmax - xmin) / str.length() / 10;
    // start at 1 if not keeping split char or 0 if being split into word
    int nindex = index + (keepsplit ? 0 : 1);
    // With index 2 on "abcde", keepsplit false gives nindex 3, so this word keeps "ab" and the new
    // word gets "de", dropping "c"; keepsplit true gives the new word "cde".
    nword.str = str.substring(nindex);
    str = str.substring(0, index);
    // Both lists are rebuilt because the clone still shares chars with this word; nindex must be
    // below the size of chars, or the get below fails.
    nword.chars = new ArrayList<CharOCR>(chars.subList(nindex, chars.size()));
    chars = new ArrayList<CharOCR>(chars.subList(0, index));
    nword.xmin = nword.chars.get(0).xminc;
    nword.xmax = this.xmax;
    // This word now ends delta before the new word starts.
    this.xmax = nword.xmin - delta;
    nword.ocrChanged = true;
    this.ocrChanged = true;
    return nword;
  }

  /**
   * Join another word to this one, including character split position
   */
  public String join(WordOCR nword, String insert) {
    if (insert.length() > 0) {
      // The inserted box fills the gap between the words, shrunk by a tenth of the gap on each
      // side; with xmax 50 and nword.xmin 60, delta is 1 and the box starts at 51 with width 8.
      // The whole insert string becomes one CharOCR.
      float delta = Math.abs(nword.xmin - xmax) / 10;
      // inserted character spans the gap between the two words
      chars.add(new CharOCR(insert, xmax + delta, ymin, nword.xmin - xmax - 2 * delta, ymax - ymin, 100));
    }
    // The CharOCR objects of nword are now shared by both words.
    chars.addAll(nword.chars);
    xmax = nword.xmax;
    str += insert + nword.str;
    nword.ocrChanged = true;
    this.ocrChanged = true;
    return str;
  }

  /**
   * Insert a character at the given position counted from the end of the word
   */
  public String insertchar(int rindex, String insert) {
    // rindex counts from the end; it must be at least 1 and less than the length, so characters
    // remain on both sides for the box adjustments below.
    str = str.substring(0, str.length() - rindex) + insert + str.substring(str.length() - rindex);
    // keep track at which chars will be before and after the insert
    ArrayList<CharOCR> nchars = new ArrayList<CharOCR>(chars.subList(0, chars.size() - rindex));
    ArrayList<CharOCR> echars =
        new ArrayList<CharOCR>(chars.subList(chars.size() - rindex, chars.size()));
    // Computed from the lengthened str; for "abc" spanning 0 to 30 with one character inserted it
    // is 30/4/10 = 0.75.
    float delta = (xmax - xmin) / str.length() / 10;
    nchars.get(nchars.size() - 1).width -= delta;
    // The new box is twice delta wide and centred on the old left edge of the next character. That
    // character is then shifted right and narrowed by delta, while the previous one loses delta of
    // width.
    nchars.add(new CharOCR(insert, echars.get(0).xminc - delta, ymin, delta * 2, ymax - ymin, 100));
    echars.get(0).xminc += delta;
    echars.get(0).width -= delta;
    nchars.addAll(echars);
    this.chars = nchars;
    ocrChanged = true;
    return str;
  }

  /**
   * Truncate this word at the given position, removing all characters after the index
   */
  public float truncate(int index) {
    // A positive index keeps the first index characters and moves xmax to the right edge of the
    // last one kept.
    if (index > 0) {
      CharOCR lastchar = chars.get(index - 1);
      xmax = lastchar.xminc + lastchar.width;
      chars = new ArrayList<CharOCR>(chars.subList(0, index));
      str = str.substring(0, index);
    } else if (index < 0) {
      // A negative index drops the first -index characters and moves xmin to the first one kept.
      CharOCR firstchar = chars.get(-index);
      xmin = firstchar.xminc;
      chars = new ArrayList<CharOCR>(chars.subList(-index, chars.size()));
      str = str.substring(-index);
    } else {
      // Index 0 collapses the box to zero width but leaves str and chars untouched.
      xmax = this.xmin;
    }
    ocrChanged = true;
    // Returns the new right edge.
    return xmax;
  }

  /**
   * Get a copy of this word bounded by its high confidence characters, or null if there are none
   */
  public WordOCR hiconf() {
    WordOCR nword = null;
    try {
      nword = (WordOCR) super.clone();
    } catch (CloneNotSupportedException e) {
      // should never be the case
      e.printStackTrace();
    }
    boolean changed = false;
    // find first and last high confidence chars
    for (CharOCR ochar : chars) {
      // The first character with quality 50 or more sets the left edge of the copy.
      if (ochar.quality >= 50) {
        nword.xmin = ochar.xminc;
        changed = true;
        break;
      }
    }
    // Scanning backwards, the last such character sets the right edge, so both loops find a
    // character or neither does.
    for (int i = chars.size() - 1; i >= 0; i--) {
      CharOCR ochar = chars.get(i);
      if (ochar.quality >= 50) {
        nword.xmax = ochar.xminc + ochar.width;
        changed = true;
        break;
      }
    }
    nword.ocrChanged = true;
    // Returns null when no character reaches 50; otherwise the copy shares chars with this word
    // and only its bounds differ.
    if (!changed)
      return null;
    return nword;
  }
}
