package org.bukkit;

/** Stand-in for Bukkit's ChatColor: the colour Jarswap uses, and colour codes written with the section sign. */
public enum ChatColor {
    GOLD('6');

    private final char code;

    ChatColor(char code) { this.code = code; }
    public String toString() { return "\u00a7" + code; }

    public static String stripColor(String input) {
        return input == null ? null : input.replaceAll("(?i)\u00a7[0-9A-FK-ORX]", "");
    }

    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        return textToTranslate.replaceAll(java.util.regex.Pattern.quote(altColorChar + "") + "(?=(?i)[0-9A-FK-ORX])", "\u00a7");
    }
}
