/*
 * Validates image paths a player may pick as a logo or portrait against a fixed pattern and length
 * limit, maps a few old logo paths to their current files, and converts between paths under the
 * image root and paths relative to it.
 */
package common.campaign;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Checks logo and portrait paths a player may pick, and maps renamed ones to their current files.
 */
public final class PlayerLogo {
    /** The resource root the paths below are given against. */
    public static final String IMAGES = "data/images/";
    public static final String LOGOS = "logos/";
    public static final String PORTRAITS = "portraits/";

    /** The default logo. */
    public static final String DEFAULT = LOGOS + "default.png";

    /** Longest path accepted. */
    public static final int MAX_LENGTH = 120;

    /** Old logo paths and the files they were renamed to. */
    private static final Map<String, String> RENAMED = Map.of(
          LOGOS + "Custom/2000.png", LOGOS + "Custom/Rats off To Ya.png",
          LOGOS + "Custom/Scorp.png", LOGOS + "Custom/The Sexy Scorpions.png");

    /** An image file in a subfolder of logos/ or portraits/. */
    private static final Pattern PATH = Pattern.compile(
          "(logos|portraits)/([A-Za-z0-9][A-Za-z0-9 ._'-]*/)+[A-Za-z0-9][A-Za-z0-9 ._'-]*\\.(?i:png|jpg|jpeg|gif)");

    private PlayerLogo() {
    }

    /**
     * The current path of a logo, after any rename.
     */
    public static String current(final String path) {
        // Paths with no rename come back unchanged.
        return RENAMED.getOrDefault(path, path);
    }

    /** Why this is not an acceptable logo path, or null. */
    public static String problem(final String path) {
        // Checks run in order, so the first failing one names the problem.
        if ((path == null) || path.isEmpty()) {
            return "no logo given";
        }
        if (path.length() > MAX_LENGTH) {
            return "the name is longer than " + MAX_LENGTH + " characters";
        }
        // matches() needs the whole string: a logos/ or portraits/ root, at least one subfolder,
        // each part starting with a letter or digit, and a png, jpg, jpeg or gif ending in any
        // case.
        if (!PATH.matcher(path).matches()) {
            return "not one of the client's logos or portraits";
        }
        return null;
    }

    public static String imagePath(final String file) {
        return IMAGES + file;
    }

    public static String fromImagePath(final String imagePath) {
        // Example: "data/images/logos/Custom/x.png" gives "logos/Custom/x.png"; a path outside the
        // root or failing problem() gives "".
        if ((imagePath == null) || !imagePath.startsWith(IMAGES)) {
            return "";
        }
        final var file = imagePath.substring(IMAGES.length());
        return (problem(file) == null) ? file : "";
    }
}
