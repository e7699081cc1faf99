package unnamed;

/**
 * The game being played: phase is the wind round, turn the dealer seat, stage the dealer's
 * repeats; hits, misses and bonuses count the player's won hands, hands lost on its discard and
 * self-drawn wins, streak its current run of won hands and bestCombo its highest tai.
 */
public final class RoundState {
    /**
     * All fields are static, so there is one game at a time and every screen shares it.
     */
    public static int phase;
    public static int turn;
    public static int stage;
    public static int streak;
    public static int hits;
    public static int misses;
    public static int bonuses;
    public static int bestCombo;
}
