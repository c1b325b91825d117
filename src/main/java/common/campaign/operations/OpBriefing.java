/*
 * Turns campaign operation definitions into plain HTML briefing pages. overviewHtml lists every op
 * sorted by ORDER, grouped as Conquest, Raids, Periphery or Training, then adds the server-wide
 * rules. html builds one op's page from the section builders (attackers, defenders, target, range,
 * supplyNotes, army, battle, rewards). Each builder reads the op's named fields and returns
 * sentences or table cells, which row, list and rewardRow wrap in markup. Server settings come
 * through the config function via cfg, which treats blank and "-1" as unset. The money and
 * influence words are fixed once in the constructor and shared by every page.
 */
package common.campaign.operations;

import common.campaign.VictoryRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Builds the plain-HTML briefing pages for the campaign operations: every
 * op's rules in readable language, with the rewards worked out for an
 * example fight instead of the raw modifier fields an op is made of.
 *
 * It takes the server config as a lookup because the server's settings
 * (supply, garrisons, control points) shape what an op means.
 * {@code null} leaves every server-wide rule out.
 */
public final class OpBriefing {

	/**
	 * Each pair is an anchor name and its heading. The anchors match the name tags html writes, so
	 * a change to either side must be made in both places.
	 */
	public static final String[][] SECTIONS = {
		{ "top", "Top" }, { "who", "Who and where" }, { "army", "Army" },
		{ "battle", "Battle" }, { "rewards", "Rewards" },
	};

	/** The overview page's link to itself. */
	public static final String OVERVIEW = "All operations";

	/**
	 * These numbers index GROUP_NAMES and GROUP_NOTES, and overviewHtml loops from 0 up to
	 * TRAINING. TRAINING must stay the highest value, and both arrays must keep this order.
	 */
	public static final int CONQUEST = 0, RAIDS = 1, PERIPHERY = 2, TRAINING = 3;

	/**
	 * Indexed by the group constants above, in the same order.
	 */
	static final String[] GROUP_NAMES = { "Conquest", "Raids", "Periphery", "Training" };

	/**
	 * One note per group, in the same order as GROUP_NAMES, shown in brackets after the group's
	 * heading.
	 */
	static final String[] GROUP_NOTES = {
		"takes ground", "no ground changes hands",
		"the Periphery never wins or loses worlds",
		"nothing to win or lose",
	};

	/**
	 * A Clan version is identified only by this exact ending on its name. baseName strips it, and
	 * hasClanVersion appends it to find the twin.
	 */
	static final String CLAN_SUFFIX = " (Clan)";

	/**
	 * May be null. cfg then reports every key as unset, so all server-wide rules drop out of the
	 * pages.
	 */
	private final Function<String, String> config;
	private final String money;
	private final String flu;

	/**
	 * Falls back to fixed words when the names aren't configured. Only the influence word is
	 * lower-cased, because it is always used mid-sentence; cap() restores the capital for the
	 * rewards row label.
	 */
	public OpBriefing(Function<String, String> config) {
		this.config = config;
		String mlong = cfg("MoneyLongName");
		String flong = cfg("FluLongName");
		this.money = mlong == null ? "C-bills" : mlong;
		this.flu = flong == null ? "influence" : flong.toLowerCase(Locale.ROOT);
	}

	/**
	 * The checks run in order of precedence. A training op is Training even if it takes ground,
	 * and an op that takes ground is Conquest even if the Periphery may fight it. tokens
	 * lower-cases the faction lists, so "Periphery" in any case matches.
	 */
	public static int group(Operation op) {
		if (op.getBooleanValue("SolarisTraining")) {
			return TRAINING;
		}
		if (takesGround(op)) {
			return CONQUEST;
		}
		if (tokens(op, "LegalAttackFactions").contains("periphery") ||
				tokens(op, "LegalDefendFactions").contains("periphery")) {
			return PERIPHERY;
		}
		return RAIDS;
	}

	public static String groupName(int group) {
		return GROUP_NAMES[group];
	}

	/**
	 * True when any listed conquest field is positive. A defender-only adjustment field doesn't
	 * count on its own.
	 */
	static boolean takesGround(Operation op) {
		return op.getIntValue("AttackerBaseConquestAmount") > 0
				|| op.getIntValue("DefenderBaseConquestAmount") > 0
				|| op.getIntValue("AttackerConquestBVAdjustment") > 0
				|| op.getIntValue("AttackerConquestFullBV") > 0
				|| op.getIntValue("DefenderConquestFullBV") > 0;
	}

	/**
	 * Where the op sits within its group, used to order it: training ops by
	 * the bot they face, conquest ops by how much ground they take.
	 * 0 for anything else, which falls back to the name.
	 */
	static int ladder(Operation op) {
		// A fixed bot force ranks by its size, starting at 1 for a single unit. A matched bot
		// therefore lands at 100 or more, after every fixed force.
		if (group(op) == TRAINING) {
			List<String> bots = botForce(op);
			if (!bots.isEmpty()) {
				return bots.size(); // a fixed bot force, smallest first
			}
			int[] skills = botSkills(op);
			// a matched bot comes after the fixed forces, weaker pilots first
			return 100 + (skills == null ? 0 : 20 - skills[0] - skills[1]);
		}
		if (group(op) != CONQUEST) {
			return 0;
		}
		// Full-BV conquest ranks last within Conquest.
		if (op.getIntValue("AttackerConquestFullBV") > 0) {
			return Integer.MAX_VALUE;
		}
		// Ops limited to worlds the House holds little of get 0, so they sort before ordinary
		// conquest ops, which get at least 1.
		if (op.getIntValue("MaxPlanetOwnership") < 100) {
			return 0; // only against a world the House holds little of
		}
		// Adding 1 keeps an op with base 0 above the ownership-limited ones. For example, base 5
		// ranks 6.
		return 1 + op.getIntValue("AttackerBaseConquestAmount");
	}

	/**
	 * Goes only by the name's ending; the op's fields aren't consulted.
	 */
	public static boolean isClanVersion(Operation op) {
		return op.getName().endsWith(CLAN_SUFFIX);
	}

	/**
	 * Returns the name unchanged when there is no Clan suffix.
	 */
	static String baseName(Operation op) {
		String name = op.getName();
		return isClanVersion(op) ? name.substring(0, name.length() - CLAN_SUFFIX.length()) : name;
	}

	/**
	 * Compares by group, then ladder, then base name ignoring case, then Clan flag. Because the
	 * base name ignores the suffix, a Clan version sorts right after its twin, and Boolean.compare
	 * puts false (the plain op) first.
	 */
	public static final Comparator<Operation> ORDER = new Comparator<Operation>() {
		@Override
		public int compare(Operation a, Operation b) {
			int order = Integer.compare(group(a), group(b));
			if (order == 0) {
				// Called twice per comparison. Each call rereads the op's fields and calls group
				// again.
				order = Integer.compare(ladder(a), ladder(b));
			}
			if (order == 0) {
				order = baseName(a).compareToIgnoreCase(baseName(b));
			}
			if (order == 0) {
				order = Boolean.compare(isClanVersion(a), isClanVersion(b));
			}
			return order;
		}
	};

	/**
	 * Copies the ops into a new list so that sorting doesn't reorder the caller's collection.
	 */
	public String overviewHtml(Collection<Operation> ops) {
		List<Operation> all = new ArrayList<>(ops);
		all.sort(ORDER);
		StringBuilder sb = new StringBuilder(head());
		sb.append("<a name='top'></a><h1>Operations</h1>");
		sb.append("<p>Every op on this server, by what it's for. Pick one in the list above "
				+ "for its full rules, with the pay worked out for an example fight.</p>");
		// Rows for each group are built before its heading. This lets an empty group be skipped
		// with no heading or table.
		for (int g = 0; g <= TRAINING; g++) {
			StringBuilder rows = new StringBuilder();
			for (Operation op : all) {
				// Clan versions never get their own row. Their twin's row carries a "+ Clan
				// version" line instead.
				if (group(op) == g && !isClanVersion(op)) {
					rows.append("<tr><td valign='top' nowrap>").append(coloredName(op));
					if (hasClanVersion(op, all)) {
						rows.append("<br><i>+ Clan version</i>");
					}
					rows.append("</td><td valign='top'>").append(esc(description(op)))
							.append("</td><td valign='top'>").append(groundShort(op))
							.append("</td></tr>");
				}
			}
			if (rows.length() == 0) {
				continue;
			}
			sb.append("<h2>").append(GROUP_NAMES[g]).append(" <font size='-1'><i>(")
					.append(GROUP_NOTES[g]).append(")</i></font></h2>");
			sb.append("<table border='1' cellpadding='4' cellspacing='0' width='100%'>");
			sb.append("<tr><th align='left'>Op</th><th align='left'>What it's for</th>"
					+ "<th align='left'>Ground per win</th></tr>");
			sb.append(rows).append("</table>");
		}
		sb.append("<p>A <i>Clan version</i> is the same op, launched only by the Clans, with the "
				+ "Clans' own army numbers.</p>");
		// everyOpRules returns "" when the server sets none of its rules, leaving just the closing
		// tags.
		sb.append(everyOpRules(all));
		return sb.append("</body></html>").toString();
	}

