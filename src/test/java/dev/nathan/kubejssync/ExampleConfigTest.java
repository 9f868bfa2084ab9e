/*
 * Starts the mod in an empty game folder and checks that the first start writes a config whose
 * first repo, example, is disabled. It also checks that kubejs then holds only config and
 * .kubejs_sync, so nothing was deployed.
 */
package dev.nathan.kubejssync;

import static org.junit.jupiter.api.Assertions.*;

import dev.nathan.kubejssync.config.RepoEntry;
import dev.nathan.kubejssync.config.RepoSourceCollector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExampleConfigTest {

    @TempDir
    Path game;

    @Test
    void firstStartWritesDisabledExampleAndSyncsNothing() throws Exception {
        // Only the mod's own id is loaded, and there are no jars.
        StandInLoader.loadMods(game, KubeJSSyncMod.MOD_ID);
        StandInLoader.commonSetup(StandInLoader.construct(KubeJSSyncMod.class));
        RepoEntry example = RepoSourceCollector.collect().repos.get(0);
        assertEquals("example", example.id);
        assertFalse(example.enabled);
        try (Stream<Path> kubejs = Files.list(game.resolve("kubejs"))) {
            assertEquals(Set.of("config", ".kubejs_sync"),
                    kubejs.map(p -> p.getFileName().toString()).collect(Collectors.toSet()));
        }
    }
}
