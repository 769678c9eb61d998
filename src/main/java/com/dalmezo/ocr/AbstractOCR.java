package com.dalmezo.ocr;

import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Class AbstractOCR describes the methods to be provided by an OCR engine.
 * Derived (engine specific) classes provide the actual implementation.
 */

public abstract class AbstractOCR {
    /** The resolution. */
    protected int resolution;
    /** The progress bar. */
    protected SetProgressOCR progressBar;
    /** The dogarbage. */
    protected boolean dogarbage;
    /** The debug. */
    protected boolean debug;
    /** The onecolumn. */
    protected boolean onecolumn;
    /** The threads. */
    protected int threads;
    /** The currpage. */
    protected int currpage = -1;

    /** The Constant PTS. */
    protected static final float PTS = 72.0f;
    protected float yscaleadjust = 1.0f;

    protected List<PageOCR> ocrpages;
    protected ArrayList<ArrayList<Line2D.Float>> lines;
    protected float spacingfactor = 1.0f;

    /** The Constant badchars. */
    private static final String badchars = "~^<>®µ«»`";
    /** The Constant unwantedchars. */
    protected static final String unwantedchars = "[]"+badchars;
    /** The Constant wantedchars. */
    protected static final String wantedcharsregex = "[^\\[\\] " + unwantedchars + "]";

    public static final int HIGHQUAL = 80;
    public static final int LOWQUAL = 50;

    protected static final String dotchars = "\u00b7\u2022\u0004";
    protected static final String dotcharsregex = "["+dotchars+"]";
    protected static final String unlikelychars = "`'\"\\\\;_!|";
    protected static final String cents = "[\\.,]\\d\\d";

    /** The Constant noisechars. */
    static final String noisechars = "\\-\\*.,:`'\"\\\\;_!|"+dotchars;
    /** Same as noisechars but as a char class */
    static final String noiselist = "[" + noisechars + "]";
    /** The start noise list */
    static final String noiselistst = "[" + noisechars + ")]";
    /** The end noise list */
    static final String noiselistend = "[" + noisechars + "(]";
    /** The middle noise list - can appear anywhere in the middle of the noise string */
    static final String noiselistmid = "[" + noisechars + "()]";
    /**
     * A run of noise characters, optionally opened by ')' and closed by '(',
     * with parentheses allowed in the middle.
     */
    static final String noisestring = noiselistst + "?" + noiselistmid + "*" + noiselistend + "?";
    /** A word made of noise only, possibly with a single lower case letter at either end or in the middle. */
    static final Pattern pallnoise = Pattern.compile("("
            + "[a-z]?" + noisestring + "+"
            + "|" + noisestring + "+[a-z]"
            + "|" + noisestring + "+[a-z]" + noisestring
            + ")");
    /**
     * Junk pattern used when the word is close to a previous word: only
     * punctuation, without '-' or '*'.
     */
    static final Pattern pallnoisecontext = Pattern.compile("[.,:`'\"\\\\;_!|" + dotchars + "]*");
    static final Pattern pfrontnoise = Pattern.compile("^(?<noise>(?!\\*{1,12}\\d{2,})["+noisechars + ")]+)");
    static final Pattern pfrontnoisenumb = Pattern.compile("^(?<noise>["+noisechars + "]+(?=[.,*]\\w))");
    static final Pattern pbacknoise = Pattern.compile("(?<noise>["+ noisechars + "(]+)$");
    static final Pattern pnumberwithnoise = Pattern.compile("^[.,'0-9]{5,}$");
    static final Pattern pfrontkeep = Pattern.compile(".*[-+*]$");
    static final Pattern pfrontkeepnum = Pattern.compile(".*[-+*.,]$");
    static final Pattern pbackkeep = Pattern.compile("^[-+.,*:].*");
    /** Keep - even for cents after . */
    static final Pattern pbackkeepcents = Pattern.compile("^[-+].*");
    /** A string that's just cents, optionally signed. */
    static final Pattern pjustcents = Pattern.compile("^[-+]?"+cents+"[-+]?$");
    /** Does it seem like the string ends with cents */
    static final Pattern psomecents = Pattern.compile(".*"+cents+"$");
    /** It could exactly be a longer string of asterisks */
    static final Pattern pasterisks = Pattern.compile("^\\*{4,12}$");

