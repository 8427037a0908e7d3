/*
 * An abstract class with no members: it cannot be instantiated, only extended.
 */
package net.pelrevex.display4.activities;

public abstract class EmptyBase {}
