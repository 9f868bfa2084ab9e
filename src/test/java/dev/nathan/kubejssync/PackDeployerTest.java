/*
 * Calls PackDeployer.deployRepoPacks directly on a local repo folder whose packs/ subfolder holds
 * the packs, with no download. The first test covers each pack.json case and checks that another
 * repo's _synced folder is left alone. The second deploys twice and checks that the second run
 * removes packs and merged files no longer in the repo, while files it never placed stay.
 */
package dev.nathan.kubejssync;

import static dev.nathan.kubejssync.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.nathan.kubejssync.deploy.PackDeployer;
import dev.nathan.kubejssync.fetch.ArchiveFetcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackDeployerTest {

    @TempDir
    Path game;
    @TempDir
    Path repo;

    @Test
    void packJsonDisablesGatesAndRenamesPacks() throws Exception {
        write(repo.resolve("packs/off/pack.json"), "{\"enabled\": false}");
        write(repo.resolve("packs/needs/pack.json"), "{\"requires\": [\"present_mod\"]}");
        // Every listed mod must be loaded; present_mod alone is not enough.
        write(repo.resolve("packs/blocked/pack.json"), "{\"requires\": [\"present_mod\", \"absent_mod\"]}");
        write(repo.resolve("packs/renamed/pack.json"), "{\"id\": \"other\"}");
        write(repo.resolve("packs/namespaced/pack.json"), "{\"id\": \"ns:pack\"}");
        // The id ".." deploys as "__", just as ":" becomes "_" in ns_pack, so the pack stays
        // inside r.
        write(repo.resolve("packs/up/pack.json"), "{\"id\": \"..\"}");
        // An unparsable pack.json does not skip the pack; it deploys under its folder name.
        write(repo.resolve("packs/bad/pack.json"), "{");
        for (String pack : List.of("off", "needs", "blocked", "renamed", "namespaced", "up", "bad", "plain")) {
            write(repo.resolve("packs/" + pack + "/startup_scripts/a.js"), "// " + pack);
        }
        write(game.resolve("kubejs/startup_scripts/_synced/q/p/a.js"), "// other repo");
        // present_mod counts as loaded without any jar; there is no mods folder.
        StandInLoader.loadMods(game, "present_mod");
        // startupOnly limits deployment to startup_scripts.
        PackDeployer.deployRepoPacks("r", repo, PackDeployer.startupOnly());
        try (Stream<Path> deployed = Files.list(game.resolve("kubejs/startup_scripts/_synced/r"))) {
            assertEquals(Set.of("needs", "other", "ns_pack", "__", "bad", "plain"),
                    deployed.map(p -> p.getFileName().toString()).collect(Collectors.toSet()));
        }
        assertTrue(Files.exists(game.resolve("kubejs/startup_scripts/_synced/q/p/a.js")));
    }

    @Test
    void redeployPrunesGonePacksAndFilesButKeepsUserFiles() throws Exception {
        write(repo.resolve("packs/a/startup_scripts/a.js"), "// a");
        write(repo.resolve("packs/a/data/ns/keep.json"), "{}");
        write(repo.resolve("packs/a/data/ns/gone.json"), "{}");
        write(repo.resolve("packs/b/startup_scripts/b.js"), "// b");
        write(game.resolve("kubejs/data/ns/user.json"), "{}");
        StandInLoader.loadMods(game);
        Path kubejs = game.resolve("kubejs");
        PackDeployer.deployRepoPacks("r", repo, EnumSet.allOf(PackDeployer.Kind.class));
        assertTrue(Files.exists(kubejs.resolve("startup_scripts/_synced/r/b")));
        // Data files merge straight into kubejs/data, not under _synced.
        assertTrue(Files.exists(kubejs.resolve("data/ns/gone.json")));

        // Used here only to remove pack b from the repo.
        ArchiveFetcher.deleteRecursively(repo.resolve("packs/b"));
        Files.delete(repo.resolve("packs/a/data/ns/gone.json"));
        PackDeployer.deployRepoPacks("r", repo, EnumSet.allOf(PackDeployer.Kind.class));
        assertTrue(Files.exists(kubejs.resolve("startup_scripts/_synced/r/a/a.js")));
        assertFalse(Files.exists(kubejs.resolve("startup_scripts/_synced/r/b")));
        assertTrue(Files.exists(kubejs.resolve("data/ns/keep.json")));
        assertFalse(Files.exists(kubejs.resolve("data/ns/gone.json")));
        // user.json was never deployed, so pruning leaves it.
        assertTrue(Files.exists(kubejs.resolve("data/ns/user.json")));
    }
}
