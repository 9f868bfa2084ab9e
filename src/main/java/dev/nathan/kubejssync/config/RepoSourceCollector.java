/*
 * Builds one SyncConfig from repos.json files found in mod jars, then from three fixed paths under
 * the game directory, in that order. Each file goes through parseConfig. Its repos are keyed by
 * trimmed id in a shared map, so a later file replaces an earlier entry with the same id. The
 * global flags can only ever be switched off. readJson exposes the same Gson instance to
 * PackDeployer for reading pack.json.
 */
package dev.nathan.kubejssync.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.nathan.kubejssync.KubeJSSyncMod;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.locating.IModFile;

/**
 * Loads repo definitions, in this order (later entries with the same id win):
 *
 * <ol>
 *   <li>Other mods' {@code data/<namespace>/kubejs_sync/repos.json}</li>
 *   <li>{@code config/kubejs_sync.json}</li>
 *   <li>{@code kubejs/kubejs_sync.json}</li>
 *   <li>{@code kubejs/config/kubejs_sync.json}</li>
 * </ol>
 */
public final class RepoSourceCollector {

    /**
     * Pretty printing only shapes output such as the example config; parsing is unaffected.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private RepoSourceCollector() {
    }

    public static SyncConfig collect() {
        SyncConfig merged = new SyncConfig();
        // LinkedHashMap keeps first-seen order while put replaces the value. If a mod jar and
        // kubejs/config both define id core, the config's entry is used at the mod's position.
        Map<String, RepoEntry> byId = new LinkedHashMap<>();

        for (Path mod : findModRepoFiles()) {
            mergeFile(merged, byId, mod, "mod:" + mod);
        }

        Path gameDir = FMLPaths.GAMEDIR.get();
        mergeFile(merged, byId, gameDir.resolve("config").resolve("kubejs_sync.json"), "config/kubejs_sync.json");
        mergeFile(merged, byId, gameDir.resolve("kubejs").resolve("kubejs_sync.json"), "kubejs/kubejs_sync.json");
        mergeFile(merged, byId, gameDir.resolve("kubejs").resolve("config").resolve("kubejs_sync.json"),
                "kubejs/config/kubejs_sync.json");

        // Replaces the fresh config's empty list with the deduplicated entries in insertion order.
        merged.repos = new ArrayList<>(byId.values());
        return merged;
    }

    private static List<Path> findModRepoFiles() {
        List<Path> out = new ArrayList<>();
        try {
            // Any Throwable while walking mod files becomes a warning, so the config files under
            // the game directory are still read.
            ModList.get().forEachModFile(modFile -> scanModFile(modFile, out));
        } catch (Throwable t) {
            KubeJSSyncMod.LOGGER.warn("Could not scan mod jars for kubejs_sync repos: {}", t.toString());
        }
        return out;
    }

    /**
     * Looks for data/<namespace>/kubejs_sync/repos.json inside one mod file. Non-directory
     * namespaces and namespaces without that file are skipped. An error here only skips this mod.
     */
    private static void scanModFile(IModFile modFile, List<Path> out) {
        try {
            Path data = modFile.findResource("data");
            if (data == null || !Files.isDirectory(data)) {
                return;
            }
            try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(data)) {
                for (Path namespace : namespaces) {
                    if (!Files.isDirectory(namespace)) {
                        continue;
                    }
                    Path repos = namespace.resolve("kubejs_sync").resolve("repos.json");
                    if (Files.isRegularFile(repos)) {
                        out.add(repos);
                    }
                }
            }
        } catch (Exception e) {
            KubeJSSyncMod.LOGGER.debug("Skip mod file {}: {}", modFile.getFileName(), e.toString());
        }
    }

    /**
     * A missing file is ignored silently. A file that fails to read or parse is logged and adds
     * nothing, leaving entries from earlier files in place.
     */
    private static void mergeFile(SyncConfig merged, Map<String, RepoEntry> byId, Path file, String label) {
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            SyncConfig partial = parseConfig(root, label);
            // Flags combine with AND: one file setting enabled to false disables the whole sync,
            // and no later file can turn it back on.
            if (!partial.enabled) {
                merged.enabled = false;
            }
            if (!partial.useCacheOnFailure) {
                merged.useCacheOnFailure = false;
            }
            for (RepoEntry repo : partial.repos) {
                // An id is required because it is the merge key and also names the cache, work and
                // deploy folders.
                if (repo.id == null || repo.id.isBlank()) {
                    KubeJSSyncMod.LOGGER.warn("Repo without id in {}, skipping", label);
                    continue;
                }
                // Trimming before put makes " core" and "core" the same key.
                repo.id = repo.id.trim();
                repo.source = label;
                byId.put(repo.id, repo);
                KubeJSSyncMod.LOGGER.info("Registered repo '{}' from {}", repo.id, label);
            }
        } catch (Exception e) {
            KubeJSSyncMod.LOGGER.error("Failed reading {}: {}", label, e.toString());
        }
    }

    /**
     * Accepts three shapes: a bare JSON array of repo objects, a full config object with enabled,
     * useCacheOnFailure and repos, or a single repo object at top level. Null or any other JSON
     * value yields an empty default config.
     */
    public static SyncConfig parseConfig(JsonElement root, String source) {
        SyncConfig config = new SyncConfig();
        if (root == null || root.isJsonNull()) {
            return config;
        }
        if (root.isJsonArray()) {
            for (JsonElement el : root.getAsJsonArray()) {
                RepoEntry entry = GSON.fromJson(el, RepoEntry.class);
                if (entry != null) {
                    entry.source = source;
                    config.repos.add(entry);
                }
            }
            return config;
        }
        if (!root.isJsonObject()) {
            return config;
        }
        JsonObject obj = root.getAsJsonObject();
        // Gson binds the object's known keys onto a new SyncConfig; repo-level keys such as url
        // are ignored at this step.
        SyncConfig fromJson = GSON.fromJson(obj, SyncConfig.class);
        if (fromJson != null) {
            config = fromJson;
        }
        // Shorthand case: with no repos array, an object carrying url, github or id is read a
        // second time as one RepoEntry. For example, {"id":"x","github":"o/r"} becomes a one-entry
        // list.
        if (config.repos.isEmpty() && (obj.has("url") || obj.has("github") || obj.has("id"))) {
            RepoEntry single = GSON.fromJson(obj, RepoEntry.class);
            if (single != null) {
                single.source = source;
                config.repos.add(single);
            }
        }
        // Stamps the label on entries from the repos array too, since Gson never fills the
        // transient field.
        for (RepoEntry r : config.repos) {
            r.source = source;
        }
        return config;
    }

    public static Gson gson() {
        return GSON;
    }

    /**
     * Writes a sample file only when none exists at kubejs/config/kubejs_sync.json, so user edits
     * are never overwritten. The sample repo is disabled, so sync skips it.
     */
    public static void ensureExampleConfig() {
        Path cfg = FMLPaths.GAMEDIR.get().resolve("kubejs").resolve("config").resolve("kubejs_sync.json");
        try {
            Files.createDirectories(cfg.getParent());
            if (Files.notExists(cfg)) {
                SyncConfig example = new SyncConfig();
                RepoEntry demo = new RepoEntry();
                demo.id = "example";
                demo.github = "owner/kubejs-packs";
                demo.branch = "main";
                demo.enabled = false;
                demo.requires = List.of();
                example.repos.add(demo);
                Files.writeString(cfg, GSON.toJson(example) + "\n", StandardCharsets.UTF_8);
                KubeJSSyncMod.LOGGER.info("Wrote example config {}", cfg);
            }
        } catch (IOException e) {
            KubeJSSyncMod.LOGGER.warn("Could not write example config: {}", e.toString());
        }
    }

    /**
     * Reads UTF-8 JSON into the given class. I/O errors propagate as IOException, and malformed
     * JSON propagates as Gson's unchecked parse exception.
     */
    public static <T> T readJson(Path file, Class<T> cls) throws IOException {
        try (InputStream in = Files.newInputStream(file); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, cls);
        }
    }
}
