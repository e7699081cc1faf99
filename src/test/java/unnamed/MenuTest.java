/*
 * JUnit tests that drive the menus as a player would: a screen runs on its own thread through
 * TestHost, keys or a touch go in, and each check waits for the expected screen before reading its
 * statics. TestHost.start runs once for the class, so the tests share the record store and the
 * statics of GameEngine, GameScreen and the menus, and some put back what they change.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestHost.awaitScreen;
import static unnamed.TestHost.down;
import static unnamed.TestHost.select;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        TestHost.start();
    }

    /**
     * An info page is checked by its lines: texts[page] wrapped at width 180 must equal what the
     * InfoScreen holds.
     */
    private static void assertPage(int page) throws Exception {
        awaitScreen(InfoScreen.class);
        assertArrayEquals(GameEngine.wrapText(GameScreen.texts[page], 180), ((InfoScreen) GameEngine.current).lines);
    }

    private static void assertEnds(String what, Thread thread) throws Exception {
        // Waits at most five seconds, then fails if the screen's thread is still running.
        thread.join(5000);
        assertFalse(what + " ends", thread.isAlive());
    }

    private static void exitFromMainMenu(Thread thread) throws Exception {
        awaitScreen(OptionMenu.class);
        // Five down from the first item reaches the sixth, exit, which shows closing page 2 before
        // the thread ends.
        down(5);
        select();
        assertPage(2);
        select();
        assertEnds("the program, after the closing page", thread);
    }

    @Test
    public void loadingReadsEverySheetAndStringsFileAndFillsTheBar() throws Exception {
        // The bar is sized 55, the exact number of advances made by the loads below; one more or
        // one fewer would leave current unequal to total.
        LoadingBar bar = new LoadingBar(new GameEngine(), 55);
        ResourceManager.openPackage(450, "TWN16MJ3_SES700", bar);
        GameScreen.game.allocateSprites(bar);
        Sprite[][] sheets = {MahjongGame.sprites, MahjongGame.hudSprites, GameScreen.extraSprites};
        for (int i = 0; i < sheets.length; i++) {
            for (int j = 0; j < sheets[i].length; j++) {
                assertNotNull(sheets[i][j]);
            }
        }
        GameScreen.game.loadSounds(bar);
        GameScreen.game.loadStrings(bar);
        GameScreen.loadStage(1, bar);
        assertEquals(25, MahjongGame.labels.length);
        assertEquals(9, ResourceManager.loadStrings("strh", bar).length);
        assertNotNull(ResourceManager.loadStrings("strc", bar));
        assertEquals(bar.total, bar.current);
        assertEquals(bar.total, bar.shownPercent);
    }

    @Test
    public void curtainThenTitleThenMainMenuUntilExit() throws Exception {
        // Clearing the slot first makes the later check prove that the curtain itself loads sprite
        // 16.
        MahjongGame.sprites[16] = null;
        Thread curtain = TestHost.run(new Transition((byte) 1));
        assertEnds("the curtain", curtain);
        assertNotNull("the curtain loads its sprite", MahjongGame.sprites[16]);

        GameScreen.background = ResourceManager.loadImage("bg");
        final OptionMenu titleScreen = new OptionMenu(-1);
        Thread title = TestHost.run(titleScreen);
        awaitScreen(OptionMenu.class);
        // LEFT leaves the title; a different OptionMenu with its first item selected is the main
        // menu.
        TestHost.press(Canvas.LEFT);
        TestHost.await("the main menu", 5000, new TestHost.Check() {
            public boolean done() {
                return GameEngine.current instanceof OptionMenu && GameEngine.current != titleScreen;
            }
        });
        assertEquals(0, ((OptionMenu) GameEngine.current).getSelectedItem());
        exitFromMainMenu(title);
    }

    @Test
    public void helpMenuOpensEachPageAndReturns() throws Exception {
        Thread help = TestHost.run(new OptionMenu(1));
        awaitScreen(OptionMenu.class);
        int[] pages = {6, 7, 8};
        for (int i = 0; i < pages.length; i++) {
            // The first page is the item already selected, and each later page is one item further
            // down.
            down(i == 0 ? 0 : 1);
            select();
            assertPage(pages[i]);
            select();
            awaitScreen(OptionMenu.class);
        }
        down(1);
        select();
        assertEnds("the help", help);
    }

    @Test
    public void aTouchInsideAHitRegionActsAsItsKey() throws Exception {
        OptionMenu help = new OptionMenu(1);
        // One region covering the whole 240 by 320 screen maps any touch to FIRE, so touching 10,
        // 10 selects the first help item, page 6.
        help.hitRegions = new int[][] {{0, 0, 240, 320, Canvas.FIRE, 0}};
        Thread thread = TestHost.run(help);
        awaitScreen(OptionMenu.class);
        ((GameCanvas) GameEngine.canvas).pointerPressed(10, 10);
        assertPage(6);
        select();
        awaitScreen(OptionMenu.class);
        // Three down from the first item reaches the fourth, which leaves.
        down(3);
        select();
        assertEnds("the help", thread);
    }

    @Test
    public void soundSettingIsSavedAndReadBackAfterARestart() throws Exception {
        GameScreen.soundOn = true;
        Thread settings = TestHost.run(new OptionMenu(2));
        awaitScreen(OptionMenu.class);
        // The first settings item toggles sound, here from on to off; the fourth item leaves.
        select();
        assertFalse(GameScreen.soundOn);
        down(3);
        select();
        assertEnds("the settings", settings);

        // a new start reads the record from the record store again
        GameScreen.soundOn = true;
        ResourceManager.openPackage(450, "TWN16MJ3_SES700", null);
        // Reading the stored settings back must find a written settings record with sound off.
        GameScreen.persistSettings(false, true);
        assertTrue(SaveFlags.hasSave);
        assertFalse(GameScreen.soundOn);
        // Sound is put back on and stored, so later tests start with it on.
        GameScreen.soundOn = true;
        GameScreen.persistSettings(true, false);
    }

    @Test
    public void aSettingsRecordThatEndsEarlyDoesNotStopTheStartBeforeTheTextsAreLoaded() throws Exception {
        String[] texts = GameScreen.texts;
        byte[] record = ResourceManager.record;
        // the start reads the settings before it loads the texts
        GameScreen.texts = null;
        // A one-byte record ends inside the settings, and null texts matches a start that has not
        // loaded them yet; the test passes if reading throws nothing.
        ResourceManager.record = new byte[] {1};
        try {
            GameScreen.persistSettings(false, true);
        } finally {
            GameScreen.texts = texts;
            ResourceManager.record = record;
        }
    }

    @Test
    public void recordsAndAchievementsScreensShowWhatIsStored() throws Exception {
        Stats.wins = 3;
        Stats.losses = 2;
        Stats.bestTime = 1234;
        MenuScreen.persistRecords(true);
        Achievements.totalWins = 4;
        Achievements.award1 = 1;
        MenuScreen.persistScores(true);
        // Zeroing the values in memory makes the screens' numbers come from what was stored, not
        // from these fields.
        Stats.wins = 0;
        Achievements.totalWins = 0;
        Achievements.award1 = 0;

        Thread records = TestHost.run(new OptionMenu(7));
        awaitScreen(OptionMenu.class);
        select();
        awaitScreen(MenuScreen.class);
        assertArrayEquals(new int[] {10, 3}, MenuScreen.menuItems[0]);
        assertArrayEquals(new int[] {11, 2}, MenuScreen.menuItems[1]);
        // A best time of 1234 appears in row 5 as 123.
        assertArrayEquals(new int[] {0, 123}, MenuScreen.menuItems[5]);
        select();
        awaitScreen(OptionMenu.class);
        down(1);
        select();
        awaitScreen(MenuScreen.class);
        // Achievement rows hold id, count and points: four wins at ten points each give 40.
        assertArrayEquals(new int[] {10, 4, 40}, MenuScreen.menuItems[4]);
        assertArrayEquals(new int[] {1, 1, 10}, MenuScreen.menuItems[26]);
        select();
        awaitScreen(OptionMenu.class);
        down(1);
        select();
        assertEnds("the records", records);
    }

    @Test
    public void freeGameSetupCyclesStakeAndRoundsThroughOneToFour() throws Exception {
        // Both values start at 1, so four presses must run 2, 3, 4 and then wrap back to 1.
        GameScreen.levelIndex = 1;
        GameScreen.gameMode = 1;
        Thread setup = TestHost.run(new SetupMenu(0));
        awaitScreen(SetupMenu.class);
        down(1);
        int[] expected = {2, 3, 4, 1};
        for (int i = 0; i < 4; i++) {
            select();
            assertEquals(expected[i], GameScreen.levelIndex);
        }
        down(1);
        for (int i = 0; i < 4; i++) {
            select();
            assertEquals(expected[i], GameScreen.gameMode);
        }
        // The fourth setup item returns to the main menu.
        down(1);
        select();
        exitFromMainMenu(setup);
    }

    @Test
    public void pickScreenHintsFollowTheCursorAndRefuseAFourthPick() throws Exception {
        Thread pick = TestHost.run(new SetupMenu(0));
        awaitScreen(SetupMenu.class);
        select();
        awaitScreen(StartMenu.class);
        // The hint ending at y 222 follows the cursor: labels[14] at the start, and labels[14 + n]
        // on entry n.
        TestHost.awaitLines(MahjongGame.labels[14], 222);
        for (int entry = 1; entry <= 3; entry++) {
            TestHost.press(Canvas.RIGHT);
            TestHost.awaitLines(MahjongGame.labels[14 + entry], 222);
            select();
        }
        // A fourth entry shows labels[18], but picking it shows the refusal labels[24] instead.
        TestHost.press(Canvas.RIGHT);
        TestHost.awaitLines(MahjongGame.labels[18], 222);
        select();
        TestHost.awaitLines(MahjongGame.labels[24], 222);
        // Soft key -7 goes back from the pick screen to the setup menu.
        TestHost.soft(-7);
        awaitScreen(SetupMenu.class);
        down(3);
        select();
        exitFromMainMenu(pick);
    }

    @Test
    public void winningTheFirstChallengeModeUnlocksTheSecond() throws Exception {
        GameScreen.unlockedStage = 1;
        GameScreen.mode = 0;
        GameScreen.tickCount = 1000;
        MenuScreen.onRoundEnd(true);
        assertEquals(2, GameScreen.unlockedStage);
        // Resetting only the copy in memory and then reading the settings shows that the round end
        // stored the new stage with the settings.
        GameScreen.unlockedStage = 1;
        GameScreen.persistSettings(false, true);
        assertEquals("saved with the settings", 2, GameScreen.unlockedStage);
    }
}
