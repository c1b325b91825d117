/*
 * The battle example: it does the game engine's part on the engine stand-in and no more. A board
 * with a three-floor building; the garrison side with a GarrisonPrincess and a GarrisonCaspar
 * (exchange variant "drop", conceding to the raider, the first with its own greeting and half
 * caution toward unmoved enemies, the second scoring moves the stock way); the raider with one unit
 * on the building's upper floor and a crippled one in the open. Three rounds of movement, firing and
 * physical attacks, with the server's chat lines: a surrender offer and an admission in round 2, the
 * raider's victory declaration in round 3. Every line each bot sends is printed.
 */
package battle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import common.campaign.GarrisonBot;
import common.campaign.GarrisonCaspar;
import common.campaign.GarrisonMoveScoring;
import common.campaign.GarrisonPrincess;

import megamek.client.bot.princess.BehaviorSettings;
import megamek.client.bot.princess.Princess;
import megamek.common.Player;
import megamek.common.board.Board;
import megamek.common.board.Coords;
import megamek.common.enums.GamePhase;
import megamek.common.equipment.WeaponType;
import megamek.common.game.Game;
import megamek.common.units.Entity;

/**
 * A garrison's battle against a raider, played on the engine stand-in.
 */
public final class GarrisonBattle {
    static final WeaponType LARGE_LASER = new WeaponType("large laser", 8, 0, 5, 10, 15);
    static final WeaponType MEDIUM_LASER = new WeaponType("medium laser", 5, 0, 3, 6, 9);
    static final WeaponType MISSILES = new WeaponType("missile rack 10", -2, 10, 7, 14, 21);

    /** The server's chat lines at the start of each round. */
    static final Map<Integer, List<String>> SERVER = Map.of(
        2, List.of("***Server: Raider wants to admit defeat - type /victory to accept the surrender",
            "***Server: Raider admits defeat."),
        3, List.of("***Server: Raider declares team victory at the end of the turn."));

    /** The battle. */
    public final Game game;
    /** The first garrison bot. */
    public final GarrisonPrincess princess;
    /** The second garrison bot. */
    public final GarrisonCaspar caspar;
    /** The garrison's units. */
    public final Entity warden, sentry, keeper;
    /** The raider's units: one on the building's upper floor, one crippled in the open. */
    public final Entity hunter, striker;
    private final List<Princess> bots;
    private final Map<Princess, Integer> printed = new HashMap<>();

    /** Builds the battle; both bots have joined and greeted. */
    public GarrisonBattle() {
        Board board = new Board(12, 8);
        board.addBuilding(new Coords(6, 3), 3, 40, 0);
        game = new Game(board);
        princess = new GarrisonPrincess("Garrison-1", "localhost", 2346, withdrawing());
        caspar = new GarrisonCaspar("Garrison-2", "localhost", 2346, withdrawing());
        princess.setGreeting("The garrison stands ready.");
        princess.setUnmovedEnemyCaution(50);
        caspar.setMoveScoring(GarrisonMoveScoring.PRINCESS);
        for (GarrisonBot bot : List.of(princess, caspar)) {
            bot.setExchangeVariant("drop");
            bot.setConcedesTo("Raider"::equals);
        }
        bots = List.of(princess, caspar);
        princess.join(game, 1);
        caspar.join(game, 1);
        Player raider = game.addPlayer("Raider", false, 2);
        warden = unit("Warden", "WDN-1", princess.getLocalPlayer(), new Coords(3, 3), 55, LARGE_LASER, MEDIUM_LASER);
        sentry = unit("Sentry", "STY-2", princess.getLocalPlayer(), new Coords(8, 5), 35, MEDIUM_LASER, MEDIUM_LASER);
        keeper = unit("Keeper", "KPR-3", caspar.getLocalPlayer(), new Coords(6, 6), 60, MISSILES, MEDIUM_LASER);
        hunter = unit("Hunter", "HNT-1", raider, new Coords(6, 3), 35, MEDIUM_LASER, MEDIUM_LASER);
        striker = unit("Striker", "STK-2", raider, new Coords(8, 6), 45, LARGE_LASER, MISSILES);
        hunter.setElevation(2);
        sentry.setCrippled(true);
        striker.setCrippled(true);
    }

    private static BehaviorSettings withdrawing() {
        BehaviorSettings behavior = new BehaviorSettings();
        behavior.setForcedWithdrawal(true);
        return behavior;
    }

    private Entity unit(String chassis, String model, Player owner, Coords at, int tons, WeaponType... weapons) {
        Entity unit = new Entity(chassis, model);
        unit.setOwner(owner);
        unit.setPosition(at);
        unit.setWeight(tons);
        unit.setSkills(3, 4);
        for (WeaponType w : weapons) {
            unit.addWeapon(w);
        }
        return game.addEntity(unit);
    }

    /** Plays {@code phase}: the bots take turns, one unit each, until all their units have acted. */
    public void play(GamePhase phase) {
        game.setPhase(phase);
        boolean acted = true;
        while (acted) {
            acted = false;
            for (Princess bot : bots) {
                if (game.getFirstEntity(bot.getMyTurn()) != null) {
                    bot.playTurn();
                    acted = true;
                }
            }
        }
        flush();
    }

    /** The server's chat line {@code line} reaches every bot; each /victory is declared in turn. */
    public void chat(String line) {
        System.out.println("  " + line);
        bots.forEach(bot -> bot.receiveChat(line));
        for (String name : flush()) {
            chat("***Server: " + name + " declares team victory at the end of the turn.");
        }
    }

    /** Prints what the bots sent since the last print; returns the bots among them that sent /victory. */
    List<String> flush() {
        List<String> victors = new ArrayList<>();
        for (Princess bot : bots) {
            String name = bot.getLocalPlayer().getName();
            List<String> sent = bot.sent();
            for (String line : sent.subList(printed.getOrDefault(bot, 0), sent.size())) {
                System.out.println("  [" + name + "] " + line);
                if (line.equals("chat: /victory")) {
                    victors.add(name);
                }
            }
            printed.put(bot, sent.size());
        }
        return victors;
    }

    /** Plays the battle. */
    public static void main(String[] args) {
        GarrisonBattle battle = new GarrisonBattle();
        System.out.println("Joining");
        battle.flush();
        for (int round = 1; round <= 3; round++) {
            battle.game.setRoundCount(round);
            System.out.println("Round " + round);
            SERVER.getOrDefault(round, List.of()).forEach(battle::chat);
            for (GamePhase phase : GamePhase.values()) {
                System.out.println(" " + phase);
                battle.play(phase);
            }
        }
    }
}
