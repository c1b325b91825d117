/*
 * A Princess bot for player garrisons that hooks extra steps into the stock turn. Outgoing volleys
 * pass first through GarrisonDrop, which may re-point shots at buildings, and then through the
 * cease-fire; movement passes through the turn-order helpers and the cease-fire, and each firing
 * turn prepares the drop before shooters are ordered. Path ranking and fire control are replaced
 * with garrison versions at initialization, and tactics, caution and exchange lookups go through
 * the ground ranker, so they give null until initializePathRankers has run.
 */
package common.campaign;

import java.util.Vector;
import java.util.function.Predicate;

import megamek.client.bot.PhysicalOption;
import megamek.client.bot.princess.BasicPathRanker;
import megamek.client.bot.princess.BehaviorSettings;
import megamek.client.bot.princess.IHonorUtil;
import megamek.client.bot.princess.PathRanker;
import megamek.client.bot.princess.Princess;
import megamek.common.actions.EntityAction;
import megamek.common.event.player.GamePlayerChatEvent;
import megamek.common.moves.MovePath;
import megamek.common.units.Entity;

import org.apache.logging.log4j.Level;

/**
 * Princess for player garrisons: filtered chat, shots dropped on buildings under enemies, a
 * cease-fire, and its own path ranker and fire control.
 */
public class GarrisonPrincess extends Princess implements GarrisonBot {
    /**
     * Whom this bot concedes to; starts as nobody, and setConcedesTo never stores null.
     */
    private volatile Predicate<String> concedesTo = GarrisonChat.NOBODY;
    /**
     * Percent passed through GarrisonBot.cautionPercent; the path ranker reads it through
     * getUnmovedEnemyCaution.
     */
    private volatile int unmovedEnemyCaution = 100;
    private volatile int unmovedEnemyFrontFire = DEFAULT_UNMOVED_ENEMY_FRONT_FIRE;

    /** How moves are scored. */
    private volatile GarrisonMoveScoring moveScoring = GarrisonMoveScoring.DEFAULT;

    /** This bot's exchange variant, or null when unset. */
    private volatile String exchangeVariant = null;

    /** Greeting handed to {@link GarrisonChat#said} for outgoing chat. */
    private volatile String greeting = null;

    /** The ground path ranker, once built. */
    private volatile GarrisonPathRanker ground = null;
    /**
     * Returned by getHonorUtil in place of the stock honor tracker.
     */
    private final IHonorUtil honor = new GarrisonHonor();

    private final GarrisonPlan plan = new GarrisonPlan(this);

    /** Re-points shots at buildings under enemies. */
    private final GarrisonDrop drop = new GarrisonDrop(this);

    /**
     * Built from the bot name in the constructor; chat, movement and attacks all pass through it.
     */
    private final GarrisonCeaseFire ceaseFire;

    public GarrisonPrincess(String name, String host, int port, BehaviorSettings behavior) {
        super(name, host, port);
        this.ceaseFire = new GarrisonCeaseFire(name);
        // The behavior settings go only to GarrisonChat.setUp, not to the superclass constructor.
        GarrisonChat.setUp(this, behavior);
    }

    @Override
    public void setConcedesTo(Predicate<String> concedesTo) {
        this.concedesTo = GarrisonChat.orNobody(concedesTo);
    }

    @Override
    public void setUnmovedEnemyCaution(int percent) {
        this.unmovedEnemyCaution = GarrisonBot.cautionPercent(percent);
    }

    @Override
    public int getUnmovedEnemyCaution() {
        return unmovedEnemyCaution;
    }

    @Override
    public void setMoveScoring(GarrisonMoveScoring moveScoring) {
        // A null scoring falls back to PRINCESS, not to the DEFAULT the field starts with.
        this.moveScoring = moveScoring == null ? GarrisonMoveScoring.PRINCESS : moveScoring;
    }

    @Override
    public void setExchangeVariant(String exchangeVariant) {
        // Blank values become null, so GarrisonDrop then falls back to the system property.
        this.exchangeVariant = exchangeVariant == null || exchangeVariant.trim().isEmpty() ? null : exchangeVariant.trim();
    }

    @Override
    public String exchangeVariant() {
        return exchangeVariant;
    }

    @Override
    public GarrisonMoveScoring getMoveScoring() {
        return moveScoring;
    }

    @Override
    public void setUnmovedEnemyFrontFire(int percent) {
        this.unmovedEnemyFrontFire = GarrisonBot.cautionPercent(percent);
    }

    @Override
    public int getUnmovedEnemyFrontFire() {
        return unmovedEnemyFrontFire;
    }

    @Override
    public UnmovedEnemyCaution unmovedEnemyCaution() {
        // The field is read once into a local so the null check and the call see the same ranker.
        final GarrisonPathRanker ranker = ground;
        return ranker == null ? null : ranker.caution();
    }

    @Override
    public BasicPathRanker groundPathRanker() {
        return ground;
    }

