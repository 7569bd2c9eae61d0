package fyi.coolapps.jarswap;

import java.nio.charset.Charset;

/** What Jarswap shows of itself in the log. */
final class Banner {

    private Banner() { }

    /** A few lines of ASCII art with the version. */
    static String art(String version) {
        return "\n    _\n"
            + " _ | |__ _ _ _ ____ __ ____ _ _ __\n"
            + "| || / _` | '_(_-< V  V / _` | '_ \\\n"
            + " \\__/\\__,_|_| /__/\\_/\\_/\\__,_| .__/\n"
            + "                             |_|    " + version;
    }

    /** One line: Jarswap and its version, with a mark that needs UTF-8 only when utf8. */
    static String line(String version, boolean utf8) {
        return (utf8 ? "\u21c4 " : "<> ") + "Jarswap " + version;
    }

    /** Whether standard output writes UTF-8. */
    static boolean consoleIsUtf8() {
        String name = System.getProperty("stdout.encoding", Charset.defaultCharset().name());
        return name.replace("-", "").equalsIgnoreCase("UTF8");
    }
}
