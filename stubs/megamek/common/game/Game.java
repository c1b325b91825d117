/*
 * Stand-in for the game engine's game, which can't be had here: the board, the players, the units,
 * the round and the phase of a battle, as the engine's part (the battle example) sets them.
 */
package megamek.common.game;

import java.util.ArrayList;
import java.util.List;

import megamek.common.Player;
import megamek.common.board.Board;
import megamek.common.board.Coords;
import megamek.common.enums.GamePhase;
import megamek.common.units.Entity;

/**
 * A battle.
 */
public final class Game {
    private final Board board;
    private final List<Player> players = new ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();
    private GamePhase phase = GamePhase.MOVEMENT;
    private int round = 1;

    /** A battle on {@code board}, in round 1. */
    public Game(Board board) {
        this.board = board;
    }

    /** The board {@code entity} stands on. */
    public Board getBoard(Entity entity) {
        return board;
    }

    /** Adds a player with the next number. */
    public Player addPlayer(String name, boolean bot, int team) {
        Player player = new Player(players.size(), name, bot, team);
        players.add(player);
        return player;
    }

    /** The players. */
    public List<Player> getPlayersList() {
        return players;
    }

    /** Adds {@code entity} with the next id. */
    public Entity addEntity(Entity entity) {
        entity.setId(entities.size());
        entities.add(entity);
        return entity;
    }

    /** The unit with {@code id}, or null. */
    public Entity getEntity(int id) {
        return id >= 0 && id < entities.size() ? entities.get(id) : null;
    }

    /** Every unit. */
    public List<Entity> getEntitiesVector() {
        return entities;
    }

    /** The units in hex {@code at} of board {@code boardId}. */
    public List<Entity> getEntitiesVector(Coords at, int boardId) {
        List<Entity> here = new ArrayList<>();
        for (Entity e : entities) {
            if (at.equals(e.getPosition()) && e.getBoardId() == boardId) {
                here.add(e);
            }
        }
        return here;
    }

    /** The first unit of player {@code playerId} still to act this phase, or null. */
    public Entity getFirstEntity(int playerId) {
        for (Entity e : entities) {
            if (e.getOwner().getId() == playerId && e.isDeployed() && !e.isDone()) {
                return e;
            }
        }
        return null;
    }

    /** The phase. */
    public GamePhase getPhase() {
        return phase;
    }

    /** Starts {@code phase}: no unit has acted in it yet. */
    public void setPhase(GamePhase phase) {
        this.phase = phase;
        entities.forEach(e -> e.setDone(false));
    }

    /** The round. */
    public int getRoundCount() {
        return round;
    }

    /** The round. */
    public int getCurrentRound() {
        return round;
    }

    /** Starts round {@code round}. */
    public void setRoundCount(int round) {
        this.round = round;
    }
}
