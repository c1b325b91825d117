/*
 * Stand-in for the game engine's bot texts, which can't be had here: the bot greeting and the names
 * of the kinds of bot.
 */
package megamek.client.bot;

import java.text.MessageFormat;
import java.util.Map;

/**
 * The bots' texts.
 */
public final class Messages {
    private static final Map<String, String> TEXTS = Map.of(
        "BotClient.Hi", "Hi, I''m a bot ({0}). Good luck!",
        "BotClient.aiType.PRINCESS", "Princess",
        "BotClient.aiType.CASPAR", "Caspar");

    private Messages() {
    }

    /** The text under {@code key}. */
    public static String getString(String key) {
        return TEXTS.getOrDefault(key, "!" + key + "!");
    }

    /** The text under {@code key} with {@code args} filled in. */
    public static String getString(String key, Object[] args) {
        return MessageFormat.format(getString(key), args);
    }
}
