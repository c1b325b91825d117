/*
 * Reads the server's chat lines for surrender offers, admissions of defeat and victory
 * declarations, and turns them into ceasefire updates and, where called for, a /victory or /defeat
 * command. It also decides which outgoing messages may be sent: commands always, and MegaMek's
 * stock greeting, possibly swapped for a configured one. Every method is static and takes the bot
 * as an argument. GarrisonCaspar routes its sendChat through said() and its processChat through
 * onChat().
 */
package common.campaign;

import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import megamek.client.bot.AIType;
import megamek.client.bot.Messages;
import megamek.client.bot.princess.BehaviorSettings;
import megamek.client.bot.princess.Princess;
import megamek.common.Player;

/**
 * <p>The garrison bot's chat: its greeting, and the surrender ritual.
 *
 * <p>It accepts surrenders from enemies, holds its fire at those who surrendered, and concedes
 * only to a player the host has named.
 */
final class GarrisonChat {

    /**
     * The anchor and find() mean the server line must start the message. The non-greedy group
     * captures the player name up to the fixed wording that follows it.
     */
    private static final Pattern VICTORY = Pattern.compile("^\\*\\*\\*Server: (.+?) declares (?:individual|team) victory at the end of the turn\\.");

    private static final Pattern SURRENDER = Pattern.compile("^\\*\\*\\*Server: (.+?) wants to admit defeat - type /victory to accept the surrender");

    private static final Pattern ADMITS = Pattern.compile("^\\*\\*\\*Server: (.+?) admits defeat\\.");

    /** Concede to nobody. */
    static final Predicate<String> NOBODY = name -> false;

    private GarrisonChat() {
    }

    /**
     * Applies the behaviour settings and starts precognition.
     */
    static void setUp(Princess bot, BehaviorSettings behavior) {
        // The behaviour settings are applied before precognition starts.
        bot.setBehaviorSettings(behavior);
        bot.startPrecognition();
    }

    /**
     * @param message what the hosted bot said
     * @param greeting {@code null}, blank or a command - MegaMek's greeting is kept; otherwise said
     *                 in its place
     * @return the message as it may be sent, or {@code null} to drop it
     */
    static String said(String message, String greeting) {
        if (message == null) {
            return null;
        }
        if (message.startsWith("/")) {
            // Commands pass unchanged, including the /victory and /defeat this class sends.
            return message;
        }
        // Apart from commands, only the greeting is let through.
        if (isMegaMekGreeting(message)) {
            // A greeting of "  Hail " is sent as "Hail". A blank greeting or one starting with "/"
            // keeps MegaMek's greeting, so the greeting can never issue a command.
            return greeting == null || greeting.trim().isEmpty() || greeting.trim().startsWith("/")
                ? message : greeting.trim();
        }
        // Every other message is dropped.
        return null;
    }

    /**
     * Whether the message is MegaMek's bot greeting for any AI type.
     */
    static boolean isMegaMekGreeting(String message) {
        for (AIType type : AIType.values()) {
            String name = Messages.getString("BotClient.aiType." + type.name());
            // The message must equal the greeting built with each AI type's localized name
            // exactly; any added or changed text means no match.
            if (message.equals(Messages.getString("BotClient.Hi", new Object[]{name}))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the predicate, or {@link #NOBODY} for {@code null}
     */
    static Predicate<String> orNobody(Predicate<String> concedesTo) {
        return concedesTo == null ? NOBODY : concedesTo;
    }

    /** The player declaring victory, or {@code null}. */
    static String victoryDeclaredBy(String message) {
        if (message == null) {
            return null;
        }
        Matcher m = VICTORY.matcher(message);
        return m.find() ? m.group(1).trim() : null;
    }

    /** The player offering to surrender, or {@code null}. */
    static String surrenderOfferedBy(String message) {
        if (message == null) {
            return null;
        }
        Matcher m = SURRENDER.matcher(message);
        return m.find() ? m.group(1).trim() : null;
    }

    /** The player who has surrendered, or {@code null}. */
    static String defeatAdmittedBy(String message) {
        if (message == null) {
            return null;
        }
        Matcher m = ADMITS.matcher(message);
        return m.find() ? m.group(1).trim() : null;
    }

    /**
     * Reads the server's surrender and victory messages: accepts an enemy's surrender, tells the
     * ceasefire who is spared, and concedes to an enemy that {@code concedesTo} names.
     */
    static void onChat(Princess bot, String message, Predicate<String> concedesTo, GarrisonCeaseFire ceaseFire) {
        // Offers are checked first, then admissions, then victory declarations; each returns
        // early, so a message is handled at most once.
        String offeredBy = surrenderOfferedBy(message);
        if (offeredBy != null) {
            // Offers from allies or from names that are not in the game are ignored.
            if (isEnemy(bot, offeredBy)) {
                ceaseFire.offered(offeredBy, bot.getGame().getRoundCount());
                acceptSurrender(bot, ceaseFire);
            }
            return;
        }

        String admits = defeatAdmittedBy(message);
        if (admits != null) {
            if (isEnemy(bot, admits)) {
                // The admission is recorded only for an enemy, and the ceasefire spares that
                // player only if one stands this round.
                ceaseFire.admitted(admits, bot.getGame().getRoundCount());
            }
            return;
        }

        String who = victoryDeclaredBy(message);
        // Without a local player, sides cannot be told apart, so the declaration is ignored.
        if (who == null || bot.getLocalPlayer() == null) {
            return;
        }
        Player declarer = player(bot, who);
        // An unknown declarer counts as an enemy, which ends the ceasefire, but the check below
        // never concedes to such a player.
        boolean ownSide = declarer != null && !declarer.isEnemyOf(bot.getLocalPlayer());
        if (ownSide) {
            ceaseFire.declaredByOwnSide(bot.getGame().getRoundCount());
        } else {
            ceaseFire.declaredByEnemy(bot.getGame().getRoundCount());
        }
        if (declarer != null && !ownSide && concedesTo.test(who)) {
            // Concede to an enemy we were told to concede to.
            bot.sendChat("/defeat");
        }
    }

    private static boolean isEnemy(Princess bot, String who) {
        Player me = bot.getLocalPlayer();
        Player p = player(bot, who);
        // False when either player is unknown.
        return me != null && p != null && p.isEnemyOf(me);
    }

    private static Player player(Princess bot, String name) {
        for (Player p : bot.getGame().getPlayersList()) {
            // Returns the first exact, case-sensitive name match.
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Accepts a surrender with {@code /victory} and starts holding fire.
     */
    private static void acceptSurrender(Princess bot, GarrisonCeaseFire ceaseFire) {
        Player me = bot.getLocalPlayer();
        if (me == null) {
            return;
        }
        // Only the lowest-numbered bot on our side answers, so the surrender gets one /victory.
        for (Player ally : bot.getGame().getPlayersList()) {
            // Example: bots with ids 2 and 5 are on our side. Bot 5 sees 2 and stays quiet; bot 2
            // finds no lower id and accepts. Human allies do not count, and a bot never matches
            // itself.
            if (ally.isBot() && !ally.isEnemyOf(me) && ally.getId() < me.getId()) {
                return;
            }
        }
        bot.sendChat("/victory");
        // The command is sent before the ceasefire starts, and only the answering bot calls
        // accepting; the others keep just the recorded offer.
        ceaseFire.accepting(bot.getGame().getRoundCount());
    }
}