	/**
	 * The collection is used only to find Clan twins for the attacker line. The example fight size
	 * comes from exampleBV.
	 */
	public String html(Operation op, Collection<Operation> all) {
		StringBuilder sb = new StringBuilder(head());
		int group = group(op);
		int bv = exampleBV(op);
		sb.append("<a name='top'></a><h1>").append(coloredName(op)).append("</h1>");
		sb.append("<p><i>").append(GROUP_NAMES[group]).append(": ")
				.append(GROUP_NOTES[group]).append("</i></p>");
		String desc = description(op);
		if (desc.length() > 0) {
			sb.append("<p>").append(esc(desc)).append("</p>");
		}
		if (isClanVersion(op)) {
			sb.append("<p>The Clans' version of ").append(esc(baseName(op))).append(": the same op, "
					+ "launched only by the Clans, with the Clans' own army numbers.</p>");
		}

		sb.append("<a name='who'></a><h2>Who and where</h2>");
		sb.append("<table border='0' cellpadding='3' cellspacing='0'>");
		row(sb, "Attacker", attackers(op, all));
		row(sb, "Defender", defenders(op));
		row(sb, "Target", target(op));
		row(sb, "Range", range(op));
		sb.append("</table>");
		// supplyNotes is empty when supply is off, or for training and bot-only ops. The list is
		// skipped then, so no empty list is written.
		List<String> supply = supplyNotes(op);
		if (!supply.isEmpty()) {
			list(sb, supply);
		}

		sb.append("<a name='army'></a><h2>Army</h2>");
		list(sb, army(op));

		sb.append("<a name='battle'></a><h2>Battle</h2>");
		list(sb, battle(op));

		sb.append("<a name='rewards'></a><h2>Rewards</h2>");
		// Training gets prose instead of the reward table.
		if (op.getBooleanValue("SolarisTraining")) {
			// training has nothing to win or lose, so no reward table: only
			// the pay, when the op sets any
			List<String> t = new ArrayList<>();
			String rule = payRule(op, "CBills", "CBill");
			// payRule returns exactly "None." when neither side is paid, so this string comparison
			// detects an op with no pay.
			if ("None.".equals(rule)) {
				t.add("Nothing to win: no ground, " + money + ", " + flu + ", XP or salvage, "
						+ "and it doesn't change anyone's rating or count for production.");
			} else {
				// payExample separates attacker and defender with a break tag. Swapping it for a
				// comma keeps everything on one list line.
				String ex = payExample(op, "CBills", "CBill", bv).replace("<br>", ", ");
				t.add(esc(money) + ": " + rule + " At " + num(bv) + " BV, both sides "
						+ "together: " + ex + ".");
				t.add("Nothing else to win: no ground, " + flu + ", XP or salvage, and it "
						+ "doesn't change anyone's rating or count for production.");
			}
			t.add("Nothing to lose: every unit comes home whole, with nothing to repair or rearm, "
					+ "and no pilot is killed, hurt or captured. House players included.");
			t.add("Free to launch.");
			list(sb, t);
		} else {
			// exampleBV returns only 10000 or 20000, so the Clan remark appears only for Clan-only
			// ops.
			sb.append("<p>Worked out for a fight of <b>").append(num(bv)).append(" BV</b>, ")
					.append("both sides together")
					.append(bv > 10000 ? " (a Clan army brings more BV)" : "").append(".</p>");
			sb.append("<table border='1' cellpadding='4' cellspacing='0' width='100%'>");
			sb.append("<tr><th align='left'></th><th align='left'>How it's worked out</th>"
					+ "<th align='left'>At ").append(num(bv)).append(" BV</th></tr>");
			rewards(sb, op, bv);
			sb.append("</table>");
			sb.append("<p><font size='-1'>").append(esc(money)).append(" and XP go to each "
					+ "player who fought, ").append(flu).append(" to their House, times their "
					+ "army's pilot multiplier. Pay comes before repairs and upkeep.</font></p>");
		}

		return sb.append("</body></html>").toString();
	}

	// who's in the fight

	String attackers(Operation op, Collection<Operation> all) {
		// An empty attacker list means House players may also launch it against a trainee; a list
		// means only trainees.
		if (op.getBooleanValue("SolarisTraining")) {
			return names(op, "LegalAttackFactions").isEmpty()
					? "Trainees, or a House player against a trainee."
					: "Trainees only.";
		}
		// The bot factions are named only when the op lists them. The Clan twin is named only from
		// the plain op's page.
		if (botOnly(op)) {
			return "Only bots" + (names(op, "LegalAttackFactions").isEmpty() ? ""
					: " of " + and(names(op, "LegalAttackFactions"))) + ". No player can launch it: "
					+ "set one of your armies to defense (its menu in your HQ) and an enemy bot "
					+ "attacks it with this op." + (!isClanVersion(op) && hasClanVersion(op, all)
					? " Clan bots attack with " + esc(op.getName() + CLAN_SUFFIX) + "." : "");
		}
		// Builds the faction sentence, then the Clan twin pointer and the non-conquerable note,
		// each as its own sentence.
		String s = factions(op, "LegalAttackFactions", "IllegalAttackFactions");
		if (!isClanVersion(op) && hasClanVersion(op, all)) {
			s += " Clan players launch " + esc(op.getName() + CLAN_SUFFIX) + " instead.";
		}
		return s + nonConquerable(op);
	}

	/**
	 * For training, the defender is the trainee or the Solaris Training Corps bot, and the bot's
	 * skills are written out when set.
	 */
	String defenders(Operation op) {
		if (op.getBooleanValue("SolarisTraining")) {
			// With skills {4, 5} and a one-unit force, the appended text is ", its pilot 4/5";
			// with several units it is ", every pilot 4/5".
			int[] skills = botSkills(op);
			String one = skills == null ? "" : ", "
					+ (botForce(op).size() == 1 ? "its pilot " : "every pilot ")
					+ skills[0] + "/" + skills[1];
			// A fixed force always fights. Otherwise the bot steps in only when no trainee takes
			// the fight.
			if (!botForce(op).isEmpty()) {
				return "Only the Solaris Training Corps bot, at once: "
						+ forceWords(botForce(op)) + one + ".";
			}
			return "Only trainees. When no trainee takes the fight, the Solaris Training Corps "
					+ "bot does" + (skills == null ? "."
					: ", matched to your army" + one + ".");
		}
		if (botOnly(op)) {
			return "The player who set the army to defense, with that army.";
		}
		// The garrison sentence depends on the server setting, not on the op.
		String s = factions(op, "LegalDefendFactions", "IllegalDefendFactions");
		return s + (cfgTrue("UseBotGarrisons")
				? " A garrison bot defends when no player does." : "");
	}

	/**
	 * A legal list wins over an illegal one. When both are empty, any House may take that side.
	 */
	static String factions(Operation op, String legalKey, String illegalKey) {
		List<String> legal = names(op, legalKey);
		List<String> illegal = names(op, illegalKey);
		if (!legal.isEmpty()) {
			return "Only " + and(legal) + ".";
		}
		if (!illegal.isEmpty()) {
			return "Any House but " + and(illegal) + ".";
		}
		return "Any House.";
	}

	// each note is a sentence of its own, appended after the factions one
	static String nonConquerable(Operation op) {
		// Both flags false gives the combined sentence. Otherwise each missing permission gets its
		// own sentence, and both true adds nothing.
		boolean use = op.getBooleanValue("AllowNonConqToUse");
		boolean against = op.getBooleanValue("AllowAgainstNonConq");
		if (!use && !against) {
			return " Not by or against a House whose worlds can't be conquered.";
		}
		if (!use) {
			return " Not by a House whose worlds can't be conquered.";
		}
		if (!against) {
			return " Not against a House whose worlds can't be conquered.";
		}
		return "";
	}

	/**
	 * Training and bot-only ops have fixed answers. Any other op's sentence is built from its
	 * world-type flags, cluster rule and ownership limits.
	 */
	static String target(Operation op) {
		if (op.getBooleanValue("SolarisTraining")) {
			return "Solaris VII only.";
		}
		if (botOnly(op)) {
			return "A world near your House's front, picked by the bot: one you fought on lately, "
					+ "or else a border world.";
		}
		List<String> parts = new ArrayList<>();
		int max = op.getIntValue("MaxPlanetOwnership");
		int min = op.getIntValue("MinPlanetOwnership");
		String what = "A world";
		// The factory and home-world flags are each read as a pair. The first flag that is set
		// wins, and the other flag in that pair is ignored.
		if (op.getBooleanValue("OnlyAgainstFactoryWorlds")) {
			what = "A factory world";
		} else if (op.getBooleanValue("OnlyAgainstNonFactoryWorlds")) {
			what = "A world with no factories";
		}
		if (op.getBooleanValue("OnlyAgainstHomeWorlds")) {
			what += ", a capital only";
		} else if (op.getBooleanValue("OnlyAgainstNonHomeWorlds")) {
			what += ", not a capital";
		} else if (op.getBooleanValue("OnlyAgainstFactoryWorlds")) {
			what += ", capitals included";
		}

		// With MinClusterWorlds of 3, the text reads "a region is 3 or more worlds linked by hops
		// of N light years or less". With 1 or less, it explains that an isolated world forms its
		// own region.
		if (op.getBooleanValue("OnlyAcrossClusters")) {
			// a region is a group of worlds linked by short hops
			int minWorlds = op.getIntValue("MinClusterWorlds");
			what += " in another region of the map, never one in the region "
					+ "you attack from "
					+ "(a region is " + (minWorlds > 1 ? (minWorlds + " or more worlds") : "the worlds")
					+ " linked by hops of " + op.getIntValue("ClusterJumpRange")
					+ " light years or less" + (minWorlds > 1 ? "" : "; a world with none that near "
					+ "is a region of its own") + ")";
		}
		// the maximum ownership rule wins when both are set
		if (max < 100) {
			parts.add(what + " your House holds " + max + "% or less of.");
		} else if (min > 0) {
			parts.add(what + " your House holds " + min + "% or more of."
					+ (op.getBooleanValue("MinPlanetOwnershipIgnoredByDefender")
					? " The defender may hold any share." : ""));
		} else {
			parts.add(what + ".");
		}
		// parts always holds one sentence here, so the join returns it unchanged.
		return String.join(" ", parts);
	}

