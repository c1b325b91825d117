/*
 * Tests the server's victory adjustments: settings that are off, the lead scaled by the starting
 * BV, and the easing before, at and past slideAfter down to the floor.
 */
package common.campaign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class VictoryRuleTest {

    /**
     * Map::get serves as the config lookup, so absent keys read as null.
     */
    private static final VictoryRule RULE = VictoryRule.fromConfig(Map.of(
            "VictoryLeadRatio", "300", "VictoryLeadDestroyed", "25", "VictorySlideAfter", "20",
            "VictoryRatioStep", "10", "VictoryRatioFloor", "150",
            "VictoryDestroyedStep", "5", "VictoryDestroyedFloor", "30")::get);

    @Test
    void blankMissingAndMinusOneAreOff() {
        // A null lookup, and a lookup where the ratio is -1 and the slide round is blank, both
        // count as off; a ratio step alone does not turn sliding on.
        for (VictoryRule off : new VictoryRule[] { VictoryRule.fromConfig(null),
                VictoryRule.fromConfig(Map.of("VictoryLeadRatio", "-1", "VictorySlideAfter", " ",
                        "VictoryRatioStep", "10")::get) }) {
            assertFalse(off.hasLead());
            assertFalse(off.slides());
            // When off, ratioNeeded returns its first argument even at the largest round.
            assertEquals(200, off.ratioNeeded(200, Integer.MAX_VALUE));
        }
        // A slide round without a ratio step is expected not to slide.
        VictoryRule noStep = VictoryRule.fromConfig(Map.of("VictorySlideAfter", "20")::get);
        assertFalse(noStep.slides());
    }

    @Test
    void theLeadScalesWithTheBiggerStart() {
        assertTrue(RULE.hasLead());
        assertEquals(25, RULE.leadDestroyed);
        // The 300 is scaled by the first start over the second: 3 against 2 gives 300 × 1.5 = 450,
        // and 20000 against 10000 gives 600.
        assertEquals(450, RULE.leadNeeded(3L, 2L));
        assertEquals(600, RULE.leadNeeded(20000L, 10000L));
        // Equal starts, or a first start smaller than the second, keep the plain 300.
        assertEquals(300, RULE.leadNeeded(5000L, 5000L));
        assertEquals(300, RULE.leadNeeded(2L, 3L));
    }

    @Test
    void thresholdsEaseAfterSlideAfterDownToTheFloor() {
        assertTrue(RULE.slides());
        assertEquals(250, RULE.ratioNeeded(250, 1));
        assertEquals(250, RULE.ratioNeeded(250, 20));
        // Each round past 20 takes off one step of 10: round 21 is one step, 240, and round 25 is
        // five steps, 200.
        assertEquals(240, RULE.ratioNeeded(250, 21));
        assertEquals(200, RULE.ratioNeeded(250, 25));
        // Round 40 would be twenty steps down to 50, but the floor of 150 stops it; the largest
        // int round gives the same.
        assertEquals(150, RULE.ratioNeeded(250, 40));
        assertEquals(150, RULE.ratioNeeded(250, Integer.MAX_VALUE));
        // A threshold already under the floor stays as given.
        assertEquals(120, RULE.ratioNeeded(120, Integer.MAX_VALUE));
        assertEquals(60, RULE.destroyedNeeded(60, 20));
        // Destroyed eases by 5 a round: round 22 is two steps below 60, giving 50, down to a floor
        // of 30.
        assertEquals(50, RULE.destroyedNeeded(60, 22));
        assertEquals(30, RULE.destroyedNeeded(60, Integer.MAX_VALUE));
    }
}
