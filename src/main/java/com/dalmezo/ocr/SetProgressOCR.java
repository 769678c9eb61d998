package com.dalmezo.ocr;

/**
 * The Interface SetProgressOCR reports progress from a class derived from AbstractOCR.
 */
public interface SetProgressOCR {

    /**
     * Sets the progress.
     *
     * @param pageNumber the page number
     * @return true, if successful
     */
    public boolean bkSetProgress(int pageNumber);
}
