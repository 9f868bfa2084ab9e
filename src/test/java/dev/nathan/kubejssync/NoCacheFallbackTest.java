/*
 * With useCacheOnFailure false, a repo whose download gets 404 is skipped even though its cached
 * zip exists, while the other repo still syncs. Construction alone runs the early sync, so the
 * server can be stopped in finally before the assertions. The zip's top folder is dropped, so
 * alpha lands under main.
 */
package dev.nathan.kubejssync;

import static dev.nathan.kubejssync.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NoCacheFallbackTest {

    @TempDir
    Path game;

    @Test
    void failedRepoIsNotDeployedFromCacheWhileOthersSync() throws Exception {
        byte[] packs = zip("top/packs/alpha/startup_scripts/a.js", "// a");
        // Request counts are not checked here.
        HttpServer server = serve(Map.of("/packs.zip", packs), new ConcurrentHashMap<>());
        try {
            write(game.resolve("kubejs/config/kubejs_sync.json"), """
                    {"useCacheOnFailure": false, "repos": [
                      {"id": "cached", "url": "%1$s/gone.zip"},
                      {"id": "main", "url": "%1$s/packs.zip"}
                    ]}""".formatted(baseUrl(server)));
            Files.createDirectories(game.resolve("kubejs/.kubejs_sync/cache"));
            Files.write(game.resolve("kubejs/.kubejs_sync/cache/cached-main.zip"), packs);
            StandInLoader.loadMods(game, KubeJSSyncMod.MOD_ID);
            StandInLoader.construct(KubeJSSyncMod.class);
        } finally {
            server.stop(0);
        }
        assertFalse(Files.exists(game.resolve("kubejs/startup_scripts/_synced/cached")));
        assertTrue(Files.exists(game.resolve("kubejs/startup_scripts/_synced/main/alpha/a.js")));
    }
}
