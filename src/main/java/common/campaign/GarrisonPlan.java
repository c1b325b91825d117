/*
 * A garrison bot's plan; the bots build one and hand it out, and nothing asks it for more yet.
 */
package common.campaign;

import megamek.client.bot.princess.Princess;

/**
 * The plan of one garrison bot.
 */
public final class GarrisonPlan {
    /** The plan of {@code bot}. */
    public GarrisonPlan(Princess bot) {
    }
}
