/*
 * nextState loads sheet 16 of MahjongGame.sprites, then runs step from 0 to 9 with a 100 ms tick
 * each, clears the pending command and returns null. paint draws whichever step that loop has
 * reached over a black screen and the background.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The curtain over the title: type 1 opens it, any other type closes it, one step a tick.
 */
public final class Transition extends GameEngine {
    private final byte type;
    private int step;

    public Transition(byte type) {
        this.type = type;
    }

    public final void paint(Graphics g) {
        setClipToScreen(g);
        setColor(g, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (GameScreen.background != null) {
            drawImage(g, GameScreen.background, GameScreen.offsetX - 12, GameScreen.offsetY - 12);
        }
        // Type 1 counts the frame down from 9 to 0, and any other type counts it up.
        GameScreen.drawTrack(g, type == 1 ? 9 - step : step, 0);
        GameScreen.drawMask(g);
    }

    public final GameEngine nextState() throws Exception {
        GameScreen.loadSprite(MahjongGame.sprites, 16, GameData.spriteNames[16], GameData.spriteFrames[16], null);
        for (step = 0; step <= 9; step++) {
            tick(100L);
        }
        clearCommand();
        return null;
    }

    public final void onTick() {
        GameScreen.computeLayout();
    }
}
