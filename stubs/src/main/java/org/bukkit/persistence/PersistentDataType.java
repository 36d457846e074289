// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.persistence;

/** A value type of a data container; here only the two the plug-in stores, both kept as themselves. */
public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = () -> String.class;
    PersistentDataType<Byte, Byte> BYTE = () -> Byte.class;

    Class<C> getComplexType();
}
