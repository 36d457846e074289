// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;

public interface TextDisplay extends Display {
    void text(Component text);
    void setBackgroundColor(Color color);
    void setShadowed(boolean shadow);
    void setAlignment(TextAlignment alignment);

    enum TextAlignment { CENTER }
}
