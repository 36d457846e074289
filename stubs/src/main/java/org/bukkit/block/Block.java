// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Block getRelative(BlockFace face);
    Location getLocation();
    BlockData getBlockData();
    BlockState getState(boolean useSnapshot);
}
