/*
 * Fetches a repo's zip over HTTP into a ".part" file beside the cache path and extracts it. Only
 * after extraction succeeds is that file moved over the cached zip, so the cache holds the last
 * zip that extracted. extractCached runs the same extraction on the cached zip when a download
 * cannot be used. Both go through extract, which empties the target folder first and returns the
 * lone top-level folder when the archive has one, as GitHub branch archives do.
 */
package dev.nathan.kubejssync.fetch;

import dev.nathan.kubejssync.KubeJSSyncMod;
import dev.nathan.kubejssync.config.RepoEntry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Downloads repo zips into the cache and extracts them for deployment. */
public final class ArchiveFetcher {

    /**
     * One client serves all downloads; NORMAL follows redirects except from https to http, so the
     * response checked below is the final one.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private ArchiveFetcher() {
    }

    /**
     * Download the repo's zip ({@code url}, else GitHub's archive of {@code github} at {@code branch}),
     * keep it as {@code zipCache} once complete, and extract it into {@code extractDir}.
     *
     * @return the content root: the archive's single top-level folder, else {@code extractDir}
     */
    public static Path downloadAndExtract(RepoEntry repo, Path zipCache, Path extractDir) throws Exception {
        URI uri = URI.create(archiveUrl(repo));
        KubeJSSyncMod.LOGGER.info("Downloading repo '{}' from {}", repo.id, uri);
        // For cache/x.zip this gives cache/x.zip.part in the same folder, so the final move stays
        // within one directory.
        Path partial = zipCache.resolveSibling(zipCache.getFileName() + ".part");
        HttpResponse<Path> response = HTTP.send(HttpRequest.newBuilder(uri).GET().build(),
                HttpResponse.BodyHandlers.ofFile(partial));
        // Only exactly 200 counts; the error body that ofFile already wrote to the partial file is
        // removed before throwing.
        if (response.statusCode() != 200) {
            Files.deleteIfExists(partial);
            throw new IOException("HTTP " + response.statusCode() + " from " + uri);
        }
        // Extracting before the move means an archive that fails to extract throws here and leaves
        // the previous cached zip in place.
        Path contentRoot = extract(partial, extractDir);
        Files.move(partial, zipCache, StandardCopyOption.REPLACE_EXISTING);
        return contentRoot;
    }

    /** Offline fallback: extract the last downloaded zip. */
    public static Path extractCached(Path zipCache, Path extractDir) throws Exception {
        if (!Files.isRegularFile(zipCache)) {
            throw new FileNotFoundException("No cached zip " + zipCache);
        }
        KubeJSSyncMod.LOGGER.info("Using cached zip {}", zipCache);
        return extract(zipCache, extractDir);
    }

    /** Delete a file or folder tree; a missing path is fine. */
    public static void deleteRecursively(Path path) throws IOException {
        if (Files.notExists(path, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse order puts children before their parents, e.g. a/b/c.js before a/b before a,
            // so each folder is empty when deleted; toList collects the whole walk before any
            // deletion.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        }
    }

    private static String archiveUrl(RepoEntry repo) {
        if (repo.url != null && !repo.url.isBlank()) {
            return repo.url.trim();
        }
        String branch = repo.branch == null || repo.branch.isBlank() ? "main" : repo.branch.trim();
        return "https://github.com/" + repo.github.trim() + "/archive/refs/heads/" + branch + ".zip";
    }

    private static Path extract(Path zip, Path extractDir) throws IOException {
        // Starting from an empty folder keeps files from an earlier extraction out of the result.
        deleteRecursively(extractDir);
        Files.createDirectories(extractDir);
        try (InputStream file = Files.newInputStream(zip); ZipInputStream in = new ZipInputStream(file)) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                Path target = extractDir.resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // A zip need not list directory entries, so each file creates its own parent
                    // folders.
                    Files.createDirectories(target.getParent());
                    // Reads only up to the end of the current entry, since the zip stream signals
                    // end of data at each entry boundary.
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        try (Stream<Path> top = Files.list(extractDir)) {
            List<Path> entries = top.toList();
            // An archive whose every entry sits under repo-main/ returns extractDir/repo-main; two
            // top entries, or a single file, return extractDir itself.
            return entries.size() == 1 && Files.isDirectory(entries.get(0)) ? entries.get(0) : extractDir;
        }
    }
}
