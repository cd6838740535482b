/*
 * Checks how YCrashPathPolicy reads the allowlist setting and which filePath arguments it lets
 * tools read. The first test covers the forms of the setting: absent, blank entries, a lone
 * wildcard, and rejected forms such as a wildcard mixed with paths, a relative path and a dot-dot
 * segment. The second builds real files and a symlink in a JUnit temp directory and checks that
 * only real paths lying under the allowed directory come back.
 */
package com.renvalor.ycrash.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Which filePath arguments the tools may read. */
class YCrashPathPolicyTest {

    /**
     * JUnit creates a fresh directory for each test and removes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void allowListSettingForms() {
        assertFalse(YCrashPathPolicy.fromEnvString(null).hasConfiguredPrefixes());
        // " , " parses without error but holds no prefix. The failure only comes from
        // validateConfigured, as an IllegalStateException.
        assertThrows(IllegalStateException.class, () -> YCrashPathPolicy.fromEnvString(" , ").validateConfigured());
        assertTrue(YCrashPathPolicy.fromEnvString(" * ").allowAnyPath());
        // Blank entries are dropped and the rest keep their order, joined by commas with no
        // spaces.
        assertEquals("/var/log,/tmp", YCrashPathPolicy.fromEnvString("/var/log, ,/tmp").toEnvValue());
        assertThrows(IllegalArgumentException.class, () -> YCrashPathPolicy.fromEnvString("*,/tmp"));
        assertThrows(IllegalArgumentException.class, () -> YCrashPathPolicy.fromEnvString("logs"));
        assertThrows(IllegalArgumentException.class, () -> YCrashPathPolicy.fromEnvString("/var/../etc"));
    }

    @Test
    void filesAreReadOnlyUnderAnAllowedDirectory() throws Exception {
        Path allowed = Files.createDirectory(dir.resolve("allowed"));
        Path inside = Files.writeString(allowed.resolve("gc.log"), "x");
        Path outside = Files.writeString(dir.resolve("secret.txt"), "x");
        // The link sits inside the allowed directory but points at a file outside it. Refusing the
        // link shows that the policy checks the resolved target, not the name as given.
        Path link = Files.createSymbolicLink(allowed.resolve("link.txt"), outside);
        YCrashPathPolicy policy = YCrashPathPolicy.fromEnvString(allowed.toString());

        // The result equals toRealPath(), so on success the policy returns the fully resolved path
        // rather than the string it was given.
        assertEquals(inside.toRealPath(), policy.validateAndResolve(inside.toString()));
        assertThrows(IllegalArgumentException.class, () -> policy.validateAndResolve(outside.toString()));
        assertThrows(IllegalArgumentException.class, () -> policy.validateAndResolve(link.toString()));
        assertThrows(IllegalArgumentException.class,
                () -> policy.validateAndResolve(allowed + "/../secret.txt"));
        // A bare relative name is refused even though gc.log exists in the allowed directory.
        assertThrows(IllegalArgumentException.class, () -> policy.validateAndResolve("gc.log"));
        assertThrows(IllegalArgumentException.class,
                () -> YCrashPathPolicy.denyAll().validateAndResolve(inside.toString()));
        // With unrestricted(), even the file outside the allowed directory resolves to its real
        // path.
        assertEquals(outside.toRealPath(), YCrashPathPolicy.unrestricted().validateAndResolve(outside.toString()));
    }
}
