// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Only the moved blocks; Bukkit's adds the piston block, direction and stickiness.
 */
public class BlockPistonExtendEvent extends Event implements Cancellable {
    private final List<Block> blocks;
    private boolean cancelled;

    public BlockPistonExtendEvent(List<Block> blocks) {
        this.blocks = blocks;
    }

    public List<Block> getBlocks() { return blocks; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
