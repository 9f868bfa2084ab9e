/*
 * Copies the pack folders of one extracted repo into the kubejs directory and records what it
 * wrote, so the next run can remove leftovers. deployRepoPacks finds pack directories and reads
 * each pack.json. For each requested Kind it either replaces an isolated per-repo, per-pack script
 * folder or copies files into the shared assets and data trees. After all packs are handled, it
 * prunes script folders of packs no longer present and deletes merged files the repo owned last
 * time but not now. It then writes JSON records under kubejs/.kubejs_sync. startupOnly and
 * runtimeKinds split the kinds between the two phases.
 */
package dev.nathan.kubejssync.deploy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import dev.nathan.kubejssync.KubeJSSyncMod;
import dev.nathan.kubejssync.config.RepoSourceCollector;
import dev.nathan.kubejssync.fetch.ArchiveFetcher;
import dev.nathan.kubejssync.pack.PackManifest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Merges downloaded pack folders into KubeJS-visible paths.
 *
 * <ul>
 *   <li>{@code startup_scripts/} → {@code kubejs/startup_scripts/_synced/<repo>/<pack>/}</li>
 *   <li>{@code server_scripts/} → {@code kubejs/server_scripts/_synced/<repo>/<pack>/}</li>
 *   <li>{@code client_scripts/} → {@code kubejs/client_scripts/_synced/<repo>/<pack>/}</li>
 *   <li>{@code assets/}, {@code data/} → merged directly into {@code kubejs/assets} and
 *       {@code kubejs/data}</li>
 * </ul>
 */
public final class PackDeployer {

    /**
     * Each kind names the folder read from a pack and written under kubejs. The flag picks between
     * mirrorDirectory into _synced and mergeInto the shared tree.
     */
    public enum Kind {
        STARTUP("startup_scripts", true),
        SERVER("server_scripts", true),
        CLIENT("client_scripts", true),
        ASSETS("assets", false),
        DATA("data", false);

        public final String folder;
        /** Script kinds get an isolated {@code _synced} tree; asset/data merge into core trees. */
        public final boolean nestedSynced;

        Kind(String folder, boolean nestedSynced) {
            this.folder = folder;
            this.nestedSynced = nestedSynced;
        }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private PackDeployer() {
    }

    public static Path kubejsRoot() {
        return FMLPaths.GAMEDIR.get().resolve("kubejs");
    }

    public static Path syncRoot() {
        return kubejsRoot().resolve(".kubejs_sync");
    }

