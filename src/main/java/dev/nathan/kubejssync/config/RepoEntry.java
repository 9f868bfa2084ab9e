/*
 * Describes one pack source as Gson binds it from JSON. Field initializers supply the defaults for
 * omitted keys. Gson skips the transient source label, which RepoSourceCollector assigns later.
 */
package dev.nathan.kubejssync.config;

import java.util.ArrayList;
import java.util.List;

/** Repository or direct URL pack source. */
public final class RepoEntry {

    /** Stable id (folder name under {@code _synced}, dedupe key). */
    public String id = "";

    /** Direct zip URL (GitHub archive, CDN, self-hosted). */
    public String url = "";

    /** GitHub shorthand {@code owner/repo}. */
    public String github = "";

    public String branch = "main";

    /** Subfolder inside the extracted archive that contains pack folders (or a single pack). */
    public String path = "";

    /** Only sync this repo when every listed mod id is loaded (optional). */
    public List<String> requires = new ArrayList<>();

    public boolean enabled = true;

    /** Where this entry was loaded from (mod jar, config, etc.). Filled at runtime. */
    public transient String source = "";

    public RepoEntry() {
    }

    /**
     * True if either url or github is non-blank; SyncEngine skips entries where this is false, so
     * an entry with only an id does nothing.
     */
    public boolean hasRemote() {
        return (url != null && !url.isBlank()) || (github != null && !github.isBlank());
    }
}
