package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The hint box under the play area, from x to 240 - x across it: the text is wrapped to the given
 * width, each line centred, and its last line ends at the given y.
 */
public final class TextBox {
    /**
     * Static, like lines and boxY, so the last TextBox built sets the limit for every box.
     */
    private static int maxLines;
    static String[] lines;
    private static int boxY;

    public TextBox(int lines) {
        maxLines = lines;
    }

    public static final void showText(String text, int y, int x, int width) {
        lines = GameEngine.wrapText(text, width);
        boxY = y;
    }

    // Draws at most maxLines lines in the current colour.
    public static final void paintBox(Graphics g) {
        if (lines == null) {
            return;
        }
        int count = lines.length < maxLines ? lines.length : maxLines;
        int h = GameEngine.getFontHeight(true);
        for (int i = 0; i < count; i++) {
            int w = GameEngine.stringWidth(GameEngine.getDefaultFont(), lines[i]);
            // With h = 12 and three lines, the lines start at boxY - 36, - 24 and - 12, so the
            // last ends at boxY.
            GameEngine.drawString(g, lines[i], GameScreen.offsetX + 120 - w / 2,
                    GameScreen.offsetY + boxY - (count - i) * h);
        }
    }
}
