/*
 * Stand-in for the game engine's to-hit number, which can't be had here: the 2d6 roll an attack
 * needs.
 */
package megamek.common;

/**
 * The number an attack must roll on 2d6 to hit.
 */
public final class ToHitData {
    /** No roll hits. */
    public static final int IMPOSSIBLE = Integer.MAX_VALUE;

    private final int value;

    /** A to-hit number of {@code value}. */
    public ToHitData(int value) {
        this.value = value;
    }

    /** The number to roll. */
    public int getValue() {
        return value;
    }
}
