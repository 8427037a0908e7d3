/*
 * Node interface whose implementers perform their drawing into the scope passed to draw.
 */
package app.compose.modifiers;

import T0.c_2;

import androidx.compose.ui.b_2;

public interface DrawNode extends b_2.b_3 {
    void draw(c_2 scope);
}
