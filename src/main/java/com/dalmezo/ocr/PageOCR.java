/*
 * Carries one page image file to OCR, with its resolution, zoom and skew; the constructor sets all
 * but skew, and the accessors give the file's absolute path or bare name.
 */
package com.dalmezo.ocr;

import java.io.File;

/**
 * The Class PageOCR, a page passed to OCR.
 */
public class PageOCR implements Cloneable {

    public File filename;
    public int resolution;
    public float zoom;

    /**
     * Left at 0 by the constructor until assigned directly.
     */
    public float skew;

    public PageOCR(File filename, int resolution, float zoom) {
        this.filename = filename;
        this.resolution = resolution;
        this.zoom = zoom;
    }

    public String getfilepath() {
        return filename.getAbsolutePath();
    }

    public String getfilename() {
        return filename.getName();
    }

    @Override
    public String toString() {
        return String.format("Page resolution %d", resolution);
    }
}
