/*
 * Stand-in for the NSOCR engine library: handle of a saver object, 0 until the engine creates it.
 */
package NSOCR;

public class HSVR extends NSInt {
  public HSVR() {
    super(0);
  }
}
