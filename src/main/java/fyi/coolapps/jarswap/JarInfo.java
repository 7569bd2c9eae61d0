package fyi.coolapps.jarswap;

import java.io.*;
import java.nio.charset.*;
import java.util.*;
import java.util.zip.*;

import org.bukkit.configuration.file.*;

/** What a jar's plugin.yml declares, read without running the jar. */
final class JarInfo {

    final String name;
    final String version;  // may be null
    final int java;        // the Java feature version the newest class file needs
    private final boolean hot;

    JarInfo(String name, String version, int java, boolean hot) {
        this.name = name;
        this.version = version;
        this.java = java;
        this.hot = hot;
    }

    /** plugin.yml says "jarswap: hot": the plugin can be swapped while the server runs. */
    boolean hot() { return hot; }

    static JarInfo read(File jar) throws IOException { return read(jar, true); }

    /** The plugin's name, or null when the jar cannot be read. */
    static String nameOf(File jar) {
        try {
            return read(jar, false).name;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static JarInfo read(File jar, boolean classes) throws IOException {
        try (ZipFile zip = new ZipFile(jar)) {
            ZipEntry entry = zip.getEntry("plugin.yml");
            if (entry == null) throw new IOException("no plugin.yml in it");
            YamlConfiguration yml;
            try (Reader reader = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)) {
                yml = YamlConfiguration.loadConfiguration(reader);
            }
            String name = yml.getString("name");
            if (name == null || name.trim().isEmpty()) throw new IOException("its plugin.yml names no plugin");
            int java = 0;
            for (Enumeration<? extends ZipEntry> e = zip.entries(); classes && e.hasMoreElements(); ) {
                ZipEntry c = e.nextElement();
                if (!c.getName().endsWith(".class") || c.getName().startsWith("META-INF/versions/")) continue;
                try (DataInputStream data = new DataInputStream(zip.getInputStream(c))) {
                    if (data.readInt() == 0xCAFEBABE && data.skipBytes(2) == 2) // the minor version
                        java = Math.max(java, data.readUnsignedShort() - 44);
                } catch (EOFException tooShort) {
                    // not a class file
                }
            }
            return new JarInfo(name, yml.getString("version"), java, "hot".equalsIgnoreCase(yml.getString("jarswap")));
        } catch (ZipException e) {
            throw new IOException("not a jar");
        }
    }

    /** a, b, c */
    static String join(List<String> names) {
        return String.join(", ", names);
    }
}
