/*
 * Stand-in for the NSOCR engine library: handle of a block object, 0 until the engine creates it.
 */
package NSOCR;

public class HBLK extends NSInt {
  public HBLK() {
    super(0);
  }
}
