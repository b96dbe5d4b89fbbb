package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the phone's Nokia UI API, which no registry serves: draws images through MIDP 2.0,
 * mirrored left to right for FLIP_HORIZONTAL and as they are for 0.
 */
public final class DirectGraphics
{
  public static final int FLIP_HORIZONTAL = 8192;

  private final Graphics graphics;

  DirectGraphics(Graphics graphics)
  {
    this.graphics = graphics;
  }

  public void drawImage(Image image, int x, int y, int anchor, int manipulation)
  {
    if (manipulation == FLIP_HORIZONTAL) {
      this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
    } else {
      this.graphics.drawImage(image, x, y, anchor);
    }
  }
}
