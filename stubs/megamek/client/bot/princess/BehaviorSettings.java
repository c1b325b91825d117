/*
 * Stand-in for the game engine's bot behaviour settings, which can't be had here: whether crippled
 * units withdraw.
 */
package megamek.client.bot.princess;

/**
 * How a bot behaves.
 */
public final class BehaviorSettings {
    private boolean forcedWithdrawal;

    /** Whether crippled units withdraw: they head for their edge and hold their fire. */
    public boolean isForcedWithdrawal() {
        return forcedWithdrawal;
    }

    /** Sets whether crippled units withdraw. */
    public void setForcedWithdrawal(boolean forcedWithdrawal) {
        this.forcedWithdrawal = forcedWithdrawal;
    }
}
