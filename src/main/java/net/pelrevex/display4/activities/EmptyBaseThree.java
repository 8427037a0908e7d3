/*
 * Abstract class with no fields or methods of its own.
 */
package net.pelrevex.display4.activities;

public abstract class EmptyBaseThree {
}
