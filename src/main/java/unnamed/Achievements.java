/*
 * Static counters kept across free games, with no instance: MahjongGame.endFreeGame adds each
 * game's win or loss, hits, misses and self-drawn wins, and raises bestStreak and bestCombo only
 * when beaten. Each player win in a free game adds one to the awardN of every pattern that win
 * scored.
 */
package unnamed;

/**
 * Free-game achievements (record 210). awardN counts the won hands that held tai pattern N.
 */
public final class Achievements {
    public static int points;
    public static int rank;
    public static int lastGain;
    public static int totalWins;
    public static int totalLosses;
    public static int totalHits;
    public static int totalMisses;
    public static int totalBonuses;
    public static int bestStreak;
    public static int bestCombo;
    public static int award1;
    public static int award2;
    public static int award3;
    public static int award6;
    public static int award7;
    public static int award8;
    public static int award9;
    public static int award11;
    public static int award12;
    public static int award13;
    public static int award14;
    public static int award15;
    public static int award17;
    public static int award18;
    public static int award20;
    public static int award21;
    public static int award24;
    public static int award31;
}
