/*
 * End-to-end tests that play whole games through the menus with a player who presses select each
 * time the game waits on it. Each then checks what the results screen, achievements, records or
 * saved challenge hold. Games start from SetupMenu, each test ends by exiting from the main menu,
 * and shared tables changed for a test are restored in finally.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TestHost.awaitScreen;
import static unnamed.TestHost.down;
import static unnamed.TestHost.select;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {

    @BeforeClass
    public static void start() throws Exception {
        TestHost.start();
    }

    /**
     * Only the discard, ask and result phases wait on the player; in any other phase, or on any
     * other screen, the caller sleeps instead of pressing.
     */
    private static boolean waitsForKey() {
        GameEngine screen = GameEngine.current;
        if (!(screen instanceof MahjongGame)) {
            return false;
        }
        int phase = ((MahjongGame) screen).phase;
        return phase == MahjongGame.DISCARD || phase == MahjongGame.ASK || phase == MahjongGame.RESULT;
    }

    /** Plays as a player who discards each tile drawn and takes every win, until the screen shows. */
    private static void playUntil(Class screen) throws Exception {
        // Ten minutes in all; the assertion fails the test once a game runs past that.
        long end = System.currentTimeMillis() + 600000;
        while (!screen.isInstance(GameEngine.current)) {
            assertTrue("the game ends", System.currentTimeMillis() < end);
            if (waitsForKey()) {
                select();
            } else {
                Thread.sleep(20);
            }
        }
    }

    private static void awaitPlayersTurn() throws Exception {
        TestHost.await("the player's turn", 60000, new TestHost.Check() {
            public boolean done() {
                return waitsForKey();
            }
        });
    }

    private static void startChallenge() throws Exception {
        GameScreen.mode = 0;
        GameScreen.unlockedStage = 1;
        // One down in SetupMenu(1) starts a new challenge; its first item continues a saved one,
        // as the resume test uses.
        TestHost.run(new SetupMenu(1));
        awaitScreen(SetupMenu.class);
        down(1);
        select();
        awaitPlayersTurn();
    }

    private static void awaitMainMenu() throws Exception {
        TestHost.await("the main menu", 10000, new TestHost.Check() {
            public boolean done() {
                // Requiring the first item to be selected, as the main menu opens, keeps any other
                // OptionMenu from passing.
                return GameEngine.current instanceof OptionMenu && ((OptionMenu) GameEngine.current).getSelectedItem() == 0;
            }
        });
    }

    /** Leaves the results (a medal or rank dialog takes a key first) and the program. */
    private static void leaveResultsAndExit() throws Exception {
        // Select is pressed until no MenuScreen is left, however many the results show.
        while (GameEngine.current instanceof MenuScreen) {
            select();
        }
        awaitMainMenu();
        down(5);
        select();
        awaitScreen(InfoScreen.class);
        select();
    }

    private static void leaveFromPauseMenu() throws Exception {
        awaitPlayersTurn();
        // Soft key -6 opens the pause menu during the player's turn; UP then select chooses
        // leaving.
        TestHost.soft(-6);
        TestHost.await("the pause menu", 10000, new TestHost.Check() {
            public boolean done() {
                return GameEngine.current instanceof OptionMenu;
            }
        });
        TestHost.press(Canvas.UP);
        select();
        awaitMainMenu();
    }

    @Test
    public void freeGameIsPlayedToItsEndAndCountedInTheAchievements() throws Exception {
        // Reading the stored achievements first makes the baseline what the record holds, not what
        // earlier tests left in memory.
        MenuScreen.persistScores(false);
        int wins = Achievements.totalWins;
        int losses = Achievements.totalLosses;
        int hits = Achievements.totalHits;
        int concealed = Achievements.award20;
        GameScreen.levelIndex = 1;
        GameScreen.gameMode = 1;
        int startingMoney = GameScreen.levelTable[1][2];
        // with no starting money the first payment ends the game
        GameScreen.levelTable[1][2] = 0;
        try {
            TestHost.run(new SetupMenu(0));
            awaitScreen(SetupMenu.class);
            select();
            awaitScreen(StartMenu.class);
            // pick entries 1 and 2, then take back 1: entry 2 keeps its seat
            for (int entry = 1; entry <= 2; entry++) {
                TestHost.press(Canvas.RIGHT);
                select();
            }
            TestHost.press(Canvas.LEFT);
            select();
            // Soft key -6 starts the game from the pick screen.
            TestHost.soft(-6);
            awaitScreen(MahjongGame.class);
            assertEquals(2, StartMenu.getLineup()[1][0]);
            MahjongGame game = (MahjongGame) GameEngine.current;
            playUntil(MenuScreen.class);

            // A game ends in exactly one win or one loss, and it is a win only when the player's
            // money is still above zero.
            assertEquals(1, Achievements.totalWins - wins + Achievements.totalLosses - losses);
            assertEquals(game.money[0] > 0 ? wins + 1 : wins, Achievements.totalWins);
            assertEquals(RoundState.hits, Achievements.totalHits - hits);
            assertEquals("every won hand is concealed", RoundState.hits, Achievements.award20 - concealed);
            assertArrayEquals(new int[] {9, Achievements.points, 0}, MenuScreen.menuItems[0]);
            assertArrayEquals(new int[] {10, Achievements.totalWins, Achievements.totalWins * 10}, MenuScreen.menuItems[4]);
            int points = Achievements.points;
            // Zeroing points in memory and reading them again proves that the game end stored
            // them.
            Achievements.points = 0;
            MenuScreen.persistScores(false);
            assertEquals("saved", points, Achievements.points);
            leaveResultsAndExit();
        } finally {
            GameScreen.levelTable[1][2] = startingMoney;
        }
    }

    @Test
    public void challengeIsLostWhenTheTimeRunsOut() throws Exception {
        MenuScreen.persistRecords(false);
        int losses = Stats.losses;
        int time = GameScreen.modeTable[0][2];
        // A limit of 30 ends the challenge quickly, and the results show it as 3 seconds used.
        GameScreen.modeTable[0][2] = 30;
        try {
            startChallenge();
            playUntil(MenuScreen.class);
            assertEquals(0, GameScreen.tickCount);
            assertArrayEquals("time used, in seconds", new int[] {0, 3}, MenuScreen.menuItems[0]);
            assertArrayEquals("no grade", new int[] {7, 0}, MenuScreen.menuItems[7]);
            MenuScreen.persistRecords(false);
            assertEquals(losses + 1, Stats.losses);
            leaveResultsAndExit();
            // Reading the saved challenge after exit must find none, so ending a challenge clears
            // its save.
            MenuScreen.persistState(false);
            assertFalse("a finished challenge cannot be continued", SaveFlags.saveExists);
        } finally {
            GameScreen.modeTable[0][2] = time;
        }
    }

    @Test
    public void challengeIsWonWhenASeatEmptiesAndNoCharacterIsLeft() throws Exception {
        MenuScreen.persistRecords(false);
        int wins = Stats.wins;
        startChallenge();
        // The player's 1000 chips against one chip each for the other three seats make the first
        // payment empty a seat.
        GameScreen.chances = 8;
        GameScreen.slotStates[0] = 1000;
        for (int s = 1; s < 4; s++) {
            GameScreen.slotStates[s] = 1;
        }
        playUntil(MenuScreen.class);
        assertTrue(Stats.grade > 0);
        assertArrayEquals(new int[] {7, Stats.grade}, MenuScreen.menuItems[7]);
        assertArrayEquals(new int[] {8, Stats.medal}, MenuScreen.menuItems[8]);
        assertEquals(Stats.moves, MenuScreen.menuItems[1][1]);
        MenuScreen.persistRecords(false);
        assertEquals(wins + 1, Stats.wins);
        assertEquals(2, GameScreen.unlockedStage);
        leaveResultsAndExit();
    }

    @Test
    public void challengeLeftFromThePauseMenuIsResumedWithTheSameChipsAndTime() throws Exception {
        startChallenge();
        // 17 marks the player's chips, so the resumed game can be told apart from a fresh one.
        GameScreen.slotStates[0] = 17;
        int[] chips = GameScreen.slotStates.clone();
        leaveFromPauseMenu();
        int time = GameScreen.tickCount;
        // Leaving from the pause menu saved the challenge; reading it back gives the chips and the
        // time left at that moment.
        MenuScreen.persistState(false);
        assertTrue(SaveFlags.saveExists);
        assertArrayEquals(chips, Stats.slotStates);
        assertEquals(time, Stats.tickCount);

        // Clearing the values in memory means only the record can bring them back.
        GameScreen.slotStates[0] = 0;
        GameScreen.tickCount = 0;
        // The main menu's first item leads to SetupMenu, whose first item continues the saved
        // challenge.
        select();
        awaitScreen(SetupMenu.class);
        select();
        awaitScreen(MahjongGame.class);
        assertArrayEquals(chips, GameScreen.slotStates);
        // The clock runs again after resuming, so the time may have fallen by up to 49 ticks but
        // never rises.
        assertTrue(GameScreen.tickCount <= time && GameScreen.tickCount > time - 50);
        leaveFromPauseMenu();
        down(5);
        select();
        awaitScreen(InfoScreen.class);
        select();
    }
}