	/**
	 * Training and bot-only ops skip range entirely. For the rest, OperationRange is measured from
	 * a world the House holds at least PercentageToAttackOffWorld of.
	 */
	static String range(Operation op) {
		if (op.getBooleanValue("SolarisTraining") || botOnly(op)) {
			return "Always in reach.";
		}
		int range = op.getIntValue("OperationRange");
		int off = op.getIntValue("PercentageToAttackOffWorld");
		int on = op.getIntValue("PercentageToAttackOnWorld");
		// A range of 60 reads "Within 60 light years (two jumps)". jumps adds nothing for ranges
		// that aren't 30, 60 or 90.
		String s = "Within " + num(range) + " light years" + jumps(range)
				+ " of a world your House holds " + off + "%+ of";
		// No House can hold more than 100% of a world, so a value above 100 means the op can never
		// be launched from the target world itself.
		if (on <= 100) {
			s += ", or on a world you already hold " + on + "%+ of.";
		} else {
			s += ". Never on the target world itself.";
		}
		return s;
	}

	/**
	 * The jumps a light-year range works out to, at 30 light years a jump.
	 * At 30/60/90 it names them; anywhere else it doesn't try.
	 */
	static String jumps(int years) {
		if (years > 0 && years % 30 == 0 && years <= 90) {
			int j = years / 30;
			// j is 1, 2 or 3 here, given the guard above.
			return " (" + (j == 1 ? "one jump" : j == 2 ? "two jumps" : "three jumps") + ")";
		}
		return "";
	}

	/**
	 * The House supply notes for this op: none when the server doesn't use
	 * House supply, or for training and bot-only ops.
	 */
	List<String> supplyNotes(Operation op) {
		// Empty when the server has no House supply, or for training and bot-only ops; callers
		// then add no list.
		List<String> out = new ArrayList<>();
		if (!cfgTrue("UseHouseSupply") || op.getBooleanValue("SolarisTraining")
				|| botOnly(op)) {
			return out;
		}
		int jump = cfgInt("SupplyJumpRange");
		int siege = cfgInt("SupplySiegeNeighbours");
		// True unless the op is limited to both non-factory and non-home worlds. In other words,
		// true when a factory world or capital can be a target and the siege rule can apply.
		boolean strongholds = !op.getBooleanValue("OnlyAgainstNonFactoryWorlds")
				|| !op.getBooleanValue("OnlyAgainstNonHomeWorlds");
		if (op.getBooleanValue("IgnoreSupplyLines")) {
			out.add("No supply line needed: supply doesn't cross the gap, so the launch price "
					+ "is flat, and a world you hold that's cut off can launch it.");
		} else if (jump > 0) {
			// the op's own supply reach, never shorter than the server's jump range
			int reach = Math.max(jump, op.getIntValue("SupplyReach"));
			int range = op.getIntValue("OperationRange");
			String one = mult("SupplyBreadthOneMultiplier");
			out.add("Supply: you launch from a world that's in your House's supply, and the target "
					+ "has to be within " + reach + " light years of one of your supplied worlds "
					+ "(unless you're fighting on a world you already hold)."
					+ (reach > jump ? " Past " + jump + " light years it's priced as a single "
					+ "supply line" + (one == null ? "" : " (" + one + "x)") + ", a jump deeper." : "")
					+ (range > reach ? " So in practice the reach is " + reach
					+ " light years." : ""));
		}
		// Only when the op can hit a stronghold and the server sets a siege neighbour count. The
		// last clause repeats the reach test above, since a siege needs neighbours within one
		// supply jump.
		if (strongholds && siege > 0) {
			out.add("A factory world or capital you don't hold needs a siege first: "
					+ siege + " of your supplied worlds next to it."
					+ (op.getBooleanValue("OnlyAgainstFactoryWorlds")
					? " Every target of this op is a factory world, so plan on it." : "")
					+ (Math.max(jump, op.getIntValue("SupplyReach")) > jump
					? " So one can't be hit from further than " + jump
					+ " light years." : ""));
		}
		return out;
	}

	// the army

	List<String> army(Operation op) {
		List<String> out = new ArrayList<>();
		// Every training op and every normal op states the attacker minimum. The defender minimum
		// is read only after the fixed-force case returns early.
		int att = op.getIntValue("MinAttackerNonInfantry");

		if (op.getBooleanValue("SolarisTraining") && !botForce(op).isEmpty()) {
			// against a fixed bot force only the unit minimum matters
			out.add("Bring any army of " + att + (att == 1 ? " 'Mech or vehicle"
					: " 'Mechs or vehicles") + " or more, at any BV: the bot's force is "
					+ "the same whatever you bring. No unit may be worth more than the "
					+ "rest of your army together.");
			return out;
		}
		int def = op.getIntValue("MinDefenderNonInfantry");
		int clanDef = op.getIntValue("MinClanDefenderNonInfantry");
		// Equal minimums, such as 4 and 4, read "At least 4 'Mechs or vehicles a side". Otherwise
		// attacker and defender are named separately.
		String units = att == def ? ("At least " + att + " 'Mechs or vehicles a side")
				: ("At least " + att + " 'Mechs or vehicles for the attacker, "
				+ def + " for the defender");
		// A Clan defender's minimum is shown only when set and different from the normal
		// defender's.
		if (clanDef > 0 && clanDef != def) {
			units += " (a Clan defender " + clanDef + ")";
		}
		out.add(units + ". No upper limit.");

		int minBV = op.getIntValue("MinAttackerBV");
		if (minBV > 0) {
			out.add("The attacker brings at least " + num(minBV) + " BV.");
		}

		// MaxBVPercent is a fraction, so 0.2 reads as 20%. MaxBVDifference then appears as the
		// minimum slack. When no percentage is set, the difference is the whole rule.
		double pct = op.getDoubleValue("MaxBVPercent");
		int diff = op.getIntValue("MaxBVDifference");
		if (pct > 0) {
			out.add("The two armies within " + Math.round(pct * 100) + "% of each other's BV "
					+ "(at least " + num(diff) + " BV of slack).");
		} else if (diff > 0) {
			out.add("The two armies within " + num(diff) + " BV of each other.");
		}

		// assault units required per BV of the army
		int attackerPerBV = op.getIntValue("AttackerAssaultUnitsPerBV");
		// The defender clause is added only when the attacker has a requirement. It merges into
		// "the defender's too" when both numbers match.
		int defenderPerBV = op.getIntValue("DefenderAssaultUnitsPerBV");
		int clanDefenderPerBV = op.getIntValue("ClanDefenderAssaultUnitsPerBV");
		if (attackerPerBV > 0) {
			String s = "1 assault 'Mech or vehicle (80 tons or more; battle armor "
					+ "doesn't count) for every " + num(attackerPerBV) + " BV of the attacker's army, "
					+ "rounded up";
			if (defenderPerBV > 0) {
				s += (defenderPerBV == attackerPerBV ? ", the defender's too"
						: "; the defender 1 per " + num(defenderPerBV));
				if (clanDefenderPerBV > 0 && clanDefenderPerBV != defenderPerBV) {
					s += " (a Clan defender 1 per " + num(clanDefenderPerBV) + ")";
				}
			}
			out.add(s + ".");
		}

		int walk = op.getIntValue("MinAttackerWalk");
		int jump = op.getIntValue("MinAttackerJump");
		// Walk and jump together are an either-or: a unit meets the rule by walking or by jumping.
		if (walk > 0 && jump > 0) {
			out.add("Raiders are fast: every attacking unit walks (or cruises) " + walk
					+ "+ or jumps " + jump + "+.");
		} else if (walk > 0) {
			out.add("Every attacking unit walks (or cruises) " + walk + "+.");
		} else if (jump > 0) {
			out.add("Every attacking unit jumps " + jump + "+.");
		}
		// Any of the three infantry flags is enough to allow attacking infantry.
		boolean attackerInfantry = op.getBooleanValue("AttackerAllowedInf")
				|| op.getBooleanValue("AttackerPoweredInfAllowed")
				|| op.getBooleanValue("AttackerStandardInfAllowed");
		if (!attackerInfantry) {
			out.add("The attacker brings no infantry or battle armor.");
		}

		// infantry allowances are per BV of the army
		int ba = cfgInt("BVPerBattleArmor");
		int cba = cfgInt("ClanBVPerBattleArmor");
		int inf = cfgInt("BVPerInfantry");
		// The whole allowance sentence hangs on the battle armor setting. The conventional
		// infantry clause is appended only inside it.
		if (ba > 0) {
			// with no attacking infantry the limit only concerns the defender
			String s = (attackerInfantry ? "At most" : "The defender: at most")
					+ " 1 battle armor per " + num(ba) + " BV of the army";
			if (cba > 0 && cba != ba) {
				s += " (a Clan army 1 per " + num(cba) + ")";
			}
			if (inf > 0) {
				s += ", and 1 conventional infantry per " + num(inf);
			}
			out.add(s + ". Infantry doesn't count toward the unit minimum.");
		}
		return out;
	}

