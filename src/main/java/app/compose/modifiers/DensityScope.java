/*
 * Interface exposing a size packed in a long, a density and a layout direction.
 */
package app.compose.modifiers;

import D1.e_2;

import androidx.compose.ui.unit.LayoutDirection;

public interface DensityScope {
    long getSize();

    e_2 getDensity();

    LayoutDirection getLayoutDirection();
}
