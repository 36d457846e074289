// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit;

public enum SoundCategory { MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE }
