/*
 * Stand-in for the game engine's second bot, which can't be had here: it plays the stock turn and
 * names itself as its own kind.
 */
package megamek.client.bot.caspar;

import megamek.client.bot.AIType;
import megamek.client.bot.princess.Princess;

/**
 * A bot built on the stock one.
 */
public class Caspar extends Princess {
    /** A bot named {@code name}, for the server at {@code host}:{@code port}. */
    public Caspar(String name, String host, int port) {
        super(name, host, port);
    }

    @Override
    protected AIType getAIType() {
        return AIType.CASPAR;
    }
}
