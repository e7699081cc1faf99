package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

/**
 * Test helper: starts a bare MIDlet in MicroEmulator's headless host, does the loading that
 * GameScreen does once the licence check has passed, and runs screens as GameEngine.enterState
 * runs them.
 */
public final class TestHost extends MIDlet {
    private static TestHost midlet;

    protected void startApp() {
        midlet = this;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static synchronized void start() throws Exception {
        // The headless host starts once per JVM, so every later call returns at once and all test
        // classes share one MIDlet.
        if (midlet != null) {
            return;
        }
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320",
                TestHost.class.getName()});
        await("the host to start the MIDlet", 10000, new Check() {
            public boolean done() {
                return midlet != null;
            }
        });
        GameEngine.initialize(midlet);
        GameScreen.computeLayout();
        GameScreen.game = new MahjongGame();
        // 450 is the record size StartTest expects to find stored.
        ResourceManager.openPackage(450, "TWN16MJ3_SES700", null);
        GameScreen.persistSettings(false, true);
        GameScreen.extraSprites = new Sprite[3];
        GameScreen.game.allocateSprites(null);
        GameScreen.game.loadSounds(null);
        GameScreen.game.loadStrings(null);
        GameScreen.loadStage(1, null);
        GameScreen.texts = ResourceManager.loadStrings("strh", null);
        GameScreen.game.load();
        // Screens run in place, as enterState runs them from any state but the home state.
        GameEngine.running = 1;
        GameEngine.current = new GameEngine();
    }

    /** Runs the screen and the states it returns, until one returns null; the thread then ends. */
    static Thread run(final GameEngine screen) {
        // Screens run on their own thread so the test thread can send keys. As a daemon, a screen
        // still running does not keep the JVM alive.
        Thread thread = new Thread() {
            public void run() {
                try {
                    GameEngine.enterState(screen);
                } catch (Exception e) {
                    // run() cannot throw checked exceptions; wrapped like this, a failure ends
                    // only this thread and does not fail the test directly.
                    throw new RuntimeException(e);
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    interface Check {
        boolean done() throws Exception;
    }

    static void await(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.done()) {
            // The check runs again every 20 ms and fails only once the time is past.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void awaitScreen(final Class type) throws Exception {
        await(type.getName(), 20000, new Check() {
            public boolean done() {
                return type.isInstance(GameEngine.current);
            }
        });
    }

    /** Presses a key on the canvas, given as its game action, and waits until the screen took it. */
    static void press(int gameAction) throws Exception {
        GameCanvas canvas = (GameCanvas) GameEngine.canvas;
        // keyPressed is called on the canvas directly, not through the emulator's input.
        canvas.keyPressed(canvas.getKeyCode(gameAction));
        awaitKeyTaken();
    }

    /** Presses soft key -6 or -7. */
    static void soft(int key) throws Exception {
        ((GameCanvas) GameEngine.canvas).keyPressed(key);
        awaitKeyTaken();
    }

    private static void awaitKeyTaken() throws Exception {
        await("the key to be taken", 5000, new Check() {
            public boolean done() {
                // The screen clears both codes once it has taken the key. Waiting for that keeps
                // presses from piling up.
                return GameEngine.keyCode == 0 && GameEngine.commandCode == 0;
            }
        });
    }

    static void awaitLines(final String text, final int width) throws Exception {
        await(text, 5000, new Check() {
            public boolean done() {
                // This matches when TextBox shows the text wrapped at the given width.
                return java.util.Arrays.equals(GameEngine.wrapText(text, width), TextBox.lines);
            }
        });
    }

    static void select() throws Exception {
        press(Canvas.FIRE);
    }

    static void down(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(Canvas.DOWN);
        }
    }
}
