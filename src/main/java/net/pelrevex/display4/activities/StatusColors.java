/*
 * Parses two fixed colours once at class load and returns them as packed ARGB ints for the error
 * and success states.
 */
package net.pelrevex.display4.activities;

import android.graphics.Color;

public abstract class StatusColors {
    private static final int errorColor = Color.parseColor("#C62828");
    private static final int successColor = Color.parseColor("#2E7D32");

    public static final int getErrorColor() {
        return errorColor;
    }

    public static final int getSuccessColor() {
        return successColor;
    }
}
