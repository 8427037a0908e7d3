/*
 * Extends r_2 with an invalidate method that every implementer must supply.
 */
package app.compose.modifiers;

import j1.r_2;

public interface InvalidatingNode extends r_2 {
    void invalidate();
}
