/*
 * Only static fields are held here. The tests read them after MenuScreen.persistState or
 * persistRecords is called with false, and a saved challenge carries GameScreen's chips and time
 * here.
 */
package unnamed;

/**
 * The challenge in progress (saved at record 40) and its all-time records (record 150).
 */
public final class Stats {
    // the challenge in progress
    public static int chances;
    /**
     * Four entries, one per seat, holding the chips that a resumed challenge gets back.
     */
    public static int[] slotStates = new int[4];
    public static int[] slotValues = new int[4];
    public static int phase;
    public static int turn;
    public static int stage;
    public static int streak;
    public static int tickCount;
    public static int elapsedTime;
    public static int moves;
    public static int hits;
    public static int misses;
    public static int bonuses;
    public static int bestCombo;
    public static int longestChain;
    public static int grade;
    public static int mode;

    // the records
    public static boolean hasRecords;
    public static int wins;
    public static int losses;
    /**
     * The records screen shows this value divided by ten, so a stored 1234 appears as 123.
     */
    public static int bestTime;
    public static int fewestMoves;
    public static int totalHits;
    public static int totalMisses;
    public static int totalBonuses;
    public static int recordCombo;
    public static int recordChain;
    public static int bestGrade;
    public static int medal;
}