	// the battle

	List<String> battle(Operation op) {
		List<String> out = new ArrayList<>();

		// random deployment: the centre and edge weights against the sum of
		// all the weights give the odds of each special setup
		if (op.getBooleanValue("RandomDeployment")) {
			String[] directions = { "DeployNorthwest", "DeployNorth", "DeployNortheast",
				"DeployEast", "DeploySoutheast", "DeploySouth", "DeploySouthwest", "DeployWest" };
			// negative weights count as 0
			int directional = 0;
			// Sums the eight compass weights. Together with centre and edge they give the
			// denominator for each special setup's odds.
			for (String direction : directions) {
				directional += Math.max(0, op.getIntValue(direction));
			}
			int centre = Math.max(0, op.getIntValue("DeployCenter"));
			int edges = Math.max(0, op.getIntValue("DeployEdge"));
			int total = directional + centre + edges;
			String lucky = "";
			// For example, centre 1, edge 1 and each direction 1 makes a total of 10, and each
			// special setup reads "A 1 in 10 chance". Both checks also keep chance from dividing
			// by zero.
			if (total > 0 && centre > 0) {
				lucky += chance(centre, total) + " the attacker lands in the middle of the "
					+ "map with the defender on the edges. ";
			}
			if (total > 0 && edges > 0) {
				lucky += chance(edges, total) + " the defender is caught in the middle with "
					+ "the attacker coming in from the edges. ";
			}
			// The closing sentence says "Otherwise" only when a special setup was described before
			// it.
			out.add(lucky + (lucky.isEmpty() ? "Each side starts on an opposite edge or "
				+ "corner, picked at random." : "Otherwise each side starts on an opposite "
				+ "edge or corner, picked at random."));
		}

		int mapX = op.getIntValue("MapSizeX");
		int mapY = op.getIntValue("MapSizeY");
		// The size is mentioned only when both dimensions are positive.
		if (mapX > 0 && mapY > 0) {
			out.add("The map is at least " + mapX + " by " + mapY + " hexes.");
		}
		if (op.getBooleanValue("RealBlindDrop")) {
			out.add("Blind drop: neither side sees the other's units before the game.");
		}

		if (op.getBooleanValue("DefenderReceivesMines")) {
			// When the per-BV rate isn't set, the minefield count is left unstated.
			int per = op.getIntValue("DefenderBVPerConventional");
			out.add("The defender gets minefields" + (per > 0
					? ", 1 per " + num(per) + " BV of the fight" : "")
					+ " (a player defender; a garrison bot gets none).");
		}
		if (op.getBooleanValue("ForbidCounterAttacks")) {
			out.add("No counterattack.");
		}

		String win = "";
		// Both conditions must hold together only when both are enabled and the op counts at least
		// two victory conditions. Otherwise either enabled condition alone wins, and they are
		// joined with "or".
		boolean bothNeeded = op.getBooleanValue("UseBVRatioPercent")
				&& op.getBooleanValue("UseDestroyEnemyBV")
				&& op.getIntValue("NumberOfVictoryConditions") >= 2;
		if (bothNeeded) {
			win = "a side wins once its surviving BV is "
					+ ratio(op.getIntValue("BVRatioPercent")) + " the enemy's and "
					+ op.getIntValue("DestroyEnemyBV") + "% of the enemy's BV is destroyed, both";
		} else {
			if (op.getBooleanValue("UseBVRatioPercent")) {
				win = "a side whose surviving BV is "
						+ ratio(op.getIntValue("BVRatioPercent")) + " the enemy's wins";
			}
			if (op.getBooleanValue("UseDestroyEnemyBV")) {
				win += (win.isEmpty() ? "a side wins" : ", or a side wins") + " once "
						+ op.getIntValue("DestroyEnemyBV") + "% of the enemy's BV is destroyed";
			}
		}
		if (!win.isEmpty()) {
			out.add("Victory: at the end of a turn, " + win + ".");
		}

		// the server-wide victory adjustments: an early win on a big lead,
		// and thresholds that ease in a long fight
		VictoryRule standing = VictoryRule.fromConfig(config);
		// The early-win rule is described only for ops that need both conditions together.
		if (bothNeeded && standing.hasLead()) {
			out.add("A big lead wins sooner: a side whose surviving BV is "
					+ ratio(standing.leadRatio) + " the enemy's wins once "
					+ standing.leadDestroyed + "% of the enemy's BV is destroyed. The lead "
					+ "counts from the start: a side that started with more BV needs that much "
					+ "more (one that started with 1.5 times the enemy's BV needs "
					+ ratio(standing.leadNeeded(3L, 2L)) + ").");
		}
		// The easing applies only when the op has a victory condition at all.
		if (!win.isEmpty() && standing.slides()) {
			List<String> floors = new ArrayList<>();
			// Passing the largest possible round asks VictoryRule for the value the threshold
			// eases down to, which the sentence presents as the floor.
			if (op.getBooleanValue("UseBVRatioPercent")) {
				floors.add(ratio(standing.ratioNeeded(op.getIntValue("BVRatioPercent"),
						Integer.MAX_VALUE)));
			}
			if (op.getBooleanValue("UseDestroyEnemyBV")) {
				floors.add(standing.destroyedNeeded(op.getIntValue("DestroyEnemyBV"),
						Integer.MAX_VALUE) + "% destroyed");
			}
			out.add("A long fight: after round " + standing.slideAfter
					+ " these numbers ease each round, down to " + String.join(" and ", floors)
					+ ".");
		}
		if (!op.getBooleanValue("CountGameForRanking")) {
			out.add("Doesn't count for rankings.");
		}
		return out;
	}

	// rewards

	void rewards(StringBuilder sb, Operation op, int bv) {
		if (takesGround(op)) {
			String[] g = ground(op, bv);
			rewardRow(sb, "Ground", g[0], g[1]);
		} else {
			rewardRow(sb, "Ground", "None: no world changes hands.", "");
		}
		// the rule in one column, the worked figures in the next
		rewardRow(sb, esc(money), payRule(op, "CBills", "CBill"),
				payExample(op, "CBills", "CBill", bv));
		String[] f = influence(op, bv);
		rewardRow(sb, cap(flu), f[0], f[1]);
		rewardRow(sb, "Player XP", payRule(op, "Experience", "Experience"),
				payExample(op, "Experience", "Experience", bv));

		// pilot XP is three fields, onto one line
		int unit = op.getIntValue("BaseUnitXP");
		int winXP = op.getIntValue("WinnerBonusUnitXP");
		int kill = op.getIntValue("KillBonusUnitXP");
		rewardRow(sb, "Pilot XP", unit + " for each unit that fought, "
				+ "+" + winXP + " on a win, +" + kill + " per kill.", "");

		rewardRow(sb, "Salvage", salvage(op), "");

		// factories and randomComponents return null when the op does nothing of that kind, so
		// their rows are skipped.
		String[] pp = factories(op, bv);
		if (pp != null) {
			rewardRow(sb, "Factories", pp[0], pp[1]);
		}

		String[] stock = randomComponents(op, bv);
		if (stock != null) {
			rewardRow(sb, "Components", stock[0], stock[1]);
		}

		// The recon row's rule carries RECON_SPEND, so each op page explains how the points are
		// spent.
		int recon = op.getIntValue("AttackerWinReconPoints");
		if (recon > 0) {
			String points = recon == 1 ? "1 recon point" : recon + " recon points";
			rewardRow(sb, "Recon", "An attacker's win gives the attacker's House " + points
					+ " on the world; a defender's win gives nothing. " + RECON_SPEND, "Attacker win: " + points);
		}
	}