    /**
     * Deploy one repo's pack folders into KubeJS-visible paths.
     *
     * @param repoId   stable repo id
     * @param repoRoot folder containing {@code packs/} or pack dirs directly
     * @param kinds    which kinds to sync (maps to KubeJS folders)
     */
    public static void deployRepoPacks(String repoId, Path repoRoot, Set<Kind> kinds) throws IOException {
        List<Path> packDirs = listPackDirectories(repoRoot);
        // With no pack folders, nothing is deployed or pruned, so files from an earlier deploy
        // stay where they are.
        if (packDirs.isEmpty()) {
            KubeJSSyncMod.LOGGER.warn("Repo '{}' has no pack folders under {}", repoId, repoRoot);
            return;
        }

        // Holds only packs that pass the enabled and requires checks, so a pack disabled since the
        // last run loses its _synced folder when pruning below.
        Set<String> packIds = new LinkedHashSet<>();
        // Keys are kubejs-relative paths with forward slashes, such as data/foo/recipes/a.json,
        // gathered across every pack of this repo.
        Set<String> ownedMergeFiles = new LinkedHashSet<>();

        for (Path packDir : packDirs) {
            // The folder name is the pack id unless pack.json supplies a non-blank one.
            PackManifest manifest = readManifest(packDir, packDir.getFileName().toString());
            if (!manifest.enabled) {
                continue;
            }
            if (!modsPresent(manifest.requires)) {
                KubeJSSyncMod.LOGGER.info("Skipping pack '{}' (missing mods {})", manifest.id, manifest.requires);
                continue;
            }
            for (Kind kind : kinds) {
                Path src = packDir.resolve(kind.folder);
                if (!Files.isDirectory(src)) {
                    continue;
                }
                // Script kinds replace the whole destination. For example, repo core, pack base
                // and kind SERVER give kubejs/server_scripts/_synced/core/base. Files deleted
                // upstream therefore disappear here too.
                if (kind.nestedSynced) {
                    Path dest = kubejsRoot()
                            .resolve(kind.folder)
                            .resolve("_synced")
                            .resolve(safe(repoId))
                            .resolve(safe(manifest.id));
                    mirrorDirectory(src, dest);
                    KubeJSSyncMod.LOGGER.info("Deployed {} → {}", src, dest);
                } else {
                    // Asset and data files are copied over the shared tree, overwriting same-named
                    // files and leaving all others. A later pack in sorted order wins on
                    // conflicts.
                    Path dest = kubejsRoot().resolve(kind.folder);
                    Set<String> written = mergeInto(src, dest);
                    ownedMergeFiles.addAll(written);
                    KubeJSSyncMod.LOGGER.info("Merged {} → {}", src, dest);
                }
            }
            // Added even when the pack had none of this phase's folders, so its existing folders
            // survive pruning.
            packIds.add(manifest.id);
        }

        // Pruning runs only after every pack is deployed, so the keep sets are complete.
        for (Kind kind : kinds) {
            if (kind.nestedSynced) {
                pruneStalePacks(kind, repoId, packIds);
            }
        }
        // The early phase has only STARTUP, so it skips this. Otherwise an empty keep set would
        // delete every file the runtime phase merged and wipe its owned record.
        if (kinds.stream().anyMatch(k -> !k.nestedSynced)) {
            pruneOwnedMergeFiles(repoId, ownedMergeFiles);
        }
        // Rewritten on every completed deploy, replacing this repo's previous record.
        writeDeployRecord(repoId, kinds, packIds, ownedMergeFiles);
    }

    /**
     * A packs/ subfolder, if present, is scanned instead of the root. Without one, a root that
     * itself looks like a pack is the only pack. Otherwise each direct child directory that looks
     * like a pack counts, in sorted name order.
     */
    private static List<Path> listPackDirectories(Path repoRoot) throws IOException {
        List<Path> dirs = new ArrayList<>();
        Path packsDir = repoRoot.resolve("packs");
        Path scanRoot = Files.isDirectory(packsDir) ? packsDir : repoRoot;
        // The equality check keeps a packs/ folder from being taken as a single pack even if it
        // holds a data folder.
        if (isPackDir(scanRoot) && scanRoot.equals(repoRoot)) {
            dirs.add(scanRoot);
            return dirs;
        }
        if (!Files.isDirectory(scanRoot)) {
            return dirs;
        }
        try (Stream<Path> stream = Files.list(scanRoot)) {
            // Sorting fixes the deploy order, which decides which pack wins when two merge the
            // same file.
            for (Path child : stream.filter(Files::isDirectory).sorted().toList()) {
                if (isPackDir(child)) {
                    dirs.add(child);
                }
            }
        }
        return dirs;
    }

    /**
     * A directory counts as a pack if it has any kind folder or a pack.json file.
     */
    private static boolean isPackDir(Path dir) {
        return Files.isDirectory(dir.resolve(Kind.STARTUP.folder))
                || Files.isDirectory(dir.resolve(Kind.SERVER.folder))
                || Files.isDirectory(dir.resolve(Kind.CLIENT.folder))
                || Files.isDirectory(dir.resolve(Kind.ASSETS.folder))
                || Files.isDirectory(dir.resolve(Kind.DATA.folder))
                || Files.isRegularFile(dir.resolve("pack.json"));
    }

