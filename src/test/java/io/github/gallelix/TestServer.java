package io.github.gallelix;

import host.ConsoleServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The console server of stubs/ on a temporary folder, with the built plug-in jar in its plugins/
 * folder and fast ticks: the plug-in runs as a server enables it.
 */
public final class TestServer implements AutoCloseable {

    public final Path folder;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private ConsoleServer server;

    public TestServer() throws IOException {
        this(Files.createTempDirectory("gallelix"));
    }

    /** A server on {@code folder}, which may hold files of an earlier run (a restart). */
    public TestServer(Path folder) throws IOException {
        this.folder = folder;
        Path plugins = Files.createDirectories(folder.resolve("plugins"));
        Files.copy(Path.of(System.getProperty("plugin.jar", "target/GalleLix-1.0.0.jar")),
                plugins.resolve("GalleLix.jar"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** Fails unless {@code out} holds every one of {@code texts}; returns {@code out}. */
    public static String has(String out, String... texts) {
        for (String t : texts) org.junit.jupiter.api.Assertions.assertTrue(out.contains(t), out);
        return out;
    }

    /** Writes a file of the plug-in's data folder before the start, e.g. config.yml or crates/x.yml. */
    public TestServer file(String path, String text) throws IOException {
        Path p = folder.resolve("plugins/GalleLix/" + path);
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
        return this;
    }

    /** Starts the server and returns what it printed while the plug-ins loaded and enabled. */
    public String start() {
        output.reset();
        server = new ConsoleServer(folder, new PrintStream(output, true), 1);
        server.start();
        server.run("wait 1");
        return output.toString();
    }

    /** Runs console lines (commands and verbs) and returns what they printed. */
    public String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.run(line));
        return out.toString();
    }

    /** Runs code on the main thread, as the server runs its work, and returns what it printed. */
    public String run(Runnable action) {
        return server.run(action);
    }

    public ConsoleServer console() {
        return server;
    }

    /** Stops the server and returns what it printed while the plug-ins disabled. */
    public String stop() {
        if (server == null) return "";
        String out = server.run("stop");
        server = null;
        return out;
    }

    @Override
    public void close() {
        stop();
    }
}
