/*
 * Throttles repeated actions per player and action name, using a shared static map of the last
 * allowed times.
 */
package io.github.gallelix.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A simple per-player, per-action rate limit.
 */
public final class RateLimit {

    private static final Map<UUID, Long> LAST = new ConcurrentHashMap<>();

    private RateLimit() {}

    /** True, and the time is noted, unless the player did this action within the last {@code millis} milliseconds. */
    public static boolean allow(UUID player, String key, long millis) {
        long now = System.currentTimeMillis();
        // The action key's hash is folded into the player ID, so one map holds every player-action
        // pair.
        UUID id = new UUID(player.getMostSignificantBits() ^ key.hashCode(), player.getLeastSignificantBits());
        Long last = LAST.get(id);
        if (last != null && now - last < millis) return false;
        LAST.put(id, now);
        // Prune entries older than a minute once the map grows large.
        if (LAST.size() > 5000) LAST.values().removeIf(t -> now - t > 60_000);
        return true;
    }
}
