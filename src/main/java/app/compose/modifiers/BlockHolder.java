/*
 * Holds a block given at construction and exposes it through a getter; nothing here replaces it.
 */
package app.compose.modifiers;

import P7.l_2;

public final class BlockHolder {
    private l_2 block;

    public BlockHolder(l_2 block) {
        this.block = block;
    }

    public final l_2 getBlock() {
        return this.block;
    }
}
