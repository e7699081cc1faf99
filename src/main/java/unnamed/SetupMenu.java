/*
 * Runs a blocking setup screen in one of two modes, chosen by the static mode field. Mode 0 offers
 * a start entry, two values that cycle, and an options entry. Mode 1 offers resume, new game, a
 * stage group that cycles, and options. nextState polls the key every 100 ms until a FIRE choice
 * sets finished. It then uses selection to pick the next screen and prepare shared GameScreen and
 * MahjongGame state. paint draws the panel for the current mode and cursor row.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SetupMenu extends GameEngine {
  /**
   * Set to 1 only by a FIRE choice that also sets selection, which ends the loop in nextState.
   */
  private int finished;
  
  /**
   * 5 starts from mode 0, 1 is a new game, 6 resumes a save, 2 opens options.
   */
  private int selection = 0;
  
  public static int mode = 0;
  
  public static int[] slots = new int[3];
  
  public static int[][] stageTable = new int[][] { 
      { 0, 0, 0, 0, 0, 0 }, { 1, 0, 0, 0, 0, 0 }, { 2, 0, 0, 0, 0, 0 }, { 3, 0, 0, 0, 0, 0 } };
  
  /**
   * Highlighted row from 0 to 3. paint uses it for the highlight position and FIRE uses it for the
   * action.
   */
  private int cursor = 0;
  
  public SetupMenu(int m) throws Exception {
    setMode(m);
    setLabels(" ", " ");
  }

  public final void paint(Graphics g) {
    try {
      // Drawing errors are dropped here so the mask is still drawn.
      drawPanel(g, mode, cursor);
    } catch (Exception exception) {}
    GameScreen.drawMask(g);
  }

  private void handleInput() {
    // clearCommand runs after every pass, whatever the key, so one press acts only once.
    switch (keyCode) {
    case Canvas.DOWN:
      // DOWN and UP move the cursor down and up over rows 0 to 3 with wrap; from row 0, UP
      // gives (-1 + 4) % 4 = 3.
      cursor = ++cursor % 4;
      break;
    case Canvas.UP:
      cursor = (--cursor + 4) % 4;
      break;
    case Canvas.FIRE:
      if (mode == 0) {
        if (cursor == 0) {
          selection = 5;
          finished = 1;
        } else if (cursor == 1) {
          // Cycles through 1 to 4: from 4 the modulo yields 0, which is bumped to 1. gameMode
          // below does the same.
          GameScreen.levelIndex = ++GameScreen.levelIndex % 5;
          if (GameScreen.levelIndex == 0)
            GameScreen.levelIndex++;
        } else if (cursor == 2) {
          GameScreen.gameMode = ++GameScreen.gameMode % 5;
          if (GameScreen.gameMode == 0)
            GameScreen.gameMode++;
        } else if (cursor == 3) {
          selection = 2;
          finished = 1;
        } 
      } else if (mode == 1) {
        if (cursor == 0) {
          // The state is persisted before saveExists is checked. Without a save the screen stays
          // open.
          MenuScreen.persistState(false);
          if (SaveFlags.saveExists) {
            selection = 6;
            finished = 1;
          } 
        } else if (cursor == 1) {
          selection = 1;
          finished = 1;
        } else if (cursor == 2) {
          // Cycles through 0 to unlockedStage - 1. The value picks frame mode + 15 in drawPanel and
          // the group used by selectStage.
          GameScreen.mode = ++GameScreen.mode % GameScreen.unlockedStage;
        } else if (cursor == 3) {
          selection = 2;
          finished = 1;
        } 
      } 
      break;
    } 
    clearCommand();
  }

  public final GameEngine nextState() throws Exception {
    finished = 0;
    while (finished != 1) {
      tick(100L);
      handleInput();
    } 
    switch (selection) {
    // Loads stage 2, passes stageTable with 3 to loadCharacters, and moves to StartMenu.
    case 5:
      GameScreen.loadStage(2, null);
      MahjongGame.loadCharacters(stageTable, 3, null);
      return new StartMenu();
    case 1:
      selectStage(GameScreen.mode);
      // Marks a save as present so resume is offered afterwards.
      SaveFlags.saveExists = true;
      return new MahjongGame();
    case 6:
      // Restores the saved state and switches this screen to mode 1 before starting the game with
      // gameState 1.
      MenuScreen.applyState();
      setMode(1);
      MahjongGame.gameState = 1;
      return new MahjongGame();
    case 2:
      return new OptionMenu(0);
    } 
    return null;
  }

  /**
   * Row group of modeTable gives slot states from columns 0 and 1 and both counters from column 2.
   * Seats are reset in between.
   */
  public final void selectStage(int group) {
    applyStage(group);
    resetSeats();
    GameScreen.spawnCount = GameScreen.modeTable[group][2];
    GameScreen.tickCount = GameScreen.modeTable[group][2];
  }

  public final void resetSeats() {
    GameScreen.slotValues[0] = 0;
    GameScreen.slotValues[1] = 0;
    GameScreen.slotValues[2] = 1;
    GameScreen.slotValues[3] = 2;
    GameScreen.chances = 3;
  }

  public final void applyStage(int stage) {
    // Slot 0 takes column 0 and slots 1 to 3 take column 1.
    GameScreen.slotStates[0] = GameScreen.modeTable[stage][0];
    for (int i = 1; i < 4; i++)
      GameScreen.slotStates[i] = GameScreen.modeTable[stage][1]; 
  }

  public static final void setMode(int m) {
    mode = m;
  }

  public static final int getMode() {
    return mode;
  }

  public static final int[] getSlots() {
    return slots;
  }

  public final void drawPanel(Graphics g, int mode, int row) {
    if (mode == 0) {
      GameScreen.drawScene(g, 0, 3, false, 0, 0);
      // The highlight steps 36 pixels per row, so row 2 draws at offsetY + 120, beside the third
      // label at offsetY + 126.
      MahjongGame.sprites[30].draw(g, 0, GameScreen.offsetX + 48, GameScreen.offsetY + 48 + 36 * row);
      MahjongGame.sprites[29].draw(g, 18, GameScreen.offsetX + 54, GameScreen.offsetY + 54);
      MahjongGame.sprites[29].draw(g, 19, GameScreen.offsetX + 54, GameScreen.offsetY + 54 + 36);
      MahjongGame.drawNumber(g, GameScreen.levelTable[GameScreen.levelIndex][0], 102, 90, 6);
      MahjongGame.sprites[2].draw(g, 27, GameScreen.offsetX + 138, GameScreen.offsetY + 96);
      MahjongGame.drawNumber(g, GameScreen.levelTable[GameScreen.levelIndex][1], 150, 90, 6);
      MahjongGame.sprites[29].draw(g, 20, GameScreen.offsetX + 54, GameScreen.offsetY + 126);
      MahjongGame.sprites[2].draw(g, GameScreen.gameMode, GameScreen.offsetX + 138, GameScreen.offsetY + 132);
      MahjongGame.sprites[29].draw(g, 8, GameScreen.offsetX + 54, GameScreen.offsetY + 162);
    } else if (mode == 1) {
      GameScreen.drawScene(g, 0, 4, false, 0, 0);
      MahjongGame.sprites[30].draw(g, 0, GameScreen.offsetX + 48, GameScreen.offsetY + 48 + 36 * row);
      MahjongGame.sprites[29].draw(g, 22, GameScreen.offsetX + 66, GameScreen.offsetY + 54);
      MahjongGame.sprites[29].draw(g, 18, GameScreen.offsetX + 66, GameScreen.offsetY + 90);
      MahjongGame.sprites[29].draw(g, 14, GameScreen.offsetX + 66, GameScreen.offsetY + 126);
      // Frame GameScreen.mode + 15 shows the chosen stage group, which the FIRE action on row 2
      // cycles.
      MahjongGame.sprites[29].draw(g, GameScreen.mode + 15, GameScreen.offsetX + 126, GameScreen.offsetY + 126);
      MahjongGame.sprites[29].draw(g, 8, GameScreen.offsetX + 66, GameScreen.offsetY + 162);
    } 
  }

  public final void onTick() {
    GameScreen.computeLayout();
  }
}
