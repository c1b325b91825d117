/*
 * The Renown and upgrade rules: the parts of the Renown multiplier and their settings, upgrade
 * prices, the ceilings, and every reason an upgrade is refused.
 */
package common.campaign.pilot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PilotRulesTest {
    /**
     * Every key reads null, so each rule falls back to its defaults.
     */
    private static final Function<String, String> DEFAULTS = k -> null;
    /**
     * Sells the DM, WS and INF upgrades at these prices; other keys read null.
     */
    private static final Function<String, String> SOLD = Map.of("PilotSkillCostDM", "250",
            "PilotSkillCostWS", "350", "PilotSkillCostINF", "500")::get;

    private static Pilot pilot(String form) {
        // The limit of -1 keeps trailing empty fields, so the record keeps its full length.
        return new Pilot(form.split("\\|", -1), 0);
    }

    /** The options as "key cost refusal". */
    private static List<String> options(Pilot p, String infamyKey, int unitType,
                                        Function<String, String> config) {
        // Passes 4 and 5 as the gunnery and piloting the prices are measured from; each option is
        // flattened to one string so one list compare checks key, cost and refusal together.
        return PilotUpgrades.options(p, 4, 5, infamyKey, unitType, config).stream()
                .map(o -> o.key + " " + o.cost + " " + o.refusal).collect(Collectors.toList());
    }

    @Test
    void renownIsTheSkillPartTimesTheInfamyPart() {
        Pilot p = pilot("A|3|6|0|0||1:0,4:2,25:1|Warden WD-3:2|0||");
        // One level better in gunnery; the worse piloting counts nothing.
        assertEquals(1, PilotFlu.levelsAbove(3, 6, 4, 5));
        // A level 0 ability counts 1; Infamy is not an ability level.
        assertEquals(3, PilotFlu.abilityLevels(p));
        // The skill part counts one gunnery level and three ability levels, four levels at 0.05
        // each, 1.20; the Warden's Infamy 2 at 0.10 a level gives the second 1.20, which drops out
        // for a null or other unit.
        assertEquals(1.20 * 1.20, PilotFlu.multiplier(p, 4, 5, "Warden WD-3", DEFAULTS), 1e-9);
        assertEquals(1.20, PilotFlu.multiplier(p, 4, 5, null, DEFAULTS), 1e-9);
        assertEquals(1.20, PilotFlu.multiplier(p, 4, 5, "Lancer LN-2", DEFAULTS), 1e-9);
        // By default each Infamy level adds 1; InfamyFluPerLevel of 3 makes level 2 give 6.
        assertEquals(2, PilotFlu.infamyFlu(2, DEFAULTS));
        // RenownPerSkillLevel of 0.1 turns the same four levels into 1.40.
        Function<String, String> set = Map.of("RenownPerSkillLevel", "0.1",
                "RenownPerInfamyLevel", "lots", "InfamyFluPerLevel", "3")::get;
        // An unreadable rate keeps its default.
        assertEquals(1.40 * 1.20, PilotFlu.multiplier(p, 4, 5, "Warden WD-3", set), 1e-9);
        assertEquals(6, PilotFlu.infamyFlu(2, set));
    }

    @Test
    void eachLevelBetterThanTheBaseCostsMoreAndOnlySoldAbilitiesAreOffered() {
        // At the bases gunnery costs 500 and piloting 400; Infamy with level 2 already on the
        // Warden costs 1,500, three times its price of 500.
        assertEquals(List.of("gunnery 500 null", "piloting 400 null", "DM 250 null", "WS 350 null",
                "INF 1500 null"), options(pilot("A|4|5|5000|0|||Warden WD-3:2|0||"),
                "Warden WD-3", 0, SOLD));
        // One level better than the base doubles the price, to 1,000 and 800; a worse skill, as in
        // the next case, keeps the base price, and without SOLD only the two skills are offered.
        assertEquals(List.of("gunnery 1000 null", "piloting 800 null"),
                options(pilot("A|3|4|5000|0||||0||"), null, 0, DEFAULTS));
        assertEquals(List.of("gunnery 500 null", "piloting 400 null"),
                options(pilot("A|5|7|5000|0||||0||"), null, 0, DEFAULTS));
        // GunneryUpgradeCost replaces the base gunnery price of 500.
        Function<String, String> dear = Map.of("GunneryUpgradeCost", "700")::get;
        assertEquals("gunnery 700 null", options(pilot("A|4|5|5000|0||||0||"), null, 0, dear).get(0));
    }

    @Test
    void refusalsSayWhy() {
        // With 100 XP each option names its own price against that XP, but INF without a unit is
        // refused for that reason alone.
        assertEquals(List.of("gunnery 500 needs 500 XP, has 100", "piloting 400 needs 400 XP, has 100",
                "DM 250 needs 250 XP, has 100", "WS 350 needs 350 XP, has 100",
                "INF 500 Infamy needs a unit"), options(pilot("A|4|5|100|0||||0||"), null, 0, SOLD));
        // Gunnery 2 is at its best and piloting can't drop because 2 plus 4 already reaches the
        // best total of 6; for DM "already has it" is expected even on a vehicle.
        assertEquals(List.of("gunnery 1500 gunnery is at its best",
                "piloting 800 gunnery and piloting are at their best total, 6",
                "DM 250 already has it", "WS 350 null", "INF 500 null"),
                options(pilot("A|2|4|5000|0||1:1||0||"), "Bastion Heavy Tank", 1, SOLD));
        // On a vehicle, unit type 1, DM is refused for the unit type.
        assertEquals("DM 250 a Vehicle can't use it",
                options(pilot("A|4|5|5000|0||||0||"), "X Y", 1, SOLD).get(2));
        // Piloting 3, two better than 5, costs 1,200, three times 400, and is at its best.
        assertEquals("piloting 1200 piloting is at its best",
                options(pilot("A|4|3|5000|0||||0||"), null, 0, DEFAULTS).get(1));
        // Raising the upgrade limits moves the ceilings to gunnery 1, piloting 4 and a total of 5,
        // so gunnery 2 at 1,500 is no longer refused.
        Function<String, String> wider = Map.of("MaxGunneryUpgrades", "3", "MaxPilotingUpgrades", "1",
                "MaxTotalUpgrades", "4")::get;
        assertEquals(1, PilotUpgrades.bestGunnery(4, wider));
        assertEquals(4, PilotUpgrades.bestPiloting(5, wider));
        assertEquals(5, PilotUpgrades.bestTotal(4, 5, wider));
        assertEquals("gunnery 1500 null", options(pilot("A|2|5|5000|0||||0||"), null, 0, wider).get(0));
    }
}
