/*
 * Tests of the build description that BuildInfo prints and of its sign-on rules.
 */
package common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class BuildInfoTest {

    /**
     * Swaps System.out for a buffer while main runs and restores it in finally, even if main
     * throws; the capture is trimmed of its line end.
     */
    private static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            BuildInfo.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString().trim();
    }

    /**
     * A build stamp with the three keys that id and version read.
     */
    private static Properties stamp(String commit, String date, String version) {
        Properties p = new Properties();
        p.setProperty("commit", commit);
        p.setProperty("date", date);
        p.setProperty("version", version);
        return p;
    }

    @Test
    void mainDescribesADevBuildWithoutAStamp() {
        // Without a stamp both the version and the build read dev; an argument of "version" or
        // "id" prints only that part.
        assertEquals("version dev, build dev, protocol 6", run());
        assertEquals("dev", run("version"));
        assertEquals("dev", run("id"));
    }

    @Test
    void refusalNamesTheDownloadAddressWhenOneIsSet() {
        // Matching protocols give null, so the client is not refused.
        assertNull(BuildInfo.whyClientRefused(6, 6, "http://example.org"));
        // The address is trimmed before it goes into the message.
        String with = BuildInfo.whyClientRefused(5, 6, " http://example.org ");
        assertTrue(with.contains("it needs protocol 6, yours is 5"));
        assertTrue(with.endsWith("Download the new client: http://example.org and sign on with it."));
        // A blank address drops the address from the last sentence, and protocol 0 is described as
        // older than any numbered one.
        String without = BuildInfo.whyClientRefused(0, 6, "  ");
        assertTrue(without.contains("yours is older than numbered ones"));
        assertTrue(without.endsWith("Download the new client and sign on with it."));
    }

    @Test
    void stampRules() {
        // A blank or empty commit gives dev for both id and version, whatever the other fields
        // hold.
        assertEquals("dev", BuildInfo.id(stamp(" ", "2026", "1.2.3")));
        assertEquals("dev", BuildInfo.version(stamp("", "", "1.2.3")));
        // With a date the id is the date, a dot and the commit; without one it is the commit
        // alone.
        assertEquals("abc", BuildInfo.id(stamp("abc", " ", "")));
        assertEquals("2026.abc", BuildInfo.id(stamp("abc", "2026", "")));
        // A version with build metadata after plus signs is kept, while a pre-release suffix
        // becomes unreleased.
        assertEquals("1.2.3+45+uncommitted", BuildInfo.version(stamp("abc", "", "1.2.3+45+uncommitted")));
        assertEquals("unreleased", BuildInfo.version(stamp("abc", "", "1.2.3-rc")));
        // Only a plain three-part version counts as a release; the no-argument form is expected
        // false here, where no stamp is present.
        assertTrue(BuildInfo.isRelease("1.2.3"));
        assertFalse(BuildInfo.isRelease("1.2.3+45"));
        assertFalse(BuildInfo.isRelease());
    }

    @Test
    void protocolRules() {
        // Null, negative and non-numeric text read as 0, and surrounding spaces are trimmed.
        assertEquals(0, BuildInfo.parseProtocol(null));
        assertEquals(7, BuildInfo.parseProtocol(" 7 "));
        assertEquals(0, BuildInfo.parseProtocol("-3"));
        assertEquals(0, BuildInfo.parseProtocol("abc"));
        // A missing or negative setting falls back to PROTOCOL, but an explicit 0 is kept.
        assertEquals(BuildInfo.PROTOCOL, BuildInfo.minimumClientProtocol(null));
        assertEquals(BuildInfo.PROTOCOL, BuildInfo.minimumClientProtocol("-1"));
        assertEquals(0, BuildInfo.minimumClientProtocol("0"));
        assertEquals(8, BuildInfo.minimumClientProtocol(" 8 "));
    }

    @Test
    void playerRecordAndIdRules() {
        // A blank colour becomes black; others are trimmed.
        assertEquals("black", BuildInfo.signOnColour(" "));
        assertEquals("navy", BuildInfo.signOnColour(" navy "));
        // A six-field record gets an empty field inserted at index 4; an eight-field one grows to
        // nine, a seven-field one comes back as the same array, and null stays null.
        assertArrayEquals(new String[] {"a", "b", "c", "d", "", "e", "f"},
                BuildInfo.withDroppedColour(new String[] {"a", "b", "c", "d", "e", "f"}));
        assertEquals(9, BuildInfo.withDroppedColour(new String[8]).length);
        String[] seven = new String[7];
        assertSame(seven, BuildInfo.withDroppedColour(seven));
        assertNull(BuildInfo.withDroppedColour(null));
        // Up to five dot-separated parts count as a version string.
        assertTrue(BuildInfo.isVersionString("1.2.3.4.5"));
        assertFalse(BuildInfo.isVersionString("1.2.3.4.5.6"));
        assertFalse(BuildInfo.isVersionString(null));
        // safeId trims; an id with a space, over 40 characters, or null becomes "?".
        assertEquals("1.2.3+dev", BuildInfo.safeId(" 1.2.3+dev "));
        assertEquals("?", BuildInfo.safeId("bad id"));
        assertEquals("?", BuildInfo.safeId("x".repeat(41)));
        assertEquals("?", BuildInfo.safeId(null));
    }
}
