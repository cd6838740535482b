/*
 * Decides whether a caller-supplied file path may be read, using an allowlist parsed from an
 * environment string. A policy is in one of three states: deny-all with no prefixes, unrestricted
 * via *, or a list of absolute directory prefixes resolved to real paths at construction.
 * validateAndResolve checks the path's syntax, resolves its real location through symlinks, tests
 * that against the prefixes and returns the resolved Path. Bad configuration raises
 * IllegalArgumentException at parse time, and validateConfigured lets startup refuse a deny-all
 * policy.
 */
package com.renvalor.ycrash.mcp;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Restricts which absolute paths the MCP server may read from disk.
 *
 * <p>Configure via {@code YCRASH_FILEPATH_ALLOWLIST}:
 * <ul>
 *   <li>Comma-separated absolute directories — tools may only read files under those trees</li>
 *   <li>{@code *} — allow any path on this host (trusted environments only)</li>
 * </ul>
 * When unset, all file path tools are denied until the allowlist is configured.
 */
public final class YCrashPathPolicy {

    public static final String ENV_FILEPATH_ALLOWLIST = "YCRASH_FILEPATH_ALLOWLIST";
    public static final String ALLOWLIST_UNRESTRICTED = "*";

    /**
     * Empty both when unrestricted and when denying all; allowAnyPath tells the two apart.
     */
    private final List<Path> allowedPrefixes;
    private final boolean allowAnyPath;

    public YCrashPathPolicy(List<Path> allowedPrefixes) {
        this(allowedPrefixes, false);
    }

    private YCrashPathPolicy(List<Path> allowedPrefixes, boolean allowAnyPath) {
        this.allowAnyPath = allowAnyPath;
        // An unrestricted policy discards any prefixes it is given.
        if (allowAnyPath || allowedPrefixes == null || allowedPrefixes.isEmpty()) {
            this.allowedPrefixes = List.of();
            return;
        }
        List<Path> normalized = new ArrayList<>();
        for (Path prefix : allowedPrefixes) {
            if (prefix == null) {
                throw new IllegalArgumentException("YCRASH_FILEPATH_ALLOWLIST entries must not be null");
            }
            if (!prefix.isAbsolute()) {
                throw new IllegalArgumentException(
                        "YCRASH_FILEPATH_ALLOWLIST entries must be absolute paths: " + prefix);
            }
            if (hasParentSegment(prefix)) {
                throw new IllegalArgumentException(
                        "YCRASH_FILEPATH_ALLOWLIST entries must not contain '..' path segments: " + prefix);
            }
            // Prefixes are made real so they compare like for like with the real paths built in
            // validateAndResolve. Example: if /data is a symlink to /mnt/data, the prefix becomes
            // /mnt/data, and files reached either way match.
            normalized.add(resolvePrefix(prefix));
        }
        this.allowedPrefixes = Collections.unmodifiableList(normalized);
    }

    /**
     * Reads {@value #ENV_FILEPATH_ALLOWLIST} from the environment.
     */
    public static YCrashPathPolicy fromEnv() {
        return fromEnvString(System.getenv(ENV_FILEPATH_ALLOWLIST));
    }

