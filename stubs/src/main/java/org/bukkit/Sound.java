// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit;

/** Registry-backed in the real API; here only the sound the code names, kept by its key. */
public interface Sound {
    Sound UI_BUTTON_CLICK = new Simple(NamespacedKey.minecraft("ui.button.click"));

    NamespacedKey getKey();

    record Simple(NamespacedKey key) implements Sound {
        public NamespacedKey getKey() { return key; }
    }
}