	/**
	 * Returns {rule, example}. Full-BV conquest scales with the attacker's share of the example
	 * fight; every other conquest adds control points per BV of the whole fight.
	 */
	String[] ground(Operation op, int bv) {
		int full = op.getIntValue("AttackerConquestFullBV");
		String rule;
		String ex;
		if (full > 0) {
			int att = bv / 2; // the attacker's half of the example fight
			rule = "A share of the world: the attacking army's BV over " + num(full)
					+ ", all of it at " + num(full) + " BV or more (never more than "
					+ "the loser holds there).";
			// At 10000 BV the attacker has 5000. With a full value of 8000, Math.round(62.5) gives
			// 63%, and the result is capped at 100%.
			ex = "Attacker at " + num(att) + " BV: "
					+ Math.min(100L, Math.round(100.0 * att / full)) + "% of the world";
			// When the op's minimum attacker BV exceeds the example's half, the percentage would
			// be meaningless, so the requirement is shown instead.
			if (op.getIntValue("MinAttackerBV") > att) {
				ex = "Needs an attacker of " + num(op.getIntValue("MinAttackerBV")) + "+ BV";
			}
		} else {
			int base = op.getIntValue("AttackerBaseConquestAmount");
			int per = op.getIntValue("AttackerConquestBVAdjustment");
			rule = num(base) + " control points" + (per > 0
					? " + 1 per " + num(per) + " BV of the fight" : ", whatever the BV") + ".";
			// For example, base 2 with 1 per 1000 BV at 10000 BV gives 2 + 10 = 12 control points.
			int taken = base + (per > 0 ? bv / per : 0);
			ex = num(taken) + " control points";
		}
		// All three defender fields must match the attacker's for the short "takes back the same"
		// wording. Otherwise the defender's base and adjustment are spelled out.
		boolean same = op.getIntValue("DefenderBaseConquestAmount") == op.getIntValue("AttackerBaseConquestAmount")
				&& op.getIntValue("DefenderConquestBVAdjustment") == op.getIntValue("AttackerConquestBVAdjustment")
				&& op.getIntValue("DefenderConquestFullBV") == full;
		rule += same ? " A defender's win takes back the same."
				: " A defender's win: "
						+ num(op.getIntValue("DefenderBaseConquestAmount")) + " control points"
						+ (op.getIntValue("DefenderConquestBVAdjustment") > 0
						? " + 1 per " + num(op.getIntValue("DefenderConquestBVAdjustment")) + " BV" : "") + ".";
		return new String[] { rule, ex };
	}

	/**
	 * The kind strings are glued into field names. For example, "CBills" and "CBill" read
	 * BaseAttackerPayCBills and AttackerPayBVforCBill.
	 */
	static String payRule(Operation op, String kind, String perKind) {
		String a = sidePay(op, "Attacker", kind, perKind);
		String d = sidePay(op, "Defender", kind, perKind);
		// one line when both sides are paid alike
		if (a.equals(d)) {
			// With neither side paid, the result is exactly "None.", which html relies on for
			// training ops.
			return a.isEmpty() ? "None." : a + ", either side.";
		}
		return "Attacker: " + (a.isEmpty() ? "none" : a) + ". Defender: "
				+ (d.isEmpty() ? "none" : d) + ".";
	}

	/** One side's pay of a kind, as the op's fields write it. */
	static String sidePay(Operation op, String side, String kind, String perKind) {
		// Reads the same six fields that sideAmounts computes with, so the written rule and the
		// worked figures stay in step.
		int base = op.getIntValue("Base" + side + "Pay" + kind);
		double per = op.getDoubleValue(side + "PayBVfor" + perKind);
		int winFlat = op.getIntValue(side + "WinModifier" + kind + "Flat");
		double winPct = op.getDoubleValue(side + "WinModifier" + kind + "Percent");
		int lossFlat = op.getIntValue(side + "LossModifier" + kind + "Flat");
		double lossPct = op.getDoubleValue(side + "LossModifier" + kind + "Percent");
		// An empty result means unpaid. A side with only percentage or loss modifiers also reads
		// as unpaid here.
		if (base == 0 && per <= 0 && winFlat == 0) {
			return "";
		}
		StringBuilder s = new StringBuilder(num(base));
		if (per > 0) {
			s.append(" + 1 per ").append(num((int) per)).append(" BV of the fight");
		}
		if (winFlat != 0) {
			s.append(", winners +").append(num(winFlat));
		}
		if (winPct != 0) {
			s.append(", winners +").append(trim(winPct)).append("%");
		}
		if (lossFlat != 0) {
			s.append(", losers -").append(num(lossFlat));
		}
		// A loss percentage of 100 or more reads as nothing paid. With no loss percentage but some
		// win modifier, the text states that the loser keeps the full base.
		if (lossPct >= 100) {
			s.append(", nothing on a loss");
		} else if (lossPct > 0) {
			s.append(", losers -").append(trim(lossPct)).append("%");
		} else if (winPct != 0 || winFlat != 0) {
			s.append(", the loser the full base");
		}
		return s.toString();
	}

	/** Both of one side's results for a fight this size: {win, loss}. */
	static int[] sideAmounts(Operation op, String side, String kind, String perKind, int bv) {
		// Base 1000 plus 1 per 10 BV at 10000 BV earns 2000. With +500 flat and +20% on a win, the
		// win pays (2000 + 500) × 1.2 = 3000. A 50% loss cut pays 1000.
		int earned = op.getIntValue("Base" + side + "Pay" + kind);
		double per = op.getDoubleValue(side + "PayBVfor" + perKind);
		if (per > 0) {
			earned += (int) Math.floor(bv / per);
		}
		// flat modifier first, then the percentage; never below zero
		int win = earned + op.getIntValue(side + "WinModifier" + kind + "Flat");
		double winMod = 1 + op.getDoubleValue(side + "WinModifier" + kind + "Percent") / 100.0;
		// A percentage of -100 or lower would make the multiplier zero or negative, so the scaling
		// is skipped and the flat result stands.
		if (winMod > 0) {
			win = (int) (win * winMod);
		}
		int loss = earned - op.getIntValue(side + "LossModifier" + kind + "Flat");
		double lossMod = 1 - op.getDoubleValue(side + "LossModifier" + kind + "Percent") / 100.0;
		if (lossMod >= 0) {
			loss = (int) (loss * lossMod);
		} else {
			loss = 0;
		}
		// The cast already truncated each amount toward zero. Negative results are clamped to zero
		// here.
		return new int[] { Math.max(0, win), Math.max(0, loss) };
	}

	/** What one fight pays out, written the way the rule brackets it. */
	static String payExample(Operation op, String kind, String perKind, int bv) {
		// Computes attacker and defender separately, then decides whether one line covers both.
		int[] a = sideAmounts(op, "Attacker", kind, perKind, bv);
		int[] d = sideAmounts(op, "Defender", kind, perKind, bv);
		// one line when both sides get the same for the same result
		if (a[0] == d[0] && a[1] == d[1]) {
			// An empty string leaves the table cell blank, which rewardRow fills with a
			// non-breaking space.
			return a[0] == 0 && a[1] == 0 ? "" : winLoss(a);
		}
		return "Attacker " + winLoss(a) + "<br>Defender " + winLoss(d);
	}

	/**
	 * Equal win and loss amounts show one bold figure. Otherwise the win is bold and followed by
	 * the loss.
	 */
	static String winLoss(int[] wl) {
		return wl[0] == wl[1] ? "<b>" + num(wl[0]) + "</b>"
				: "<b>" + num(wl[0]) + "</b> win, " + num(wl[1]) + " loss";
	}

