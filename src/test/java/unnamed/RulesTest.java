/*
 * Tests the mahjong rules that MahjongGame exposes. These are the win shape, pattern finding and
 * its tai total, the discard opponents choose, payment settlement, and how the deal passes. Hands
 * are written as tile lists and turned into per-kind counts before each call. Settlement and deal
 * tests set shared static state directly before calling in: GameScreen.slotStates,
 * GameScreen.levelIndex and the RoundState fields. Every test relies on TestHost having loaded the
 * package and game data once beforehand.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        // TestHost.start returns at once if a host already runs, so this test class and others
        // share one loaded game.
        TestHost.start();
    }

    /**
     * Tile numbers index the count array, so each must be below KINDS; a repeated tile adds one
     * per copy, so {5, 5} leaves counts[5] at 2.
     */
    private static int[] hand(int[] tiles) {
        int[] counts = new int[MahjongGame.KINDS];
        for (int i = 0; i < tiles.length; i++) {
            counts[tiles[i]]++;
        }
        return counts;
    }

    /**
     * settle and nextHand read and change these four slots in challenge mode, so each test sets
     * them first; seats needs at least four entries.
     */
    private static void chips(int[] seats) {
        System.arraycopy(seats, 0, GameScreen.slotStates, 0, 4);
    }

    private static int[] sorted(int[] patterns) {
        int[] copy = patterns.clone();
        Arrays.sort(copy);
        return copy;
    }

    @Test
    public void aWinIsFiveSetsAndAPairWithRunsInsideOneSuitOnly() {
        // Seventeen tiles split into three runs (0-2, 10-12, 20-22), two triples (30, 34) and the
        // pair 5.
        assertTrue(MahjongGame.isWin(hand(new int[] {0, 1, 2, 10, 11, 12, 20, 21, 22, 30, 30, 30, 34, 34, 34, 5, 5})));
        // 8-9 of one suit and 1 of the next make no run
        assertFalse(MahjongGame.isWin(hand(new int[] {7, 8, 10, 10, 11, 12, 20, 21, 22, 30, 30, 30, 34, 34, 34, 5, 5})));
        // nor do three winds in a row
        assertFalse(MahjongGame.isWin(hand(new int[] {30, 31, 32, 10, 11, 12, 20, 21, 22, 33, 33, 33, 34, 34, 34, 5, 5})));
    }

    @Test
    public void onlyTheHigherPatternOfEachGroupCounts() {
        // five sets alike, four of them winds, self-drawn on the one tile waited for: 11 not 7/15, 2 not 31
        int[] winds = hand(new int[] {30, 30, 30, 31, 31, 31, 32, 32, 32, 33, 33, 33, 34, 34, 34, 35, 35});
        assertArrayEquals(new int[] {2, 6, 11, 13, 18, 20, 24},
                sorted(MahjongGame.findPatterns(winds, 35, true, 0, false)));
        // three dragon sets: 8, not 14; one suit and honours: 12; four sets alike: 7
        int[] dragons = hand(new int[] {34, 34, 34, 35, 35, 35, 36, 36, 36, 0, 0, 0, 3, 4, 5, 8, 8});
        int[] found = MahjongGame.findPatterns(dragons, 5, false, 0, false);
        assertArrayEquals(new int[] {7, 8, 12, 20}, sorted(found));
        // taiOf totals the patterns found here to 18.
        assertEquals(5 + 8 + 4 + 1, MahjongGame.taiOf(found));
    }

    @Test
    public void runsOnlyHandCountsOnADiscardAndTheSplitWorthMostIsTaken() {
        int[] runs = hand(new int[] {0, 1, 2, 3, 4, 5, 10, 11, 12, 13, 14, 15, 24, 25, 26, 17, 17});
        assertArrayEquals(new int[] {17, 20}, sorted(MahjongGame.findPatterns(runs, 26, false, 0, false)));
        assertArrayEquals(new int[] {18, 20, 21}, sorted(MahjongGame.findPatterns(runs, 26, true, 0, true)));
        // 1-2-3-4 three times reads as four sets alike or as runs and one set alike
        int[] pungs = hand(new int[] {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 24, 25, 26, 17, 17});
        // Only {7, 20} is expected, so the split worth the most tai wins over the other reading.
        assertArrayEquals(new int[] {7, 20}, sorted(MahjongGame.findPatterns(pungs, 26, false, 0, false)));
        // the dealer's first draw, and a hand that waited on one tile only
        int[] single = hand(new int[] {0, 1, 2, 10, 11, 12, 20, 21, 22, 30, 30, 30, 34, 34, 34, 36, 36});
        // The winning tile 36 completes the pair 36-36.
        assertArrayEquals(new int[] {1, 18, 20, 24}, sorted(MahjongGame.findPatterns(single, 36, true, 1, false)));
    }

    @Test
    public void opponentsDiscardTheTileThatHelpsLeast() {
        assertEquals("a lone honour first", 33,
                MahjongGame.pickDiscard(hand(new int[] {0, 0, 4, 10, 11, 12, 20, 20, 33, 34, 34})));
        assertEquals("then a lone suit tile, from the end of its suit", 8,
                MahjongGame.pickDiscard(hand(new int[] {0, 0, 4, 8, 10, 11, 12, 34, 34})));
        // Tiles 20 and 22 both have a neighbour, but 22 is part of the run 22-23-24, so 20 is the
        // one given up.
        assertEquals("then a tile with a neighbour, keeping pairs and runs", 20,
                MahjongGame.pickDiscard(hand(new int[] {0, 0, 10, 11, 12, 20, 22, 23, 24, 34, 34})));
        // The hand holds three pairs (0, 3, 6) and one run; the tile picked comes from a pair, not
        // from the run.
        assertEquals("a pair goes before a run when the hand holds more than two", 0,
                MahjongGame.pickDiscard(hand(new int[] {0, 0, 3, 3, 6, 6, 10, 11, 12, 20, 21, 22})));
    }

    @Test
    public void freeGamePaymentIsBasePlusTaiTimesPerTai() throws Exception {
        MahjongGame game = new MahjongGame();
        GameScreen.levelIndex = 2;
        game.settle(1, 2, 3);
        // levelIndex 2 sets the rate: seat 1 wins off seat 2's discard with 3 tai, and only those
        // two seats move.
        assertArrayEquals(new int[] {0, 600, -600, 0}, game.payments);
        game.settle(0, -1, 1);
        // money adds up across settles. The self-drawn win at 1 tai costs each of the three others
        // 400: 600 becomes 200, -600 becomes -1000 and 0 becomes -400, and seat 0 gains 1200. So
        // base + 3·rate = 600 and base + rate = 400, which gives a rate of 100 and a base of 300.
        assertArrayEquals("all three pay a self-drawn win", new int[] {1200, 200, -1000, -400}, game.money);
    }

    @Test
    public void challengePaymentIsTaiChipsNoMoreThanThePayerHas() throws Exception {
        MahjongGame game = new MahjongGame();
        game.challenge = true;
        chips(new int[] {25, 4, 4, 4});
        // Seat 1 owes 6 chips but holds only 4, so seat 0 goes from 25 to 29 and seat 1 ends at 0.
        game.settle(0, 1, 6);
        assertArrayEquals(new int[] {29, 0, 4, 4}, GameScreen.slotStates);
    }

    @Test
    public void dealerStaysOnItsWinAndTheDealPassesOnAndRoundsEnd() throws Exception {
        MahjongGame game = new MahjongGame();
        game.challenge = true;
        chips(new int[] {25, 4, 4, 4});
        RoundState.phase = 0;
        RoundState.turn = 3;
        RoundState.stage = 0;
        game.winner = 3;
        // Winner 3 is the seat on turn, so the turn stays and stage rises from 0 to 1.
        game.nextHand();
        assertEquals(3, RoundState.turn);
        assertEquals(1, RoundState.stage);
        game.winner = 1;
        // Winner 1 differs, so the turn wraps from 3 to 0 and stage resets; with the wrap, phase
        // advances.
        game.nextHand();
        assertEquals(0, RoundState.turn);
        assertEquals(0, RoundState.stage);
        assertEquals("the deal has passed all four seats", 1, RoundState.phase);
        assertEquals(MahjongGame.TURN, game.phase);
    }

    @Test
    public void anEmptiedSeatTakesTheNextCharacter() throws Exception {
        MahjongGame game = new MahjongGame();
        game.challenge = true;
        SetupMenu.setMode(1);
        GameScreen.mode = 1;
        GameScreen.chances = 3;
        GameScreen.slotValues[2] = 1;
        chips(new int[] {25, 4, 0, 4});
        game.winner = 1;
        // Seat 2 holds 0 chips, so its slot value goes from 1 to 3, its chips reset to
        // modeTable[1][1], and chances rise from 3 to 4.
        game.nextHand();
        assertEquals(3, GameScreen.slotValues[2]);
        assertEquals(GameScreen.modeTable[1][1], GameScreen.slotStates[2]);
        assertEquals(4, GameScreen.chances);
        assertEquals(3, MahjongGame.getSeatIds()[2]);
    }
}
