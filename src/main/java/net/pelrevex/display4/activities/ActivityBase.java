/*
 * Declares an empty abstract activity base with no members or behaviour.
 */
package net.pelrevex.display4.activities;

public abstract class ActivityBase
{
}
