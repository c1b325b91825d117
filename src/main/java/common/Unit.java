/*
 * A campaign unit, and the names of the unit types and weight classes that the unit, queue and
 * hire codes stand for.
 */
package common;

/**
 * A unit of the campaign; the client's units extend it.
 */
public abstract class Unit {
    /** Type codes 0 to 5. */
    private static final String[] TYPES = {"Mek", "Vehicle", "Infantry", "ProtoMek", "Battle Armor",
            "Aero"};
    /** Weight classes 0 to 3. */
    private static final String[] WEIGHTS = {"Light", "Medium", "Heavy", "Assault"};

    /** The name of a unit type code, for example "Mek" for 0. */
    public static String getTypeClassDesc(int type) {
        return describe(TYPES, type);
    }

    /** The name of a weight class, for example "Light" for 0. */
    public static String getWeightClassDesc(int weight) {
        return describe(WEIGHTS, weight);
    }

    private static String describe(String[] names, int code) {
        return code >= 0 && code < names.length ? names[code] : "Unknown";
    }
}
