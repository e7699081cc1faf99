/*
 * Draws a centred label with a two-pixel progress line under it and grows that line as loading
 * steps are reported. The constructor centres the label from its width and the screen size.
 * advance counts steps and raises shownPercent, and paint draws the line from shownPercent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LoadingBar {
  public int x;
  
  public int y;
  
  public int current;
  
  public int total;
  
  public int shownPercent;
  
  public int textWidth;
  
  public GameEngine owner;
  
  public final void paint(Graphics g) {
    // A label centred at exactly x 0 is never painted.
    if (this.x != 0) {
      int p = this.shownPercent * 100 / this.total, oc = g.getColor();
      g.setColor(0x4D4D4F);
      GameEngine.drawString(g, "加载中.......", this.x, this.y);
      int ly = this.y + GameEngine.getFontHeight(true) + 2;
      // With total 100 and shownPercent 50, p is 50 and both rows reach 50 * 99 / 100 = 49 pixels
      // past x.
      g.drawLine(this.x, ly, this.x + p * (this.textWidth - 1) / 100, ly);
      g.drawLine(this.x, ly + 1, this.x + p * (this.textWidth - 1) / 100, ly + 1);
      g.setColor(oc);
    } 
  }

  public final void advance(Object ctx) {
    // Steps past total are clamped and leave the bar alone. Both divisions here and in paint need
    // a nonzero total.
    if (++this.current > this.total) {
      this.current = this.total;
      return;
    } 
    // shownPercent rises at most once per step, with a 30 ms pause each time.
    if (this.current * 100 / this.total >= this.shownPercent) {
      this.shownPercent++;
      GameEngine.tick(30L);
    } 
  }

  public LoadingBar(GameEngine owner, int total) {
    this.owner = owner;
    this.total = total;
    owner.frameCount = 16777215;
    this.textWidth = GameEngine.stringWidth(GameEngine.getDefaultFont(), "加载中.......");
    this.x = (GameEngine.getScreenWidth() - this.textWidth) / 2;
    this.y = (GameEngine.getScreenHeight() - GameEngine.getFontHeight(true)) / 2;
  }
}
