/*
 * Drives a bot for a garrison force that reuses the Caspar move and fire pipeline and wraps its
 * hooks. On a movement turn, GarrisonTurnOrder picks the unit, the stock pipeline plans its path,
 * and the ceasefire may turn that path into standing still. On a firing turn, the drop is prepared
 * and the shooters are ordered before stock firing runs; declared attacks then pass through the
 * drop and the ceasefire before they are sent. The ground path ranker built in
 * initializePathRankers backs the caution, tactics and exchange queries, which return null until
 * it exists. Incoming chat goes to GarrisonChat, and outgoing chat is cut down to commands and the
 * greeting.
 */
package common.campaign;

import java.util.Vector;
import java.util.function.Predicate;

import megamek.client.bot.PhysicalOption;
import megamek.client.bot.caspar.Caspar;
import megamek.client.bot.princess.BasicPathRanker;
import megamek.client.bot.princess.BehaviorSettings;
import megamek.client.bot.princess.IHonorUtil;
import megamek.client.bot.princess.PathRanker;
import megamek.common.actions.EntityAction;
import megamek.common.event.player.GamePlayerChatEvent;
import megamek.common.moves.MovePath;
import megamek.common.units.Entity;

import org.apache.logging.log4j.Level;

/**
 * <p>The garrison bot.
 *
 * <p>Extending {@link Caspar} brings its whole movement and firing pipeline. The garrison adds its
 * own turn order, fire control, ground path ranker, chat handling and ceasefire rules on top.
 */
public class GarrisonCaspar extends Caspar implements GarrisonBot {

    /**
     * Starts as NOBODY, so the force concedes to no one until setConcedesTo names someone.
     */
    private volatile Predicate<String> concedesTo = GarrisonChat.NOBODY;
    /**
     * These settings are volatile, so a write from any thread is visible to the next read by the
     * turn code without locking.
     */
    private volatile int unmovedEnemyCaution = 100;
    private volatile int unmovedEnemyFrontFire = DEFAULT_UNMOVED_ENEMY_FRONT_FIRE;
    private volatile GarrisonMoveScoring moveScoring = GarrisonMoveScoring.DEFAULT;
    private volatile String exchangeVariant = null;
    private volatile String greeting = null;
    /**
     * Null until initializePathRankers runs. Each accessor copies it to a local first, so the null
     * check and the call see the same ranker.
     */
    private volatile GarrisonMutualSupportPathRanker ground = null;
    /**
     * Field initializers run only after the Caspar constructor returns, so these fields are still
     * null if an overridden method is called during it; the null checks in the overrides below
     * cover that case.
     */
    private final IHonorUtil honor = new GarrisonHonor();
    private final GarrisonPlan plan = new GarrisonPlan(this);
    private final GarrisonDrop drop = new GarrisonDrop(this);
    private final GarrisonCeaseFire ceaseFire;

    public GarrisonCaspar(String name, String host, int port, BehaviorSettings behavior) {
        super(name, host, port);
        // The ceasefire logs under the bot's name.
        this.ceaseFire = new GarrisonCeaseFire(name);
        GarrisonChat.setUp(this, behavior);
    }

    /** Who this force concedes to when they declare victory; {@code null} - nobody. */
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

    /**
     * @param scoring how every ground path is costed; {@code null} - {@link GarrisonMoveScoring#PRINCESS}.
     */
    @Override
    public void setMoveScoring(GarrisonMoveScoring scoring) {
        // A null argument selects PRINCESS, not the DEFAULT that the field starts with.
        this.moveScoring = scoring == null ? GarrisonMoveScoring.PRINCESS : scoring;
    }

    /** The exchange variant to use, trimmed; {@code null} or blank - none. */
    @Override
    public void setExchangeVariant(String variant) {
        // Example: "  raid " is stored as "raid", while "   " or null is stored as null.
        this.exchangeVariant = variant == null || variant.trim().isEmpty() ? null : variant.trim();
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
        // A null result means the ranker is not built yet.
        GarrisonMutualSupportPathRanker ranker = ground;
        return ranker == null ? null : ranker.caution();
    }

