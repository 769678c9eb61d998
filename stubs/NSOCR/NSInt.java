/*
 * Stand-in for the NSOCR engine library: an int that the engine writes into (sizes, positions).
 * The handles extend it, since a handle is the number the engine gives the object it creates.
 */
package NSOCR;

public class NSInt {
  int value;

  public NSInt(int value) {
    this.value = value;
  }

  public int GetValue() {
    return value;
  }
}