    /**
     * Starts from PackManifest defaults with the folder name as id. A missing pack.json keeps
     * those defaults, and so does an unreadable or malformed one, after a warning.
     */
    private static PackManifest readManifest(Path packDir, String defaultId) {
        PackManifest manifest = new PackManifest();
        manifest.id = defaultId;
        Path manifestFile = packDir.resolve("pack.json");
        if (Files.isRegularFile(manifestFile)) {
            try {
                PackManifest fromFile = RepoSourceCollector.readJson(manifestFile, PackManifest.class);
                if (fromFile != null) {
                    // A blank or absent id falls back to the folder name, and a null requires
                    // keeps the default list.
                    if (fromFile.id != null && !fromFile.id.isBlank()) {
                        manifest.id = fromFile.id.trim();
                    }
                    if (fromFile.requires != null) {
                        manifest.requires = fromFile.requires;
                    }
                    manifest.enabled = fromFile.enabled;
                }
            } catch (IOException | JsonParseException e) {
                KubeJSSyncMod.LOGGER.warn("Bad pack.json in {}: {}", packDir, e.toString());
            }
        }
        return manifest;
    }

    /**
     * Null or empty lists pass, and blank entries are ignored. Each id is tried as written and in
     * lower case, so JEI passes when jei is loaded. SyncEngine uses this for repo-level requires
     * and deployRepoPacks for pack-level ones.
     */
    public static boolean modsPresent(List<String> requires) {
        if (requires == null || requires.isEmpty()) {
            return true;
        }
        ModList list = ModList.get();
        for (String id : requires) {
            if (id == null || id.isBlank()) {
                continue;
            }
            String modId = id.trim();
            if (!list.isLoaded(modId) && !list.isLoaded(modId.toLowerCase(Locale.ROOT))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces characters forbidden in Windows file names with underscores. A bare . or .. becomes
     * _ or __, so an id cannot name the current or parent folder; for example, a/b becomes a_b.
     */
    private static String safe(String id) {
        String name = id.replaceAll("[\\\\/:*?\"<>|]", "_");
        return name.equals(".") || name.equals("..") ? name.replace('.', '_') : name;
    }

    /**
     * Deleting dest first makes the result match src exactly, and preVisitDirectory also recreates
     * empty folders.
     */
    private static void mirrorDirectory(Path src, Path dest) throws IOException {
        ArchiveFetcher.deleteRecursively(dest);
        Files.createDirectories(dest);
        Files.walkFileTree(src, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Path target = dest.resolve(src.relativize(dir));
                Files.createDirectories(target);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Path target = dest.resolve(src.relativize(file));
                Path parent = target.getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** Copy files from {@code src} into {@code destRoot} without deleting unrelated files. */
    private static Set<String> mergeInto(Path src, Path destRoot) throws IOException {
        // Only files are tracked; directories created here are never recorded, so later pruning
        // removes files but leaves their folders.
        Set<String> owned = new LinkedHashSet<>();
        Files.createDirectories(destRoot);
        Files.walkFileTree(src, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Path rel = src.relativize(file);
                Path target = destRoot.resolve(rel);
                Path parent = target.getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                // toRelKey turns backslashes into forward slashes, so assets\foo\x.png is stored
                // as assets/foo/x.png and compares equal across runs.
                owned.add(toRelKey(kubejsRoot().relativize(target)));
                return FileVisitResult.CONTINUE;
            }
        });
        return owned;
    }

    private static String toRelKey(Path rel) {
        return rel.toString().replace('\\', '/');
    }

    /**
     * Deletes subfolders of _synced/<repo> whose name matches no kept pack id after safe, such as
     * a pack renamed or removed upstream. Other repos' folders are never touched.
     */
    private static void pruneStalePacks(Kind kind, String repoId, Set<String> keepPackIds) throws IOException {
        Path repoSynced = kubejsRoot().resolve(kind.folder).resolve("_synced").resolve(safe(repoId));
        if (!Files.isDirectory(repoSynced)) {
            return;
        }
        try (Stream<Path> stream = Files.list(repoSynced)) {
            for (Path packDir : stream.filter(Files::isDirectory).toList()) {
                String name = packDir.getFileName().toString();
                if (keepPackIds.stream().map(PackDeployer::safe).noneMatch(name::equals)) {
                    KubeJSSyncMod.LOGGER.info("Removing stale synced pack {}/{}", repoId, name);
                    ArchiveFetcher.deleteRecursively(packDir);
                }
            }
        }
    }

    /**
     * Reads the previous list from owned/<repo>.json and deletes each listed file this deploy did
     * not write again, then saves the new list. A missing or unreadable record means nothing is
     * deleted.
     */
    private static void pruneOwnedMergeFiles(String repoId, Set<String> keepFiles) throws IOException {
        Path manifest = syncRoot().resolve("owned").resolve(safe(repoId) + ".json");
        Set<String> previous = new LinkedHashSet<>();
        if (Files.isRegularFile(manifest)) {
            try {
                DeployRecord rec = GSON.fromJson(Files.readString(manifest, StandardCharsets.UTF_8), DeployRecord.class);
                if (rec != null && rec.ownedFiles != null) {
                    previous.addAll(rec.ownedFiles);
                }
            } catch (Exception e) {
                KubeJSSyncMod.LOGGER.warn("Could not read owned manifest {}: {}", manifest, e.toString());
            }
        }
        for (String rel : previous) {
            if (keepFiles.contains(rel)) {
                continue;
            }
            // Keys start with the merge root the file was written to
            for (Kind k : List.of(Kind.ASSETS, Kind.DATA)) {
                // Keys outside assets/ and data/ are ignored.
                if (!rel.startsWith(k.folder + "/")) {
                    continue;
                }
                Path file = kubejsRoot();
                // Rebuilds the path one slash-separated segment at a time, so it resolves with the
                // platform separator.
                for (String part : rel.split("/")) {
                    if (!part.isEmpty()) {
                        file = file.resolve(part);
                    }
                }
                // Only regular files are deleted; directories they leave empty remain.
                if (Files.isRegularFile(file)) {
                    Files.deleteIfExists(file);
                    KubeJSSyncMod.LOGGER.info("Removed stale synced file {}", file);
                }
            }
        }
        // The record keeps only this run's files, so a file dropped now is not considered again on
        // the next run.
        Files.createDirectories(manifest.getParent());
        DeployRecord rec = new DeployRecord();
        rec.repoId = repoId;
        rec.ownedFiles = new ArrayList<>(keepFiles);
        Files.writeString(manifest, GSON.toJson(rec) + "\n", StandardCharsets.UTF_8);
    }

    /**
     * Stores the kinds, kept pack ids and merged files under deployed/<repo>.json. In the early
     * phase ownedFiles is empty.
     */
    private static void writeDeployRecord(String repoId, Set<Kind> kinds, Set<String> packIds, Set<String> ownedFiles)
            throws IOException {
        Path record = syncRoot().resolve("deployed").resolve(safe(repoId) + ".json");
        Files.createDirectories(record.getParent());
        DeployRecord rec = new DeployRecord();
        rec.repoId = repoId;
        rec.kinds = kinds.stream().map(Enum::name).toList();
        rec.packs = new ArrayList<>(packIds);
        rec.ownedFiles = new ArrayList<>(ownedFiles);
        Files.writeString(record, GSON.toJson(rec) + "\n", StandardCharsets.UTF_8);
    }

    /**
     * Early phase set: startup scripts only, deployed during mod construction.
     */
    public static Set<Kind> startupOnly() {
        return EnumSet.of(Kind.STARTUP);
    }

    /**
     * Runtime phase set; together with startupOnly it covers every Kind exactly once.
     */
    public static Set<Kind> runtimeKinds() {
        return EnumSet.of(Kind.SERVER, Kind.CLIENT, Kind.ASSETS, Kind.DATA);
    }

    /**
     * Gson record shape shared by the owned and deployed files; the owned file fills only repoId
     * and ownedFiles.
     */
    private static final class DeployRecord {
        String repoId;
        List<String> kinds;
        List<String> packs;
        List<String> ownedFiles;
    }
}
