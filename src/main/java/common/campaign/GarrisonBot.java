/*
 * What both garrison bots offer the campaign side and their own parts: whom they concede to, the
 * caution toward enemies that haven't moved yet, how moves are scored, the exchange variant and the
 * greeting, and the ranker, tactics, plan and drop their turns run through.
 */
package common.campaign;

import java.util.function.Predicate;

import megamek.client.bot.princess.BasicPathRanker;

/**
 * A bot defending a world: {@link GarrisonPrincess} and {@link GarrisonCaspar}.
 */
public interface GarrisonBot {
    /** Percent of an unmoved enemy's fire counted at the front until set otherwise. */
    int DEFAULT_UNMOVED_ENEMY_FRONT_FIRE = 100;

    /** {@code percent} held to 0..100. */
    static int cautionPercent(int percent) {
        return Math.max(0, Math.min(100, percent));
    }

    /** Whom the bot concedes to when they declare victory; null: nobody. */
    void setConcedesTo(Predicate<String> concedesTo);

    /** Percent of an unmoved enemy's expected damage that moves are ranked against. */
    void setUnmovedEnemyCaution(int percent);

    /** The unmoved-enemy caution percent. */
    int getUnmovedEnemyCaution();

    /** How moves are scored; null: {@link GarrisonMoveScoring#PRINCESS}. */
    void setMoveScoring(GarrisonMoveScoring moveScoring);

    /** The exchange variant; {@link GarrisonDrop#SWITCH} among its tokens turns the drop on. */
    void setExchangeVariant(String exchangeVariant);

    /** The exchange variant, or null. */
    String exchangeVariant();

    /** How moves are scored. */
    GarrisonMoveScoring getMoveScoring();

    /** Percent of an unmoved enemy's fire counted at the front. */
    void setUnmovedEnemyFrontFire(int percent);

    /** The unmoved-enemy front-fire percent. */
    int getUnmovedEnemyFrontFire();

    /** The caution the ground ranker applies, or null before it is built. */
    UnmovedEnemyCaution unmovedEnemyCaution();

    /** The ground path ranker, or null before it is built. */
    BasicPathRanker groundPathRanker();

    /** The tactics layer, or null before the ground ranker is built. */
    GarrisonTactics tactics();

    /** The bot's plan. */
    GarrisonPlan plan();

    /** The drop of shots on buildings under enemies. */
    GarrisonDrop drop();

    /** The greeting said in place of the stock one; null, blank or a command keeps the stock one. */
    void setGreeting(String greeting);

    /** The configured greeting, or null. */
    String greeting();
}
