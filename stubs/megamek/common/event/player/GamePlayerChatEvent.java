/*
 * Stand-in for the game engine's chat event, which can't be had here: a chat line a bot receives.
 */
package megamek.common.event.player;

/**
 * A chat line reaching a player.
 */
public final class GamePlayerChatEvent {
    private final String message;

    /** The chat line {@code message}. */
    public GamePlayerChatEvent(String message) {
        this.message = message;
    }

    /** The line. */
    public String getMessage() {
        return message;
    }
}
