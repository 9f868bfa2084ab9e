/*
 * Runs the mod against a loopback server in one shared game folder. @BeforeAll builds two zips,
 * writes a config with six repos, one per fetch case, seeds a cached zip and constructs the mod,
 * which performs the early sync. Order 1 checks the state before common setup, and Order 2 posts
 * common setup for the runtime sync. The unordered tests run after both and only read startup
 * scripts, which exist from the early sync.
 */
package dev.nathan.kubejssync;

import static dev.nathan.kubejssync.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The mod under the stand-in loader: early sync at construction, runtime sync at common setup. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModSyncTest {

    /**
     * Static so every test sees the folder written during construction.
     */
    @TempDir
    static Path game;
    /**
     * Concurrent because the server handles requests on its own threads.
     */
    static final Map<String, Integer> HITS = new ConcurrentHashMap<>();
    static HttpServer server;
    static IEventBus bus;

    @BeforeAll
    static void constructMod() throws Exception {
        // All entries sit under repo-main/, the single top folder that the fetcher returns as
        // content root.
        byte[] packs = zip(
                "repo-main/packs/alpha/startup_scripts/a.js", "// a",
                "repo-main/packs/alpha/server_scripts/s.js", "// s",
                "repo-main/packs/alpha/client_scripts/c.js", "// c",
                "repo-main/packs/alpha/assets/ns/lang/en_us.json", "{}",
                "repo-main/packs/alpha/data/ns/recipe/r.json", "{}");
        // Under top/, the path inner/dir holds the pack folder beta directly.
        server = serve(Map.of("/packs.zip", packs,
                "/nested.zip", zip("top/inner/dir/beta/startup_scripts/b.js", "// b")), HITS);
        // main is the plain case; sub and nopath select an existing and a missing subfolder; gated
        // needs an unloaded mod; cached and nocache both get 404 from gone.zip, but only cached
        // has a cached zip.
        write(game.resolve("kubejs/config/kubejs_sync.json"), """
                {"repos": [
                  {"id": "main", "url": "%1$s/packs.zip"},
                  {"id": "sub", "url": "%1$s/nested.zip", "path": "inner/dir"},
                  {"id": "nopath", "url": "%1$s/nested.zip", "path": "missing"},
                  {"id": "gated", "url": "%1$s/packs.zip", "requires": ["absent_mod"]},
                  {"id": "cached", "url": "%1$s/gone.zip"},
                  {"id": "nocache", "url": "%1$s/gone.zip"}
                ]}""".formatted(baseUrl(server)));
        Files.createDirectories(game.resolve("kubejs/.kubejs_sync/cache"));
        // Holds the same bytes as packs.zip, so the fallback for repo cached deploys pack alpha.
        Files.write(game.resolve("kubejs/.kubejs_sync/cache/cached-main.zip"), packs);
        // A user file that the asset merge must keep.
        write(game.resolve("kubejs/assets/ns/lang/user.json"), "{}");
        StandInLoader.loadMods(game, KubeJSSyncMod.MOD_ID);
        bus = StandInLoader.construct(KubeJSSyncMod.class);
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    static boolean exists(String path) {
        return Files.exists(game.resolve("kubejs").resolve(path));
    }

    @Test
    @Order(1)
    void earlySyncDeploysStartupScriptsOnly() {
        assertTrue(exists("startup_scripts/_synced/main/alpha/a.js"));
        assertFalse(exists("server_scripts"));
        assertFalse(exists("client_scripts"));
        assertFalse(exists("data"));
    }

    @Test
    @Order(2)
    void runtimeSyncDeploysScriptsAndMergesAssetsAndData() {
        StandInLoader.commonSetup(bus);
        assertTrue(exists("server_scripts/_synced/main/alpha/s.js"));
        assertTrue(exists("client_scripts/_synced/main/alpha/c.js"));
        assertTrue(exists("assets/ns/lang/en_us.json"));
        assertTrue(exists("assets/ns/lang/user.json"));
        assertTrue(exists("data/ns/recipe/r.json"));
        // One request in total: gated is skipped, and the runtime sync made no second download of
        // packs.zip.
        assertEquals(1, HITS.get("/packs.zip"));
    }

    @Test
    void fetchUsesTopFolderAndPathSubfolder() {
        assertTrue(exists("startup_scripts/_synced/sub/beta/b.js"));
        assertFalse(exists("startup_scripts/_synced/nopath"));
    }

    @Test
    void failedFetchFallsBackToCachedZip() {
        assertTrue(exists("startup_scripts/_synced/cached/alpha/a.js"));
        assertFalse(exists("startup_scripts/_synced/nocache"));
    }

    @Test
    void repoRequiringMissingModIsSkipped() {
        assertFalse(exists("startup_scripts/_synced/gated"));
    }
}
