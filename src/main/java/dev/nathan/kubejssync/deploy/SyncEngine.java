/*
 * Runs a sync phase: it collects config, fetches each eligible repo's archive, and hands the
 * extracted folder to PackDeployer with that phase's kinds. Config is collected afresh in each
 * phase. Both phases share CONTENT_ROOTS, so the runtime phase reuses the folder the early phase
 * extracted instead of downloading again.
 */
package dev.nathan.kubejssync.deploy;

import dev.nathan.kubejssync.KubeJSSyncMod;
import dev.nathan.kubejssync.config.RepoEntry;
import dev.nathan.kubejssync.config.RepoSourceCollector;
import dev.nathan.kubejssync.config.SyncConfig;
import dev.nathan.kubejssync.fetch.ArchiveFetcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Orchestrates config collection, fetch, and pack deployment. */
public final class SyncEngine {

    /**
     * Each flag is set before any work, so a phase that fails is still never rerun.
     */
    private static volatile boolean earlyDone;
    private static volatile boolean runtimeDone;
    /**
     * Maps repo id to its content root after any path subfolder is applied. An entry is reused
     * only while that directory still exists.
     */
    private static final Map<String, Path> CONTENT_ROOTS = new ConcurrentHashMap<>();

    private SyncEngine() {
    }

    /** Startup scripts only — run before KubeJS scans {@code kubejs/startup_scripts}. */
    public static void runEarly() {
        if (earlyDone) {
            return;
        }
        earlyDone = true;
        RepoSourceCollector.ensureExampleConfig();
        // The example config is written before collect, so a fresh install reads it in the same
        // run; its sample repo is disabled and skipped.
        sync(PackDeployer.startupOnly(), true);
    }

    /** Server/client script, asset, and data kinds — run during common setup. */
    public static void runRuntime() {
        if (runtimeDone) {
            return;
        }
        runtimeDone = true;
        sync(PackDeployer.runtimeKinds(), false);
    }

    private static void sync(Set<PackDeployer.Kind> kinds, boolean early) {
        SyncConfig cfg = RepoSourceCollector.collect();
        // Any single config file can disable the whole sync.
        if (!cfg.enabled) {
            KubeJSSyncMod.LOGGER.info("KubeJS Sync disabled via config");
            return;
        }
        if (cfg.repos.isEmpty()) {
            KubeJSSyncMod.LOGGER.info("No repos configured (kubejs/config/kubejs_sync.json or data/*/kubejs_sync/repos.json)");
            return;
        }

        Path cacheDir = PackDeployer.syncRoot().resolve("cache");
        Path workDir = PackDeployer.syncRoot().resolve("work");
        try {
            Files.createDirectories(cacheDir);
            Files.createDirectories(workDir);
        } catch (Exception e) {
            KubeJSSyncMod.LOGGER.error("Cannot create sync dirs: {}", e.toString());
            return;
        }

        for (RepoEntry repo : cfg.repos) {
            // Entries without a url or github are skipped without a log message.
            if (!repo.enabled || !repo.hasRemote()) {
                continue;
            }
            if (!PackDeployer.modsPresent(repo.requires)) {
                KubeJSSyncMod.LOGGER.info("Skipping repo '{}' (missing mods {})", repo.id, repo.requires);
                continue;
            }
            // A failure in one repo is logged and the loop continues with the next.
            try {
                Path repoRoot = CONTENT_ROOTS.get(repo.id);
                if (repoRoot == null || !Files.isDirectory(repoRoot)) {
                    repoRoot = fetchRepo(repo, cacheDir, workDir, cfg.useCacheOnFailure);
                    CONTENT_ROOTS.put(repo.id, repoRoot);
                }
                PackDeployer.deployRepoPacks(repo.id, repoRoot, kinds);
            } catch (Exception e) {
                KubeJSSyncMod.LOGGER.error("Failed syncing repo '{}' ({}): {}", repo.id, early ? "early" : "runtime", e.toString());
            }
        }
    }

    /**
     * Downloads into a cache zip named from id and branch, then extracts into work/<id>. For
     * example, id my pack with a blank branch gives my_pack-main.zip. On failure it rethrows
     * unless fallbackCache is set, in which case it extracts the previously cached zip.
     */
    private static Path fetchRepo(RepoEntry repo, Path cacheDir, Path workDir, boolean fallbackCache) throws Exception {
        Path zipCache = cacheDir.resolve(safeName(repo.id) + "-" + safeName(blank(repo.branch, "main")) + ".zip");
        Path extractDir = workDir.resolve(safeName(repo.id));

        Path contentRoot;
        try {
            contentRoot = ArchiveFetcher.downloadAndExtract(repo, zipCache, extractDir);
        } catch (Exception e) {
            if (!fallbackCache) {
                throw e;
            }
            KubeJSSyncMod.LOGGER.warn("Fetch failed for '{}': {} — trying cache", repo.id, e.toString());
            contentRoot = ArchiveFetcher.extractCached(zipCache, extractDir);
        }

        // repo.path selects a subfolder: packs\core/ resolves to packs/core under the content
        // root, and empty segments from leading, trailing or doubled slashes are dropped.
        if (repo.path != null && !repo.path.isBlank()) {
            String sub = repo.path.trim().replace('\\', '/');
            Path nested = contentRoot;
            for (String segment : sub.split("/")) {
                if (!segment.isEmpty()) {
                    nested = nested.resolve(segment);
                }
            }
            // A missing subfolder throws, and sync logs the repo as failed.
            if (!Files.isDirectory(nested)) {
                throw new IllegalStateException("Repo '" + repo.id + "' path '" + repo.path + "' missing");
            }
            contentRoot = nested;
        }
        return contentRoot;
    }

    private static String blank(String s, String fallback) {
        return s == null || s.isBlank() ? fallback : s;
    }

    /**
     * Stricter than PackDeployer.safe: anything but ASCII letters, digits, dot, underscore and
     * hyphen becomes an underscore.
     */
    private static String safeName(String id) {
        return id.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
