/*
 * Shows one entry of GameScreen.texts wrapped at width 180. nextState keeps polling every 100 ms
 * until fire sets done, handleInput moves the first shown line, top, by one, and paint draws
 * visibleLines lines from top.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A text page of GameScreen.texts: up and down scroll it, select leaves.
 */
public final class InfoScreen extends GameEngine {
    final String[] lines;
    private int top = 0;
    private boolean done = false;

    public InfoScreen(int page) {
        lines = wrapText(GameScreen.texts[page], 180);
    }

    private int visibleLines() {
        // The text area is 216 pixels tall; a lineHeight of 18, for example, gives 12 lines.
        return 216 / GameScreen.lineHeight;
    }

    public final void paint(Graphics g) {
        setClipToScreen(g);
        setColor(g, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        setColor(g, 0xffffff);
        for (int i = top; i < lines.length && i < top + visibleLines(); i++) {
            drawString(g, lines[i], GameScreen.offsetX + 8, GameScreen.offsetY + 12 + (i - top) * GameScreen.lineHeight);
        }
        GameScreen.drawMask(g);
    }

    private void handleInput() {
        switch (keyCode) {
            case Canvas.UP:
                if (top > 0) {
                    top--;
                }
                break;
            case Canvas.DOWN:
                // Scrolls down only while lines lie below the window, so a text that fits never
                // moves.
                if (top + visibleLines() < lines.length) {
                    top++;
                }
                break;
            case Canvas.FIRE:
                done = true;
                break;
        }
        clearCommand();
    }

    public final GameEngine nextState() throws Exception {
        setLabels(" ", " ");
        clearCommand();
        while (!done) {
            tick(100L);
            handleInput();
        }
        return null;
    }

    public final void onTick() {
        GameScreen.computeLayout();
    }
}
