/*
 * Holds the global switches and the repo list; RepoSourceCollector can set either switch to false
 * but never back to true.
 */
package dev.nathan.kubejssync.config;

import java.util.ArrayList;
import java.util.List;

/** Global sync switches + repository list. */
public final class SyncConfig {

    public boolean enabled = true;

    /** If a fetch fails, reuse the cached zip in {@code kubejs/.kubejs_sync/cache}. */
    public boolean useCacheOnFailure = true;

    public List<RepoEntry> repos = new ArrayList<>();

    public SyncConfig() {
    }
}