    /**
     * @return the tactics layer, or null before the ranker is built
     */
    @Override
    public GarrisonTactics tactics() {
        final GarrisonPathRanker ranker = ground;
        return ranker == null ? null : ranker.tactics();
    }

    @Override
    public GarrisonPlan plan() {
        return plan;
    }

    @Override
    public GarrisonDrop drop() {
        return drop;
    }

    @Override
    public void sendAttackData(final int entityId, final Vector<EntityAction> attacks) {
        // Drop re-points shots first; the cease-fire then filters the result.
        final Vector<EntityAction> aimed = drop != null ? drop.declared(entityId, attacks) : attacks;
        // Fields of this class are still null while the superclass constructor runs, which is what
        // the null checks here and below allow for.
        super.sendAttackData(entityId, ceaseFire != null ? ceaseFire.attacks(game, entityId, aimed) : aimed);
    }

    @Override
    public IHonorUtil getHonorUtil() {
        return honor != null ? honor : super.getHonorUtil();
    }

    @Override
    public void initializeFireControls() {
        // installFireControl runs after the stock set-up, so it works on fire controls that
        // already exist.
        super.initializeFireControls();
        GarrisonTactics.installFireControl(this);
    }

    @Override
    public void initializePathRankers() {
        // Replace the basic ranker with this bot's own and keep a reference to it.
        super.initializePathRankers();
        // Caution is read through a method reference, so later setUnmovedEnemyCaution calls take
        // effect without rebuilding the ranker.
        final GarrisonPathRanker ranker = new GarrisonPathRanker(this, this::getUnmovedEnemyCaution);
        registerPathRanker(PathRanker.PathRankerType.Basic, ranker);
        // Until this runs, tactics(), unmovedEnemyCaution() and groundPathRanker() give null and
        // calculatePhysicalTurn keeps the stock choice.
        this.ground = ranker;
    }

    @Override
    protected MovePath continueMovementFor(final Entity entity) {
        // The unit to move may differ from the one asked about.
        final Entity mover = GarrisonTurnOrder.unitToMove(this, entity);
        // The stock path is computed for the chosen mover, keepFighting may then replace it, and
        // the cease-fire has the last word.
        final MovePath path = GarrisonTurnOrder.keepFighting(this, mover, super.continueMovementFor(mover));
        return ceaseFire != null ? ceaseFire.move(game, path) : path;
    }

    // Takes a better kick from the exchange over the stock physical attack, if it offers one.
    @Override
    protected PhysicalOption calculatePhysicalTurn() {
        // When the stock logic finds no physical attack, no kick is looked for either.
        final PhysicalOption stock = super.calculatePhysicalTurn();
        if (stock == null) {
            return null;
        }
        // Any failure falls back to the stock choice.
        try {
            final GarrisonExchange exchange = ground == null ? null : ground.exchange();
            final PhysicalOption kick = exchange == null ? null
                  : exchange.betterKick(game.getFirstEntity(getMyTurn()), game, stock);
            return kick != null ? kick : stock;
        } catch (final Exception ex) {
            return stock;
        }
    }

    @Override
    protected void calculateFiringTurn() {
        // Find this turn's roofs before any shots are declared.
        drop.prepare();
        GarrisonTurnOrder.orderShooters(this);
        // Stock firing runs inside fireWhileWithdrawing after shooters are ordered; each volley it
        // makes then reaches sendAttackData.
        GarrisonTurnOrder.fireWhileWithdrawing(this, () -> super.calculateFiringTurn());
    }

    /**
     * Delegates to GarrisonChat.
     */
    public static String victoryDeclaredBy(String message) {
        return GarrisonChat.victoryDeclaredBy(message);
    }

    public static String saidInChat(String message, String greeting) {
        return GarrisonChat.said(message, greeting);
    }

    public static String surrenderOfferedBy(String message) {
        return GarrisonChat.surrenderOfferedBy(message);
    }

    public static String defeatAdmittedBy(String message) {
        return GarrisonChat.defeatAdmittedBy(message);
    }

    /**
     * Hands every chat line to {@link GarrisonChat}.
     */
    protected void processChat(GamePlayerChatEvent ge) {
        // Every incoming line goes to GarrisonChat together with whom this bot concedes to and the
        // cease-fire.
        GarrisonChat.onChat(this, ge.getMessage(), concedesTo, ceaseFire);
    }

    @Override
    public void setGreeting(String greeting) {
        this.greeting = greeting;
    }

    @Override
    public String greeting() {
        return greeting;
    }

    /**
     * Sends only what {@link GarrisonChat#said} lets through.
     */
    @Override
    public void sendChat(String message) {
        // A null result drops the message; otherwise what said returns is sent.
        String said = GarrisonChat.said(message, greeting);
        if (said != null) {
            super.sendChat(said);
        }
    }

    public void sendChat(final String message, final Level level) {
        // Chat with a log level is not sent.
    }
}
