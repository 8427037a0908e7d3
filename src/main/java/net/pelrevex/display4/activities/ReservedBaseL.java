/*
 * Abstract class with no members, fields or behavior defined.
 */
package net.pelrevex.display4.activities;

public abstract class ReservedBaseL {}
