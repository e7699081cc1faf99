package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image sheet and its frames, each {width, height, x, y} of a region of the sheet.
 */
public final class Sprite {
    public Image image;
    public short[][] frames;
    public int[] widths;
    public int[] heights;

    public static final Sprite load(String name, short[][] frames, LoadingBar loader) throws Exception {
        Sprite sprite = new Sprite();
        sprite.image = ResourceManager.loadImage(name);
        sprite.frames = frames;
        // frames is kept as given. Widths and heights are read once here, so a later change to
        // frames[i][0] or [1] is not seen by getWidth.
        sprite.widths = new int[frames.length];
        sprite.heights = new int[frames.length];
        for (int i = 0; i < frames.length; i++) {
            sprite.widths[i] = frames[i][0];
            sprite.heights[i] = frames[i][1];
        }
        ResourceManager.advance(loader);
        return sprite;
    }

    // Draws the frame with its top-left corner at x, y.
    public final void draw(Graphics g, int frame, int x, int y) {
        short[] f = frames[frame];
        // Transform 0 draws unrotated. Frame {20, 10, 40, 0} copies the 20 by 10 area at (40, 0)
        // of the sheet.
        g.drawRegion(image, f[2], f[3], f[0], f[1], 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final int getWidth(int frame) {
        return widths[frame];
    }
}
