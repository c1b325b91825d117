/*
 * Stand-in for the game engine's stock bot, which can't be had here. It joins a game held in this
 * process, plays one unit per turn in the phase the game is in and records every line it sends
 * (chat, moves, attacks) in sent(); nothing goes over a network. Its stock turn: a move ranked
 * among standing still and a step to each neighbouring hex (a crippled unit under forced withdrawal
 * heads for its edge and flees), the volley of weapons in range at the enemy its fire control values
 * most, and a punch at an adjacent enemy.
 */
package megamek.client.bot.princess;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import megamek.client.bot.AIType;
import megamek.client.bot.Messages;
import megamek.client.bot.PhysicalOption;
import megamek.common.Player;
import megamek.common.actions.AttackAction;
import megamek.common.actions.EntityAction;
import megamek.common.actions.KickAttackAction;
import megamek.common.actions.PunchAttackAction;
import megamek.common.actions.WeaponAttackAction;
import megamek.common.board.Board;
import megamek.common.board.Coords;
import megamek.common.compute.Compute;
import megamek.common.enums.MoveStepType;
import megamek.common.event.player.GamePlayerChatEvent;
import megamek.common.game.Game;
import megamek.common.moves.MovePath;
import megamek.common.moves.MoveStep;
import megamek.common.units.BuildingTarget;
import megamek.common.units.Entity;
import megamek.common.units.Targetable;

import org.apache.logging.log4j.Level;

/**
 * The stock bot.
 */
public class Princess {
    private final String name;
    private final List<String> sent = new ArrayList<>();
    private final Map<PathRanker.PathRankerType, PathRanker> rankers = new EnumMap<>(PathRanker.PathRankerType.class);
    private final IHonorUtil honorUtil = (enemy, forcedWithdrawal) -> forcedWithdrawal && enemy.isCrippled();
    private BehaviorSettings behavior = new BehaviorSettings();
    private FireControl fireControl;
    private Comparator<Entity> shooterOrder;
    private Player localPlayer;

    /** The game this bot plays, once joined. */
    protected Game game;

    /** A bot named {@code name}, for the server at {@code host}:{@code port}. */
    public Princess(String name, String host, int port) {
        this.name = name;
    }

    /** The kind of bot this is. */
    protected AIType getAIType() {
        return AIType.PRINCESS;
    }

    /** Sets how the bot behaves. */
    public void setBehaviorSettings(BehaviorSettings behavior) {
        this.behavior = behavior;
    }

    /** How the bot behaves. */
    public BehaviorSettings getBehaviorSettings() {
        return behavior;
    }

    /** Starts planning ahead; this stand-in plans each move when asked, so there is nothing to start. */
    public void startPrecognition() {
    }

    /** Joins {@code game} as a bot player on {@code team}, sets up and greets. */
    public void join(Game game, int team) {
        this.game = game;
        this.localPlayer = game.addPlayer(name, true, team);
        initializeFireControls();
        initializePathRankers();
        sendChat(Messages.getString("BotClient.Hi",
            new Object[] {Messages.getString("BotClient.aiType." + getAIType().name())}));
    }

    /** The game this bot plays. */
    public Game getGame() {
        return game;
    }

    /** This bot's player. */
    public Player getLocalPlayer() {
        return localPlayer;
    }

    /** The turn this bot plays: its player's number. */
    public int getMyTurn() {
        return localPlayer.getId();
    }

    /** Sets up the stock fire control. */
    public void initializeFireControls() {
        fireControl = new FireControl();
    }

    /** The fire control that values targets. */
    public FireControl getFireControl() {
        return fireControl;
    }

    /** Makes {@code fireControl} the one that values targets. */
    public void setFireControl(FireControl fireControl) {
        this.fireControl = fireControl;
    }

    /** Registers the stock rankers. */
    public void initializePathRankers() {
        registerPathRanker(PathRanker.PathRankerType.Basic, new BasicPathRanker(this));
    }

    /** Makes {@code ranker} the one of {@code type}. */
    protected void registerPathRanker(PathRanker.PathRankerType type, PathRanker ranker) {
        rankers.put(type, ranker);
    }

    /** Whom the bot spares as broken. */
    public IHonorUtil getHonorUtil() {
        return honorUtil;
    }

