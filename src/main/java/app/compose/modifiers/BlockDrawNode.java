/*
 * A modifier node holding a replaceable block: each z call runs the block on the given scope, then
 * calls n1 on that same scope.
 */
package app.compose.modifiers;

import P7.l_2;

import T0.c_2;

import androidx.compose.ui.b_2;

import j1.q_2;
import j1.r_2;

public final class BlockDrawNode extends b_2.c_2 implements r_2 {
    private l_2 block;

    public BlockDrawNode(l_2 block) {
        this.block = block;
    }

    public final void setBlock(l_2 block) {
        this.block = block;
    }

    @Override
    public void y0() {
        q_2.a(this);
    }

    @Override
    public void z(c_2 scope) {
        // The block runs before n1, so anything it does to the scope happens first; setBlock swaps
        // the block for later calls.
        this.block.i(scope);
        scope.n1();
    }
}
