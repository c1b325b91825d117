/*
 * Stand-in for the game engine's kinds of bot, which can't be had here.
 */
package megamek.client.bot;

/**
 * A kind of bot.
 */
public enum AIType {
    /** The stock bot. */
    PRINCESS,
    /** The bot built on the stock one. */
    CASPAR
}