    /**
     * @return the ground path ranker registered by {@link #initializePathRankers()}, or {@code null}
     *         before it is built.
     */
    @Override
    public BasicPathRanker groundPathRanker() {
        return ground;
    }

    @Override
    public GarrisonTactics tactics() {
        GarrisonMutualSupportPathRanker ranker = ground;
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
    public void sendAttackData(int entityId, Vector<EntityAction> attackData) {
        // The drop and the ceasefire each get to filter the declared attacks before they are sent.
        Vector<EntityAction> hits = drop != null ? drop.declared(entityId, attackData) : attackData;
        // The drop filters first, so the ceasefire sees only the attacks the drop kept.
        super.sendAttackData(entityId, ceaseFire != null ? ceaseFire.attacks(game, entityId, hits) : hits);
    }

    @Override
    public IHonorUtil getHonorUtil() {
        // Falls back to the stock honour util only while honor is still unassigned.
        return honor != null ? honor : super.getHonorUtil();
    }

    @Override
    public void initializeFireControls() {
        super.initializeFireControls();
        // Runs after the stock fire controls are set up, so the garrison's install is applied on
        // top of them.
        GarrisonTactics.installFireControl(this);
    }

    @Override
    public void initializePathRankers() {
        super.initializePathRankers();
        // The method reference reads the current caution on every call, so a later
        // setUnmovedEnemyCaution takes effect without rebuilding the ranker.
        GarrisonMutualSupportPathRanker ranker =
            new GarrisonMutualSupportPathRanker(this, this::getUnmovedEnemyCaution);
        registerPathRanker(PathRanker.PathRankerType.Basic, ranker);
        // Assigned only after registration, so ground, tactics() and unmovedEnemyCaution() stay
        // null until this point.
        ground = ranker;
    }

    /**
     * Calls the units to move in garrison priority order rather than list order.
     */
    @Override
    protected MovePath continueMovementFor(Entity entity) {
        // unitToMove may pick a different unit from the one offered. The stock path is computed
        // for the chosen unit, keepFighting may replace it, and the ceasefire goes last.
        Entity unit = GarrisonTurnOrder.unitToMove(this, entity);
        MovePath move = GarrisonTurnOrder.keepFighting(this, unit, super.continueMovementFor(unit));
        return ceaseFire != null ? ceaseFire.move(game, move) : move;
    }

    /**
     * @return the stock calculation, or a better kick if {@link GarrisonExchange} finds one.
     */
    @Override
    protected PhysicalOption calculatePhysicalTurn() {
        PhysicalOption stock = super.calculatePhysicalTurn();
        // With no stock option there is nothing to improve, so no exchange is tried.
        if (stock == null) {
            return null;
        }
        try {
            GarrisonExchange trade = ground == null ? null : ground.exchange();
            PhysicalOption traded = trade == null ? null
                : trade.betterKick(game.getFirstEntity(getMyTurn()), game, stock);
            return traded != null ? traded : stock;
        } catch (Exception ex) {
            return stock;
        }
    }

    /**
     * The stock firing, with the drop prepared and the shooters put in garrison order first.
     */
    @Override
    protected void calculateFiringTurn() {
        // The drop is prepared before the shooters are ordered and the stock firing runs.
        drop.prepare();
        GarrisonTurnOrder.orderShooters(this);
        // The stock firing is passed as a lambda so that fireWhileWithdrawing decides how it is
        // run.
        GarrisonTurnOrder.fireWhileWithdrawing(this, () -> super.calculateFiringTurn());
    }

    protected void processChat(GamePlayerChatEvent evt) {
        // Only the message text is passed on, together with the current concession predicate and
        // this bot's ceasefire.
        GarrisonChat.onChat(this, evt.getMessage(), concedesTo, ceaseFire);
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
     * Says nothing but commands and the greeting; see {@link GarrisonChat#said}.
     */
    @Override
    public void sendChat(String message) {
        // The /victory and /defeat that GarrisonChat sends through the bot reach this override and
        // pass, because commands always go through.
        String said = GarrisonChat.said(message, greeting);
        if (said != null) {
            super.sendChat(said);
        }
    }

    public void sendChat(String message, Level level) {
        // Deliberately silent.
    }
}