    /** The Constant pnumber. */
    protected static final Pattern pnumber = Pattern.compile("^[0-9\\$\u0080\u00A3\u00A4\u00A5\\.,]+$");
    /** Matches a purely alphabetic word. */
    protected static final Pattern palpha = Pattern.compile("^[a-zA-Z\\.,]+$");

    protected static final Pattern pcurrency = Pattern.compile("^.{0,2}(\\d{1,3}([\\.,']\\d{3})*|(\\d*))([\\.,]\\d{2}).{0,2}");

    /** The head1 pattern */
    protected static final Pattern phead1=Pattern.compile(".*{0,10}\\d{0,2}1$");

    /** The Constant emphasisregex. */
    protected static final String emphasisregex = "[\\-*\\s]{5,}";
    /** The emphasisfront pattern */
    protected static final Pattern emphasisfront = Pattern.compile("^"+emphasisregex+".*");
    /** The emphasisback pattern */
    protected static final Pattern emphasisback = Pattern.compile(".*"+emphasisregex+"$");
    protected static final Pattern alwaysuse = Pattern.compile("([-.]{1}|\\*{1,})");
    protected static final Pattern spacedtitle = Pattern.compile("[A-Z]( [A-Z]){4,}");

    /**
     * Initializes a new abstract ocr.
     */
    public AbstractOCR() {
    }

    /**
     * Initializes the OCR settings.
     *
     * @param key - engine key
     * @param threads - how many threads
     * @param progressBar - set the progress bar value.
     * @param aspect the aspect
     * @param onecolumn - only detect text in one column
     * @param blur the blur
     * @param dogarbage the dogarbage
     * @param debug - generate debug code
     * @throws RuntimeException the runtime exception
     */
    public AbstractOCR(String key, int threads, SetProgressOCR progressBar, float aspect, boolean onecolumn, int blur, boolean dogarbage,
            boolean debug) throws RuntimeException {
        this.threads = threads;
        this.progressBar = progressBar;
        this.dogarbage = dogarbage;
        this.debug = debug;
        this.onecolumn = onecolumn;
    }

    /**
     * Run OCR. Resets the noise count and keeps the pages passed in.
     *
     * @param ocrpages the ocrpages
     * @param sper the sper
     * @param eper the eper
     * @return the array list
     */
    public ArrayList<WordOCR> doOCR(List<PageOCR> ocrpages, int sper, int eper) {
        noisecnt = 0;
        this.ocrpages = ocrpages;
        return null;
    }

    /**
     * DoOCR.
     *
     * @param page the page
     * @param rect the rect
     * @param allowedchars the allowedchars
     * @param regex the regex
     * @return the array list
     * @throws IllegalStateException the illegal state exception
     */
    public ArrayList<WordOCR> doOCR(int page, Rectangle2D.Float rect, String allowedchars, String regex) throws IllegalStateException {
        return null;
    }

    /**
     * DoOCR.
     *
     * @param page the page
     * @param rect the rect
     * @param allowedchars the allowedchars
     * @param regex the regex
     * @return the array list
     * @throws IllegalStateException the illegal state exception
     */
    public ArrayList<WordOCR> doOCR(PageOCR page, Rectangle2D.Float rect, String allowedchars, String regex) throws IllegalStateException {
        return null;
    }

    public ArrayList<WordOCR> doOCR(BufferedImage bits, int pageno, float dpi2pnt, float y, float angle) {
        return null;
    }

    /**
     * Gets the noiseCnt.
     *
     * @return the noiseCnt
     */
    public int getnoisecnt() {
        return noisecnt;
    }

    /** The noise cnt. */
    static protected int noisecnt;

    /*
     * Save the internal OCR page list.
     */
    public void savePages(List<PageOCR> ocrpages) {
        this.ocrpages = ocrpages;
    }

    /*
     * Returns a copy of the internal OCR page list.
     */
    public List<PageOCR> getPages() {
        return (ArrayList<PageOCR>) ((ArrayList<PageOCR>) ocrpages).clone();
    }

    /**
     * Scales a measurement and rounds it to an int.
     * @param scale the scale
     * @param pt the measurement
     * @return the rounded scaled value
     */
    protected static int toDPI(float scale, float pt) {
        return (int) ((scale * pt) + 0.5);
    }

    /*
     * Close the OCR API if possible.
     */
    public void closeOCR() {
        finalize();
    }

    @Override
    protected void finalize() {
    }

