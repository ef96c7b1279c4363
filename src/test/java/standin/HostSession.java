package standin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

/**
 * Test helper: starts the example host once per test JVM (Fabric starts a mod once) and runs typed
 * lines through it, returning what it printed.
 */
public final class HostSession {
    /**
     * Read and set only inside the synchronized type, so the host starts once.
     */
    private static boolean started;

    private HostSession() {}

    public static synchronized List<String> type(String... lines) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Output is captured with autoflush and restored in finally, even when a line throws.
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            if (!started) {
                // A fresh game directory: no settings or credentials left from an earlier run.
                deleteTree(Path.of("config", "elbelia"));
                ExampleHost.join(Path.of(System.getProperty("basedir", "."), "stubs", "host", "player.json"));
                ExampleHost.start();
                started = true;
            }
            for (String line : lines) {
                ExampleHost.handle(line);
                // One tick after each line lets its effects print before the next line runs.
                ExampleHost.tick();
            }
        } finally {
            System.setOut(original);
        }
        return captured.toString(StandardCharsets.UTF_8).lines().toList();
    }

    private static void deleteTree(Path root) throws java.io.IOException {
        if (!java.nio.file.Files.exists(root)) return;
        try (var paths = java.nio.file.Files.walk(root)) {
            // Reverse order deletes children before their directories, since Files.delete fails on
            // a directory that is not empty.
            for (Path path : paths.sorted(java.util.Comparator.reverseOrder()).toList()) java.nio.file.Files.delete(path);
        }
    }
}
