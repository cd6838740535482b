/*
 * Finds every .sql file under a classpath folder, in plain directories as well as inside jars,
 * splits the files into statements and runs each one on the given connection. statements gathers
 * files from every matching classpath root, sorts them by file name alone and returns their
 * statements in that order. A read error stops gathering, is logged, and leaves only what was
 * collected before it. run executes the statements in order, so a script that depends on another
 * must sort after it, e.g. 01_tables.sql before 02_indexes.sql.
 */
package com.renvalor.framework.db;

import com.renvalor.util.ExceptionUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the DDL files shipped on the classpath under one folder (e.g. "sql/h2"), in file-name
 * order, each statement ending with ';' at a line end. A failing statement is logged and skipped.
 */
public class SQLResourceRunner {
    private static final Logger s_logger = LogManager.getLogger(SQLResourceRunner.class);

    public static void run(Connection connection, String folder) {
        for (String sql : statements(folder)) {
            // Each statement gets its own Statement and its own catch. For example, a CREATE TABLE
            // for a table that already exists fails and is logged, and the later statements still
            // run.
            try (Statement statement = connection.createStatement()) {
                statement.execute(sql);
            } catch (Exception e) {
                s_logger.error("Failed to run " + sql + " : " + ExceptionUtil.getDetails(e));
            }
        }
    }

    static List<String> statements(String folder) {
        List<Path> files = new ArrayList<>();
        List<FileSystem> opened = new ArrayList<>();
        List<String> result = new ArrayList<>();
        try {
            // getResources returns the folder from every classpath root that contains it, so
            // same-named files in two jars both run.
            Enumeration<URL> urls = SQLResourceRunner.class.getClassLoader().getResources(folder);
            while (urls.hasMoreElements()) {
                URI uri = urls.nextElement().toURI();
                Path dir;
                // A folder inside a jar has a jar: URI, which Paths cannot resolve until a zip
                // file system is opened for it. These file systems are closed in the finally
                // block.
                if ("jar".equals(uri.getScheme())) {
                    FileSystem fs = FileSystems.newFileSystem(uri, Collections.emptyMap());
                    opened.add(fs);
                    dir = fs.getPath(folder);
                } else {
                    dir = Paths.get(uri);
                }
                try (Stream<Path> list = Files.list(dir)) {
                    list.filter(p -> p.toString().endsWith(".sql")).forEach(files::add);
                }
            }
            // Compares only file names, not full paths, so the order does not depend on which root
            // a file came from. String.compareTo is case-sensitive, so "B.sql" sorts before
            // "a.sql".
            files.sort((a, b) -> a.getFileName().toString().compareTo(b.getFileName().toString()));
            for (Path file : files) {
                StringBuilder current = new StringBuilder();
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    String trimmed = line.trim();
                    // Blank lines and whole-line -- comments are dropped. A -- comment after code
                    // on the same line stays in the statement.
                    if (trimmed.isEmpty() || trimmed.startsWith("--")) {
                        continue;
                    }
                    current.append(line).append('\n');
                    // A statement ends only where a line ends with ';'. Two statements on one line
                    // therefore run as one.
                    if (trimmed.endsWith(";")) {
                        String sql = current.toString().trim();
                        // The trailing ';' is removed before execution. For example, the lines
                        // "CREATE TABLE t (" and "id INT);" give "CREATE TABLE t (\nid INT)".
                        result.add(sql.substring(0, sql.length() - 1));
                        current.setLength(0);
                    }
                }
                // Text after a file's last ';' is still kept as a statement, so a final statement
                // without ';' runs too.
                if (current.toString().trim().length() > 0) {
                    result.add(current.toString().trim());
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to read the SQL files of " + folder + " : " + ExceptionUtil.getDetails(e));
        } finally {
            for (FileSystem fs : opened) {
                try {
                    fs.close();
                } catch (IOException ignored) {
                    // nothing was written to it
                }
            }
        }
        return result;
    }
}
