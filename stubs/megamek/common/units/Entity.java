/*
 * Stand-in for the game engine's unit, which can't be had here: a unit with its chassis and model,
 * and for battles its owner, hex, elevation, weight, gunnery and piloting, weapons, whether it has
 * acted this phase and whether it is crippled; only what the project's code and the examples call.
 */
package megamek.common.units;

import java.util.ArrayList;
import java.util.List;

import megamek.common.Player;
import megamek.common.board.Coords;
import megamek.common.equipment.WeaponMounted;
import megamek.common.equipment.WeaponType;

/**
 * A unit in a battle.
 */
public class Entity implements Targetable {
    private final String chassis;
    private final String model;
    private int id = -1;
    private Player owner;
    private Coords position;
    private int elevation;
    private double weight;
    private int gunnery = 4;
    private int piloting = 5;
    private final List<WeaponMounted> weapons = new ArrayList<>();
    private boolean done;
    private boolean crippled;

    public Entity(String chassis, String model) {
        this.chassis = chassis;
        this.model = model;
    }

    public String getChassis() {
        return chassis;
    }

    public String getModel() {
        return model;
    }

    /** Chassis and model. */
    public String getShortName() {
        return chassis + " " + model;
    }

    @Override
    public int getId() {
        return id;
    }

    /** Sets the unit's id in its game. */
    public void setId(int id) {
        this.id = id;
    }

    /** The player the unit belongs to. */
    public Player getOwner() {
        return owner;
    }

    /** Gives the unit to {@code owner}. */
    public void setOwner(Player owner) {
        this.owner = owner;
    }

    @Override
    public Coords getPosition() {
        return position;
    }

    /** Puts the unit at {@code position}; null takes it off the board. */
    public void setPosition(Coords position) {
        this.position = position;
    }

    /** Whether the unit is on the board. */
    public boolean isDeployed() {
        return position != null;
    }

    /** Levels above the ground; a unit on a building's floor stands at that floor. */
    public int getElevation() {
        return elevation;
    }

    /** Sets the unit's elevation. */
    public void setElevation(int elevation) {
        this.elevation = elevation;
    }

    /** Whether the unit flies; none does here. */
    public boolean isAirborne() {
        return false;
    }

    /** Whether the unit is shut down; none is here. */
    public boolean isShutDown() {
        return false;
    }

    /** Whether the unit is off the board; none is here. */
    public boolean isOffBoard() {
        return false;
    }

    /** The board the unit stands on. */
    public int getBoardId() {
        return 0;
    }

    /** Tons. */
    public double getWeight() {
        return weight;
    }

    /** Sets the unit's tons. */
    public void setWeight(double weight) {
        this.weight = weight;
    }

    /** The crew's gunnery skill, the base of a shot's to-hit number. */
    public int getGunnery() {
        return gunnery;
    }

    /** The crew's piloting skill, the base of a punch's or kick's to-hit number. */
    public int getPiloting() {
        return piloting;
    }

    /** Sets the crew's gunnery and piloting. */
    public void setSkills(int gunnery, int piloting) {
        this.gunnery = gunnery;
        this.piloting = piloting;
    }

    /** Mounts a weapon of {@code type}. */
    public void addWeapon(WeaponType type) {
        weapons.add(new WeaponMounted(type));
    }

    /** The unit's weapons. */
    public List<WeaponMounted> getWeaponList() {
        return weapons;
    }

    /** The equipment number of {@code mounted}. */
    public int getEquipmentNum(WeaponMounted mounted) {
        return weapons.indexOf(mounted);
    }

    /** The equipment with number {@code num}, or null. */
    public WeaponMounted getEquipment(int num) {
        return num >= 0 && num < weapons.size() ? weapons.get(num) : null;
    }

    /** Whether the unit has acted this phase. */
    public boolean isDone() {
        return done;
    }

    /** Marks whether the unit has acted this phase. */
    public void setDone(boolean done) {
        this.done = done;
    }

    /** Whether the unit is crippled: under forced withdrawal it withdraws. */
    public boolean isCrippled() {
        return crippled;
    }

    /** Marks the unit crippled or not. */
    public void setCrippled(boolean crippled) {
        this.crippled = crippled;
    }
}
