// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.util.Transformation;

public interface Display extends Entity {
    void setBillboard(Billboard billboard);
    void setTransformation(Transformation transformation);
    void setInterpolationDelay(int ticks);
    void setInterpolationDuration(int ticks);
    void setGlowColorOverride(Color color);

    enum Billboard { FIXED, CENTER }
}
