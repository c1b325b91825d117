/*
 * Stand-in for the game engine's unit (the engine can't be had here): a unit with its chassis and
 * model, holding only what the project's code and the examples call.
 */
package megamek.common.units;

/**
 * A unit in a battle.
 */
public class Entity {
    private final String chassis;
    private final String model;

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
}
