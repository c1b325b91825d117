/*
 * A unit in the player's hangar as the server sends it: UNIT|id|type|chassis|model| then its pilot,
 * or nothing for a vacant seat.
 */
package client.campaign;

import common.Unit;
import common.campaign.pilot.Pilot;

import megamek.common.units.Entity;

/**
 * One of the player's units, with its pilot.
 */
public final class CUnit extends Unit {
    private final int id;
    private final int type;
    private final Entity entity;
    /** Null for a vacant seat. */
    private final Pilot pilot;

    /** Reads a UNIT line's fields. */
    public CUnit(String[] f) {
        id = Integer.parseInt(f[1].trim());
        type = Integer.parseInt(f[2].trim());
        entity = new Entity(f[3], f[4]);
        pilot = f.length > 5 && !f[5].isEmpty() ? new Pilot(f, 5) : null;
    }

    /** The unit's id, which the unit forms of the commands send. */
    public int getId() {
        return id;
    }

    /** The unit type code (see Unit.getTypeClassDesc). */
    public int getType() {
        return type;
    }

    /** The engine's unit, with its chassis and model. */
    public Entity getEntity() {
        return entity;
    }

    /** The unit's pilot, null for a vacant seat. */
    public Pilot getPilot() {
        return pilot;
    }

    /** Whether nobody pilots the unit. */
    public boolean hasVacantPilot() {
        return pilot == null;
    }
}
