/*
 * Stand-in for the NSOCR engine library: handle of a OCR object, 0 until the engine creates it.
 */
package NSOCR;

public class HOCR extends NSInt {
  public HOCR() {
    super(0);
  }
}
