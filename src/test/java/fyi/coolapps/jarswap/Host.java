package fyi.coolapps.jarswap;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.zip.*;

import standin.StandInServer;

/** The stand-in server in a folder, laid out as stubs/start.sh does; the maker's site is closed unless a test points at one. */
final class Host {
    final File root;
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private int mark;
    StandInServer server;

    /** Starts a server with Jarswap's jar and these lines, if any, as its config.yml. */
    Host(File root, String... config) throws IOException {
        this.root = root;
        System.setProperty("jarswap.updates", "http://127.0.0.1:9/");
        System.setProperty("jarswap.telemetry", "http://127.0.0.1:9/");
        Map<String, byte[]> entries = new TreeMap<>();
        Path classes = Paths.get("target/classes");
        for (Path p : (Iterable<Path>) Files.walk(classes).filter(Files::isRegularFile)::iterator)
            entries.put(classes.relativize(p).toString(), Files.readAllBytes(p));
        jar(file("plugins/jarswap-0.1.0.jar"), entries);
        if (config.length > 0) write("plugins/Jarswap/config.yml", String.join("\n", config));
        start();
    }

    void start() throws IOException {
        server = new StandInServer(root, new PrintStream(printed, true));
        server.start();
    }

    File file(String path) { return new File(root, path); }

    void write(String path, String text) throws IOException {
        file(path).getParentFile().mkdirs();
        Files.write(file(path).toPath(), text.getBytes());
    }

    /** What was printed since the last console line. */
    String since() { return printed.toString().substring(mark); }

    /** Types a console line; asserts that what it printed holds each text. */
    String run(String line, String... texts) {
        mark = printed.toString().length();
        server.dispatch(line);
        for (String text : texts) assertTrue(since().contains(text), since());
        return since();
    }

    /** Runs ticks until the output since the last line holds text, or done. */
    void until(String text) { until(() -> since().contains(text)); }

    void until(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); server.tick())
            assertTrue(System.currentTimeMillis() < end, since());
    }

    /** folder/name-version.jar of the test plugin; extra is more of its plugin.yml. */
    File sample(String folder, String name, String version, boolean hot, String extra) throws IOException {
        String c = Sample.class.getName().replace('.', '/') + ".class";
        Map<String, byte[]> entries = new TreeMap<>();
        entries.put(c, Files.readAllBytes(Paths.get("target/test-classes", c)));
        entries.put("plugin.yml", ("name: " + name + "\nversion: '" + version + "'\nmain: " + Sample.class.getName()
            + "\ncommands:\n  " + name.toLowerCase() + ": {}\n" + (hot ? "jarswap: hot\n" : "") + extra).getBytes());
        return jar(file(folder + "/" + name + "-" + version + ".jar"), entries);
    }

    static File jar(File file, Map<String, byte[]> entries) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
            }
        }
        return file;
    }
}
