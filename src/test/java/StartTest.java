import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

public class StartTest
{
  /** The default device's canvas starts 22 px down its display image. */
  private static final int CANVAS_TOP = 22;

  @Test
  public void startsOnMapZeroAndPaints() throws Exception
  {
    Phone.start("GameMIDlet");
    for (int i = 0; i < 50 && Phone.current() == null; i++) {
      Thread.sleep(100);
    }
    Family family = (Family) Phone.current();
    assertEquals(176, Family.viewWidth);
    // The map area starts 30 px in; the player stands at its centre, its sprite above the point.
    int centreX = 30 + (Family.viewWidth - 30) / 2;
    int centreY = Family.viewHeight / 2;
    int player = Maps.colour(family, 5);
    Image screen = null;
    for (int i = 0; i < 50 && (screen == null || pixel(screen, centreX, centreY - 3) != player); i++) {
      Thread.sleep(100);
      screen = (Image) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
    }
    assertEquals(player, pixel(screen, centreX, centreY - 3));
    // The building at (14, 19), 4 x 4, lies 50 px left of the player and 60 px down; its roof,
    // three wall layers high, is raised 52 px.
    assertEquals(0x52626D, pixel(screen, centreX - 50, centreY + 8));
    assertEquals(1, family.view.cellOwner(12 * 24 + 12));
  }

  private static int pixel(Image screen, int x, int y)
  {
    int[] rgb = new int[1];
    screen.getRGB(rgb, 0, 1, x, y + CANVAS_TOP, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }
}