	/** The influence row: stealing, a share of the launch cost back, or plain pay. */
	String[] influence(Operation op, int bv) {
		StringBuilder rule = new StringBuilder();
		StringBuilder ex = new StringBuilder();
		String pay = payRule(op, "Influence", "Influence");

		int stealPer = op.getIntValue("AttackerStealsInfluencePerBV");
		// A positive steal rate replaces the attacker's battle influence entirely. Only the
		// defender's pay, if any, is still listed.
		if (stealPer > 0) {
			int cap = op.getIntValue("AttackerStealsInfluencePercent");
			int garrison = cfgInt("GarrisonLoserStealPercent");
			rule.append("An attacker's win takes 1 per ").append(num(stealPer))
					.append(" BV of the fight from the losing House's pool");
			if (cap > 0) {
				rule.append(", never more than ").append(cap).append("% of it");
			}
			// 100% would just repeat the full take, so that value is left out.
			if (garrison > 0 && garrison != 100) {
				rule.append(" (").append(garrison).append("% of that from a garrison's House)");
			}
			rule.append(". The attacker earns no battle ").append(flu)
					.append(": what it takes is the prize, times the attacker's")
					.append(" pilots' Renown, plus their Infamy, for their House")
					.append(" (the loser loses only the take). ");
			// with House supply, the losing House needs a minimum pool
			int minPool = op.getIntValue("MinDefenderHouseInfluence");
			if (minPool > 0 && cfgTrue("UseHouseSupply")) {
				rule.append("Launched only against a House holding ").append(num(minPool))
						.append(" or more");
				int floor = op.getIntValue("AttackerStealsInfluenceFloor");
				if (floor > 0) {
					rule.append("; if its pool has fallen below ").append(num(minPool))
							.append(" by the end, an attacker's win takes")
							.append(" all that's left and pays at least ").append(num(floor))
							.append(", the rest new ").append(flu);
				}
				rule.append(". ");
			}
			// At 10000 BV with 1 per 100 BV, the attacker steals 100. Integer division drops any
			// remainder.
			ex.append("Steals <b>").append(num(bv / stealPer)).append("</b>");
			String d = sidePay(op, "Defender", "Influence", "Influence");
			if (!d.isEmpty()) {
				rule.append("Defender: ").append(d).append(". ");
				int[] dd = sideAmounts(op, "Defender", "Influence", "Influence", bv);
				ex.append("<br>Defender ").append(winLoss(dd));
			}
		} else if (supplyBack(op) >= 0) {
			// the attacker gets a share of the launch cost back on a win only
			int pct = supplyBack(op);
			int cost = op.getIntValue("AttackerCostInfluence");
			rule.append("Attacker: ").append(pct).append("% of what the launch "
					+ "cost back on a win,")
					.append(" times the attacker's")
					.append(" pilots' Renown, plus their Infamy, nothing on a loss. ");
			// A launch cost of 200 with 50% back gives 100 on a win and 0 on a loss. The product
			// is taken in long so a large cost can't overflow before the division.
			ex.append("Attacker ").append(winLoss(new int[] { (int) ((long) cost * pct / 100), 0 }));
			String d = sidePay(op, "Defender", "Influence", "Influence");
			if (!d.isEmpty()) {
				rule.append("Defender: ").append(d).append(". ");
				ex.append("<br>Defender ").append(winLoss(sideAmounts(op, "Defender", "Influence", "Influence", bv)));
			}
		} else {
			rule.append(pay).append(" ");
			ex.append(payExample(op, "Influence", "Influence", bv));
		}

		int cost = op.getIntValue("AttackerCostInfluence");
		// A bot-only op costs the defending player's House nothing, so no launch price is shown
		// for it.
		if (botOnly(op)) {
			rule.append("A loss costs your House nothing.");
		} else if (cost > 0) {
			rule.append("Launching costs your House ").append(num(cost));
			if (op.getBooleanValue("IgnoreSupplyLines")) {
				rule.append(", flat.");
			} else if (cfgTrue("UseHouseSupply")) {
				rule.append(", times the front (see the rules on the first "
						+ "page). Joining an attack already launched is free.");
			} else {
				rule.append(".");
			}
			// The break tag is added only when an example already precedes it.
			ex.append(ex.length() > 0 ? "<br>" : "").append("Launch ").append(num(cost));
		} else {
			rule.append("Free to launch.");
		}
		if (cfgTrue("UseBotGarrisons")) {
			rule.append(" Garrison bots earn no battle ").append(flu).append(".");
		}
		// trim drops the trailing space left after the last rule sentence.
		return new String[] { rule.toString().trim(), ex.toString() };
	}

	/**
	 * Lists the base chances, the own-wreck and pushed-unit rules, and then how a garrison bot's
	 * wrecks differ.
	 */
	String salvage(Operation op) {
		// the usual salvage chances, then how a garrison bot's wrecks differ
		int a = op.getIntValue("BaseAttackerSalvagePercent");
		int d = op.getIntValue("BaseDefenderSalvagePercent");
		StringBuilder s = new StringBuilder();
		if (a == 0 && d == 0) {
			s.append("None.");
		} else {
			s.append("The winner's chance at each enemy wreck: ")
					.append(a).append("% when the attacker wins, ")
					.append(d).append("% when the defender does.");
		}
		if (op.getBooleanValue("WinnerAlwaysSalvagesOwnUnits")) {
			s.append(" A winner always recovers their own wrecks.");
		}
		int pushed = op.getIntValue("PushedUnitSalvageChance");
		if (pushed > 0) {
			s.append(" A unit pushed off the map: ").append(pushed).append("%.");
		}
		// The garrison note is written only when the server sets a garrison percentage and the op
		// gives any salvage at all.
		if (cfg("GarrisonSalvagePercent") != null && (a > 0 || d > 0)) {
			int percent = cfgInt("GarrisonSalvagePercent");
			int bonus = cfgInt("GarrisonSalvageBonus");
			int minimum = cfgInt("GarrisonSalvageMinimum");
			String flat = cfg("GarrisonSalvageAttackerPercent");
			// a set attacker chance (the op's, else the server's); -1 when neither is set
			int set = attackerGarrisonSalvagePercent(op.getIntValue("AttackerGarrisonSalvagePercent"),
					flat == null ? -1 : cfgInt("GarrisonSalvageAttackerPercent"));
			// With a set chance, the attacker gets it capped at 100, or 0 when the op gives the
			// attacker no salvage. Without one, the attacker's chance is scaled like the
			// defender's.
			int chanceA = set < 0 ? garrisonSalvageChance(a, percent, bonus, minimum)
					: (a <= 0 ? 0 : Math.min(100, set));
			int chanceD = garrisonSalvageChance(d, percent, bonus, minimum);
			StringBuilder rule = new StringBuilder();
			if (bonus > 0) {
				rule.append(" plus ").append(bonus);
			}
			if (minimum > 0) {
				rule.append(", at least ").append(minimum).append("%");
			}
			// With a set attacker chance, the defender's scaled chance and its formula appear only
			// when they differ from the usual chance.
			if (set >= 0) {
				s.append(" A garrison bot's wreck: ").append(chanceA).append("% when the attacker wins");
				if (chanceD != d) {
					s.append(", ").append(chanceD).append("% when the defender does (")
							.append(percent).append("% of the usual chance")
							.append(rule).append(")");
				}
				s.append(".");
			} else if (chanceA != a || chanceD != d) {
				s.append(" A garrison bot's wreck: ").append(percent).append("% of that")
						.append(rule).append(" (").append(chanceA).append("% and ")
						.append(chanceD).append("%).");
			}
		}
		return s.toString();
	}

	/**
	 * The chance at a garrison bot's wreck: the usual chance scaled by the
	 * garrison percentage, plus the bonus points, raised to the minimum, and
	 * never above the usual chance or below zero.
	 */
	public static int garrisonSalvageChance(int usualPercent, int garrisonSalvagePercent,
			int bonusPoints, int minimumPercent) {
		// With a usual 40%, garrison 50%, bonus 5 and minimum 10: 40 × 50 / 100 = 20, plus 5 is
		// 25, which is above 10, and 25 is then capped at the usual 40. Integer division
		// truncates.
		int chance = usualPercent * Math.max(0, garrisonSalvagePercent) / 100 + bonusPoints;
		chance = Math.max(chance, minimumPercent);
		return Math.max(0, Math.min(usualPercent, chance));
	}

	/**
	 * The attacker's set chance at a garrison bot's wreck: the op's own when
	 * it has one (0 or more), otherwise the server's.
	 */
	public static int attackerGarrisonSalvagePercent(int opPercent, int serverPercent) {
		// A negative op value means the op sets none, so the server value, possibly -1 for none,
		// is returned.
		return opPercent >= 0 ? opPercent : serverPercent;
	}

	/**
	 * Components an attacker's win takes out of the losing House's stock,
	 * for ops that take random components.
	 */
	static String[] randomComponents(Operation op, int bv) {
		// Returns null unless the op takes random components, has a positive base and allows at
		// least one unit kind.
		double base = op.getDoubleValue("AttackerBasePPAmount");
		double adj = op.getDoubleValue("AttackerPPBVAdjustment");
		if (!op.getBooleanValue("AttackerTakesRandomComponents") || base <= 0) {
			return null;
		}
		List<String> kinds = new ArrayList<>();
		String[][] ranges = {
				{ "ForceProduceAndCaptureMeks", "'Mech" },
				{ "ForceProduceAndCaptureVees", "vehicle" },
				{ "ForceProduceAndCaptureInfs", "infantry" },
				{ "ForceProduceAndCaptureBAs", "battle armor" },
				{ "ForceProduceAndCaptureProtos", "ProtoMek" },
				{ "ForceProduceAndCaptureAeros", "aerospace" },
		};
		for (String[] range : ranges) {
			if (op.getBooleanValue(range[0])) {
				kinds.add(range[1]);
			}
		}
		if (kinds.isEmpty()) {
			return null;
		}
		// all kinds allowed needs no list
		String which = kinds.size() == ranges.length ? "" : " " + andList(kinds);
		// With a BV adjustment, the take scales with the fight. For example, base 1 per 100 BV at
		// 10000 BV takes 100 before the cap.
		double take = adj > 0 ? base * bv / adj : base;
		int capture = capped(op, "PPCapptureCap", take);
		String cap = atMost(op, "PPCapptureCap");
		String rule = "An attacker's win takes "
				+ (adj > 0 ? trim(base / adj) + " components per BV of the fight"
						: num((int) base) + " components")
				+ cap + (cap.isEmpty() ? "" : ",")
				+ " out of the losing House's own" + which
				+ " stock (a weight class and type at random, on any world) "
				+ "for the attacker's House. A defender's win takes none.";
		return new String[] { rule, "Takes <b>" + num(capture) + "</b>" };
	}

	/**
	 * The same joining as and: ["a", "b", "c"] becomes "a, b and c".
	 */
	static String andList(List<String> items) {
		if (items.size() <= 1) {
			return items.isEmpty() ? "" : items.get(0);
		}
		return String.join(", ", items.subList(0, items.size() - 1))
				+ " and " + items.get(items.size() - 1);
	}

