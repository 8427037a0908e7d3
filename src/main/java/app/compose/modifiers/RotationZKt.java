/*
 * Returns the modifier unchanged when degrees is exactly 0; otherwise passes it and the degrees to
 * d_2.c with every other argument fixed.
 */
package app.compose.modifiers;

import androidx.compose.ui.b_2;
import androidx.compose.ui.graphics.d_2;

public abstract class RotationZKt {
    public static final b_2 rotationZ(b_2 modifier, float degrees) {
        if (degrees == 0.0f) {
            return modifier;
        }
        return d_2.c(modifier, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, degrees, 0.0f, 0, null, false, null, 0, 0, 0, 130815, null);
    }
}
