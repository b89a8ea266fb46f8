/*
 * Base for the server tests: each test gets its own server root, starts a Host there, and sends it
 * console lines. Each of start() and run() returns everything printed as one string, and has() and
 * hasNot() check that string. Files under plugins/SKHomes go through data(), so a test can seed
 * settings before start() and read what the plug-in wrote afterwards. host is null until start(),
 * so run() and restart() need a start first.
 */
package net.beltaza.homes;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Starts the stand-in server with SKHomes from the class path in a fresh folder. */
abstract class ServerTest {

    /**
     * JUnit makes a new empty folder for each test and removes it afterwards; it is the server
     * root.
     */
    @TempDir
    Path dir;

    Host host;

    /** A file in the plug-in's folder. */
    Path data(String path) {
        return dir.resolve("plugins/SKHomes/" + path);
    }

    void write(String path, String text) throws IOException {
        // Parent folders are made so a nested file such as lang/EN/settings.yml can be seeded
        // before the plug-in creates its folder.
        Files.createDirectories(data(path).getParent());
        Files.writeString(data(path), text);
    }

    String read(String path) throws IOException {
        return Files.readString(data(path));
    }

    /** Starts the server; what it printed. */
    String start(boolean folia) throws IOException {
        host = Host.start(dir.toFile(), folia, true, null);
        return String.join("\n", host.take());
    }

    String start() throws IOException {
        return start(false);
    }

    String restart() throws IOException {
        // The old host stops before a new one starts in the same folder, so the second run finds
        // the files the first one left.
        host.stop();
        return start();
    }

    /** Runs console lines; what they printed. */
    String run(String... lines) {
        for (String line : lines) {
            host.run(line);
        }
        // Output is taken once after all lines, so run() with no lines returns only what was
        // printed since the last call, which the polling loops in StorageTest rely on.
        return String.join("\n", host.take());
    }

    @AfterEach
    void stop() {
        // Null when start() was never reached.
        if (host != null) {
            host.stop();
        }
    }

    static void has(String out, String... parts) {
        for (String p : parts) {
            // A plain substring test, so each part may sit anywhere in the output; the message is
            // built only on failure and shows the whole output.
            assertTrue(out.contains(p), () -> "missing \"" + p + "\" in:\n" + out);
        }
    }

    static void hasNot(String out, String... parts) {
        for (String p : parts) {
            assertFalse(out.contains(p), () -> "unexpected \"" + p + "\" in:\n" + out);
        }
    }
}
