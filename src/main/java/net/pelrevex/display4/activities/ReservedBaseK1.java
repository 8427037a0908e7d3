/*
 * Abstract class whose only member is a static reset method.
 */
package net.pelrevex.display4.activities;

public abstract class ReservedBaseK1 {

  /**
   * reset has an empty body, so calling it changes nothing.
   */
  public static void reset() {}
}
