package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

/** Stand-in for NeoForge's loader: one mod jar. */
public interface IModFile {

    Path findResource(String... pathName);

    String getFileName();
}
