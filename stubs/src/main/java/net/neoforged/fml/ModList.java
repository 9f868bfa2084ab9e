package net.neoforged.fml;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.neoforged.neoforgespi.locating.IModFile;

/** Stand-in for NeoForge's loader: the mod files and mod ids it loaded. */
public class ModList {

    /**
     * Empty until set; in NeoForge the loader fills the list itself.
     */
    private static ModList current = new ModList(List.of(), Set.of());

    private final List<IModFile> files;
    private final Set<String> modIds;

    public ModList(List<IModFile> files, Set<String> modIds) {
        this.files = files;
        this.modIds = modIds;
    }

    public static ModList get() {
        return current;
    }

    public static void set(ModList list) {
        current = list;
    }

    public void forEachModFile(Consumer<IModFile> action) {
        files.forEach(action);
    }

    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }
}