    /** Every enemy unit. */
    public List<Entity> getEnemyEntities() {
        List<Entity> enemies = new ArrayList<>();
        for (Entity e : game.getEntitiesVector()) {
            if (e.getOwner().isEnemyOf(localPlayer)) {
                enemies.add(e);
            }
        }
        return enemies;
    }

    /** This bot's units. */
    public List<Entity> getEntitiesOwned() {
        List<Entity> own = new ArrayList<>();
        for (Entity e : game.getEntitiesVector()) {
            if (e.getOwner() == localPlayer) {
                own.add(e);
            }
        }
        return own;
    }

    /** Fires with the ready unit first in {@code order}; null fires them in the game's order. */
    public void setShooterOrder(Comparator<Entity> order) {
        this.shooterOrder = order;
    }

    /** The lines sent so far: chat, moves and attacks. */
    public List<String> sent() {
        return sent;
    }

    /** Plays this bot's turn in the game's phase: one unit moves, fires, or punches or kicks. */
    public void playTurn() {
        Entity unit = game.getFirstEntity(getMyTurn());
        if (unit == null) {
            return;
        }
        switch (game.getPhase()) {
            case MOVEMENT -> move(continueMovementFor(unit));
            case FIRING -> calculateFiringTurn();
            case PHYSICAL -> {
                PhysicalOption option = calculatePhysicalTurn();
                Vector<EntityAction> attacks = new Vector<>();
                if (option != null) {
                    int id = option.getTarget().getId();
                    attacks.add(option.getType() == PhysicalOption.KICK
                        ? new KickAttackAction(unit.getId(), Targetable.TYPE_ENTITY, id)
                        : new PunchAttackAction(unit.getId(), Targetable.TYPE_ENTITY, id));
                }
                sendAttackData(unit.getId(), attacks);
            }
        }
    }

    private boolean withdrawing(Entity unit) {
        return behavior.isForcedWithdrawal() && unit.isCrippled();
    }

