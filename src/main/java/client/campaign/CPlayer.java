/*
 * The player as the server sends them: PLAYER|house|money|baseGunnery|basePiloting, then their
 * units (UNIT lines), spare pilots (QUEUE|type|weight| then a pilot) and captured pilots (CAPTIVE
 * lines), each kept in the server's order.
 */
package client.campaign;

import common.House;
import common.campaign.pilot.Pilot;
import common.campaign.pilot.PilotRansom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The player: faction, money, hangar, spare pilots and captured pilots.
 */
public final class CPlayer {
    private final House house;
    private final int money;
    private final List<CUnit> hangar = new ArrayList<>();
    private final PilotQueues queues = new PilotQueues();
    private final List<PilotRansom.Captive> captives = new ArrayList<>();

    /** Reads a PLAYER line's fields. */
    public CPlayer(String[] f) {
        house = new House(f[1], Integer.parseInt(f[3].trim()), Integer.parseInt(f[4].trim()));
        money = Integer.parseInt(f[2].trim());
    }

    /** Adds what a UNIT, QUEUE or CAPTIVE line's fields hold; other lines are not the player's. */
    public void read(String[] f) {
        switch (f[0]) {
            case "UNIT" -> hangar.add(new CUnit(f));
            case "QUEUE" -> queues.getPilotQueue(Integer.parseInt(f[1].trim()),
                    Integer.parseInt(f[2].trim())).add(new Pilot(f, 3));
            case "CAPTIVE" -> captives.add(new PilotRansom.Captive(f));
            default -> {
            }
        }
    }

    /** The player's pilots held by others. */
    public List<PilotRansom.Captive> getCaptives() {
        return captives;
    }

    /** The player's units. */
    public List<CUnit> getHangar() {
        return hangar;
    }

    /** The player's spare pilots. */
    public PilotQueues getPersonalPilotQueue() {
        return queues;
    }

    /** The player's money. */
    public int getMoney() {
        return money;
    }

    /** The faction's name. */
    public String getHouse() {
        return house.getName();
    }

    /** The faction. */
    public House getMyHouse() {
        return house;
    }

    /**
     * Spare pilots, in one queue per unit type and weight class.
     */
    public static final class PilotQueues {
        private final Map<String, List<Pilot>> queues = new HashMap<>();

        /** The pilots waiting for a unit of this type and weight class, in order. */
        public List<Pilot> getPilotQueue(int type, int weight) {
            return queues.computeIfAbsent(type + "/" + weight, k -> new ArrayList<>());
        }
    }
}