	/**
	 * What an attacker's win does to the world's factories: components
	 * taken, production destroyed and factories stopped. Capture is left out
	 * when the op takes random components instead.
	 */
	static String[] factories(Operation op, int bv) {
		// Capture is zeroed when the op takes random components, so the same amount isn't
		// described twice, once here and once in the Components row.
		double base = op.getBooleanValue("AttackerTakesRandomComponents") ? 0
				: op.getDoubleValue("AttackerBasePPAmount");
		double adj = op.getDoubleValue("AttackerPPBVAdjustment");
		double destroy = op.getDoubleValue("BasePPDestroyed");
		double destroyAdj = op.getDoubleValue("DestroyedPPBVAdjustment");
		int delay = op.getIntValue("AttackerBaseDelayAmount");
		int defDelay = op.getIntValue("DefenderBaseDelayAmount");
		// Returns null when the op neither captures, destroys nor delays, and the Factories row is
		// then skipped.
		if (base <= 0 && destroy <= 0 && delay <= 0) {
			return null;
		}

		StringBuilder rule = new StringBuilder("An attacker's win, against the world's own "
				+ "factories when the defending House owns it: ");
		StringBuilder ex = new StringBuilder();
		List<String> parts = new ArrayList<>();
		if (base > 0) {
			double take = adj > 0 ? base * bv / adj : base;
			int capture = capped(op, "PPCapptureCap", take);
			parts.add("takes "
					+ (adj > 0 ? trim(base / adj) + " components per BV of the fight"
					: num((int) base) + " components") + " from the House stock those "
					+ "factories build for" + atMost(op, "PPCapptureCap"));
			ex.append("Takes <b>").append(num(capture)).append("</b>");
		}
		if (destroy > 0) {
			// Destruction scales like capture. With 2 per 1000 BV at 10000 BV, 20 is destroyed
			// before PPDestructionCap applies.
			double kill = destroyAdj > 0 ? destroy * bv / destroyAdj : destroy;
			int gone = capped(op, "PPDestructionCap", kill);
			parts.add("destroys "
					+ (destroyAdj > 0 ? trim(destroy / destroyAdj) + " per BV"
					: num((int) destroy)) + " more" + atMost(op, "PPDestructionCap"));
			// The comma continues the example only when a capture figure precedes it.
			ex.append(ex.length() > 0 ? ", destroys " : "Destroys ").append(num(gone));
		}
		if (delay > 0) {
			parts.add("stops the factories for " + delay + " miniticks");
		}
		// Parts are joined with semicolons into one sentence.
		rule.append(String.join("; ", parts)).append(".");
		if (defDelay > 0) {
			rule.append(" A defender's win gets them going again ")
					.append(defDelay).append(" miniticks sooner.");
		}
		return new String[] { rule.toString(), ex.toString() };
	}

	/**
	 * Caps of 1,000,000 or more, or of zero and below, produce no "at most" text.
	 */
	static String atMost(Operation op, String key) {
		double c = op.getDoubleValue(key);
		return c > 0 && c < 1000000 ? ", at most " + num((int) c) : "";
	}

	/** An amount held to the op's cap; a cap of zero or below holds nothing back. */
	static int capped(Operation op, String key, double amount) {
		double c = op.getDoubleValue(key);
		return (int) (c > 0 ? Math.min(amount, c) : amount);
	}

