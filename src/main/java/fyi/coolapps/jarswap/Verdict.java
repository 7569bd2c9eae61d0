package fyi.coolapps.jarswap;

import java.util.*;

/** Whether a move is safe now, a risk that needs confirming, or waits for a restart, and why. */
final class Verdict {

    enum Level { SAFE, RISK, RESTART }

    /** One reason: a message key (reason.*) and the {value} it names. */
    static final class Reason {
        final String key;
        final String value;

        Reason(String key, String value) {
            this.key = key;
            this.value = value == null ? "" : value;
        }
    }

    /** The loaded plugins that consume the one being moved: hard, soft, and the soft ones that are not hot. */
    static final class Loaded {
        final List<String> hard;
        final List<String> soft;
        final List<String> softNotHot;

        Loaded(List<String> hard, List<String> soft, List<String> softNotHot) {
            this.hard = hard;
            this.soft = soft;
            this.softNotHot = softNotHot;
        }

        static Loaded none() {
            return new Loaded(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        }
    }

    final Level level;
    final boolean declared; // every side present says "jarswap: hot"
    final List<Reason> reasons;

    private Verdict(Level level, boolean declared, List<Reason> reasons) {
        this.level = level;
        this.declared = declared;
        this.reasons = reasons;
    }

    /** The verdict on moving incoming over installed (either may be null, not both), with loaded on top. */
    static Verdict of(JarInfo incoming, JarInfo installed, Loaded loaded, List<String> restartOnly, String self) {
        String name = incoming != null ? incoming.name : installed.name;
        boolean declared = (incoming == null || incoming.hot()) && (installed == null || installed.hot());
        List<Reason> reasons = new ArrayList<>();
        if (name.equalsIgnoreCase(self)) reasons.add(new Reason("reason.self", name));
        for (String r : restartOnly)
            if (r.equalsIgnoreCase(name)) reasons.add(new Reason("reason.restart-only", name));
        if (!loaded.hard.isEmpty()) reasons.add(new Reason("reason.hard", JarInfo.join(loaded.hard)));
        if (!reasons.isEmpty()) return new Verdict(Level.RESTART, declared, reasons);

        if (installed != null && !declared) reasons.add(new Reason("reason.not-hot", name));
        if (!loaded.softNotHot.isEmpty()) reasons.add(new Reason("reason.soft", JarInfo.join(loaded.softNotHot)));
        if (!reasons.isEmpty()) return new Verdict(Level.RISK, declared, reasons);

        List<String> followers = new ArrayList<>(loaded.soft);
        followers.removeAll(loaded.softNotHot);
        if (!followers.isEmpty()) reasons.add(new Reason("reason.followers", JarInfo.join(followers)));
        return new Verdict(Level.SAFE, declared, reasons);
    }

    /** Nothing is known of the plugin's jar. */
    static Verdict unknown() {
        return new Verdict(Level.RISK, false, Collections.singletonList(new Reason("reason.unknown", null)));
    }
}
