/*
 * Returns the modifier unchanged when alpha is exactly 1; otherwise passes it and the alpha to
 * d_2.c with every other argument fixed.
 */
package app.compose.modifiers;

import androidx.compose.ui.b_2;
import androidx.compose.ui.graphics.d_2;

public abstract class AlphaKt {
    public static final b_2 alpha(b_2 modifier, float alpha) {
        if (alpha == 1.0f) {
            return modifier;
        }
        return d_2.c(modifier, 0.0f, 0.0f, alpha, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0, null, true, null, 0, 0, 0, 126971, null);
    }
}
