package fyi.coolapps.jarswap;

import java.util.Locale;

/** File names in plugins/. */
final class Names {

    private Names() { }

    /** The jar's file name with characters other than [A-Za-z0-9._+-] made _, ending .jar; name-version.jar when nothing usable is left. */
    static String safe(String fileName, JarInfo info) {
        String base = fileName.toLowerCase(Locale.ROOT).endsWith(".jar") ? fileName.substring(0, fileName.length() - 4) : fileName;
        if (!base.matches(".*[A-Za-z0-9].*"))
            base = info.name + (info.version == null ? "" : "-" + info.version);
        return base.replaceAll("[^A-Za-z0-9._+\\-]", "_") + ".jar";
    }
}
