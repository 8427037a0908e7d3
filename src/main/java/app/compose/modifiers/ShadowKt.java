/*
 * Appends a ShadowGraphicsLayerElement to a modifier, or returns the modifier as is when i_2.l of
 * the elevation and i_2.m(0) is not positive and clip is false. A second overload reads a bit
 * mask, substitutes defaults for the flagged arguments, then delegates to the first.
 */
package app.compose.modifiers;

import D1.i_2;

import R0.Y0_2;
import R0.q1_2;

import androidx.compose.ui.b_2;
import androidx.compose.ui.draw.ShadowGraphicsLayerElement;
import androidx.compose.ui.graphics.j_2;

public abstract class ShadowKt {
    public static final b_2 shadow(b_2 modifier, float elevation, q1_2 shape, boolean clip, long ambientColor, long spotColor) {
        if (i_2.l(elevation, i_2.m(0)) <= 0 && !clip) {
            return modifier;
        }
        return modifier.b(new ShadowGraphicsLayerElement(elevation, shape, clip, ambientColor, spotColor, null));
    }

    // Substitutes the defaults for every argument whose bit is set in mask.
    public static b_2 shadow(b_2 modifier, float elevation, q1_2 shape, boolean clip, long ambientColor, long spotColor, int mask, Object marker) {
        q1_2 resolvedShape;
        boolean resolvedClip;
        long resolvedAmbientColor;
        long resolvedSpotColor;
        // Bit 2 marks shape as omitted; there is no branch for elevation, so it is always used as
        // passed.
        if ((mask & 2) != 0) {
            resolvedShape = j_2.a();
        } else {
            resolvedShape = shape;
        }
        if ((mask & 4) != 0) {
            // The default clip is true exactly when i_2.l(elevation, i_2.m(0)) is positive, so
            // with that default the skip test above never returns early.
            resolvedClip = i_2.l(elevation, i_2.m(0)) > 0;
        } else {
            resolvedClip = clip;
        }
        // Bits 8 and 16 each fall back to Y0_2.a() for their color.
        if ((mask & 8) != 0) {
            resolvedAmbientColor = Y0_2.a();
        } else {
            resolvedAmbientColor = ambientColor;
        }
        if ((mask & 16) != 0) {
            resolvedSpotColor = Y0_2.a();
        } else {
            resolvedSpotColor = spotColor;
        }
        return shadow(modifier, elevation, resolvedShape, resolvedClip, resolvedAmbientColor, resolvedSpotColor);
    }
}