	/** World ownership, supply, garrisons and recon: the rules the ops sit on. */
	String everyOpRules(Collection<Operation> all) {
		List<String> rules = new ArrayList<>();
		int base = cfgInt("ControlPointsBase");
		int mek = cfgInt("ControlPointsPerMekFactory");
		int other = cfgInt("ControlPointsPerOtherFactory");
		if (base > 0) {
			rules.add("Ground is in control points. A world has " + base
					+ (mek > 0 ? ", plus " + mek + " per 'Mech factory" : "")
					+ (other > 0 ? " and " + other + " per other factory" : "") + ".");
		}
		int owner = cfgInt("MinPlanetOwnerShip");
		if (owner > 0) {
			rules.add("A world belongs to the House with the most control points there, "
					+ "with no tie and at least " + owner + " of them.");
		}
		if (cfgTrue("UseHouseSupply")) {
			int held = cfgInt("SupplyHeldPercent");
			int home = cfgInt("SupplyHomeTicks");
			int jump = cfgInt("SupplyJumpRange");
			if (held > 0 && jump > 0) {
				rules.add("Supply: your House holds a world with more than " + held + "% of it. "
						+ "A held world is in supply when a chain of held worlds, each within "
						+ jump + " light years of the next, reaches your supply base: the "
						+ "worlds your House started with, plus conquests held in supply for "
						+ home + " ticks.");
			}
			String b2 = mult("SupplyBreadthTwoMultiplier");
			String b1 = mult("SupplyBreadthOneMultiplier");
			int free = cfgInt("SupplyDepthFreeJumps");
			String depth = mult("SupplyDepthGrowth");
			String cut = mult("SupplyCutOffMultiplier");
			// The launch price sentence needs both breadth multipliers. The depth and cut-off
			// clauses are added only when their own settings exist.
			if (b2 != null && b1 != null) {
				rules.add("Launch price: the op's cost times the front. Breadth: 3 or more "
						+ "of your supplied worlds within a jump of the target 1x, 2 of them "
						+ b2 + "x, 1 of them " + b1 + "x."
						+ (depth != null ? " Depth: the first " + free + " jumps out from your "
						+ "supply base cost the normal price, each jump after that " + depth
						+ "x more." : "")
						+ (cut != null ? " A world no supply line reaches: " + cut + "x." : ""));
			}
			int siege = cfgInt("SupplySiegeNeighbours");
			if (siege > 0) {
				rules.add("A factory world or capital you don't hold needs a siege before an "
						+ "attack from another world: " + siege + " of your supplied worlds "
						+ "next to it.");
			}
		}
		if (cfgTrue("UseBotGarrisons")) {
			rules.add("Garrison bots defend when no player does, and build their armies to the "
					+ "same op rules. They launch for free and earn no battle " + flu + ".");
		}
		// every op that gives recon points, named once
		List<String> reconOps = new ArrayList<>();
		// Clan versions are skipped, so an op and its twin are named once.
		for (Operation o : all) {
			if (o.getIntValue("AttackerWinReconPoints") > 0 && !isClanVersion(o)) {
				reconOps.add(esc(o.getName()));
			}
		}
		if (!reconOps.isEmpty()) {
			// The recon rule's placeholder is filled with the joined op names.
			rules.add(RECON_RULE.replace("%s", and(reconOps)));
		}
		if (rules.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder("<h2>Rules for every op</h2>");
		list(sb, rules);
		return sb.toString();
	}

	// HTML plumbing and small formatting

	/** How a House spends its recon points. */
	static final String RECON_SPEND = "Your House sees its points on a world in "
		+ "the world's info on the map (Recon Points). Any player of the House "
		+ "attacking that world, in any op, can spend one: tick <i>Use a recon "
		+ "point</i> when picking the army, then pick the map type (one of the "
		+ "world's terrains) and, if you like, one condition: a light, weather, "
		+ "wind, fog or EMI that terrain's climate can bring, or <i>Clear</i> "
		+ "for a normal battle (daylight, no weather, wind, fog or EMI). "
		+ "Every other condition is rolled as usual, so picks can't be stacked; "
		+ "the map itself is still made at random, and the temperature, "
		+ "gravity and air are the world's. No cap and no expiry; a battle "
		+ "called off before it's fought gives the point back.";

	/** The overview's recon rule; %s is replaced by the ops that give points. */
	static final String RECON_RULE = "Recon points: a win in %s gives "
		+ "the attacker's House a recon point on the world. " + RECON_SPEND;

	/** The odds of part in total: "1 in N" when it divides evenly, else a percentage. */
	static String chance(int part, int total) {
		// part must be positive; the callers check it. For example, 2 of 10 divides evenly and
		// reads "1 in 5", while 3 of 10 reads "30%".
		if (total % part == 0) {
			return "A 1 in " + (total / part) + " chance";
		}
		return "A " + Math.round(100.0 * part / total) + "% chance";
	}

	/** A percentage written as a multiple: 200 is "2 times", 150 is "1.5 times". */
	static String ratio(int percent) {
		// 250 gives "2.5 times" and 125 gives "1.25 times". Whole hundreds use integer division
		// and print with no decimal.
		return percent % 100 == 0 ? percent / 100 + " times" : percent / 100.0 + " times";
	}

	/** A number with at most two decimals and no trailing zeros. */
	static String trim(double multiplier) {
		// Whole values go through num, so 1000.0 prints "1,000". Other values are rounded to two
		// places and stripped, so 2.50 prints "2.5" and 0.333 prints "0.33".
		if (multiplier == Math.rint(multiplier)) {
			return num((int) multiplier);
		}
		return String.format(Locale.US, "%.2f", multiplier).replaceAll("0+$", "").replaceAll("\\.$", "");
	}

	/**
	 * Upper-cases the first character only; an empty string comes back unchanged.
	 */
	static String cap(String s) {
		return s.isEmpty() ? s : s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
	}

	/** Whether the op has a Clan version among the given ops. */
	static boolean hasClanVersion(Operation op, Collection<Operation> all) {
		// The name match is exact and case-sensitive, so the twin must carry the same base name
		// and the exact suffix.
		String twin = op.getName() + CLAN_SUFFIX;
		for (Operation o : all) {
			if (o.getName().equals(twin)) {
				return true;
			}
		}
		return false;
	}

	/** The op's own description, trimmed: "" when it has none. */
	static String description(Operation op) {
		String desc = op.getValue("Description", false);
		return desc == null ? "" : desc.trim();
	}

	/** The ground an op hands out, short: the cell of the overview table. */
	static String groundShort(Operation op) {
		// The short form of the ground rule used in the overview table. The ground method gives
		// the full wording on an op's own page.
		if (!takesGround(op)) {
			return "None";
		}
		int full = op.getIntValue("AttackerConquestFullBV");
		if (full > 0) {
			return "Attacker BV / " + num(full) + " of the world";
		}
		int base = op.getIntValue("AttackerBaseConquestAmount");
		int per = op.getIntValue("AttackerConquestBVAdjustment");
		return num(base) + (per > 0 ? " + 1 per " + num(per) + " BV" : ", flat");
	}

	/** The fight size the rewards are worked out for: bigger for a Clan-only op. */
	static int exampleBV(Operation op) {
		// tokens is sorted and lower-cased, so only an attacker list of nothing but the Clans, in
		// any case, matches. For example, "Clans$ComStar" joins to "clans,comstar" and gets the
		// 10000 BV fight.
		return "clans".equals(String.join(",", tokens(op, "LegalAttackFactions"))) ? 20000 : 10000;
	}

	/**
	 * The op's name, in the op's colour when it is a six-digit hex colour,
	 * with or without the hash; any other value leaves the name uncoloured.
	 */
	static String coloredName(Operation op) {
		String color = op.getValue("OperationColor", false);
		// Accepts exactly six hex digits with an optional leading hash. Anything else, or no
		// value, shows the plain escaped name.
		if (color == null || !color.trim().matches("#?[0-9A-Fa-f]{6}")) {
			return esc(op.getName());
		}
		String c = color.trim();
		return "<font color='" + (c.startsWith("#") ? c : "#" + c) + "'>"
				+ esc(op.getName()) + "</font>";
	}

	/**
	 * Splits on '$', trims and lower-cases each entry, and drops blanks. The TreeSet also removes
	 * duplicates and sorts the entries, which exampleBV's join depends on.
	 */
	static Set<String> tokens(Operation op, String key) {
		Set<String> out = new TreeSet<>();
		String v = op.getValue(key, false);
		if (v == null) {
			return out;
		}
		for (String s : v.split("\\$")) {
			if (s.trim().length() > 0) {
				out.add(s.trim().toLowerCase(Locale.ROOT));
			}
		}
		return out;
	}

	/** Faction names; clans, periphery and ComStar spelled the way a player reads them. */
	static List<String> names(Operation op, String key) {
		List<String> out = new ArrayList<>();
		String v = op.getValue(key, false);
		if (v == null) {
			return out;
		}
		for (String s : v.split("\\$")) {
			String t = s.trim();
			if (t.isEmpty()) {
				continue;
			}
			if (t.equalsIgnoreCase("clans")) {
				out.add("the Clans");
			} else if (t.equalsIgnoreCase("periphery")) {
				out.add("the Periphery");
			} else if (t.equalsIgnoreCase("comstar")) {
				out.add("ComStar");
			} else {
				out.add(esc(t));
			}
		}
		return out;
	}

	/**
	 * Joins with commas and "and" before the last: [A, B, C] becomes "A, B and C". One item is
	 * returned as is, and none gives "".
	 */
	static String and(List<String> items) {
		if (items.size() <= 1) {
			return items.isEmpty() ? "" : items.get(0);
		}
		return String.join(", ", items.subList(0, items.size() - 1))
				+ " and " + items.get(items.size() - 1);
	}

	/**
	 * Opens the document only. Each page builder appends the closing body and html tags itself.
	 */
	static String head() {
		return "<html><body style='font-family: sans-serif; font-size: 11pt; margin: 6px'>";
	}

	/**
	 * Label and value are inserted as HTML, so callers escape any op text first.
	 */
	static void row(StringBuilder sb, String label, String value) {
		sb.append("<tr><td valign='top' nowrap><b>").append(label).append("</b></td>")
				.append("<td valign='top'>").append(value).append("</td></tr>");
	}

	/**
	 * An empty example cell gets a non-breaking space so the table still draws that cell.
	 */
	static void rewardRow(StringBuilder sb, String label, String rule, String ex) {
		sb.append("<tr><td valign='top' nowrap><b>").append(label).append("</b></td>")
				.append("<td valign='top'>").append(rule).append("</td>")
				.append("<td valign='top'>").append(ex.isEmpty() ? "&nbsp;" : ex).append("</td>")
				.append("</tr>");
	}

	/**
	 * Items are inserted as HTML; the builders escape op text before adding it.
	 */
	static void list(StringBuilder sb, List<String> items) {
		sb.append("<ul>");
		for (String s : items) {
			sb.append("<li>").append(s).append("</li>");
		}
		sb.append("</ul>");
	}

	/**
	 * Used for every count and BV figure on the pages; for example, 12500 becomes 12,500.
	 */
	static String num(int n) {
		// Locale.US keeps the comma grouping whatever the default locale
		return String.format(Locale.US, "%,d", n);
	}

	static String esc(String s) {
		// The ampersand is replaced first, so the entities added by the later replacements aren't
		// escaped again. Apostrophes are replaced because every attribute here is quoted with
		// them.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
	}

	/**
	 * A multiplier from the config, written short; the raw text when it
	 * isn't a number, null when it isn't set.
	 */
	String mult(String key) {
		// For example, "1.50" becomes "1.5". Text that isn't a number is shown as it stands, and
		// null lets callers skip the clause.
		String v = cfg(key);
		if (v == null) {
			return null;
		}
		try {
			return trim(Double.parseDouble(v));
		} catch (NumberFormatException e) {
			return v;
		}
	}

	String cfg(String key) {
		// With no config at all, every key reads as unset.
		String v = config == null ? null : config.apply(key);
		// blank and "-1" both mean the setting isn't used
		return v != null && !v.trim().isEmpty() && !v.trim().equals("-1") ? v.trim() : null;
	}

	/**
	 * Parses as a double and truncates, so "2.7" reads as 2. Unset or non-numeric values read as
	 * 0, which callers treat as off.
	 */
	int cfgInt(String key) {
		String v = cfg(key);
		if (v == null) {
			return 0;
		}
		try {
			return (int) Double.parseDouble(v);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Any case of "true" counts; unset or anything else is false.
	 */
	boolean cfgTrue(String key) {
		return "true".equalsIgnoreCase(cfg(key));
	}

	/** Ops that only bots launch, against an army a player set to defense. */
	static boolean botOnly(Operation op) {
		// Garrison-only ops are the ones launched only by bots.
		return op.getBooleanValue("GarrisonOnly");
	}

	/** The fixed training bot force the op names, lower-cased. */
	static List<String> botForce(Operation op) {
		// Keeps the op's order and duplicates. Its size is how ladder ranks fixed forces and how
		// defenders picks "its pilot" or "every pilot".
		List<String> out = new ArrayList<>();
		String v = op.getValue("SolarisBotForce", false);
		if (v == null) {
			return out;
		}
		for (String s : v.split("\\$")) {
			if (!s.trim().isEmpty()) {
				out.add(s.trim().toLowerCase(Locale.ROOT));
			}
		}
		return out;
	}

	/** The training bot's {gunnery, piloting}, or null where the op sets none. */
	static int[] botSkills(Operation op) {
		// Null for a non-training op or when gunnery is unset. A negative gunnery or piloting also
		// gives null, so callers test a single null.
		if (!op.getBooleanValue("SolarisTraining")
				|| op.getValue("SolarisBotGunnery", false) == null) {
			return null;
		}
		int g = op.getIntValue("SolarisBotGunnery");
		int p = op.getIntValue("SolarisBotPiloting");
		return g < 0 || p < 0 ? null : new int[] { g, p };
	}

	/** One class reads "one x 'Mech"; more read "a x, a y and a z 'Mech". */
	static String forceWords(List<String> classes) {
		// ["light", "heavy"] reads "a light and a heavy 'Mech". A single class reads "one light
		// 'Mech".
		if (classes.size() == 1) {
			return "one " + classes.get(0) + " 'Mech";
		}
		List<String> each = new ArrayList<>();
		for (String c : classes) {
			each.add("a " + c);
		}
		return and(each) + " 'Mech";
	}

	/**
	 * The percentage of the launch cost an attacker gets back on a win,
	 * -1 when the server doesn't use House supply.
	 */
	int supplyBack(Operation op) {
		// The -1 lets influence use a 0% share as a real value while still telling the no-supply
		// case apart.
		return cfgTrue("UseHouseSupply") ? op.getIntValue("AttackerSupplyBackPercent") : -1;
	}
}
