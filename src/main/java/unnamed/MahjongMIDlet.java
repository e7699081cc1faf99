package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The start class the phone runs: the first start loads the game, later ones resume it.
 */
public final class MahjongMIDlet extends MIDlet {
    /**
     * Set on the first startApp, so later calls, which follow pauseApp, resume instead of loading
     * again.
     */
    private boolean started;

    protected final void startApp() {
        if (!started) {
            started = true;
            GameEngine.initialize(this);
            try {
                GameEngine.enterState(new GameScreen());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            GameEngine.setRunning(1);
        }
    }

    protected final void pauseApp() {
        GameEngine.setRunning(2);
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