    public ArrayList<ArrayList<Line2D.Float>> getLines() {
        return new ArrayList<ArrayList<Line2D.Float>>();
    }

    /**
     * Removes noise characters from a recognised word and updates its bounds.
     * @param current the current word
     * @param prevalpha the previous alphabetic word
     * @param prevnumb the previous numeric word
     * @return cleaned word.str, or null if the word is to be dropped
     */
    protected static String cleanword(WordOCR current,WordOCR prevalpha, WordOCR prevnumb) {
        current.str = current.str.replaceAll("\u2014","-");                                         // emdash
        if (pasterisks.matcher(current.str).matches()) return current.str;                          // return accepted string
        /*
         * Decide whether the whole word is junk. Close to a previous word only
         * plain punctuation counts as junk.
         */

        Pattern allpattern = pallnoise;
        if (prevalpha != null && (prevalpha.xmax + 50.0f) > current.xmin) {
            allpattern = pallnoisecontext;
        }
        if (prevnumb != null && (prevnumb.xmax + 10.0f) > current.xmin) {
            allpattern = pallnoisecontext;
        }

        if (allpattern.matcher(current.str).matches()) return null;

        // Drop a low quality lone "I" far to the right
        if ((current.str.equals("I") && current.quality < 75 && current.xmin > 550)) {
            return null;
        }
        if (pjustcents.matcher(current.str).matches()) {
            return current.str;                                                                     // return accepted string
        }
        boolean mod = false;
        if (current.str.length() > 1) {
            // A long string that is mostly noise characters with at most one digit is junk,
            // e.g. ":::::::::::" or '-------------'
            if (current.str.length() >= 8
                    && current.str.replaceAll("[^0-9]", "").length() <= 1
                    && current.str.length()-current.str.replaceAll("[" + noisechars + "()]", "").length() > current.str.length()/2) {
                return null;
            }
            Matcher m;
            if ((m=pfrontnoise.matcher(current.str)).find()) {
                String noise = m.group("noise");                                                    // match noise characters
                Pattern keep=pfrontkeep;
                if (prevnumb !=null && (prevnumb.xmax+10.0f) > current.xmin) {
                    keep = pfrontkeepnum;
                }
                if(keep.matcher(noise).matches()) {
                    noise=noise.substring(0,noise.length()-1);
                }
                if (noise.length()>0) {
                    current.str =  current.str.substring(noise.length());
                    current.chars = new ArrayList<WordOCR.CharOCR>(current.chars.subList(noise.length(),current.chars.size()));
                    mod=true;
                }
            }
            if ((m=pbacknoise.matcher(current.str)).find()) {                                       // trim unrequired back noise characters
                String noise = m.group("noise");                                                    // match noise characters
                if (pbackkeep.matcher(noise).matches()) {                                           // keep list
                    // word could be cents
                    String test=current.str.substring(0,current.str.length()-noise.length());       // remove suspected noise and compare
                    if (psomecents.matcher(test).matches()&& !pbackkeepcents.matcher(noise).matches()) // cents confirmed + no backkeepcents
                    {
                        // ends with cents, so the whole noise goes
                    } else {
                        noise=noise.substring(1);// keep the first character of the noise
                    }
                }
                if (noise.length()>0) {
                    current.str = current.str.substring(0,current.str.length()-noise.length());
                    current.chars = new ArrayList<WordOCR.CharOCR>(current.chars.subList(0,current.chars.size()-noise.length()));
                    mod=true;
                }
            }
            // Drop a single ' from a number-like word
            if (   (current.str.length()-current.str.replaceAll("'", "").length() == 1)
                    && (pnumberwithnoise.matcher(current.str).find()) ) {
                int index = current.str.indexOf("'");
                current.str = current.str.replaceAll("'","");
                current.chars.remove(index);
                mod = true;
            }
        }

        current.str = current.str.replaceAll(dotcharsregex, " ");                                   // replace dot characters with spaces

        // update the bounds of a modified word
        if (mod) {
            noisecnt = noisecnt + 1;                                                                // count modified words
            if (current.chars.size() == 0||current.str.equals("0")) return null;                    // nothing left reject word for assignment
            current.xmin=current.chars.get(0).xminc;
            WordOCR.CharOCR lastchr=current.chars.get(current.chars.size()-1);
            current.xmax=lastchr.xminc+lastchr.width;
        }
        return current.str;                                                                         // the word can be assigned "as is"
    }
}
