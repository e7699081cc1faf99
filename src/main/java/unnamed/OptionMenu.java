/*
 * Runs a family of menus that differ only by an integer type. The constructor turns that type into
 * a list of item codes, nextState blocks in a polling loop that feeds key and command input
 * through handleInput, and paint draws from the same fields (selectedIndex, firstVisibleItem,
 * cycles, loaded). Type -1 is a splash screen that blinks a prompt until any key is pressed, then
 * returns the main menu, type 0. Other types wait in 100 ms ticks until a choice sets inputResult
 * to 1, then act on the chosen item code: they return a new screen, return null, or run a nested
 * screen through enterState and wait again. The toggle menus, types 2, 50 and 82, flip shared
 * GameScreen settings in place through activateSelected.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class OptionMenu extends GameEngine {
    // 0 while waiting for input, 1 once an item was chosen, 2 to leave the menu
    private int inputResult;
    private int type;
    /**
     * Item codes, not indices. nextState and activateSelected switch on them, and drawItems maps
     * them to frames of sprite 29.
     */
    private byte[] items;
    private int state = 1;
    private int selectedIndex = 0;
    private int itemCount;
    private int visibleItemCount;
    private int maxVisibleItems = 4;
    private int idleTime = 0;
    /**
     * Picks the header frame that paint draws; reduced by paint to a frame number.
     */
    private int backType = -1;
    private boolean loaded = false;
    /**
     * Ticks counted by the wait loops; drives the splash blink and is passed to drawScene.
     */
    private int cycles = 0;
    private boolean subFlag = true;
    private int flag = 1;
    /**
     * Top row of type 0's scrolling window. Only type 0 moves it, so the other types always add a
     * zero row offset.
     */
    private int firstVisibleItem = 0;
    /**
     * Number of rows type 0 shows at once; its loop indexes items directly, so type 0 needs at
     * least this many items (it has 6).
     */
    private int visibleWindow = 5;

    /**
     * Each listed type fixes its item codes and usually a backType of the same value.
     * visibleItemCount ends up as the smaller of itemCount and maxVisibleItems, e.g. 6 items give
     * 4 and 3 items give 3.
     */
    public OptionMenu(int type) throws Exception {
        this.type = type;

        switch (this.type) {
            case -1:
                this.items = new byte[0];
                break;
            case 0:
                // The main menu has six codes, which is more than visibleWindow, so it scrolls.
                this.items = new byte[]{0, 1, 2, 3, 4, 6};
                this.state = 1;
                this.backType = 0;
                break;
            case 1:
                this.items = new byte[]{50, 51, 7, 8};
                this.backType = 1;
                break;
            case 2:
                this.items = new byte[]{9, 12, 13, 8};
                this.backType = 2;
                break;
            case 6:
                this.items = new byte[]{22, 2, 3, 23};
                this.backType = 6;
                break;
            case 7:
                this.items = new byte[]{60, 61, 8};
                this.backType = 7;
                break;
            case 50:
                this.items = new byte[]{9};
                this.backType = 50;
                break;
            case 56:
                this.items = new byte[]{22, 52, 53, 23};
                this.backType = 56;
                break;
            case 66:
                this.items = new byte[]{22, 62, 53, 23};
                this.backType = 66;
                break;
            case 71:
                this.items = new byte[]{50, 7, 8};
                this.backType = 71;
                break;
            case 81:
                this.items = new byte[]{51, 7, 8};
                this.backType = 81;
                break;
            case 82:
                this.items = new byte[]{9, 12, 8};
                // Type 82 reuses backType 2, so it shows the same header frame as type 2.
                this.backType = 2;
        }

        this.selectedIndex = 0;
        this.itemCount = this.items.length;
        this.visibleItemCount = this.itemCount > this.maxVisibleItems ? this.maxVisibleItems : this.itemCount;
    }

    public final void paint(Graphics g) {
        if (this.type == -1) {
            drawImage(g, GameScreen.background, GameScreen.offsetX - 12, GameScreen.offsetY - 12);
            // The splash loop advances cycles every 200 ms, so the prompt shows for 3 of every 6
            // cycles. For example, cycles 7 gives 7 % 6 = 1 and the prompt is drawn; 9 gives 3 and
            // it is hidden.
            if (this.cycles % 6 == 0 || this.cycles % 6 == 1 || this.cycles % 6 == 2) {
                // The colour 16777215 is 0xFFFFFF. Alignment 2 centres the label on the screen's
                // middle column, 96 px below the vertical centre, over a box filled with colour 0.
                this.drawLabel(g, "按任意键开始", 16777215, 0, screenWidth / 2, screenHeight / 2 + 96, true, 2);
            }
        }
        // The splash screen stops here before drawMask, because only the menu branch of nextState
        // sets loaded.
        if (!this.loaded) {
            return;
        }
        if (this.state == 1) {
            switch (type) {
                case 2:
                    // Type 2 forces subFlag to false and passes 9 instead of 15 as drawScene's
                    // third argument.
                    this.subFlag = false;
                    GameScreen.drawScene(g, 0, 9, this.subFlag, this.cycles, this.flag);
                    break;
                default:
                    GameScreen.drawScene(g, 0, 15, this.subFlag, this.cycles, this.flag);
                    break;
            }
            drawItems(g, this.type, this.selectedIndex, this.cycles);
            // The header frame strips the tens bucket from backType values of 50 and up: 71 → 1,
            // 56 → 6, 66 → 6, 50 → 0. Values below 50 are used unchanged.
            if (this.backType >= 80) {
                MahjongGame.sprites[25].draw(g, this.backType - 80, GameScreen.offsetX + 72, GameScreen.offsetY);
            } else if (this.backType >= 70) {
                MahjongGame.sprites[25].draw(g, this.backType - 70, GameScreen.offsetX + 72, GameScreen.offsetY);
            } else if (this.backType >= 60) {
                MahjongGame.sprites[25].draw(g, this.backType - 60, GameScreen.offsetX + 72, GameScreen.offsetY);
            } else if (this.backType >= 50) {
                MahjongGame.sprites[25].draw(g, this.backType - 50, GameScreen.offsetX + 72, GameScreen.offsetY);
            } else {
                MahjongGame.sprites[25].draw(g, this.backType, GameScreen.offsetX + 72, GameScreen.offsetY);
            }
        }
        GameScreen.drawMask(g);
    }

    /**
     * Each type has its own row layout: 30 px apart for type 0, 42 px for types 7, 71 and 81, and
     * 36 px otherwise. The highlight sprite sits 24 px left of and 6 px above the selected label.
     * Type 50, whose single item matches no branch, gets no rows drawn.
     */
    private void drawItems(Graphics g, int type, int selected, int frame) {
        int whichOne = 0;

        if (type == 0) {
            // Only rows firstVisibleItem to firstVisibleItem+4 are drawn, placed relative to the
            // window top. Type 0's codes 0 to 6 are used directly as frames.
            for (int i = this.firstVisibleItem; i < this.firstVisibleItem + this.visibleWindow; i++) {
                if (selected == i) {
                    MahjongGame.sprites[30].draw(g, 0, GameScreen.offsetX + 48, GameScreen.offsetY + 48 + 30 * (i - this.firstVisibleItem));
                }
                MahjongGame.sprites[29].draw(g, this.items[i], GameScreen.offsetX + 72, GameScreen.offsetY + 54 + 30 * (i - this.firstVisibleItem));
            }
            // Frame 19 marks hidden rows above the window and frame 20 marks hidden rows below it.
            // With 6 items, first 0 gives 0 + 5 ≠ 6, so the down arrow shows; first 1 gives 6, so
            // only the up arrow shows.
            if (this.firstVisibleItem != 0) {
                MahjongGame.sprites[2].draw(g, 19, GameScreen.offsetX + 108, GameScreen.offsetY + 42);
            }
            if (this.firstVisibleItem + this.visibleWindow != this.items.length) {
                MahjongGame.sprites[2].draw(g, 20, GameScreen.offsetX + 108, GameScreen.offsetY + 198);
            }
        } else if (type == 2) {
            for (int i = 0; i < this.itemCount; i++) {
                if (selected == i) {
                    MahjongGame.sprites[30].draw(g, 0, GameScreen.offsetX + 48, GameScreen.offsetY + 48 + 36 * (i - this.firstVisibleItem));
                }
                // Codes of 50 and up fold into low frames, e.g. 51 → 1 and 62 → 2. The same
                // mapping repeats in each branch below.
                if (this.items[i] >= 60) {
                    whichOne = this.items[i] - 60;
                } else if (this.items[i] >= 50) {
                    whichOne = this.items[i] - 50;
                } else {
                    whichOne = this.items[i];
                }

                MahjongGame.sprites[29].draw(g, whichOne, GameScreen.offsetX + 72, GameScreen.offsetY + 54 + 36 * (i - this.firstVisibleItem));
            }
            // Type 2 always has four items. Frame 10 or 11 is drawn beside the first three rows,
            // in the order sound, optionEnabled and extraEnabled, matching codes 9, 12 and 13
            // toggled by activateSelected.
            if (this.itemCount == 4) {
                MahjongGame.sprites[29].draw(g, GameScreen.soundOn ? 10 : 11, GameScreen.offsetX + 126, GameScreen.offsetY + 54 + 0);
                MahjongGame.sprites[29].draw(g, GameScreen.optionEnabled ? 10 : 11, GameScreen.offsetX + 126, GameScreen.offsetY + 54 + 36);
                MahjongGame.sprites[29].draw(g, GameScreen.extraEnabled ? 10 : 11, GameScreen.offsetX + 126, GameScreen.offsetY + 54 + 72);
            }
        } else if (type == 82) {
            for (int i = 0; i < this.itemCount; i++) {
                if (selected == i) {
                    MahjongGame.sprites[30].draw(g, 0, GameScreen.offsetX + 48, GameScreen.offsetY + 48 + 36 * (i - this.firstVisibleItem));
                }
                if (this.items[i] >= 60) {
                    whichOne = this.items[i] - 60;
                } else if (this.items[i] >= 50) {
                    whichOne = this.items[i] - 50;
                } else {
                    whichOne = this.items[i];
                }
                MahjongGame.sprites[29].draw(g, whichOne, GameScreen.offsetX + 72, GameScreen.offsetY + 54 + 36 * (i - this.firstVisibleItem));
            }
            // Type 82 shows only two indicators, for codes 9 and 12, in a column 6 px further left
            // than type 2's.
            MahjongGame.sprites[29].draw(g, GameScreen.soundOn ? 10 : 11, GameScreen.offsetX + 120, GameScreen.offsetY + 54 + 0);
            MahjongGame.sprites[29].draw(g, GameScreen.optionEnabled ? 10 : 11, GameScreen.offsetX + 120, GameScreen.offsetY + 54 + 36);
        } else if (type == 6) {
            for (int i = 0; i < this.itemCount; i++) {
                if (selected == i) {
                    MahjongGame.sprites[30].draw(g, 0, GameScreen.offsetX + 48, GameScreen.offsetY + 48 + 36 * (i - this.firstVisibleItem));
                }
                if (this.items[i] >= 60) {
                    whichOne = this.items[i] - 60;
                } else if (this.items[i] >= 50) {
                    whichOne = this.items[i] - 50;
                } else {
                    whichOne = this.items[i];
                }
                MahjongGame.sprites[29].draw(g, whichOne, GameScreen.offsetX + 72, GameScreen.offsetY + 54 + 36 * (i - this.firstVisibleItem));
            }
        } else if (type == 7 || type == 71 || type == 81) {
            for (int i = 0; i < this.itemCount; i++) {
                if (selected == i) {
                    MahjongGame.sprites[30].draw(g, 0, GameScreen.offsetX + 48, GameScreen.offsetY + 54 + 42 * (i - this.firstVisibleItem));
                }
                if (this.items[i] >= 60) {
                    whichOne = this.items[i] - 60;
                } else if (this.items[i] >= 50) {
                    whichOne = this.items[i] - 50;
                } else {
                    whichOne = this.items[i];
                }

                MahjongGame.sprites[29].draw(g, whichOne, GameScreen.offsetX + 72, GameScreen.offsetY + 60 + 42 * (i - this.firstVisibleItem));
            }
        } else if (this.itemCount == 4) {
            for (int i = 0; i < this.itemCount; i++) {
                if (selected == i) {
                    MahjongGame.sprites[30].draw(g, 0, GameScreen.offsetX + 48, GameScreen.offsetY + 48 + 36 * (i - this.firstVisibleItem));
                }
                if (this.items[i] >= 60) {
                    whichOne = this.items[i] - 60;
                } else if (this.items[i] >= 50) {
                    whichOne = this.items[i] - 50;
                } else {
                    whichOne = this.items[i];
                }
                MahjongGame.sprites[29].draw(g, whichOne, GameScreen.offsetX + 72, GameScreen.offsetY + 54 + 36 * (i - this.firstVisibleItem));
            }
        }
    }

    public final int getSelectedItem() {
        // Returns the code, not the index, of the highlighted row.
        return this.items[this.selectedIndex];
    }

    /**
     * Command code -6 only resets idleTime and -7 has no effect. Any other input is read as a
     * keyCode game action. The final clearCommand consumes the press so the polling loop does not
     * handle it again on the next 100 ms tick.
     */
    private void handleInput() {
        if (commandCode == -6) {
            this.idleTime = 0;
        } else if (commandCode == -7) {
            switch (this.type) {
            }
        } else {
            switch (keyCode) {
                case Canvas.UP:
                    // Type 0 clamps at the top instead of wrapping. When the selection moves above
                    // the window, the window follows: with first 1 and selected 1, UP gives 0 = 1
                    // - 1, so first becomes 0.
                    if (this.type == 0) {
                        --this.selectedIndex;
                        if (this.selectedIndex < 0) {
                            this.selectedIndex = 0;
                        } else if (this.selectedIndex == this.firstVisibleItem - 1 && this.firstVisibleItem != 0) {
                            --this.firstVisibleItem;
                        }
                    } else {
                        // Other types wrap around: with 4 items, index 0 gives (-1 + 4) % 4 = 3.
                        this.selectedIndex = (--this.selectedIndex + this.itemCount) % this.itemCount;
                    }
                    break;
                case Canvas.LEFT:
                    // LEFT and RIGHT act only on the toggle menus types 50 and 2; elsewhere they are
                    // ignored.
                    if (this.type != 50 && this.type != 2) {
                        break;
                    }
                    // Both directions flip the same way, since each toggle holds only two states.
                    this.activateSelected();
                    break;
                case Canvas.RIGHT:
                    if (this.type != 50 && this.type != 2) {
                        break;
                    }
                    this.activateSelected();
                    break;
                case Canvas.DOWN:
                    // Type 0 clamps at the last row, 5. Moving past the window scrolls it: with
                    // first 0 and selected 4, DOWN gives 5 ≥ 0 + 5, so first becomes 1.
                    if (this.type == 0) {
                        ++this.selectedIndex;
                        if (this.selectedIndex >= this.itemCount) {
                            this.selectedIndex = this.itemCount - 1;
                        } else if (this.selectedIndex >= this.firstVisibleItem + this.visibleWindow) {
                            ++this.firstVisibleItem;
                        }
                    } else {
                        // Other types wrap: with 4 items, 3 gives 4 % 4 = 0.
                        this.selectedIndex = ++this.selectedIndex % this.itemCount;
                    }
                    break;
                case Canvas.FIRE:
                    // On toggle menus, FIRE acts in place and stays in the wait loop unless the
                    // item is code 8. Elsewhere it hands the selected code to nextState.
                    if (this.type == 50 || this.type == 2 || this.type == 82) {
                        this.activateSelected();
                    } else {
                        this.inputResult = 1;
                        this.idleTime = 0;
                    }
                    break;
            }
        }
        clearCommand();
    }

    private void activateSelected() {
        // Code 8 ends the wait loop so nextState handles it. Code 9 toggles sound and saves
        // settings at once. Codes 12 and 13 only flip the in-memory flags.
        switch (this.getSelectedItem()) {
            case 8:
                this.inputResult = 1;
                this.idleTime = 0;
                break;
            case 9:
                GameScreen.toggleSound();
                GameScreen.persistSettings(true, false);
                break;
            case 12:
                GameScreen.optionEnabled = !GameScreen.optionEnabled;
                break;
            case 13:
                GameScreen.extraEnabled = !GameScreen.extraEnabled;
                break;
        }
    }

    /**
     * Blocks until this screen picks what follows. It returns the next GameEngine, or null to
     * leave. Nested screens run through enterState, after which this menu keeps waiting.
     */
    public final GameEngine nextState() throws Exception {
        if (this.type == -1) {
            setLabels(" ", " ");
            // The game data loads before the prompt appears. keyCode is tested before
            // clearCommand, so any key pressed during a 200 ms tick ends the splash.
            GameScreen.game.load();
            do {
                ++this.cycles;
                if (keyCode != 0) {
                    SoundPlayer.play();
                    return new OptionMenu(0);
                }
                clearCommand();
                tick(200L);
            } while (true);
        } else {
            // Releases the background that only the splash screen's paint draws.
            GameScreen.background = null;
            switch (this.type) {
                case 2:
                    setLabels(" ", " ");
                    break;
                default:
                    setLabels(" ", " ");
                    break;
            }

            // Sounds are muted while soundOn is off.
            SoundPlayer.setMuted(!GameScreen.soundOn);
            // loaded is set before waiting so paint starts drawing the menu. clearCommand discards
            // input left over from the previous screen so it is not taken as a choice.
            this.loaded = true;
            clearCommand();
            do {
                // Resetting each pass matters: after a nested screen returns, the loop must wait
                // for a fresh choice rather than rerun the same case at once.
                this.inputResult = 0;
                while (this.inputResult != 1) {
                    if (keyCode != 0 || commandCode != 0) {
                        handleInput();
                        if (this.inputResult == 1) {
                            this.cycles = 0;
                        } else if (this.inputResult == 2) {
                            return null;
                        }
                    }

                    // Each tick lasts 100 ms, so idleTime 50 means about 5 s since it was last
                    // reset.
                    tick(100L);
                    ++this.cycles;
                    ++this.idleTime;
                }

                switch (this.getSelectedItem()) {
                    // Codes 0 and 1 both start SetupMenu, with arguments 1 and 0, after resetting
                    // frameSkip.
                    case 0:
                        SoundPlayer.play();
                        MahjongGame.frameSkip = 0;
                        return new SetupMenu(1);
                    case 1:
                        SoundPlayer.play();
                        MahjongGame.frameSkip = 0;
                        return new SetupMenu(0);
                    // Codes 2, 3 and 4 open submenu types 1, 2 and 7. The click sound for code 3
                    // plays only from the main menu.
                    case 2:
                        enterState(new OptionMenu(1));
                        break;
                    case 3:
                        if (this.type == 0) {
                            SoundPlayer.play();
                        }
                        enterState(new OptionMenu(2));
                        break;
                    case 4:
                        enterState(new OptionMenu(7));
                        break;
                    case 5:
                        openLink(0, null);
                        break;
                    case 6:
                        enterState(new InfoScreen(2));
                        return null;
                    case 7:
                        enterState(new InfoScreen(8));
                        break;
                    // There is no break here, so code 8 falls through to return null. For types 1,
                    // 7 and 2, backType is zeroed first.
                    case 8:
                        if (this.type == 1 || this.type == 7 || this.type == 2) {
                            this.backType = 0;
                        }
                    case 22:
                    case 23:
                        return null;
                    // For type 50, code 9 returns to the main menu instead of saving; other types
                    // save settings and keep waiting.
                    case 9:
                        if (this.type != 50) {
                            GameScreen.persistSettings(true, false);
                        }

                        if (this.type == 50) {
                            return new OptionMenu(0);
                        }
                        break;
                    case 12:
                    case 13:
                    case 10:
                    case 11:
                    case 24:
                    case 25:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                    case 45:
                    case 46:
                    case 47:
                    case 48:
                    case 49:
                    case 54:
                    case 55:
                    // The listed codes and any unlisted code leave the menu with null.
                    default:
                        return null;
                    case 50:
                        enterState(new InfoScreen(6));
                        break;
                    case 51:
                        enterState(new InfoScreen(7));
                        break;
                    case 52:
                        enterState(new OptionMenu(71));
                        break;
                    case 53:
                        if (this.type == 0) {
                            SoundPlayer.play();
                        }
                        enterState(new OptionMenu(82));
                        break;
                    // Codes 60 and 61 wrap MenuScreen between loadStage(5) before and loadStage(1)
                    // after. Code 61 also saves scores first.
                    case 60:
                        GameScreen.loadStage(5, null);
                        MenuScreen.setDialogOpen(false);
                        enterState(new MenuScreen(2));
                        GameScreen.loadStage(1, null);
                        break;
                    case 61:
                        MenuScreen.persistScores(false);
                        GameScreen.loadStage(5, null);
                        MenuScreen.setDialogOpen(false);
                        enterState(new MenuScreen(3));
                        GameScreen.loadStage(1, null);
                        break;
                    case 62:
                        enterState(new OptionMenu(81));
                }
            } while (true);
        }
    }

    /**
     * Clips to the screen and measures the text. Alignment 2 centres it on x, e.g. width 96 at x
     * 120 starts at 72; any other alignment treats x as the left edge. The optional box pads the
     * text by 2 px on each side and is the font height plus 4 px tall.
     */
    public final void drawLabel(Graphics g, String text, int textColor, int bgColor, int x, int y, boolean drawBg, int alignment) {
        setClipToScreen(g);
        int w = stringWidth(getDefaultFont(), text);

        if (alignment == 2) {
            x -= w / 2;
        }

        if (drawBg) {
            setColor(g, bgColor);
            g.fillRect(x - 2, y - 2, w + 4, getFontHeight(false) + 4);
        }

        setColor(g, textColor);
        drawString(g, text, x, y);
    }
}
