/*
 * Stand-in for the NSOCR engine library: handle of a configuration object, 0 until the engine creates it.
 */
package NSOCR;

public class HCFG extends NSInt {
  public HCFG() {
    super(0);
  }
}
