/*
 * Tests the briefing pages through OpBriefing with ops loaded from op files, as the briefing
 * example loads them, and the rules they rest on: the worked example against the rule text, the
 * group order with Clan twins, and the shipped defaults against an op's own values.
 */
package common.campaign.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpBriefingTest {

	/**
	 * Server settings that OpBriefing reads through CONFIG::get; the victory keys match
	 * VictoryRuleTest's but leave out the destroyed step and floor.
	 */
	private static final Map<String, String> CONFIG = Map.of("UseHouseSupply", "true",
			"SupplyJumpRange", "30", "UseBotGarrisons", "true", "MoneyLongName", "Credits",
			"VictoryLeadRatio", "300", "VictoryLeadDestroyed", "25", "VictorySlideAfter", "20",
			"VictoryRatioStep", "10", "VictoryRatioFloor", "150");

	/**
	 * JUnit makes a fresh empty folder for each test, so ops written in one test never reach
	 * another's load.
	 */
	@TempDir
	Path dir;

	/** Writes one op file per "Name|key=value|key=value" and loads the folder. */
	private List<Operation> load(String... ops) throws IOException {
		// Text before the first bar names the file and each later part becomes one line; "Raid|"
		// leaves no later part, since split drops trailing empty strings, and so writes an empty
		// file.
		for (String op : ops) {
			String[] parts = op.split("\\|");
			Files.write(dir.resolve(parts[0] + ".txt"), List.of(parts).subList(1, parts.length));
		}
		// Loads every op file written into the folder, in whatever order loadAll gives.
		return Operation.loadAll(dir);
	}

	private static Operation named(List<Operation> ops, String name) {
		// Throws NoSuchElementException if no op has the name.
		return ops.stream().filter(o -> o.getName().equals(name)).findFirst().get();
	}

	@Test
	void overviewGroupsTheOpsAndNamesTheServerRules() throws IOException {
		List<Operation> ops = load("Conquest|AttackerBaseConquestAmount=10",
				"Conquest (Clan)|AttackerBaseConquestAmount=10|LegalAttackFactions=Clans",
				"Raid|Description=Hit and run.|AttackerWinReconPoints=1",
				"Spar|SolarisTraining=true");
		String html = new OpBriefing(CONFIG::get).overviewHtml(ops);
		// Headings come in group order Conquest, Raids, Training, and a group with no op gets no
		// heading.
		assertTrue(html.indexOf("<h2>Conquest") < html.indexOf("<h2>Raids"));
		assertTrue(html.indexOf("<h2>Raids") < html.indexOf("<h2>Training"));
		assertFalse(html.contains("<h2>Periphery"));
		// The Clan twin is folded into its base op's row as a note instead of getting a row of its
		// own.
		assertTrue(html.contains("Conquest<br><i>+ Clan version</i>"));
		assertFalse(html.contains(">Conquest (Clan)<"));
		// For Raid the description cell is followed by a "None" cell.
		assertTrue(html.contains("Hit and run.</td><td valign='top'>None</td>"));
		// The recon line and the garrison line come from AttackerWinReconPoints and from
		// UseBotGarrisons in CONFIG.
		assertTrue(html.contains("Recon points: a win in Raid gives"));
		assertTrue(html.contains("Garrison bots defend when no player does"));
	}

	@Test
	void opPageWorksOutTheRulesForTheExampleFight() throws IOException {
		List<Operation> ops = load("Conquest|AttackerBaseConquestAmount=10"
				+ "|AttackerConquestBVAdjustment=1000|DefenderBaseConquestAmount=10"
				+ "|DefenderConquestBVAdjustment=1000|OperationRange=60|SupplyReach=45"
				+ "|UseBVRatioPercent=true|BVRatioPercent=200|UseDestroyEnemyBV=true"
				+ "|DestroyEnemyBV=50|NumberOfVictoryConditions=2|BaseAttackerPayCBills=1000"
				+ "|AttackerPayBVforCBill=10|AttackerWinModifierCBillsPercent=20"
				+ "|AttackerLossModifierCBillsPercent=50|AttackerWinReconPoints=2",
				"Conquest (Clan)|AttackerBaseConquestAmount=10|LegalAttackFactions=Clans");
		String html = new OpBriefing(CONFIG::get).html(named(ops, "Conquest"), ops);
		// The Conquest page points Clan players at its twin by name.
		assertTrue(html.contains("Clan players launch Conquest (Clan) instead."));
		// The reach shown comes from the op's SupplyReach of 45, not its OperationRange of 60.
		assertTrue(html.contains("within 45 light years of one of your supplied worlds"));
		assertTrue(html.contains("<td valign='top'>20 control points</td>"));
		assertTrue(html.contains("Attacker <b>2,400</b> win, 1,000 loss<br>Defender <b>0</b>"));
		// BVRatioPercent 200 reads as 2 times, DestroyEnemyBV 50 as 50%, and two victory
		// conditions as "both".
		assertTrue(html.contains("a side wins once its surviving BV is 2 times the enemy's and "
				+ "50% of the enemy's BV is destroyed, both."));
		// The server lead of 300 reads as 3 times with 25% destroyed; scaled for a start of 1.5
		// times it becomes 4.5 times, the same 300 × 1.5 that leadNeeded(3, 2) gives.
		assertTrue(html.contains("surviving BV is 3 times the enemy's wins once 25% of the "
				+ "enemy's BV is destroyed"));
		assertTrue(html.contains("started with 1.5 times the enemy's BV needs 4.5 times)."));
		// The ratio eases toward the floor of 150, shown as 1.5 times; the 50% matches the op's
		// own DestroyEnemyBV, CONFIG setting no destroyed step or floor.
		assertTrue(html.contains("after round 20 these numbers ease each round, down to 1.5 "
				+ "times and 50% destroyed."));
		assertTrue(html.contains("Attacker win: 2 recon points"));
	}

	@Test
	void theExampleKeepsToALossPastAllAndToUncappedTakes() throws IOException {
		List<Operation> ops = load("Harsh|AttackerBaseConquestAmount=10|BaseAttackerPayCBills=1000"
				+ "|AttackerWinModifierCBillsPercent=20|AttackerLossModifierCBillsPercent=150"
				+ "|AttackerBasePPAmount=5|PPCapptureCap=0|BasePPDestroyed=3|PPDestructionCap=0",
				"Grab|AttackerTakesRandomComponents=true|AttackerBasePPAmount=7|PPCapptureCap=0");
		OpBriefing briefing = new OpBriefing(CONFIG::get);
		String harsh = briefing.html(named(ops, "Harsh"), ops);
		// A loss modifier of 150% is expected to show as a loss of 0 and "nothing on a loss"; the
		// win is 1,000 plus 20%, 1,200.
		assertTrue(harsh.contains("nothing on a loss"));
		assertTrue(harsh.contains("Attacker <b>1,200</b> win, 0 loss"));
		// Caps of 0 leave the base amounts as they are: takes 5 and destroys 3.
		assertTrue(harsh.contains("Takes <b>5</b>, destroys 3"));
		// An op that takes random components also shows its base amount, 7, uncapped.
		assertTrue(briefing.html(named(ops, "Grab"), ops).contains("Takes <b>7</b>"));
	}

	@Test
	void orderGoesByGroupThenLadderWithClanTwinsAfterTheirOp() throws IOException {
		// Copied into an ArrayList so that sort has a list it can change.
		List<Operation> ops = new ArrayList<>(load("Invasion|AttackerConquestFullBV=8000",
				"Border|AttackerBaseConquestAmount=20|MaxPlanetOwnership=30",
				"Assault|AttackerBaseConquestAmount=10",
				"Assault (Clan)|AttackerBaseConquestAmount=10",
				"Strike|LegalDefendFactions=Periphery", "Raid|",
				"Match|SolarisTraining=true|SolarisBotGunnery=3|SolarisBotPiloting=4",
				"Spar|SolarisTraining=true|SolarisBotForce=light$medium",
				"Arena|SolarisTraining=true|AttackerBaseConquestAmount=5"));
		// Expected: the conquest ops first with Assault (Clan) right after Assault, then Raid
		// before Strike, which only the Periphery defends, then the three Solaris ops last.
		ops.sort(OpBriefing.ORDER);
		List<String> names = new ArrayList<>();
		ops.forEach(o -> names.add(o.getName()));
		assertEquals(List.of("Border", "Assault", "Assault (Clan)", "Invasion", "Raid", "Strike",
				"Spar", "Arena", "Match"), names);
		// SolarisTraining decides the group even though Arena also sets a conquest amount.
		assertEquals(OpBriefing.TRAINING, OpBriefing.group(named(ops, "Arena")));
		assertTrue(OpBriefing.isClanVersion(named(ops, "Assault (Clan)")));
		// Raid has no "(Clan)" op beside it.
		assertFalse(OpBriefing.hasClanVersion(named(ops, "Raid"), ops));
	}

	@Test
	void anOpsOwnValuesWinOverTheShippedDefaults() throws IOException {
		List<Operation> ops = load("Plain|Description=Take it.",
				"Own|MaxPlanetOwnership=30|PercentageToAttackOnWorld=50|AllowNonConqToUse=false"
				+ "|CountGameForRanking=false|MaxBVPercent=0.25|OperationRange=sixty");
		Operation plain = named(ops, "Plain");
		Operation own = named(ops, "Own");
		// getValue with false returns only what the op file holds; with true it falls back to the
		// shipped default.
		assertNull(plain.getValue("MaxPlanetOwnership", false));
		assertEquals("100", plain.getValue("MaxPlanetOwnership", true));
		assertEquals(100, plain.getIntValue("MaxPlanetOwnership"));
		// The shipped default for this key is -1, while OperationRange and MaxBVPercent default to
		// zero.
		assertEquals(-1, plain.getIntValue("AttackerGarrisonSalvagePercent"));
		// CountGameForRanking defaults to true, while SolarisTraining has no shipped value at all
		// and reads false.
		assertTrue(plain.getBooleanValue("CountGameForRanking"));
		assertEquals(0, plain.getIntValue("OperationRange"));
		assertEquals(0.0, plain.getDoubleValue("MaxBVPercent"));
		assertFalse(plain.getBooleanValue("SolarisTraining"));
		assertNull(plain.getValue("SolarisTraining", true));
		assertEquals(30, own.getIntValue("MaxPlanetOwnership"));
		assertFalse(own.getBooleanValue("CountGameForRanking"));
		assertEquals(0.25, own.getDoubleValue("MaxBVPercent"));
		// The op's "sixty" is not a number, so OperationRange is expected to read 0.
		assertEquals(0, own.getIntValue("OperationRange"));

		// The default ownership of 100 gives the plain line; the op's 30 adds the limit.
		assertEquals("A world.", OpBriefing.target(plain));
		assertEquals("A world your House holds 30% or less of.", OpBriefing.target(own));
		// PercentageToAttackOnWorld of 50 swaps the closing sentence about the target world.
		assertTrue(OpBriefing.range(plain).endsWith("Never on the target world itself."));
		assertTrue(OpBriefing.range(own).endsWith("or on a world you already hold 50%+ of."));
		// AllowNonConqToUse set to false adds the sentence about Houses whose worlds can't be
		// conquered; leaving it unset adds nothing.
		assertEquals("", OpBriefing.nonConquerable(plain));
		assertEquals(" Not by a House whose worlds can't be conquered.",
				OpBriefing.nonConquerable(own));
		// A null config lookup is enough for battle, which goes by the op's own
		// CountGameForRanking.
		OpBriefing briefing = new OpBriefing(null);
		assertFalse(briefing.battle(plain).contains("Doesn't count for rankings."));
		assertTrue(briefing.battle(own).contains("Doesn't count for rankings."));
	}
}