    /**
     * Blank gives deny-all and * alone gives unrestricted; otherwise comma-separated entries are
     * trimmed and empty ones skipped. Example: " /a, ,/b " gives prefixes /a and /b, ",," gives
     * deny-all, and "*,/a" is rejected.
     */
    static YCrashPathPolicy fromEnvString(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return denyAll();
        }
        String trimmed = raw.trim();
        if (ALLOWLIST_UNRESTRICTED.equals(trimmed)) {
            return unrestricted();
        }
        List<Path> prefixes = new ArrayList<>();
        boolean sawStar = false;
        for (String part : trimmed.split(",")) {
            String entry = part.trim();
            if (entry.isEmpty()) {
                continue;
            }
            if (ALLOWLIST_UNRESTRICTED.equals(entry)) {
                sawStar = true;
                continue;
            }
            // Rejected here with the variable name in the message; the constructor repeats these
            // checks for lists passed through the public constructor.
            Path path = Paths.get(entry);
            if (!path.isAbsolute()) {
                throw new IllegalArgumentException(
                        ENV_FILEPATH_ALLOWLIST + " entries must be absolute paths: " + entry);
            }
            if (hasParentSegment(path)) {
                throw new IllegalArgumentException(
                        ENV_FILEPATH_ALLOWLIST + " entries must not contain '..' path segments: " + entry);
            }
            prefixes.add(path);
        }
        if (sawStar && !prefixes.isEmpty()) {
            throw new IllegalArgumentException(
                    ENV_FILEPATH_ALLOWLIST + " must be either '*' or a comma-separated directory list, not both");
        }
        if (sawStar) {
            return unrestricted();
        }
        if (prefixes.isEmpty()) {
            return denyAll();
        }
        return new YCrashPathPolicy(prefixes, false);
    }

    public static YCrashPathPolicy unrestricted() {
        return new YCrashPathPolicy(List.of(), true);
    }

    public static YCrashPathPolicy denyAll() {
        return new YCrashPathPolicy(List.of(), false);
    }

    /**
     * True for deny-all as well as for a prefix list.
     */
    public boolean isRestricted() {
        return !allowAnyPath;
    }

    public boolean allowAnyPath() {
        return allowAnyPath;
    }

    /** True when the allowlist contains at least one configured directory (not unrestricted). */
    public boolean hasConfiguredPrefixes() {
        return !allowedPrefixes.isEmpty();
    }

    /** Returns the env-style value for this policy, or {@code null} when denying all. */
    public String toEnvValue() {
        // The output can be parsed again by fromEnvString; prefixes appear in their resolved real
        // form, joined by commas without spaces.
        if (allowAnyPath) {
            return ALLOWLIST_UNRESTRICTED;
        }
        if (allowedPrefixes.isEmpty()) {
            return null;
        }
        return allowedPrefixes.stream()
                .map(Path::toString)
                .collect(Collectors.joining(","));
    }

    /** Fails when the allowlist has no configured directories and is not {@code *}. */
    public void validateConfigured() {
        if (allowAnyPath) {
            return;
        }
        if (allowedPrefixes.isEmpty()) {
            throw new IllegalStateException(
                    ENV_FILEPATH_ALLOWLIST
                            + " is required (comma-separated absolute directories, or * for trusted hosts only)");
        }
    }

    /**
     * Normalizes {@code filePath} and verifies it resolves under an allowed prefix.
     *
     * @throws IOException if the path cannot be resolved to its real location
     * @throws IllegalArgumentException if the path is rejected by policy
     */
    public Path validateAndResolve(String filePath) throws IOException {
        // Checks run in order: non-blank, no NUL, absolute, no .. segment; only after these is the
        // filesystem touched.
        if (filePath == null || filePath.trim().isEmpty()) {
            throw new IllegalArgumentException("filePath is required");
        }
        String trimmed = filePath.trim();
        // A NUL character is rejected with a policy message before Paths.get sees it.
        if (trimmed.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("filePath contains invalid characters");
        }

        Path input = Paths.get(trimmed);
        if (!input.isAbsolute()) {
            throw new IllegalArgumentException("filePath must be an absolute path: " + filePath);
        }
        if (hasParentSegment(input)) {
            throw new IllegalArgumentException("filePath must not contain '..' path segments");
        }

        // Normalizing still removes . segments; the second .. check runs on the normalized result.
        Path absolute = input.normalize().toAbsolutePath();
        if (hasParentSegment(absolute)) {
            throw new IllegalArgumentException("filePath must not contain '..' path segments");
        }

        Path resolved;
        try {
            // toRealPath follows symlinks, so a link inside an allowed directory that points
            // outside it resolves to its target and fails the prefix test. A missing file becomes
            // IllegalArgumentException; other I/O errors propagate as IOException.
            resolved = absolute.toRealPath();
        } catch (NoSuchFileException e) {
            throw new IllegalArgumentException("File not found: " + filePath, e);
        }

        // The file has already been resolved, so in unrestricted and deny-all modes alike a
        // missing file reports not found rather than denied.
        if (allowAnyPath) {
            return resolved;
        }

        if (allowedPrefixes.isEmpty()) {
            throw new IllegalArgumentException(
                    "filePath denied: configure " + ENV_FILEPATH_ALLOWLIST + " (directories or *)");
        }

        if (!isUnderAllowedPrefix(resolved)) {
            throw new IllegalArgumentException(
                    "filePath is not under the allow-list (" + ENV_FILEPATH_ALLOWLIST + "): " + filePath);
        }
        return resolved;
    }

    /**
     * Compares whole name elements, so a file named a..b passes while /x/../y does not.
     */
    private static boolean hasParentSegment(Path path) {
        for (Path part : path) {
            if ("..".equals(part.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to the normalized absolute path when the directory cannot be resolved, so a
     * directory that does not exist is still accepted as a prefix.
     */
    private static Path resolvePrefix(Path prefix) {
        Path absolute = prefix.toAbsolutePath().normalize();
        try {
            return absolute.toRealPath();
        } catch (IOException e) {
            return absolute;
        }
    }

    private boolean isUnderAllowedPrefix(Path path) {
        Path absolute = path.toAbsolutePath().normalize();
        for (Path prefix : allowedPrefixes) {
            // Path.startsWith compares whole name elements: prefix /data/app matches
            // /data/app/x.log but not /data/application.
            if (absolute.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
