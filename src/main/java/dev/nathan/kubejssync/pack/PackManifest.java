/*
 * Plain holder filled from a pack folder's pack.json; each field keeps its default when its key is
 * absent.
 */
package dev.nathan.kubejssync.pack;

import java.util.ArrayList;
import java.util.List;

/** Optional {@code pack.json} inside a pack folder. */
public final class PackManifest {

    /** Folder name under {@code _synced}; the pack folder's own name when blank. */
    public String id = "";

    /** Only deploy this pack when every listed mod id is loaded (optional). */
    public List<String> requires = new ArrayList<>();

    /**
     * False keeps the pack from deploying.
     */
    public boolean enabled = true;

    public PackManifest() {
    }
}
