/*
 * Reports which build is running and applies the rules that servers and clients use about versions
 * and protocols. A build stamp is loaded once from a classpath properties file into a shared
 * static. The no-argument id and version methods read that stamp, and their Properties overloads
 * apply the same logic to any stamp. The version method accepts release numbers with optional
 * suffixes, while isRelease accepts only the bare three-number form. The remaining helpers handle
 * protocol numbers, refusal text, player records and id strings.
 */
package common.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * What build of MekWars, or of a running server, this is.
 *
 * <p>The stamp is read from the {@link #RESOURCE} properties file. When it isn't
 * there at all, this answers "dev", so nothing downstream needs to special-case
 * the absence.
 */
public final class BuildInfo {
    /** The protocol number this build speaks. */
    public static final int PROTOCOL = 6;

    /** Where the build stamp is read from. */
    public static final String RESOURCE = "/common/mekwars-build.properties";

    /** A release number: three dot-separated numbers of up to four digits each. */
    private static final String RELEASE = "[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}";

    /** The product name. */
    public static final String PRODUCT = "MekWars: Havoc";

    /**
     * Initialised at class load, before any public method can read it; a missing resource leaves
     * it empty, which every reader treats as dev.
     */
    private static final Properties STAMP = load();

    private BuildInfo() {}

    /**
     * Returns a Properties object rather than throwing, so loading the class never fails because
     * of the stamp.
     */
    private static Properties load() {
        Properties p = new Properties();
        try (InputStream in = BuildInfo.class.getResourceAsStream(RESOURCE)) {
            // getResourceAsStream gives null when the resource is absent, so that case skips
            // loading instead of going through the exception path.
            if (in != null) {
                p.load(in);
            }
        } catch (Exception ignored) {
            // no stamp, or an unreadable one: we are simply dev
        }
        return p;
    }

    /** The full id. "dev", the commit, or date.commit. */
    public static String id() {
        return id(STAMP);
    }

    public static String id(Properties p) {
        String commit = clean(p.getProperty("commit"));
        String date = clean(p.getProperty("date"));
        // Only the commit decides dev: a date without a commit still yields "dev".
        if (commit.isEmpty()) {
            return "dev";
        }
        // With both set, the date comes first, joined by a dot; a blank date leaves just the
        // commit.
        return date.isEmpty() ? commit : date + "." + commit;
    }

    /** The human version: "dev" without a commit, the stamped version if well-formed, otherwise "unreleased". */
    public static String version() {
        return version(STAMP);
    }

    /**
     * Shares the commit rule with id, so both report "dev" for the same stamps.
     */
    public static String version(Properties p) {
        if (clean(p.getProperty("commit")).isEmpty()) {
            return "dev";
        }
        String v = clean(p.getProperty("version"));
        // Accepts a plus and up to six digits, then an optional "+uncommitted": "1.2.3+45" passes
        // and is returned, while "1.2" or "1.2.3-rc" becomes "unreleased".
        return v.matches(RELEASE + "(\\+[0-9]{1,6})?(\\+uncommitted)?") ? v : "unreleased";
    }

    /** Whether this is a shipping release build. */
    public static boolean isRelease() {
        // Checks the normalised version, so "1.2.3+45" and "unreleased" are not releases; only a
        // bare number such as "1.2.3" is.
        return isRelease(version());
    }

    /**
     * Whether a version string is a shipped release rather than a development one.
     */
    public static boolean isRelease(String version) {
        return version != null && version.matches(RELEASE);
    }

    /** The one thing to show a person: which build this is. */
    public static String productVersion() {
        return PRODUCT + " " + version();
    }

    /** Everything we know about this build, for a log line: version, build id, protocol. */
    public static String describe() {
        return "version " + version() + ", build " + id() + ", protocol "
                + PROTOCOL;
    }

    public static void main(String[] args) {
        // With no argument, or any word other than version or id, the full description is printed.
        String what = args.length > 0 ? args[0] : "";
        System.out.println(what.equals("version") ? version()
                : what.equals("id") ? id() : describe());
    }

    /**
     * A recorded protocol number, where 0 means "not recorded". Missing,
     * unparseable and negative values are 0 too.
     */
    public static int parseProtocol(String s) {
        if (s == null) {
            return 0;
        }
        try {
            // Trims first, so " 7 " gives 7 and "-3" gives 0; "abc" or an out-of-range int is
            // caught below.
            return Math.max(0, Integer.parseInt(s.trim()));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * The sign-on colour setting, trimmed, or "black" when none is set.
     */
    public static String signOnColour(String setting) {
        return setting == null || setting.trim().isEmpty() ? "black" : setting.trim();
    }

    /**
     * Restore a player record sent without its colour field: for records of
     * length 8 or 6, an empty colour is inserted at index 4. Anything else,
     * null included, is returned unchanged.
     */
    public static String[] withDroppedColour(String[] fields) {
        // Lengths 8 and 6 become 9 and 7; other lengths, 7 and 9 among them, pass through
        // untouched.
        if (fields == null || (fields.length != 8 && fields.length != 6)) {
            return fields;
        }
        String[] restored = new String[fields.length + 1];
        System.arraycopy(fields, 0, restored, 0, 4);   // name, inGame, max, custom
        restored[4] = "";                              // the colour, where we have none
        // The rest shifts up by one: for length 6, fields[4] and fields[5] land at restored[5] and
        // restored[6].
        System.arraycopy(fields, 4, restored, 5, fields.length - 4);
        return restored;
    }

    /**
     * The lowest client protocol the server accepts, from its setting. A
     * negative, missing or unparseable setting falls back to {@link #PROTOCOL}.
     */
    public static int minimumClientProtocol(String setting) {
        try {
            // A null setting throws NullPointerException here, which the broad catch turns into
            // the PROTOCOL fallback like any parse failure; zero is kept as is.
            int m = Integer.parseInt(setting.trim());
            return m < 0 ? PROTOCOL : m;
        } catch (Exception ex) {
            return PROTOCOL;
        }
    }

    /**
     * What to say to a client being turned away for being too old, or null for one
     * we allow. It names a place to get the new client when one is configured.
     */
    public static String whyClientRefused(int clientProtocol, int minimum, String downloadUrl) {
        // Equality is enough: a client at exactly the minimum is let in.
        if (clientProtocol >= minimum) {
            return null;
        }
        String url = clean(downloadUrl);
        String where = url.isEmpty()
                ? "Download the new client and sign on with it."
                : "Download the new client: " + url + " and sign on with it.";
        return "Your client is out of date for this server (it needs protocol "
                + minimum + ", yours is "
                + (clientProtocol == 0 ? "older than numbered ones" : "" + clientProtocol)
                + "). Close MekWars and start it again: it updates itself. If it doesn't, "
                + where;
    }

    /** True if the string is a dotted version number; null is false. */
    public static boolean isVersionString(String s) {
        // Up to five segments.
        return s != null && s.matches("[0-9]{1,4}(\\.[0-9]{1,4}){0,4}");
    }

    /** A client's build id as we are willing to repeat it; anything else reads as "?". */
    public static String safeId(String s) {
        // Trims first; an empty or null id, one over 40 characters, or one with spaces or other
        // punctuation becomes "?".
        String c = clean(s);
        return c.matches("[A-Za-z0-9.+-]{1,40}") ? c : "?";
    }

    /**
     * Maps null to empty, so callers can test isEmpty without a null check.
     */
    private static String clean(String s) {
        return s == null ? "" : s.trim();
    }
}
