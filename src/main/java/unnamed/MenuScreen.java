/*
 * Shows a scrollable three-row list of round results, stored records or achievement counters, and
 * holds the static code that saves and loads them. The constructor fills the shared menuItems
 * table from Stats or Achievements according to mode. paint draws the rows before, at and after
 * the selection, and nextState polls input every 200 ms until FIRE ends the screen. The static
 * methods copy game state between GameScreen, RoundState, Stats and Achievements and three
 * numbered records (40, 150 and 210) through ResourceManager streams. onRoundEnd, computeScore and
 * updateRank update those totals and open the result dialog by setting the shared dialogOpen flag,
 * which paint and handleInput then act on.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends GameEngine {
    /**
     * Rows of the list being shown; it is static, so every instance shares it. In modes 0 and 2 a
     * row is {label frame, value}, and in modes 1 and 3 it is {label frame, count, points}. The
     * label frame picks the sprite frame that names the row and, in modes 0 and 2, also how paint
     * draws the value.
     */
    public static int[][] menuItems;
    /**
     * 0 lists the current Stats round fields, 2 the stored records, and 1 or 3 the Achievements
     * counters. The constructor, paint and nextState all branch on it.
     */
    public int mode;
    /**
     * Set by FIRE in handleInput and polled by the loop in nextState, which then leaves the
     * screen.
     */
    private boolean exitRequested = false;
    /**
     * Index of the middle visible row. paint also reads rows selected - 1 and selected + 1, so it
     * must stay between minSelected and itemCount - 1.
     */
    private int selected = 1;
    /**
     * One less than the number of rows: handleInput caps selected at itemCount - 1, which puts the
     * last row in the bottom slot. Mode 0 has 9 rows and itemCount 8, so selected runs 1 to 7 and
     * paint reads at most index 8.
     */
    private int itemCount;
    /**
     * Lowest value of selected. A value of 1 keeps row 0 in the top slot and keeps the index
     * selected - 1 from going negative.
     */
    private int minSelected = 1;
    /**
     * Static so that static code such as onRoundEnd and updateRank can raise it without an
     * instance. paint draws the box while it is set, and handleInput clears it on the next key or
     * command.
     */
    public static boolean dialogOpen = false;

    /**
     * Builds menuItems for the given mode and sets the scroll range. selected always starts at 1,
     * so rows 0 to 2 are shown first.
     */
    public MenuScreen(int mode) {
        this.mode = mode;
        switch (this.mode) {
            case 0:
                // elapsedTime is divided by 10 before display, so 1800 shows as 180. Label frames
                // 0 to 8 appear in order, one per row.
                menuItems = new int[][]{{0, Stats.elapsedTime / 10}, {1, Stats.moves}, {2, Stats.hits}, {3, Stats.misses}, {4, Stats.bonuses}, {5, Stats.bestCombo}, {6, Stats.longestChain}, {7, Stats.grade}, {8, Stats.medal}};
                this.minSelected = 1;
                this.itemCount = 8;
                return;
            case 1:
            case 3:
                // Column 2 holds the points each counter is worth, using the same weights that
                // computeScore sums, so a weighting change must be made in both places. For
                // example 3 wins give 30 points, a best streak of 7 gives 7 - 4 = 3 and a best
                // combo of 7 gives 0. Rows 0 to 3 carry 0 points. Label frames repeat between
                // summary rows and award rows because award rows are drawn from sprite 6 instead
                // of sprite 27.
                menuItems = new int[][]{{9, Achievements.points, 0}, {8, Achievements.rank, 0}, {11, Achievements.totalLosses, 0}, {4, Achievements.totalBonuses, 0}, {10, Achievements.totalWins, Achievements.totalWins * 10}, {2, Achievements.totalHits, Achievements.totalHits / 10}, {3, Achievements.totalMisses, Achievements.totalMisses / 10}, {12, Achievements.bestStreak, Achievements.bestStreak < 5 ? 0 : Achievements.bestStreak - 4}, {5, Achievements.bestCombo, Achievements.bestCombo < 8 ? 0 : Achievements.bestCombo - 7}, {21, Achievements.award21, Achievements.award21 * 1}, {15, Achievements.award15, Achievements.award15 * 2}, {18, Achievements.award18, Achievements.award18 * 1}, {17, Achievements.award17, Achievements.award17 * 2}, {31, Achievements.award31, Achievements.award31 * 3}, {20, Achievements.award20, Achievements.award20 * 1}, {12, Achievements.award12, Achievements.award12 * 2}, {9, Achievements.award9, Achievements.award9 * 3}, {13, Achievements.award13, Achievements.award13 * 2}, {11, Achievements.award11, Achievements.award11 * 3}, {14, Achievements.award14, Achievements.award14 * 2}, {8, Achievements.award8, Achievements.award8 * 3}, {7, Achievements.award7, Achievements.award7 * 2}, {2, Achievements.award2, Achievements.award2 * 3}, {24, Achievements.award24, Achievements.award24 * 1}, {6, Achievements.award6, Achievements.award6 * 4}, {3, Achievements.award3, Achievements.award3 * 6}, {1, Achievements.award1, Achievements.award1 * 10}};
                this.minSelected = 1;
                // 27 rows, so itemCount 26 lets selected reach 25 and the bottom slot show row 26.
                this.itemCount = 26;
                return;
            case 2:
                // Loads record 150 first, so the table shows the stored records instead of
                // whatever Stats held in memory.
                persistRecords(false);
                menuItems = new int[][]{{10, Stats.wins}, {11, Stats.losses}, {2, Stats.totalHits}, {3, Stats.totalMisses}, {4, Stats.totalBonuses}, {0, Stats.bestTime / 10}, {1, Stats.fewestMoves}, {5, Stats.recordCombo}, {6, Stats.recordChain}, {7, Stats.bestGrade}, {8, Stats.medal}};
                this.minSelected = 1;
                // 11 rows with itemCount 10, so selected runs 1 to 9. The table copies the int
                // values when it is built, so later changes to Stats do not appear until a new
                // screen is made.
                this.itemCount = 10;
                return;
            // Unknown modes leave menuItems as an earlier screen built it and leave itemCount at
            // 0.
            default:
                return;
        }
    }

    /**
     * Clears the saved-game flag and puts the in-progress fields back to a fresh start: 3 chances,
     * four empty slots and zero counters. Stats.mode and the all-time record fields are not
     * touched.
     */
    public final void resetProgress() {
        SaveFlags.saveExists = false;
        Stats.chances = 3;
        for (int i = 0; i < 4; i++) {
            Stats.slotStates[i] = 0;
            Stats.slotValues[i] = 0;
        }
        Stats.phase = 0;
        Stats.turn = 0;
        Stats.stage = 0;
        Stats.streak = 0;
        Stats.tickCount = 0;
        Stats.elapsedTime = 0;
        Stats.moves = 0;
        Stats.hits = 0;
        Stats.misses = 0;
        Stats.bonuses = 0;
        Stats.bestCombo = 0;
        Stats.longestChain = 0;
        Stats.grade = 0;
    }

    /**
     * Draws, in order, a black fill, the waves and board, the list for the current mode, the
     * optional dialog, and finally the mask on top. Rows sit 48 pixels apart: labels at offsetY +
     * 54, 102 and 150, with each value drawn about 24 pixels lower.
     */
    public final void paint(Graphics g) {
        GameEngine.setClipToScreen(g);
        GameEngine.setColor(g, 0);
        g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        GameScreen.drawWaves(g);
        GameScreen.drawBoard(g);
        // Modes 0 and 2 choose how to draw a value from its label frame, so one layout serves both
        // tables. Mode 0 uses header frame 8 and mode 2 uses frame 7.
        if (this.mode == 2 || this.mode == 0) {
            if (this.mode == 0) {
                MahjongGame.sprites[25].draw(g, 8, GameScreen.offsetX + 72, GameScreen.offsetY);
            } else if (this.mode == 2) {
                MahjongGame.sprites[25].draw(g, 7, GameScreen.offsetX + 72, GameScreen.offsetY);
            }
            MahjongGame.sprites[27].draw(g, menuItems[this.selected - 1][0], GameScreen.offsetX + 72, GameScreen.offsetY + 54);
            // Label frames 0 to 6 are plain counts, drawn by drawNumber at x 96 with 10 as its
            // last argument.
            if (menuItems[this.selected - 1][0] >= 0 && menuItems[this.selected - 1][0] <= 6) {
                MahjongGame.drawNumber(g, menuItems[this.selected - 1][1], 96, 78, 10);
            } else if (menuItems[this.selected - 1][0] == 10 || menuItems[this.selected - 1][0] == 11) {
                MahjongGame.drawNumber(g, menuItems[this.selected - 1][1], 102, 78, 6);
            } else if (menuItems[this.selected - 1][0] == 7) {
                // Frame 7 is the grade, shown as sprite 2 frame grade + 21 and centred across 240
                // pixels. A frame 60 pixels wide lands at offsetX + 90. Grade 5 gives frame 26,
                // which is shifted a further 3 pixels left.
                MahjongGame.sprites[2].draw(g, menuItems[this.selected - 1][1] + 21, GameScreen.offsetX + (240 - MahjongGame.sprites[2].getWidth(menuItems[this.selected - 1][1] + 21)) / 2 - (menuItems[this.selected - 1][1] + 21 == 26 ? 3 : 0), GameScreen.offsetY + 84);
            } else if (menuItems[this.selected - 1][0] == 8) {
                // Frame 8 is the medal, shown as sprite 26 frame medal + 10 and centred the same
                // way, so medal 0 draws frame 10.
                MahjongGame.sprites[26].draw(g, menuItems[this.selected - 1][1] + 10, GameScreen.offsetX + ((240 - MahjongGame.sprites[26].getWidth(menuItems[this.selected - 1][1] + 10)) / 2), GameScreen.offsetY + 78);
            }
            // The same dispatch for the middle row, 48 pixels lower.
            MahjongGame.sprites[27].draw(g, menuItems[this.selected][0], GameScreen.offsetX + 72, GameScreen.offsetY + 102);
            if (menuItems[this.selected][0] >= 0 && menuItems[this.selected][0] <= 6) {
                MahjongGame.drawNumber(g, menuItems[this.selected][1], 96, 126, 10);
            } else if (menuItems[this.selected][0] == 10 || menuItems[this.selected][0] == 11) {
                MahjongGame.drawNumber(g, menuItems[this.selected][1], 102, 126, 6);
            } else if (menuItems[this.selected][0] == 7) {
                MahjongGame.sprites[2].draw(g, menuItems[this.selected][1] + 21, GameScreen.offsetX + (240 - MahjongGame.sprites[2].getWidth(menuItems[this.selected][1] + 21)) / 2 - (menuItems[this.selected][1] + 21 == 26 ? 3 : 0), GameScreen.offsetY + 132);
            } else if (menuItems[this.selected][0] == 8) {
                MahjongGame.sprites[26].draw(g, menuItems[this.selected][1] + 10, GameScreen.offsetX + ((240 - MahjongGame.sprites[26].getWidth(menuItems[this.selected][1] + 10)) / 2), GameScreen.offsetY + 126);
            }
            // The same dispatch for the bottom row. selected + 1 is at most itemCount, which is
            // the last index of the table in every mode.
            MahjongGame.sprites[27].draw(g, menuItems[this.selected + 1][0], GameScreen.offsetX + 72, GameScreen.offsetY + 150);
            if (menuItems[this.selected + 1][0] >= 0 && menuItems[this.selected + 1][0] <= 6) {
                MahjongGame.drawNumber(g, menuItems[this.selected + 1][1], 96, 174, 10);
            } else if (menuItems[this.selected + 1][0] == 10 || menuItems[this.selected + 1][0] == 11) {
                MahjongGame.drawNumber(g, menuItems[this.selected + 1][1], 102, 174, 6);
            } else if (menuItems[this.selected + 1][0] == 7) {
                MahjongGame.sprites[2].draw(g, menuItems[this.selected + 1][1] + 21, GameScreen.offsetX + (240 - MahjongGame.sprites[2].getWidth(menuItems[this.selected + 1][1] + 21)) / 2 - (menuItems[this.selected + 1][1] + 21 == 26 ? 3 : 0), GameScreen.offsetY + 180);
            } else if (menuItems[this.selected + 1][0] == 8) {
                MahjongGame.sprites[26].draw(g, menuItems[this.selected + 1][1] + 10, GameScreen.offsetX + ((240 - MahjongGame.sprites[26].getWidth(menuItems[this.selected + 1][1] + 10)) / 2), GameScreen.offsetY + 174);
            }
            // The up arrow appears only when a row is hidden above the visible three, and the down
            // arrow only when one is hidden below.
            if (this.selected > this.minSelected) {
                MahjongGame.sprites[2].draw(g, 19, GameScreen.offsetX + 108, GameScreen.offsetY + 42);
            }
            if (this.selected < this.itemCount - 1) {
                MahjongGame.sprites[2].draw(g, 20, GameScreen.offsetX + 108, GameScreen.offsetY + 198);
            }
            // Sprite 28 frames 0 and 2 are drawn side by side along the bottom, at offsetY + 210,
            // on every list screen.
            MahjongGame.sprites[28].draw(g, 0, GameScreen.offsetX + 48, GameScreen.offsetY + 210);
            MahjongGame.sprites[28].draw(g, 2, GameScreen.offsetX + 120, GameScreen.offsetY + 210);
        } else if (this.mode == 1 || this.mode == 3) {
            // Mode 1 shows header frame 8 and mode 3 shows frame 7, the same frames as modes 0 and
            // 2.
            if (this.mode == 1) {
                MahjongGame.sprites[25].draw(g, 8, GameScreen.offsetX + 72, GameScreen.offsetY);
            } else if (this.mode == 3) {
                MahjongGame.sprites[25].draw(g, 7, GameScreen.offsetX + 72, GameScreen.offsetY);
            }
            // In modes 1 and 3 the branch is chosen by row position, not by label id. Rows 0 to 8
            // are the summary rows and take their label from sprite 27. Rows 9 and later are award
            // rows and take their label from sprite 6. Rows 0 and 3 show a bare number, and row
            // 1 shows the rank as a sprite 26 frame. The remaining rows show "count, separator,
            // points" from columns 1 and 2.
            if (this.selected - 1 <= 8) {
                MahjongGame.sprites[27].draw(g, menuItems[this.selected - 1][0], GameScreen.offsetX + 72, GameScreen.offsetY + 54);
                if (this.selected - 1 == 0 || this.selected - 1 == 3) {
                    MahjongGame.drawNumber(g, menuItems[this.selected - 1][1], 96, 78, 10);
                } else if (this.selected - 1 == 1) {
                    // Row 1 holds the rank, drawn as sprite 26 frame rank without the + 10 used
                    // for medals. The mode 1 dialog draws the same frame.
                    MahjongGame.sprites[26].draw(g, menuItems[this.selected - 1][1], GameScreen.offsetX + (240 - MahjongGame.sprites[26].getWidth(menuItems[this.selected - 1][1])) / 2, GameScreen.offsetY + 78);
                } else if (this.selected - 1 == 2 || this.selected - 1 == 4 || this.selected - 1 == 5 || this.selected - 1 == 6 || this.selected - 1 == 7 || this.selected - 1 == 8) {
                    MahjongGame.drawNumber(g, menuItems[this.selected - 1][1], 66, 78, 10);
                    MahjongGame.sprites[2].draw(g, 27, GameScreen.offsetX + 114, GameScreen.offsetY + 84);
                    MahjongGame.drawNumber(g, menuItems[this.selected - 1][2], 126, 78, 10);
                }
            } else if (this.selected - 1 > 8) {
                MahjongGame.sprites[6].draw(g, menuItems[this.selected - 1][0], GameScreen.offsetX + 72, GameScreen.offsetY + 54);
                MahjongGame.drawNumber(g, menuItems[this.selected - 1][1], 66, 78, 10);
                MahjongGame.sprites[2].draw(g, 27, GameScreen.offsetX + 114, GameScreen.offsetY + 84);
                MahjongGame.drawNumber(g, menuItems[this.selected - 1][2], 126, 78, 10);
            }
            if (this.selected <= 8) {
                MahjongGame.sprites[27].draw(g, menuItems[this.selected][0], GameScreen.offsetX + 72, GameScreen.offsetY + 102);
                if (this.selected == 0 || this.selected == 3) {
                    MahjongGame.drawNumber(g, menuItems[this.selected][1], 96, 126, 10);
                } else if (this.selected == 1) {
                    MahjongGame.sprites[26].draw(g, menuItems[this.selected][1], GameScreen.offsetX + (240 - MahjongGame.sprites[26].getWidth(menuItems[this.selected][1])) / 2, GameScreen.offsetY + 126);
                } else if (this.selected == 2 || this.selected == 4 || this.selected == 5 || this.selected == 6 || this.selected == 7 || this.selected == 8) {
                    MahjongGame.drawNumber(g, menuItems[this.selected][1], 66, 126, 10);
                    MahjongGame.sprites[2].draw(g, 27, GameScreen.offsetX + 114, GameScreen.offsetY + 132);
                    MahjongGame.drawNumber(g, menuItems[this.selected][2], 126, 126, 10);
                }
            } else if (this.selected > 8) {
                MahjongGame.sprites[6].draw(g, menuItems[this.selected][0], GameScreen.offsetX + 72, GameScreen.offsetY + 102);
                MahjongGame.drawNumber(g, menuItems[this.selected][1], 66, 126, 10);
                MahjongGame.sprites[2].draw(g, 27, GameScreen.offsetX + 114, GameScreen.offsetY + 132);
                MahjongGame.drawNumber(g, menuItems[this.selected][2], 126, 126, 10);
            }
            if (this.selected + 1 <= 8) {
                MahjongGame.sprites[27].draw(g, menuItems[this.selected + 1][0], GameScreen.offsetX + 72, GameScreen.offsetY + 150);
                if (this.selected + 1 == 0 || this.selected + 1 == 3) {
                    MahjongGame.drawNumber(g, menuItems[this.selected + 1][1], 96, 174, 10);
                } else if (this.selected + 1 == 1) {
                    MahjongGame.sprites[26].draw(g, menuItems[this.selected + 1][1], GameScreen.offsetX + (240 - MahjongGame.sprites[26].getWidth(menuItems[this.selected + 1][1])) / 2, GameScreen.offsetY + 174);
                } else if (this.selected + 1 == 2 || this.selected + 1 == 4 || this.selected + 1 == 5 || this.selected + 1 == 6 || this.selected + 1 == 7 || this.selected + 1 == 8) {
                    MahjongGame.drawNumber(g, menuItems[this.selected + 1][1], 66, 174, 10);
                    MahjongGame.sprites[2].draw(g, 27, GameScreen.offsetX + 114, GameScreen.offsetY + 180);
                    MahjongGame.drawNumber(g, menuItems[this.selected + 1][2], 126, 174, 10);
                }
            } else if (this.selected + 1 > 8) {
                MahjongGame.sprites[6].draw(g, menuItems[this.selected + 1][0], GameScreen.offsetX + 72, GameScreen.offsetY + 150);
                MahjongGame.drawNumber(g, menuItems[this.selected + 1][1], 66, 174, 10);
                MahjongGame.sprites[2].draw(g, 27, GameScreen.offsetX + 114, GameScreen.offsetY + 180);
                MahjongGame.drawNumber(g, menuItems[this.selected + 1][2], 126, 174, 10);
            }
            if (this.selected > this.minSelected) {
                MahjongGame.sprites[2].draw(g, 19, GameScreen.offsetX + 108, GameScreen.offsetY + 42);
            }
            if (this.selected < this.itemCount - 1) {
                MahjongGame.sprites[2].draw(g, 20, GameScreen.offsetX + 108, GameScreen.offsetY + 198);
            }
            MahjongGame.sprites[28].draw(g, 0, GameScreen.offsetX + 48, GameScreen.offsetY + 210);
            MahjongGame.sprites[28].draw(g, 2, GameScreen.offsetX + 120, GameScreen.offsetY + 210);
        }
        // The dialog is drawn over the list as a 168 by 72 tiled panel with title frame 15. Mode 0
        // adds the medal frame (medal + 10) and mode 1 adds the rank frame, matching how those
        // values appear in the list. Modes 2 and 3 show only the title.
        if (dialogOpen) {
            GameEngine.drawTiled(g, MahjongGame.sprites[3], 0, GameScreen.offsetX + 36, GameScreen.offsetY + 90, 168, 72);
            MahjongGame.sprites[26].draw(g, 15, GameScreen.offsetX + ((240 - MahjongGame.sprites[26].getWidth(15)) / 2), GameScreen.offsetY + 102);
            if (this.mode == 0) {
                MahjongGame.sprites[26].draw(g, Stats.medal + 10, GameScreen.offsetX + ((240 - MahjongGame.sprites[26].getWidth(Stats.medal + 10)) / 2), GameScreen.offsetY + 132);
            } else if (this.mode == 1) {
                MahjongGame.sprites[26].draw(g, Achievements.rank, GameScreen.offsetX + ((240 - MahjongGame.sprites[26].getWidth(Achievements.rank)) / 2), GameScreen.offsetY + 132);
            }
        }
        // The mask is drawn last so that it covers everything painted before it.
        GameScreen.drawMask(g);
    }

    /**
     * Arrow and exit keys are ignored while the dialog is open. With the dialog open, any nonzero
     * key or command only closes it. UP moves the selection up, DOWN moves it down and FIRE asks
     * nextState to leave. The selection is clamped to [minSelected, itemCount - 1], so paint can
     * always read one row above and one row below it.
     */
    private void handleInput() {
        // any key closes an open dialog instead of moving the selection
        if (!dialogOpen || (GameEngine.keyCode == 0 && GameEngine.commandCode == 0)) {
            // With no key pending, keyCode 0 matches no case, so the selection stays as it is.
            switch (GameEngine.keyCode) {
                case Canvas.UP:
                    this.selected--;
                    if (this.selected < this.minSelected) {
                        this.selected = this.minSelected;
                        break;
                    }
                    break;
                case Canvas.DOWN:
                    this.selected++;
                    // Example in mode 2: itemCount is 10, so DOWN at selected 9 goes to 10 and is
                    // pulled back to 9, leaving rows 8, 9 and 10 visible.
                    if (this.selected >= this.itemCount) {
                        this.selected = this.itemCount - 1;
                        break;
                    }
                    break;
                case Canvas.FIRE:
                    this.exitRequested = true;
                    break;
            }
        } else {
            // The key that closes the dialog is used up here and does not also move the selection.
            setDialogOpen(false);
        }
        // Called on every pass whichever branch was taken, including the pass that closed the
        // dialog.
        clearCommand();
    }

    /**
     * Runs the screen's own loop and returns only after FIRE has been pressed, returning null
     * instead of another screen. Each pass checks the exit flag first, then waits 200 ms through
     * tick and handles input. A FIRE press therefore ends the loop at the start of the next pass,
     * without a further wait.
     */
    public final GameEngine nextState() throws Exception {
        setLabels(" ", " ");
        clearCommand();
        // The sound plays once on entry when the dialog is already open, as it is after onRoundEnd
        // or updateRank has raised a medal or rank.
        if (dialogOpen) {
            MahjongGame.soundEffects[9].play(1);
        }
        while (true) {
            if (this.exitRequested) {
                // Leaving the mode 0 screen clears the in-progress game and writes record 40 with
                // saveExists false. A later read of that record then stops after the flag, so the
                // finished round cannot be resumed.
                if (this.mode == 0) {
                    resetProgress();
                    persistState(true);
                }
                // Called for every mode before returning.
                GameScreen.resetStats();
                return null;
            }
            GameEngine.tick(200L);
            handleInput();
        }
    }

    // record 40 holds the saved game in progress
    public static final void persistState(boolean write) {
        // The read order must match the write order below field for field, because the record is a
        // bare sequence with no keys. If saveExists is false, only the flag is read and the other
        // fields keep their current values. Every value goes through a 16-bit short, so anything
        // outside -32768 to 32767 comes back changed. If reading fails part way, the fields read
        // so far are kept and a message is shown.
        if (!write) {
            DataInputStream is = null;
            try {
                is = ResourceManager.openInput(40);
                SaveFlags.saveExists = is.readBoolean();
                if (SaveFlags.saveExists) {
                    Stats.chances = is.readShort();
                    for (int i = 0; i < 4; i++) {
                        Stats.slotStates[i] = is.readShort();
                    }
                    for (int i2 = 0; i2 < 4; i2++) {
                        Stats.slotValues[i2] = is.readShort();
                    }
                    Stats.phase = is.readShort();
                    Stats.turn = is.readShort();
                    Stats.stage = is.readShort();
                    Stats.streak = is.readShort();
                    Stats.elapsedTime = is.readShort();
                    Stats.moves = is.readShort();
                    Stats.hits = is.readShort();
                    Stats.misses = is.readShort();
                    Stats.bonuses = is.readShort();
                    Stats.bestCombo = is.readShort();
                    Stats.longestChain = is.readShort();
                    Stats.grade = is.readShort();
                    Stats.mode = is.readShort();
                    Stats.tickCount = is.readShort();
                }
                try {
                    is.close();
                } catch (Exception e) {
                }
            } catch (Exception e2) {
                // A failed read keeps the fields already assigned and shows texts[1]. The stream
                // close is still attempted, and any failure from it is ignored.
                GameEngine.showMessage(GameScreen.texts[1]);
                try {
                    is.close();
                } catch (Exception e3) {
                }
            } catch (Throwable t) {
                try {
                    is.close();
                } catch (Exception e4) {
                }
                // Throwables that are not Exceptions close the stream and then propagate to the
                // caller.
                throw t;
            }
        } else {
            DataOutputStream os = null;
            try {
                os = ResourceManager.openOutput(40);
                // Record 40 is one boolean followed by 23 shorts: chances, four slot states, four
                // slot values, then the fourteen scalar fields. All 23 are written even when
                // saveExists is false, so the record is 47 bytes either way.
                os.writeBoolean(SaveFlags.saveExists);
                os.writeShort(Stats.chances);
                for (int i3 = 0; i3 < 4; i3++) {
                    os.writeShort(Stats.slotStates[i3]);
                }
                for (int i4 = 0; i4 < 4; i4++) {
                    os.writeShort(Stats.slotValues[i4]);
                }
                os.writeShort(Stats.phase);
                os.writeShort(Stats.turn);
                os.writeShort(Stats.stage);
                os.writeShort(Stats.streak);
                os.writeShort(Stats.elapsedTime);
                os.writeShort(Stats.moves);
                os.writeShort(Stats.hits);
                os.writeShort(Stats.misses);
                os.writeShort(Stats.bonuses);
                os.writeShort(Stats.bestCombo);
                os.writeShort(Stats.longestChain);
                os.writeShort(Stats.grade);
                os.writeShort(Stats.mode);
                os.writeShort(Stats.tickCount);
                try {
                    os.close();
                } catch (Exception e5) {
                }
            } catch (Exception e6) {
                // A failed write shows the same message. It is not retried, and no exception
                // reaches the caller.
                GameEngine.showMessage(GameScreen.texts[1]);
                try {
                    os.close();
                } catch (Exception e7) {
                }
            } catch (Throwable t) {
                try {
                    os.close();
                } catch (Exception e8) {
                }
                throw t;
            }
        }
    }

    // record 150 holds the all-time records
    public static final void persistRecords(boolean write) {
        // Loads or stores the all-time records in record 150: one boolean, then 11 shorts from
        // wins through medal, read in the same order they are written. As in persistState, a
        // failure shows texts[1] and keeps whatever was already assigned, and every value is
        // narrowed to 16 bits.
        if (!write) {
            DataInputStream is = null;
            try {
                is = ResourceManager.openInput(150);
                Stats.hasRecords = is.readBoolean();
                Stats.wins = is.readShort();
                Stats.losses = is.readShort();
                Stats.bestTime = is.readShort();
                Stats.fewestMoves = is.readShort();
                Stats.totalHits = is.readShort();
                Stats.totalMisses = is.readShort();
                Stats.totalBonuses = is.readShort();
                Stats.recordCombo = is.readShort();
                Stats.recordChain = is.readShort();
                Stats.bestGrade = is.readShort();
                Stats.medal = is.readShort();
                // When the stored flag is false, a zero or negative best time or move count is
                // replaced by 6000 or 100. The updates in onRoundEnd need a strictly smaller
                // value, so a stored 0 could only be replaced by a negative one.
                if (!Stats.hasRecords) {
                    if (Stats.bestTime <= 0) {
                        Stats.bestTime = 6000;
                    }
                    if (Stats.fewestMoves <= 0) {
                        Stats.fewestMoves = 100;
                    }
                }
                try {
                    is.close();
                } catch (Exception e) {
                }
            } catch (Exception e2) {
                GameEngine.showMessage(GameScreen.texts[1]);
                try {
                    is.close();
                } catch (Exception e3) {
                }
            } catch (Throwable t) {
                try {
                    is.close();
                } catch (Exception e4) {
                }
                throw t;
            }
        } else {
            DataOutputStream os = null;
            try {
                os = ResourceManager.openOutput(150);
                // The flag is always written as true, so after the first save the 6000 and 100
                // defaults are no longer applied on load.
                os.writeBoolean(true);
                os.writeShort(Stats.wins);
                os.writeShort(Stats.losses);
                os.writeShort(Stats.bestTime);
                os.writeShort(Stats.fewestMoves);
                os.writeShort(Stats.totalHits);
                os.writeShort(Stats.totalMisses);
                os.writeShort(Stats.totalBonuses);
                os.writeShort(Stats.recordCombo);
                os.writeShort(Stats.recordChain);
                os.writeShort(Stats.bestGrade);
                os.writeShort(Stats.medal);
                try {
                    os.close();
                } catch (Exception e5) {
                }
            } catch (Exception e6) {
                GameEngine.showMessage(GameScreen.texts[1]);
                try {
                    os.close();
                } catch (Exception e7) {
                }
            } catch (Throwable t) {
                try {
                    os.close();
                } catch (Exception e8) {
                }
                throw t;
            }
        }
    }

    /**
     * applyState and captureState must stay exact mirrors of each other. Stats.elapsedTime carries
     * GameScreen.spawnCount while a game is saved, and onRoundEnd later overwrites it with the time
     * left.
     */
    public static final void applyState() {
        // Of the fields persistState(false) reads, all but moves, longestChain and grade are
        // copied here into the live GameScreen and RoundState fields. Those three stay in Stats
        // only.
        GameScreen.chances = Stats.chances;
        for (int i = 0; i < 4; i++) {
            GameScreen.slotStates[i] = Stats.slotStates[i];
        }
        for (int i2 = 0; i2 < 4; i2++) {
            GameScreen.slotValues[i2] = Stats.slotValues[i2];
        }
        RoundState.phase = Stats.phase;
        RoundState.turn = Stats.turn;
        RoundState.stage = Stats.stage;
        RoundState.streak = Stats.streak;
        RoundState.hits = Stats.hits;
        RoundState.misses = Stats.misses;
        RoundState.bonuses = Stats.bonuses;
        RoundState.bestCombo = Stats.bestCombo;
        GameScreen.mode = Stats.mode;
        GameScreen.spawnCount = Stats.elapsedTime;
        GameScreen.tickCount = Stats.tickCount;
    }

    /**
     * Copies the same set of fields back from GameScreen and RoundState into Stats, where
     * persistState(true) writes them. moves, longestChain and grade are left as Stats already
     * holds them.
     */
    public static final void captureState() {
        Stats.chances = GameScreen.chances;
        for (int i = 0; i < 4; i++) {
            Stats.slotStates[i] = GameScreen.slotStates[i];
        }
        for (int i2 = 0; i2 < 4; i2++) {
            Stats.slotValues[i2] = GameScreen.slotValues[i2];
        }
        Stats.phase = RoundState.phase;
        Stats.turn = RoundState.turn;
        Stats.stage = RoundState.stage;
        Stats.streak = RoundState.streak;
        Stats.hits = RoundState.hits;
        Stats.misses = RoundState.misses;
        Stats.bonuses = RoundState.bonuses;
        Stats.bestCombo = RoundState.bestCombo;
        Stats.mode = GameScreen.mode;
        Stats.elapsedTime = GameScreen.spawnCount;
        Stats.tickCount = GameScreen.tickCount;
    }

    /**
     * elapsedTime is reused here as the time left: the mode's limit from modeTable[mode][2]
     * minus tickCount. A negative result is clamped to 1. The records are reloaded before being
     * updated, so totals add to the stored values rather than to stale memory. On a win only, this
     * also advances unlockedStage by one step to unlock the next stage.
     */
    public static final void onRoundEnd(boolean won) {
        // Captures the live round first, so Stats.hits, misses, bonuses and bestCombo hold the
        // round just ended before they are added to the totals.
        captureState();
        // Example: a limit of 3000 and tickCount 1200 give 1800. On a win, 1800 / 10 = 180, which
        // is at least 176 and below 233, so the grade is 4.
        Stats.elapsedTime = GameScreen.modeTable[GameScreen.mode][2] - GameScreen.tickCount;
        if (Stats.elapsedTime < 0) {
            Stats.elapsedTime = 1;
        }
        if (won) {
            // faster rounds earn a higher grade
            if (Stats.elapsedTime / 10 == 0) {
                // Only results 0 to 9 reach here. Exactly 1, which includes a negative result
                // clamped to 1, gives grade 5, and the rest give grade 1.
                if (Stats.elapsedTime == 1) {
                    Stats.grade = 5;
                } else {
                    Stats.grade = 1;
                }
            } else if (Stats.elapsedTime / 10 < 176) {
                Stats.grade = 5;
            } else if (Stats.elapsedTime / 10 < 233) {
                Stats.grade = 4;
            } else if (Stats.elapsedTime / 10 < 270) {
                Stats.grade = 3;
            } else if (Stats.elapsedTime / 10 < 316) {
                Stats.grade = 2;
            }
            // Reloading overwrites only the record fields (hasRecords and wins through medal), so
            // the grade just computed and the round counters in Stats survive it.
            persistRecords(false);
            Stats.wins++;
            // bestTime and fewestMoves keep the smallest value seen. With the 6000 default, a
            // first win at 1800 sets bestTime to 1800.
            if (Stats.bestTime > Stats.elapsedTime) {
                Stats.bestTime = Stats.elapsedTime;
                if (Stats.bestTime < 0) {
                    Stats.bestTime = 0;
                }
            }
            if (Stats.moves < Stats.fewestMoves) {
                Stats.fewestMoves = Stats.moves;
            }
            if (Stats.grade > Stats.bestGrade) {
                Stats.bestGrade = Stats.grade;
            }
            Stats.totalHits += Stats.hits;
            Stats.totalMisses += Stats.misses;
            Stats.totalBonuses += Stats.bonuses;
            if (Stats.bestCombo > Stats.recordCombo) {
                Stats.recordCombo = Stats.bestCombo;
            }
            if (Stats.longestChain > Stats.recordChain) {
                Stats.recordChain = Stats.longestChain;
            }
            // Grades 5, 4, 3 and 2 map to medals 4, 3, 2 and 1. A medal only rises, and the dialog
            // opens only when it does: medal 2 with grade 5 becomes 4, while medal 2 with grade 3
            // stays 2 and shows no dialog.
            if (Stats.grade == 5) {
                if (Stats.medal < 4) {
                    Stats.medal = 4;
                    setDialogOpen(true);
                }
            } else if (Stats.grade == 4) {
                if (Stats.medal < 3) {
                    Stats.medal = 3;
                    setDialogOpen(true);
                }
            } else if (Stats.grade == 3) {
                if (Stats.medal < 2) {
                    Stats.medal = 2;
                    setDialogOpen(true);
                }
            } else if (Stats.grade == 2 && Stats.medal < 1) {
                Stats.medal = 1;
                setDialogOpen(true);
            }
            // Written back after every update, so this reload-then-write pair stores the new
            // totals and the new medal.
            persistRecords(true);
            // The unlock steps only from one specific value, 1 in mode 0 and 2 in mode 1, so
            // further wins in the same mode do not advance it again. Other modes unlock nothing.
            if (GameScreen.mode == 0) {
                if (GameScreen.unlockedStage == 1) {
                    GameScreen.unlockedStage++;
                    GameScreen.persistSettings(true, false);
                }
            } else if (GameScreen.mode == 1 && GameScreen.unlockedStage == 2) {
                GameScreen.unlockedStage++;
                GameScreen.persistSettings(true, false);
            }
        } else {
            // A loss sets grade 0 and counts toward losses and the running totals. It leaves best
            // time, fewest moves, best grade and medal unchanged.
            Stats.grade = 0;
            persistRecords(false);
            Stats.losses++;
            Stats.totalHits += Stats.hits;
            Stats.totalMisses += Stats.misses;
            Stats.totalBonuses += Stats.bonuses;
            if (Stats.bestCombo > Stats.recordCombo) {
                Stats.recordCombo = Stats.bestCombo;
            }
            if (Stats.longestChain > Stats.recordChain) {
                Stats.recordChain = Stats.longestChain;
            }
            persistRecords(true);
        }
    }

    // record 210 holds the achievement counters
    public static final void persistScores(boolean write) {
        // Record 210 holds 27 shorts with no leading flag, in its own order. Here award18 comes
        // before award15, unlike the menu table, so only the read and write sequences have to
        // match each other. A failed read keeps the counters already assigned and shows texts[1].
        if (!write) {
            DataInputStream is = null;
            try {
                is = ResourceManager.openInput(210);
                Achievements.points = is.readShort();
                Achievements.rank = is.readShort();
                Achievements.totalWins = is.readShort();
                Achievements.totalLosses = is.readShort();
                Achievements.totalHits = is.readShort();
                Achievements.totalMisses = is.readShort();
                Achievements.totalBonuses = is.readShort();
                Achievements.bestStreak = is.readShort();
                Achievements.bestCombo = is.readShort();
                Achievements.award21 = is.readShort();
                Achievements.award18 = is.readShort();
                Achievements.award17 = is.readShort();
                Achievements.award15 = is.readShort();
                Achievements.award31 = is.readShort();
                Achievements.award20 = is.readShort();
                Achievements.award12 = is.readShort();
                Achievements.award9 = is.readShort();
                Achievements.award13 = is.readShort();
                Achievements.award11 = is.readShort();
                Achievements.award14 = is.readShort();
                Achievements.award8 = is.readShort();
                Achievements.award7 = is.readShort();
                Achievements.award2 = is.readShort();
                Achievements.award24 = is.readShort();
                Achievements.award6 = is.readShort();
                Achievements.award3 = is.readShort();
                Achievements.award1 = is.readShort();
                try {
                    is.close();
                } catch (Exception e) {
                }
            } catch (Exception e2) {
                GameEngine.showMessage(GameScreen.texts[1]);
                try {
                    is.close();
                } catch (Exception e3) {
                }
            } catch (Throwable t) {
                try {
                    is.close();
                } catch (Exception e4) {
                }
                throw t;
            }
        } else {
            DataOutputStream os = null;
            try {
                os = ResourceManager.openOutput(210);
                // Points and rank are stored first, ahead of the raw counters they are derived
                // from.
                os.writeShort(Achievements.points);
                os.writeShort(Achievements.rank);
                os.writeShort(Achievements.totalWins);
                os.writeShort(Achievements.totalLosses);
                os.writeShort(Achievements.totalHits);
                os.writeShort(Achievements.totalMisses);
                os.writeShort(Achievements.totalBonuses);
                os.writeShort(Achievements.bestStreak);
                os.writeShort(Achievements.bestCombo);
                os.writeShort(Achievements.award21);
                os.writeShort(Achievements.award18);
                os.writeShort(Achievements.award17);
                os.writeShort(Achievements.award15);
                os.writeShort(Achievements.award31);
                os.writeShort(Achievements.award20);
                os.writeShort(Achievements.award12);
                os.writeShort(Achievements.award9);
                os.writeShort(Achievements.award13);
                os.writeShort(Achievements.award11);
                os.writeShort(Achievements.award14);
                os.writeShort(Achievements.award8);
                os.writeShort(Achievements.award7);
                os.writeShort(Achievements.award2);
                os.writeShort(Achievements.award24);
                os.writeShort(Achievements.award6);
                os.writeShort(Achievements.award3);
                os.writeShort(Achievements.award1);
                try {
                    os.close();
                } catch (Exception e5) {
                }
            } catch (Exception e6) {
                GameEngine.showMessage(GameScreen.texts[1]);
                try {
                    os.close();
                } catch (Exception e7) {
                }
            } catch (Throwable t) {
                try {
                    os.close();
                } catch (Exception e8) {
                }
                throw t;
            }
        }
    }

    /**
     * Recomputes total points from the achievement counters, records how much they rose, updates
     * the rank and saves record 210.
     */
    public static final void computeScore() {
        int totalBase = 0;
        // Wins count 10 each. Hits and misses count 1 per 10 by integer division, so 19 hits give
        // 1. Streaks above 4 and combos above 7 count 1 per step. Each award counter is multiplied
        // by its fixed weight, from 1 to 10.
        int[] weightedParams = {Achievements.totalWins * 10, Achievements.totalHits / 10, Achievements.totalMisses / 10, Achievements.bestStreak < 5 ? 0 : Achievements.bestStreak - 4, Achievements.bestCombo < 8 ? 0 : Achievements.bestCombo - 7, Achievements.award21 * 1, Achievements.award18 * 1, Achievements.award15 * 2, Achievements.award17 * 2, Achievements.award31 * 3, Achievements.award20 * 1, Achievements.award12 * 2, Achievements.award9 * 3, Achievements.award13 * 2, Achievements.award11 * 3, Achievements.award14 * 2, Achievements.award8 * 3, Achievements.award7 * 2, Achievements.award2 * 3, Achievements.award24 * 1, Achievements.award6 * 4, Achievements.award3 * 6, Achievements.award1 * 10};
        for (int i : weightedParams) {
            totalBase += i;
        }
        // Example: points 150 and a new total of 175 give lastGain 25. If the total drops,
        // lastGain is 0 rather than negative, while points still takes the lower total.
        Achievements.lastGain = totalBase - Achievements.points;
        if (Achievements.lastGain < 0) {
            Achievements.lastGain = 0;
        }
        Achievements.points = totalBase;
        // updateRank runs before the save so the stored rank matches the new points. It may also
        // open the dialog.
        updateRank();
        persistScores(true);
        GameScreen.effectTick = 0;
    }

    /**
     * Maps points to ranks 0 to 9 with strict thresholds: above 2001 gives 9 and above 1001 gives
     * 8. Then 640, 320, 160, 80, 40 and 20 give ranks 7 down to 2, 1 to 20 gives 1, and 0 or less
     * gives 0. Only the one matching band is checked, so a jump from 30 to 700 points sets rank 7
     * directly and opens the dialog once.
     */
    public static final void updateRank() {
        if (Achievements.points > 2001) {
            if (Achievements.rank < 9) {
                Achievements.rank = 9;
                setDialogOpen(true);
            }
        } else if (Achievements.points > 1001) {
            if (Achievements.rank < 8) {
                Achievements.rank = 8;
                setDialogOpen(true);
            }
        } else if (Achievements.points > 640) {
            if (Achievements.rank < 7) {
                Achievements.rank = 7;
                setDialogOpen(true);
            }
        } else if (Achievements.points > 320) {
            if (Achievements.rank < 6) {
                Achievements.rank = 6;
                setDialogOpen(true);
            }
        } else if (Achievements.points > 160) {
            if (Achievements.rank < 5) {
                Achievements.rank = 5;
                setDialogOpen(true);
            }
        } else if (Achievements.points > 80) {
            if (Achievements.rank < 4) {
                Achievements.rank = 4;
                setDialogOpen(true);
            }
        } else if (Achievements.points > 40) {
            if (Achievements.rank < 3) {
                Achievements.rank = 3;
                setDialogOpen(true);
            }
        } else if (Achievements.points > 20) {
            if (Achievements.rank < 2) {
                Achievements.rank = 2;
                setDialogOpen(true);
            }
        } else if (Achievements.points <= 0) {
            Achievements.rank = 0;
        } else if (Achievements.rank < 1) {
            Achievements.rank = 1;
            setDialogOpen(true);
        }
    }

    /**
     * Sets the shared flag that paint, handleInput and nextState read.
     */
    public static final void setDialogOpen(boolean open) {
        dialogOpen = open;
    }
}
