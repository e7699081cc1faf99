package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one full-screen canvas: it paints the current state and hands keys, touches and size
 * changes to it.
 */
public final class GameCanvas extends Canvas {

    public GameCanvas() {
        setFullScreenMode(true);
    }

    protected final void paint(Graphics g) {
        // Paint can arrive before any state is current, and the screen then stays undrawn.
        if (GameEngine.current != null) {
            GameEngine.current.paint(g);
        }
    }

    // Soft keys -6 and -7 arrive as commandCode, other keys as their game action in keyCode.
    protected final void keyPressed(int key) {
        if (key == -6 || key == -7) {
            GameEngine.current.postCommand(key, 0);
        } else {
            // getGameAction turns the raw key into UP, DOWN, LEFT, RIGHT or FIRE, which the states
            // compare keyCode with.
            GameEngine.current.postCommand(0, getGameAction(key));
        }
    }

    protected final void pointerPressed(int x, int y) {
        GameEngine.current.postTouch(x, y);
    }

    protected final void sizeChanged(int w, int h) {
        if (GameEngine.current != null) {
            GameEngine.current.setSize(w, h);
        }
    }
}
