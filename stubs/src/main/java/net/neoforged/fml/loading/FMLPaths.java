package net.neoforged.fml.loading;

import java.nio.file.Path;

/** Stand-in for NeoForge's loader: the game directory. */
public enum FMLPaths {
    GAMEDIR;

    private Path path;

    public Path get() {
        return path;
    }

    public void set(Path path) {
        this.path = path;
    }
}
