/*
 * Collects repo entries from a mod jar's data/provider/kubejs_sync/repos.json and from three
 * config files. It checks that for a repeated id the later source replaces the earlier one and
 * that entries without an id are dropped. It also checks that a malformed file, or one that sets
 * enabled false, does not stop the rest.
 */
package dev.nathan.kubejssync;

import static dev.nathan.kubejssync.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.nathan.kubejssync.config.RepoSourceCollector;
import dev.nathan.kubejssync.config.SyncConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepoSourceCollectorTest {

    @TempDir
    Path game;

    static List<String> repos(SyncConfig cfg) {
        // url and github are joined, so "a=mod" matches only if the unset one of them is empty,
        // not null.
        return cfg.repos.stream().map(r -> r.id + "=" + r.url + r.github).toList();
    }

    @Test
    void modJarThenConfigFilesLaterWinningForSameId() throws Exception {
        Files.createDirectories(game.resolve("mods"));
        Files.write(game.resolve("mods/provider.jar"), zip("data/provider/kubejs_sync/repos.json",
                "[{\"id\": \"a\", \"url\": \"mod\"}, {\"id\": \"b\", \"url\": \"mod\"}]"));
        write(game.resolve("config/kubejs_sync.json"),
                "{\"repos\": [{\"id\": \"b\", \"url\": \"config\"}, {\"url\": \"no-id\"}]}");
        write(game.resolve("kubejs/kubejs_sync.json"), "{\"id\": \"c\", \"github\": \"owner/kubejs\"}");
        write(game.resolve("kubejs/config/kubejs_sync.json"),
                "{\"repos\": [{\"id\": \"c\", \"github\": \"owner/last\"}]}");
        StandInLoader.loadMods(game);
        SyncConfig cfg = RepoSourceCollector.collect();
        assertTrue(cfg.enabled);
        // a, only in the jar, keeps url mod; b from config/ replaces the jar's b; c from
        // kubejs/config replaces the c from kubejs/kubejs_sync.json.
        assertEquals(List.of("a=mod", "b=config", "c=owner/last"), repos(cfg));
    }

    @Test
    void disabledOrMalformedFileDoesNotStopTheOthers() throws Exception {
        write(game.resolve("config/kubejs_sync.json"), "{\"enabled\": false, \"repos\": [{\"id\": \"x\", \"url\": \"u\"}]}");
        write(game.resolve("kubejs/kubejs_sync.json"), "{\"repos\": [");
        StandInLoader.loadMods(game);
        SyncConfig cfg = RepoSourceCollector.collect();
        // One file with enabled false turns the whole result off, but its repos are still listed.
        assertFalse(cfg.enabled);
        assertEquals(List.of("x=u"), repos(cfg));
    }
}
