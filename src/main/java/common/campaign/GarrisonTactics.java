/*
 * The garrison's tactics layer: puts the garrison fire control in a bot and hands out the fire
 * control the bot values targets with.
 */
package common.campaign;

import megamek.client.bot.princess.FireControl;
import megamek.client.bot.princess.Princess;

/**
 * The garrison's fire control set-up.
 */
public final class GarrisonTactics {

    GarrisonTactics() {
    }

    /** Makes a {@link GarrisonFireControl} {@code bot}'s fire control. */
    public static void installFireControl(Princess bot) {
        bot.setFireControl(new GarrisonFireControl());
    }

    /** {@code bot}'s fire control. */
    public static FireControl basicFireControl(Princess bot) {
        return bot.getFireControl();
    }
}
