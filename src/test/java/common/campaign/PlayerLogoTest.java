/*
 * Tests of the logo and portrait path checks and the renamed logos.
 */
package common.campaign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class PlayerLogoTest {

    /**
     * problem returns a reason as text, or null when the path is accepted.
     */
    @Test
    void logoPathsAreRefusedAcceptedAndRenamed() {
        assertEquals("not one of the client's logos or portraits", PlayerLogo.problem("logos/x.png"));
        // A portraits path with a space in the folder, an apostrophe and an upper-case extension
        // is expected to pass.
        assertNull(PlayerLogo.problem("portraits/Team A/ann's.JPG"));
        // current maps the old name of a renamed logo to its new one and returns any other path
        // unchanged.
        assertEquals("logos/Custom/Rats off To Ya.png", PlayerLogo.current("logos/Custom/2000.png"));
        assertEquals("logos/Custom/x.png", PlayerLogo.current("logos/Custom/x.png"));
    }

    @Test
    void pathRules() {
        assertEquals("no logo given", PlayerLogo.problem(null));
        assertEquals("no logo given", PlayerLogo.problem(""));
        // "logos/a/" plus 110 characters plus ".png" makes 122 characters, two past the limit.
        assertEquals("the name is longer than 120 characters",
                PlayerLogo.problem("logos/a/" + "b".repeat(110) + ".png"));
        assertEquals("not one of the client's logos or portraits", PlayerLogo.problem("logos/a/b.bmp"));
        // A parent-folder step is refused even under logos.
        assertEquals("not one of the client's logos or portraits", PlayerLogo.problem("logos/../b.png"));
        // fromImagePath undoes imagePath; paths not in the form imagePath makes give an empty
        // string, even with logos inside them.
        assertEquals("logos/a/b.gif", PlayerLogo.fromImagePath(PlayerLogo.imagePath("logos/a/b.gif")));
        assertEquals("", PlayerLogo.fromImagePath("other/logos/a/b.gif"));
        assertEquals("", PlayerLogo.fromImagePath("data/images/logos/b.gif"));
    }
}
