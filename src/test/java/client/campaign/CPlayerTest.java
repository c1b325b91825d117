/*
 * The line forms the server sends: a player with a unit and its pilot, a vacant seat, spare
 * pilots in their queues and a captive, each read by its own class.
 */
package client.campaign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.campaign.pilot.Pilot;
import common.campaign.pilot.PilotRansom;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CPlayerTest {
    private static String[] fields(String line) {
        return line.split("\\|", -1);
    }

    @Test
    void readsEachLineForm() {
        CPlayer player = new CPlayer(fields("PLAYER|Northwind Guard|12000|4|5"));
        // The abilities field "3:1,25:2,99:1" holds id 3 (Weapon Specialist), id 25 (Infamy) and
        // id 99, which PilotSkill's table lacks. The history field splits entries on "~" and each
        // entry only at its first colon, so "Joined: at Halden" stays whole.
        player.read(fields("UNIT|12|0|Warden|WD-3|Kasumi Reyes|3|4|1450|11|portraits/Veterans/Grey.png"
                + "|3:1,25:2,99:1|Warden WD-3:2,Big Lancer LN-2:1|9|Combat Cross,Wound Badge"
                + "|Northwind Guard:Joined: at Halden~Harbor League:On loan"));
        // The trailing empty field is an empty pilot, which makes the seat vacant; the 1 after the
        // unit id becomes the unit's type.
        player.read(fields("UNIT|27|1|Hauler|HL-2|"));
        // Both QUEUE lines name queue 0/1, and getPilotQueue(0, 1) keeps them in arrival order,
        // Jonas before Ada.
        player.read(fields("QUEUE|0|1|Jonas|4|5|300|1||||0||"));
        player.read(fields("QUEUE|0|1|Ada|5|5|0|0||||0||"));
        // CAPTIVE fields map in order to id, name, captor, price, ticks left, gunnery, piloting,
        // skills and unit, as the last assertion spells out.
        player.read(fields("CAPTIVE|7|Tomas|Red Talon|3000|5|3|4|Dodge Maneuver|Warden WD-1"));
        assertEquals("Northwind Guard", player.getHouse());
        assertEquals(4, player.getMyHouse().getBaseGunner());
        assertEquals(5, player.getMyHouse().getBasePilot());
        assertEquals(12000, player.getMoney());
        CUnit unit = player.getHangar().get(0);
        assertEquals("Warden", unit.getEntity().getChassis());
        assertEquals("WD-3", unit.getEntity().getModel());
        Pilot p = unit.getPilot();
        // The four numbers and the portrait go into one list, so a single failure shows every
        // value at once.
        assertEquals(List.of("3/4/1450/11", "portraits/Veterans/Grey.png"),
                List.of(p.getGunnery() + "/" + p.getPiloting() + "/" + p.getExperience() + "/"
                        + p.getKills(), p.getPortrait()));
        assertEquals(Map.of("Warden WD-3", 2, "Big Lancer LN-2", 1), p.getInfamyLevels());
        assertEquals(1, p.getInfamy(Pilot.infamyKey("Big Lancer", "LN-2")));
        // A unit missing from the infamy map gives level 0.
        assertEquals(0, p.getInfamy("Hauler HL-2"));
        // Infamy (id 25) is left out of the skill string. The short form uses the key, and id 99
        // falls back to its bare number; the long form uses the name "Ability 99".
        assertEquals("WS, 99", p.getSkillString(true));
        assertEquals("Weapon Specialist, Ability 99", p.getSkillString(false));
        assertEquals("Combat Cross, Wound Badge", p.getAwards().describe());
        assertEquals(9, p.getAwards().getBattlesWon());
        // The entry under the player's own house, matched here in lower case, shows bare. An entry
        // under any other house gets "(under <house>)" appended.
        assertEquals(List.of("Joined: at Halden", "On loan (under Harbor League)"),
                p.getHistory().lines("northwind guard"));
        CUnit vacant = player.getHangar().get(1);
        assertTrue(vacant.hasVacantPilot());
        assertNull(vacant.getPilot());
        assertEquals(1, vacant.getType());
        assertEquals(List.of("Jonas", "Ada"), player.getPersonalPilotQueue().getPilotQueue(0, 1)
                .stream().map(Pilot::getName).toList());
        // A queue with no pilots gives an empty list, not null.
        assertTrue(player.getPersonalPilotQueue().getPilotQueue(3, 0).isEmpty());
        PilotRansom.Captive c = player.getCaptives().get(0);
        assertEquals(List.of("7", "Tomas", "Red Talon", "3000", "5", "3", "4", "Dodge Maneuver",
                "Warden WD-1"), List.of("" + c.id, c.name, c.captor, "" + c.price, "" + c.ticksLeft,
                "" + c.gunnery, "" + c.piloting, c.skills, c.unit));
    }
}
