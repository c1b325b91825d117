/*
 * Stand-in for the game engine's player, which can't be had here: an id, a name, whether a bot
 * plays it, and a team; players of different teams are enemies.
 */
package megamek.common;

/**
 * A player in a battle.
 */
public final class Player {
    private final int id;
    private final String name;
    private final boolean bot;
    private final int team;

    /** Player {@code id} named {@code name} on team {@code team}, played by a bot or not. */
    public Player(int id, String name, boolean bot, int team) {
        this.id = id;
        this.name = name;
        this.bot = bot;
        this.team = team;
    }

    /** The player's number. */
    public int getId() {
        return id;
    }

    /** The player's name. */
    public String getName() {
        return name;
    }

    /** Whether a bot plays this player. */
    public boolean isBot() {
        return bot;
    }

    /** Whether {@code other} is on another team. */
    public boolean isEnemyOf(Player other) {
        return other != null && team != other.team;
    }
}
