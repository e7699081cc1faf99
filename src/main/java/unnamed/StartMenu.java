/*
 * Menu state in which the player browses eight entries and may pick up to three, then starts a
 * MahjongGame or goes back to a SetupMenu. nextState advances one tick at a time and calls
 * handleInput. handleInput reads the shared key and command codes and either moves a cursor over
 * ten positions (entries 0 to 7, start at 8, back at 9), requests a slide, or toggles picks. A
 * requested slide is played by nextState over ten ticks while paint draws it through drawMenu.
 * Picks live in the static chosen array; on start, arrangeSlots fills unpicked slots at random and
 * copies each slot's bitPatterns row into lineup.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class StartMenu extends GameEngine {

    /**
     * The first three values of SetupMenu.getSlots, copied by the constructor.
     */
    private int[] savedValues = new int[3];
    /**
     * -1 for an UP or RIGHT slide, which advances selectedIndex; 1 for LEFT or DOWN, which moves
     * it back.
     */
    private int slideDir = 0;
    /**
     * Number of picks, 0 to 3; it also indexes the last filled slot of chosen.
     */
    private int selectionCount = 0;
    /**
     * Entry 0 to 7 shown in the centre; it changes only in the middle of a slide.
     */
    private int selectedIndex = 0;
    private boolean moving = false;
    /**
     * Picked flag for each of the eight entries.
     */
    private boolean[] selected = new boolean[] { false, false, false, false,
            false, false, false, false };
    /**
     * Slot 0 stays 0 in this class; slots 1 to 3 hold picked entry indexes in pick order, and -1
     * marks an empty slot.
     */
    private static int[] chosen = { 0, -1, -1, -1 };
    /**
     * Counts ticks; drawMenu uses it as slide progress and to alternate the frames of the two side
     * sprites.
     */
    private int animStep;
    /**
     * Each row holds the six bitPatterns values of the entry in the matching chosen slot.
     */
    public static int[][] lineup = { { 0, 0, 0, 0, 0, 0 },
            { 1, 0, 0, 0, 0, 0 }, { 2, 0, 0, 0, 0, 0 }, { 3, 0, 0, 0, 0, 0 } };
    /**
     * Set by handleInput and acted on at the top of the next nextState loop pass.
     */
    private boolean confirmed = false;
    private boolean quitRequested = false;
    /**
     * 0 to 7 are entries, 8 starts the game and 9 goes back.
     */
    private int cursor = 0;
    private int itemCount = 10;
    private TextBox textBox;
    private String hint = " ";

    public StartMenu() throws Exception {
        loadSaved();
    }

    /**
     * An exception from drawMenu is swallowed, so painting still ends with the colour set to
     * 0xff00 and the mask drawn.
     */
    public final void paint(Graphics g) {
        try {
            drawMenu(g, selectedIndex, slideDir, moving, animStep);
            GameScreen.drawMask(g);
        } catch (Exception e) {
        }
        GameEngine.setColor(g, 0xff00);
        GameScreen.drawMask(g);
    }

    /**
     * Soft key -6 acts like the start item (arranging slots and setting confirmed) and -7 like the
     * back item. The key code then moves the cursor, starts a slide or toggles a pick, and both
     * codes are cleared at the end so the same input is not handled twice.
     */
    private void handleInput() {
        if (GameEngine.commandCode == -6
                || GameEngine.commandCode == -7) {
            if (GameEngine.commandCode == -6) {
                arrangeSlots(selectionCount);
                animStep = 0;
                SoundPlayer.stopAll();
                confirmed = true;
            } else if (GameEngine.commandCode == -7) {
                quitRequested = true;
            }
            clearCommand();
        }
        switch (GameEngine.keyCode) {
        case Canvas.UP:
        case Canvas.RIGHT:
            if (!moving) {
                // Stepping forward from 7 to 8, from 8 to 9, or from 9 round to 0 while entry 0 is
                // shown moves only the cursor; every other step starts a slide instead.
                if (cursor + 1 == 8 || cursor + 1 == 9
                        || (cursor + 1 == 10 && selectedIndex == 0)) {
                    cursor++;
                    // Wraps 9 + 1 to 0.
                    cursor %= itemCount;
                    if (cursor == 8 || cursor == 9 || cursor == 0 || cursor == 7) {
                        // The hint for a cursor position is labels[14 + cursor], for example
                        // labels[22] for cursor 8.
                        hint = MahjongGame.labels[14 + cursor];
                        TextBox.showText(hint, 252, -12, 222);
                    }
                } else {
                    // begin animation
                    animStep = 0;
                    moving = true;
                    slideDir = -1;
                }
            }
            break;
        case Canvas.LEFT:
        case Canvas.DOWN:
            if (!moving) {
                // Stepping back from 0 wraps to 9, from 9 goes to 8, and from 8 goes to 7 only
                // while entry 7 is shown; other steps start a slide.
                if (cursor - 1 == -1 || cursor - 1 == 8
                        || (cursor - 1 == 7 && selectedIndex == 7)) {
                    --cursor;
                    // Adding itemCount before the second modulo keeps the result non-negative, so
                    // -1 becomes 9.
                    cursor = ((cursor % itemCount) + itemCount)
                            % itemCount;
                    if (cursor == 8 || cursor == 9 || cursor == 0 || cursor == 7) {
                        hint = MahjongGame.labels[14 + cursor];
                        TextBox.showText(hint, 252, -12, 222);
                    }
                } else {
                    // begin animation
                    animStep = 0;
                    moving = true;
                    slideDir = 1;
                }
            }
            break;
        // select key
        case Canvas.FIRE:
            clearCommand();
            if (moving) {
                break;
            }
            if (cursor >= 0 && cursor <= 7) // entry of the list
            {
                // With three picks only unpicking is allowed; trying a fourth pick shows
                // labels[24] instead.
                if (selectionCount >= 3) // three picks already made
                {
                    if (selected[cursor]) {
                        selected[cursor] = false;
                        // The entry's pick is moved to slot selectionCount before that slot is
                        // cleared, so the remaining picks stay packed from slot 1.
                        movePickLast(cursor);
                        chosen[selectionCount] = -1;
                        selectionCount--;
                    } else {
                        hint = MahjongGame.labels[24];
                        TextBox.showText(hint, 252, -12, 222);
                    }
                }
                // still room for a pick
                else {
                    if (selected[cursor]) {
                        // deselect cursor
                        selected[cursor] = false;
                        // move the entry's pick to the last slot, then clear it
                        movePickLast(cursor);
                        chosen[selectionCount] = -1;
                        // decrement selection count
                        selectionCount--;
                    } else {
                        // mark cursor entry as selected
                        selected[cursor] = true;
                        // increment selection count
                        selectionCount++;
                        // store the entry as the next pick
                        chosen[selectionCount] = cursor;
                    }
                }
            } else if (cursor == 8) {
                // Same start path as soft key -6.
                arrangeSlots(selectionCount);
                animStep = 0;
                SoundPlayer.stopAll();
                confirmed = true;
            } else if (cursor == 9) {
                quitRequested = true;
            }
            break;
        }
        clearCommand();
    }

    /**
     * Starts soundEffects[9], sets the soft-key labels and the first hint, then loops until a
     * start or back request returns the next state. A slide plays five ticks, changes the shown
     * entry and puts the cursor on it, then plays five more; animStep runs from 0 to 10, so
     * drawMenu moves the icon down and back up.
     */
    public final GameEngine nextState() throws Exception {
        MahjongGame.soundEffects[9].setState(0);

        // prepare text box
        setLabels("开战", "返回");
        textBox = new TextBox(4);
        TextBox.showText(MahjongGame.labels[14], 252, -12, 222);

        while (true) {
            // start the game once confirmed
            if (confirmed) {
                // Scores are persisted and sound stopped before the game state is built.
                MenuScreen.persistScores(false);
                SoundPlayer.stopAll();
                MahjongGame.gameState = 0;
                return new MahjongGame();
            }

            // otherwise go back when requested
            else if (quitRequested) {
                SoundPlayer.stopAll();
                // Stage 1 is loaded before the setup menu is returned.
                GameScreen.loadStage(1, null);
                return new SetupMenu(0);
            }

            // slide to the neighbouring entry
            if (moving) {
                animStep = 0;
                // Animate the sliding
                for (int i = 0; i <= 4; i++) {
                    tick(100L);
                    animStep++;
                }

                if (slideDir == 1) {
                    // Adding 8 before the modulo wraps entry 0 back to 7.
                    selectedIndex = ((selectedIndex - 1) + 8) % 8;
                    TextBox.showText(MahjongGame.labels[14 + selectedIndex], 252, -12,
                            222);
                    cursor = selectedIndex;
                } else if (slideDir == -1) {
                    // Entry 7 advances to 0.
                    selectedIndex = ++selectedIndex % 8;
                    TextBox.showText(MahjongGame.labels[14 + selectedIndex], 252, -12,
                            222);
                    cursor = selectedIndex;
                }

                // Animate the sliding
                for (int i = 0; i <= 4; i++) {
                    tick(100L);
                    animStep++;
                }
                // Halt slider
                moving = false;
            }

            tick(100L);
            animStep++;
            // Input is read after the frame, so a slide requested here starts on the next loop
            // pass.
            handleInput();
        }
    }

    /**
     * Draws the backdrop, the centred entry icon with a marker when that entry is picked, a bottom
     * bar, the cursor marker when not sliding, and finally the text box. Positions are relative to
     * GameScreen.offsetX and offsetY.
     */
    public final void drawMenu(Graphics g, int selectedIdx, int slideDirection,
            boolean sliding, int slideProgress) throws Exception {
        // Draw menu elements
        GameScreen.drawWaves(g);
        GameScreen.drawSideColumns(g);
        GameScreen.drawTopRow(g);
        MahjongGame.sprites[24].draw(g, 0, GameScreen.offsetX + 48,
                GameScreen.offsetY - 6);
        MahjongGame.sprites[25].draw(g, 5, GameScreen.offsetX + 72,
                GameScreen.offsetY);
        // slideProgress mod 4 switches frames every two ticks, and the right sprite always shows
        // the opposite frame to the left one.
        MahjongGame.sprites[11].draw(g, ((slideProgress % 4) < 2 ? 0 : 1),
                GameScreen.offsetX - 12, GameScreen.offsetY + 114);
        MahjongGame.sprites[11].draw(g, ((slideProgress % 4) > 1 ? 0 : 1),
                GameScreen.offsetX + 120, GameScreen.offsetY + 114);
        // Eleven 24-pixel tiles from offsetX - 12 span 264 pixels, the same width as the bar
        // filled below.
        for (int i = 0; i < 11; i++) {
            MahjongGame.sprites[12].draw(g, 0, GameScreen.offsetX - 12
                    + (24 * i), GameScreen.offsetY + 162);
        }
        MahjongGame.sprites[20].draw(g, 0, GameScreen.offsetX + 12,
                GameScreen.offsetY + 162);
        MahjongGame.sprites[22].draw(g, 0, GameScreen.offsetX - 12,
                GameScreen.offsetY - 12);
        MahjongGame.sprites[22].draw(g, 1, GameScreen.offsetX + 192,
                GameScreen.offsetY - 12);

        // draw the selected entry
        if (!sliding) {
            MahjongGame.hudSprites[selectedIdx].draw(g, 0,
                    GameScreen.offsetX + 48, GameScreen.offsetY + 42);
            if (selected[selectedIdx]) {
                MahjongGame.hudSprites[8].draw(g, 10, GameScreen.offsetX + 18,
                        GameScreen.offsetY + 90);
            }
        } // during animation
        else {
            // (selected icon moving down)
            if (slideProgress <= 4) {
                if (slideProgress > 0) {
                    MahjongGame.sprites[20].draw(g, 1,
                            GameScreen.offsetX + 36, GameScreen.offsetY + 162);
                }
                // Progress 0 to 4 moves the icon down 36 pixels per tick, reaching 144 pixels
                // below its resting place.
                MahjongGame.hudSprites[selectedIdx].draw(g, 0,
                        GameScreen.offsetX + 48, GameScreen.offsetY + 42
                                + ((36 * (slideProgress + 0))));
            }
            // (selected icon moving up)
            else if (slideProgress <= 9) {
                if (slideProgress <= 8) {
                    MahjongGame.sprites[20].draw(g, 1,
                            GameScreen.offsetX + 36, GameScreen.offsetY + 162);
                }
                // Progress 5 to 9 brings it back up: 180 - 36 * (p - 4) gives 144 at 5 and 36 at
                // 9.
                MahjongGame.hudSprites[selectedIdx].draw(g, 0,
                        GameScreen.offsetX + 48, GameScreen.offsetY + 42
                                + (180 - (36 * (slideProgress - 4))));
            }
        }
        GameEngine.setClipToScreen(g);
        GameEngine.setColor(g, 0x1c58);
        g.fillRect(GameScreen.offsetX - 12,
                GameScreen.offsetY + 216, 264, 36);
        GameEngine.setColor(g, 0);
        for (int i = 0; i < 11; i++) {
            MahjongGame.sprites[10].draw(g, 3, GameScreen.offsetX - 12
                    + (24 * i), GameScreen.offsetY + 198);
        }
        MahjongGame.sprites[24].draw(g, 0, GameScreen.offsetX + 48,
                GameScreen.offsetY + 186);
        // Draw menu selector
        if (!sliding) {
            // The cursor value selects the marker frame.
            MahjongGame.hudSprites[8].draw(g, cursor, GameScreen.offsetX + 72,
                    GameScreen.offsetY + 192);
        }

        GameEngine.setColor(g, 0xffffff);
        TextBox.paintBox(g);
    }

    // Later picks move up one slot over the entry's, which ends in the last slot
    private void movePickLast(int entry) {
        // Worked: chosen {0,3,5,6}, selectionCount 3, entry 3. At i = 1 it becomes {0,5,3,6}, at i
        // = 2 it becomes {0,5,6,3}, leaving 3 in slot 3 for the caller to clear.
        for (int i = 1; i < selectionCount; i++) {
            if (chosen[i] == entry) {
                chosen[i] = chosen[i + 1];
                chosen[i + 1] = entry;
            }
        }
    }

    // Fills the unpicked slots at random and copies their rows into lineup
    private void arrangeSlots(int picks) {
        int[] shuffledArr = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
        GameEngine.shuffle(shuffledArr);

        // nothing picked: fill slots 1 to 3
        if (picks == 0) {
            // The shuffled values at positions 1 to 3 fill the slots directly.
            for (int i = 1; i < 4; i++) {
                chosen[i] = shuffledArr[i];
            }
        }
        // one picked: fill slots 2 and 3
        else if (picks == 1) {
            // The picked entry is marked -1 so that the next two loops take the first two
            // remaining shuffled values without repeating it.
            for (int i = 0; i < 8; i++) {
                if (chosen[1] == shuffledArr[i]) {
                    shuffledArr[i] = -1;
                }
            }
            for (int i = 0; i < 8; i++) {
                if (shuffledArr[i] != -1) {
                    chosen[2] = shuffledArr[i];
                    shuffledArr[i] = -1;
                    break;
                }
            }
            for (int i = 0; i < 8; i++) {
                if (shuffledArr[i] != -1) {
                    chosen[3] = shuffledArr[i];
                    shuffledArr[i] = -1;
                    break;
                }
            }
        }
        // two picked: fill slot 3
        else if (picks == 2) {
            // Both picked entries are marked -1 so slot 3 gets a different entry.
            for (int i = 1; i < 3; i++) {
                for (int j = 0; j < 8; j++) {
                    if (chosen[i] == shuffledArr[j]) {
                        shuffledArr[j] = -1;
                        break;
                    }
                }
            }
            for (int i = 0; i < 8; i++) {
                if (shuffledArr[i] != -1) {
                    chosen[3] = shuffledArr[i];
                    shuffledArr[i] = -1;
                    break;
                }
            }
        }
        // Each slot value selects a bitPatterns row; slot 0 copies row chosen[0].
        for (int i = 0; i <= 3; i++) {
            for (int j = 0; j <= 5; j++) {
                lineup[i][j] = GameScreen.bitPatterns[chosen[i]][j];
            }
        }
    }

    // Copies the three slot values from SetupMenu
    public final void loadSaved() {
        // Only the first three slot values are read.
        int[] slots = SetupMenu.getSlots();

        for (int i = 0; i < 3; ++i) {
            savedValues[i] = slots[i];
        }
    }

    /**
     * Returns the shared static array itself, so callers see later writes made by arrangeSlots.
     */
    public static final int[][] getLineup() {
        return lineup;
    }

    /**
     * tick calls this after a resize, so the layout is recomputed for the new screen size.
     */
    public final void onTick() {
        GameScreen.computeLayout();
    }
}
