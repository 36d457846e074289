// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class BlockBurnEvent extends Event implements Cancellable {
    private final Block block;
    private boolean cancelled;

    public BlockBurnEvent(Block block) {
        this.block = block;
    }

    public Block getBlock() { return block; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
