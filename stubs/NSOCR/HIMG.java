/*
 * Stand-in for the NSOCR engine library: handle of an image object, 0 until the engine creates it.
 */
package NSOCR;

public class HIMG extends NSInt {
  public HIMG() {
    super(0);
  }
}