    /** The move of {@code entity} this turn. */
    protected MovePath continueMovementFor(Entity entity) {
        Board board = game.getBoard(entity);
        Coords at = entity.getPosition();
        if (withdrawing(entity)) {
            int[] edges = {at.getX(), board.getWidth() - 1 - at.getX(), at.getY(), board.getHeight() - 1 - at.getY()};
            int edge = 0;
            for (int i = 1; i < 4; i++) {
                edge = edges[i] < edges[edge] ? i : edge;
            }
            MovePath flee = new MovePath(game, entity);
            for (int i = 0; i < edges[edge]; i++) {
                at = new Coords(at.getX() + (edge == 0 ? -1 : edge == 1 ? 1 : 0), at.getY() + (edge == 2 ? -1 : edge == 3 ? 1 : 0));
                flee.addStep(MoveStepType.FORWARDS, at, null);
            }
            return flee.addStep(MoveStepType.FLEE, at, null);
        }
        PathRanker ranker = rankers.get(PathRanker.PathRankerType.Basic);
        MovePath best = new MovePath(game, entity);
        double bestRank = ranker.rankPath(best, game);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                Coords to = new Coords(at.getX() + dx, at.getY() + dy);
                if (at.distance(to) != 1 || !board.contains(to)) {
                    continue;
                }
                List<Entity> there = game.getEntitiesVector(to, board.getBoardId());
                MovePath path = new MovePath(game, entity);
                if (there.isEmpty()) {
                    path.addStep(MoveStepType.FORWARDS, to, null);
                } else if (there.get(0).getOwner().isEnemyOf(localPlayer) && there.get(0).getElevation() == entity.getElevation()) {
                    path.addStep(MoveStepType.CHARGE, to, there.get(0));
                } else {
                    continue;
                }
                double rank = ranker.rankPath(path, game);
                if (rank > bestRank) {
                    best = path;
                    bestRank = rank;
                }
            }
        }
        return best;
    }

    private void move(MovePath path) {
        Entity unit = path.getEntity();
        String what = "stands still";
        for (MoveStep step : path.getStepVector()) {
            if (step.getType() == MoveStepType.FLEE) {
                what = "flees the board";
                unit.setPosition(null);
            } else if (step.getType() == MoveStepType.FORWARDS) {
                what = "moves to " + step.getPosition();
                unit.setPosition(step.getPosition());
            } else {
                what = "charges " + ((Entity) step.getTarget(game)).getShortName();
            }
        }
        sent.add(unit.getShortName() + " " + what);
        unit.setDone(true);
    }

    private List<Entity> targets() {
        List<Entity> targets = new ArrayList<>();
        for (Entity enemy : getEnemyEntities()) {
            if (enemy.getPosition() != null && !getHonorUtil().isEnemyBroken(enemy, behavior.isForcedWithdrawal())) {
                targets.add(enemy);
            }
        }
        return targets;
    }

    /** Fires the first ready unit's weapons in range at the enemy the fire control values most. */
    protected void calculateFiringTurn() {
        Entity shooter = game.getFirstEntity(getMyTurn());
        if (shooterOrder != null) {
            shooter = getEntitiesOwned().stream().filter(e -> e.isDeployed() && !e.isDone()).min(shooterOrder).orElse(null);
        }
        if (shooter == null) {
            return;
        }
        Vector<EntityAction> volley = new Vector<>();
        double best = 0;
        Entity target = null;
        for (Entity enemy : withdrawing(shooter) ? List.<Entity>of() : targets()) {
            Vector<EntityAction> shots = new Vector<>();
            double value = 0;
            for (int num = 0; num < shooter.getWeaponList().size(); num++) {
                WeaponAttackAction shot = new WeaponAttackAction(shooter.getId(), Targetable.TYPE_ENTITY, enemy.getId(), num);
                if (WeaponAttackAction.toHit(game, shooter.getId(), enemy, num, false).getValue() <= 12) {
                    shots.add(shot);
                    value += Compute.getExpectedDamage(game, shot, false);
                }
            }
            value *= fireControl.targetValueMultiplier(enemy);
            if (value > best) {
                best = value;
                volley = shots;
                target = enemy;
            }
        }
        if (target != null) {
            sendChat(shooter.getShortName() + " fires at " + target.getShortName(), Level.INFO);
        }
        sendAttackData(shooter.getId(), volley);
    }

    /** A punch by the unit of this turn at an adjacent enemy, or null. */
    protected PhysicalOption calculatePhysicalTurn() {
        Entity attacker = game.getFirstEntity(getMyTurn());
        for (Entity enemy : targets()) {
            if (attacker.getPosition().distance(enemy.getPosition()) <= 1) {
                double hit = Compute.oddsAtLeast(Compute.getPhysicalToHit(attacker).getValue());
                return new PhysicalOption(attacker, enemy, hit * Compute.getPhysicalDamage(attacker, PhysicalOption.PUNCH),
                    PhysicalOption.PUNCH);
            }
        }
        return null;
    }

    /** Sends unit {@code entityId}'s attacks; it is done for the phase. */
    public void sendAttackData(int entityId, Vector<EntityAction> attacks) {
        Entity unit = game.getEntity(entityId);
        List<String> what = new ArrayList<>();
        for (EntityAction action : attacks) {
            AttackAction a = (AttackAction) action;
            String target = a.getTargetType() == Targetable.TYPE_ENTITY ? game.getEntity(a.getTargetId()).getShortName()
                : "the building at " + BuildingTarget.position(a.getTargetId());
            what.add(a instanceof WeaponAttackAction w
                ? "fires " + unit.getEquipment(w.getWeaponId()).getType().getName() + " at " + target
                : (a instanceof KickAttackAction ? "kicks " : "punches ") + target);
        }
        sent.add(unit.getShortName() + " " + (what.isEmpty() ? "makes no attack" : String.join(", ", what)));
        unit.setDone(true);
    }

    /** Says {@code message} in the game's chat. */
    public void sendChat(String message) {
        sent.add("chat: " + message);
    }

    /** Says {@code message}, a remark of {@code level}, in the game's chat. */
    public void sendChat(String message, Level level) {
        sendChat(message);
    }

    /** A chat line from the server reaches this bot. */
    public void receiveChat(String message) {
        processChat(new GamePlayerChatEvent(message));
    }

    /** Reacts to a chat line; the stock bot takes no orders here. */
    protected void processChat(GamePlayerChatEvent event) {
    }
}
