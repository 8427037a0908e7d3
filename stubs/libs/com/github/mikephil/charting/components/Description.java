/*
 * Stand-in for MPAndroidChart's chart description (the library is not served by the package
 * registry): only whether it is shown. PieChart draws no description text.
 */
package com.github.mikephil.charting.components;

public class Description {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
