/*
 * Runs a MIDlet game as a chain of states. initialize builds the display, the canvas and a home
 * engine, and the first enterState call starts a thread on that engine. Its run loop asks each
 * state's nextState for its successor until one returns null or running drops to 0. Inside
 * nextState a state calls tick once per frame; tick handles pausing, maps a pending touch onto
 * hitRegions, applies a pending resize, repaints and sleeps to keep the frame interval. Input
 * codes, screen size and the current state are static and shared by every instance. Modal dialogs
 * block the calling thread by polling until commandAction sets a flag.
 */
package unnamed;

import au.Authorize;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameEngine implements Runnable, CommandListener {

    // ---- input ----
    public static volatile int commandCode = 0;
    /**
     * Key code for the current frame; states compare it with Canvas game actions and reset it
     * through clearCommand.
     */
    public static volatile int keyCode = 0;
    private static volatile boolean commandPending;
    /**
     * When non-null, tick tests the pending touch against these rows in order, and the first row
     * that contains the point supplies both codes.
     */
    public int[][] hitRegions = null;     // rect=[x,y,w,h,keyCode,cmdCode]
    private boolean touchPending = false;
    /**
     * Reset to Integer.MIN_VALUE by resetTouch after each hit test.
     */
    private int touchX, touchY;

    // ---- timing ----
    public static boolean quitting = false;
    public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * End time of the previous tick, so the next sleep can subtract the time the current frame
     * already used.
     */
    private static volatile long lastFrameTime;
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * Polled by the blocking dialogs; commandAction sets it for any command on the form.
     */
    private static volatile boolean dialogDone;
    /**
     * 1 after an OK command and 2 after a CANCEL command; other command types leave the previous
     * value in place.
     */
    private static int dialogResult = 0;

    // ---- device ----
    public static Display display;
    public static MIDlet midlet;
    public static Canvas canvas;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Recorded by setSize and copied into screenWidth and screenHeight by the next tick.
     */
    public static int pendingWidth, pendingHeight;
    public static boolean sizeChanged = false;

    // ---- engine state ----
    public static GameEngine current;
    /**
     * Engine made by initialize; it is the listener for dialog forms, and its thread drives the
     * state chain.
     */
    public static GameEngine homeState;
    /**
     * 0 stopped, 1 running, 2 paused; tick returns false at 0 and blocks while it is 2.
     */
    public static volatile int running = 0;
    public static Command leftCommand, rightCommand;
    public String leftLabel, rightLabel;

    public GameEngine parent;
    public int frameCount;

    // ========== input API ==========

    public final void postCommand(int cmd, int key) {
        commandPending = false; // reset
        commandCode = cmd;
        keyCode = key;
    }

    public final void processCommand(int cmd, int key) {
        if (commandPending) {
            clearCommand();
        }
    }

    public final void clearCommand() {
        commandCode = 0;
        keyCode = 0;
    }

    /**
     * Only stores the point; the next tick maps it, and only when hitRegions is set.
     */
    public final void postTouch(int x, int y) {
        touchX = x;
        touchY = y;
        touchPending = true;
    }

    public final void resetTouch() {
        touchPending = false;
        touchX = Integer.MIN_VALUE;
        touchY = Integer.MIN_VALUE;
    }

    /**
     * Half-open test: the left and top edges are inside, x + w and y + h are outside, so a 10-wide
     * rect at x 0 holds 0 to 9.
     */
    public final boolean inRect(int px, int py,
                                int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /**
     * Returns {keyCode, cmdCode} from the first region containing the point, or null when none
     * does; earlier rows win where regions overlap.
     */
    public final int[] hitTest(int px, int py, int[][] regions) {
        for (int i = 0; i < regions.length; i++) {
            if (inRect(px, py, regions[i][0], regions[i][1],
                       regions[i][2], regions[i][3])) {
                return new int[]{regions[i][4], regions[i][5]};
            }
        }
        return null;
    }

    // ========== lifecycle ==========

    public void onStateChanged() {}
    public void onTick() {}
    public void paint(Graphics g) {}
    /**
     * A state runs its own frame loop here and returns the state to run next; null ends the chain
     * in run or enterState.
     */
    public GameEngine nextState() throws Exception { return null; }

    // ========== device ==========

    public static final int getScreenWidth() { return screenWidth; }
    public static final int getScreenHeight() { return screenHeight; }

    /**
     * Polls every 100 ms until the display reports d as current, so code after the call can rely
     * on the switch having happened.
     */
    public static final void setScreen(Displayable d) {
        display.setCurrent(d);
        while (display.getCurrent() != d) sleep(100L);
    }

    /**
     * Only records the size; tick applies it on the engine thread and then calls onTick so the
     * state can lay out again.
     */
    public final void setSize(int w, int h) {
        pendingWidth = w;
        pendingHeight = h;
        sizeChanged = true;
    }

    // ========== dialogs ==========

    public static final void showMessage(String text) {
        showDialog("讯息", text, "确定", null);
    }

    /**
     * With withCancel, the caller reads getDialogResult afterwards: 1 for OK, 2 for Cancel.
     */
    public static final void showConfirm(String text, boolean withCancel) {
        if (withCancel) showChoiceDialog("讯息", text, "确定", "取消", null);
        else            showDialog("讯息", text, "确定", null);
    }

    public static final int getDialogResult() { return dialogResult; }

    /**
     * With onClose null, homeState.commandAction receives the form's command while this thread
     * polls every 200 ms until dialogDone is set. Otherwise onClose runs on this thread while the
     * form is shown. In both cases the screen that was current before is restored.
     */
    public static final void showDialog(String title, String body, String btnLabel, Runnable onClose) {
        Displayable prev = display.getCurrent();
        sleep(200L);
        Form form = new Form(title);
        form.append(body);
        if (onClose == null) {
            // commandAction maps Command.OK to dialog result 1.
            form.addCommand(new Command(btnLabel, Command.OK, 1));
            form.setCommandListener(homeState);
            // Cleared before the form appears, so a true left over from an earlier dialog cannot
            // end this one at once.
            dialogDone = false;
            setScreen(form);
            while (!dialogDone) sleep(200L);
        } else {
            setScreen(form);
            onClose.run();
        }
        setScreen(prev);
    }

    /**
     * Same flow as showDialog with an OK and a CANCEL button, so dialogResult ends as 1 or 2
     * depending on the button chosen.
     */
    public static final void showChoiceDialog(String title, String body, String yesLabel, String noLabel, Runnable onClose) {
        Displayable prev = display.getCurrent();
        sleep(200L);
        Form form = new Form(title);
        form.append(body);
        if (onClose == null) {
            form.addCommand(new Command(yesLabel, Command.OK, 1));
            // commandAction maps Command.CANCEL to dialog result 2.
            form.addCommand(new Command(noLabel, Command.CANCEL, 2));
            form.setCommandListener(homeState);
            dialogDone = false;
            setScreen(form);
            while (!dialogDone) sleep(200L);
        } else {
            setScreen(form);
            onClose.run();
        }
        setScreen(prev);
    }

    // ========== engine control ==========

    public static final void initialize(MIDlet midlet) {
        display = Display.getDisplay(midlet);
        GameEngine.midlet = midlet;
        canvas = new GameCanvas();
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        current = homeState = new GameEngine();
    }

    public static final int getRunning() { return running; }

    public static final void setRunning(int r) {
        running = r;
        // The current state is notified after the mode change, so current must already be set by
        // initialize.
        current.onStateChanged();
    }

    public static final void sleep(long ms) {
        // An interruption is swallowed, so the sleep may end early.
        try { Thread.sleep(ms); } catch (InterruptedException e) {}
    }

    // advances one frame; returns false once the engine has stopped
    public static final boolean tick(long frameIntervalMs) {
        if (running == 0) return false;

        // paused: stop the sound and wait until resumed
        if (running == 2) {
            // Input pending when the pause begins is dropped, so it is not acted on after
            // resuming.
            current.processCommand(commandCode, keyCode);
            current.clearCommand();

            SoundPlayer bgm = SoundPlayer.player;
            // With no player this is true, but the restart below also needs a player, so nothing
            // restarts in that case.
            boolean wasPlaying = bgm == null ? true : SoundPlayer.player.state == 0;
            SoundPlayer.stopAll();
            while (running == 2) sleep(150L);

            if (bgm != null && wasPlaying) {
                try { bgm.setState(0); } catch (Exception e) {}
            }
        }

        // map a pending touch onto the hit regions
        if (current.hitRegions != null && current.touchPending) {
            // A hit overwrites both codes, a miss leaves them unchanged, and the touch is consumed
            // either way.
            int[] hit = current.hitTest(current.touchX, current.touchY, current.hitRegions);
            if (hit != null) {
                keyCode = hit[0];
                commandCode = hit[1];
            }
            current.resetTouch();
        }

        // call system resize
        if (sizeChanged) {
            screenWidth = pendingWidth;
            screenHeight = pendingHeight;
            sizeChanged = false;
            // Lets the current state recompute its layout for the new size.
            current.onTick();
        }

        // draw
        repaintCanvas();

        // keep the frame interval
        Thread.yield();
        // With a 100 ms interval and 30 ms elapsed since the previous tick ended, it sleeps 70 ms;
        // a frame that took longer than the interval gets no sleep.
        long sleepTime = frameIntervalMs - (System.currentTimeMillis() - lastFrameTime);
        if (sleepTime > 0L) sleep(sleepTime);
        // Stamped after sleeping, so the next frame's elapsed time counts only that frame's own
        // work.
        lastFrameTime = System.currentTimeMillis();
        return true;
    }

    // ========== rendering helpers ==========

    public static final void setClipToScreen(Graphics g) {
        // Undoing the translation puts the clip at the canvas's top-left corner; the width comes
        // from screenWidth and the height from the canvas, each with 2 pixels to spare.
        g.setClip(-g.getTranslateX(), -g.getTranslateY(), screenWidth + 2, canvas.getHeight() + 2);
    }
    
    public static final void repaintCanvas() {
        canvas.repaint();
        // serviceRepaints runs the pending paint before returning, so the frame is drawn before
        // tick sleeps.
        canvas.serviceRepaints();
    }

    public final Displayable getCanvas() { return canvas; }

    /**
     * A null argument leaves that label as it is and an empty string clears it to null; commands
     * are refreshed only when this is the current state.
     */
    public final void setLabels(String left, String right) {
        if (left != null) {
            leftLabel = left.length() == 0 ? null : left;
        }
        if (right != null) {
            rightLabel = right.length() == 0 ? null : right;
        }
        if (current == this) {
            refreshCommands();
        }
    }

    public final void refreshCommands() {
        clearCommand();
        if (leftCommand == null ? leftLabel == null : leftCommand.getLabel().equals(leftLabel)) {
            if (rightCommand != null) {
                rightCommand.getLabel().equals(rightLabel);
            }
        }
        if (display.getCurrent() != canvas) setScreen(canvas);
    }

    // ========== state transitions ==========

    public static final void enterState(GameEngine state) throws Exception {
        if (current == homeState) {
            current = state;
            (new Thread(homeState)).start();
            return;
        }

        GameEngine prev = current;
        do {
            state.refreshCommands();
            current = state;
            state = state.nextState();
        } while (running != 0 && state != null);
        prev.refreshCommands();
        current = prev;
    }

    public final void run() {
        // Body of the home thread: it follows nextState links from current and then exits the app
        // whether the chain ends normally or fails.
        running = 1;
        // on any failure show the error and contact messages, then quit
        try {
            GameEngine state = current;
            do {
                state.refreshCommands();
                current = state;
                state = state.nextState();
            } while (running != 0 && state != null);
            current = homeState;
        } catch (Throwable e) {
            e.printStackTrace();
            showMessage("记忆体不足, 无法继续执行程序");
            // Set between the two messages so exitApp does not add its own closing message.
            quitting = true;
            showMessage("示例工作室\n客服电话：\n000-00000000\n服务时间：\nAM9:30~PM6:30");
        }
        exitApp();
    }

    // ========== platform ==========

    public static final boolean isAuthorized() throws Exception {
        return Authorize.b() > 9 ? false : true;
    }

    /**
     * homeState is the listener of each dialog form. The result is recorded from the command type;
     * leftCommand or rightCommand then post -6 or -7, and dialogDone is set for every command so a
     * waiting dialog returns.
     */
    public final void commandAction(Command cmd, Displayable displayable) {
        // record the dialog result first
        if (cmd.getCommandType() == Command.OK) {
            dialogResult = 1;
        } else if (cmd.getCommandType() == Command.CANCEL) {
            dialogResult = 2;
        }

        // proceed with assigned command
        if (cmd == leftCommand) {
            postCommand(-6, 0);
        } else if (cmd == rightCommand) {
            postCommand(-7, 0);
        }
        dialogDone = true;
    }

    public static final void setColor(Graphics g, int c) { g.setColor(c); }

    public static final Font getDefaultFont() { return defaultFont; }

    // opens a link given by Authorize, for type 1 after a message
    public static final void openLink(int type, String link) {
        // A type other than 0 or 1 passes this empty URL on.
        String url = "";
        switch (type) {
            case 0:
                url = Authorize.a(4);
                break;
            case 1:
                if (link == null) {
                    link = "打的不过瘾吗? 快到\"示例小站\", 快去下载最超值好玩的游戏.";
                }
                url = Authorize.a(2);
                break;
        }
        launchUrl(url, link);
    }

    // asks first when a message is given, skips the request on cancel, then quits
    public static final void launchUrl(String url, String msg) {
        if (msg != null) {
            showConfirm(msg, true);
        }
        try {
            // Result 2 comes only from the Cancel command, so the request is skipped just when the
            // user cancelled the question asked here.
            if (msg == null || getDialogResult() != 2) {
                midlet.platformRequest(url);
            }
        } catch (Throwable e) {}
        // Set before exitApp so it does not show its closing message.
        quitting = true;
        exitApp();
    }

    public static final void exitApp() {
        // Stops the engine loop and all sound, may show a closing message when quitting is not
        // set, then destroys the MIDlet.
        running = 0;
        SoundPlayer.stopAll();
        if (!quitting && Authorize.a() == 1) {
            showMessage("打的不过瘾吗? 快到\"示例小站\", 快去下载最超值好玩的游戏.");
        }
        midlet.notifyDestroyed();
    }

    // ========== drawing wrappers ==========

    public static final void drawImage(Graphics g, Image img, int x, int y) {
        // x and y give the top-left corner.
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawString(Graphics g, String str, int x, int y) {
        g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills totalW by totalH with whole tiles of the frame's size, leaving any remainder undrawn.
     * Row offsets 0, 3 and 6 plus column offsets 0, 1 and 2 read the sheet as a 3 by 3 block
     * starting at frame.
     */
    public static final void drawTiled(Graphics g, Sprite sheet, int frame, int x, int y, int totalW, int totalH) {
        int tileW = sheet.widths[frame];
        int tileH = sheet.heights[frame];
        int cols = totalW / tileW;
        int rows = totalH / tileH;
        // nine-slice: the frame offset picks corner, edge or centre tiles
        for (int r = 0; r < rows; r++) {
            // With 4 rows the offsets run 0, 3, 3, 6; with 2 rows they are 0 then 6.
            int row = (r == 0) ? 0 : (r == rows - 1) ? 6 : 3;
            for (int c = 0; c < cols; c++) {
                // For frame 5 the top-right tile is frame 7 and the bottom-left tile is frame 11.
                int col = (c == 0) ? 0 : (c == cols - 1) ? 2 : 1;
                sheet.draw(g, frame + col + row, x + c * tileW, y + r * tileH);
            }
        }
    }

    // ========== math / random ==========

    public static final int randomRange(int min, int max) {
        // The absolute value modulo the span is added to min, so randomRange(1, 8) gives 1 + v %
        // 7, which is 1 to 7 for a non-negative v.
        int val = random.nextInt();
        if (val < 0) val = -val;
        return min + val % (max - min);
    }

    // shuffles by swapping random elements with the first one
    public static final void shuffle(int[] arr) {
        int len = arr.length;
        // Performs between 0 and 7*len-1 swaps, each exchanging element 0 with a random later
        // element; with fewer than two elements there is nothing to swap.
        for (int i = len < 2 ? 0 : randomRange(0, len * 7); i > 0; i--) {
            // j runs from 1 to len - 1, so element 0 takes part in every swap.
            int j = randomRange(1, len);
            int tmp = arr[j];
            arr[j] = arr[0];
            arr[0] = tmp;
        }
    }

    // ========== text utils ==========

    public static final int getFontHeight(boolean small) {
        return defaultFont.getHeight();
    }

    public static final int stringWidth(Font f, String s) {
        // Returns 0 for a null font or a null or empty string instead of measuring it.
        if (f == null) return 0;
        if (s == null || s.length() == 0) return 0;
        return f.stringWidth(s);
    }

    /**
     * Returns null for null or empty text. Empty pieces are kept, so "a,,b" split on ',' gives a,
     * an empty string and b, and a trailing delimiter adds a final empty string.
     */
    public static final String[] split(String text, char delim) {
        if (text == null || text.length() == 0) return null;
        Vector parts = new Vector();
        int pos = 0;
        while (pos != -1) {
            int next = text.indexOf(delim, pos);
            if (next == -1) {
                parts.addElement(text.substring(pos));
                pos = -1;
            } else {
                parts.addElement(text.substring(pos, next));
                pos = next + 1;
            }
        }
        String[] result = new String[parts.size()];
        for (int i = 0; i < parts.size(); i++) {
            result[i] = (String) parts.elementAt(i);
        }
        return result;
    }

    /**
     * Greedy wrap by pixel width using the default font. The text is cut into pieces ending at a
     * break character (any char of 256 or more, the listed punctuation, space or '*') or at the
     * last character. A piece that pushes the line past maxWidth starts a new line, and '*' forces
     * a break. Returns null for null text.
     */
    public static final String[] wrapText(String text, int maxWidth) {
        if (text == null) return null;
        StringBuffer buf = new StringBuffer();
        Vector lines = new Vector();
        int curWidth = 0;
        int lineStart = 0;
        // For empty text n is -1, the loop does nothing and the result is a single empty line.
        int n = text.length() - 1;
        for (int i = 0; i <= n; i++) {
            char ch = text.charAt(i);
            if (i == n || ch >= 256 || ch == '*' || ch == '>' || ch == '<'
                    || ch == ' ' || ch == '-' || ch == ',' || ch == '.'
                    || ch == '@' || ch == '?' || ch == '!' || ch == ':' || ch == ';') {
                // The break character stays with its piece except '*' and space; a space is
                // appended separately with its width, and '*' is dropped.
                String word = text.substring(lineStart, ch != '*' && ch != ' ' ? i + 1 : i);
                int w = stringWidth(getDefaultFont(), word);
                curWidth += w;
                // A single piece wider than maxWidth still gets a line of its own; when it is the
                // first piece, the line flushed here is empty.
                if (curWidth > maxWidth) {
                    curWidth = w;
                    lines.addElement(buf.toString());
                    buf.setLength(0);
                }
                buf.append(word);
                if (ch == ' ') {
                    curWidth += defaultFont.charWidth(' ');
                    buf.append(' ');
                }
                if (ch == '*') {
                    curWidth = 0;
                    lines.addElement(buf.toString());
                    buf.setLength(0);
                }
                lineStart = i + 1;
            }
        }
        // The last line is added unconditionally, even when empty, for example just after a
        // trailing '*'.
        lines.addElement(buf.toString());
        buf.setLength(0);
        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }
}
