import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PaintTest
{
  /**
   * One view paints only through its wrap-around cache, the other rebuilds it every frame. The
   * player walks every cell of a map with walls along its top row, row by row, which jumps many
   * strips and past a full turn of the ring at each row's end, then back and forth, then jumps
   * about at random.
   */
  @Test
  public void ringMatchesRebuildAtEveryFocusPosition() throws Exception
  {
    int[][] objects = {Maps.player(0, 0), {45, 0, 0, 30, 1, 0}, Maps.building(8, 6, 5, 4, 1)};
    Family ring = Maps.start(30, 30, objects);
    Family rebuilt = Maps.start(30, 30, objects);
    Random random = new Random(1);
    for (int step = 0; step < 1840; step++) {
      int row = step / 30 % 29 + 1;
      int col = step >= 870 && row % 2 == 1 ? 29 - step % 30 : step % 30;
      if (step >= 1740) {
        row = 1 + random.nextInt(29);
        col = random.nextInt(30);
      }
      Maps.move(ring, 1, col, row);
      Maps.move(rebuilt, 1, col, row);
      rebuilt.view.dirty = true;
      assertArrayEquals("at " + col + ", " + row, Maps.paint(rebuilt), Maps.paint(ring));
    }
  }

  /** The roof of the building the player stands in stays open; the others are drawn. */
  @Test
  public void roofsOpenOverThePlayersBuildingOnly() throws Exception
  {
    int high = 0x52626D;
    int low = 0x334455;
    Family family = Maps.start(12, 12, Maps.player(11, 0), Maps.building(1, 1, 4, 4, 0),
        new int[] {44, 6, 6, 4, 4, 0, 0, 13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
    int[] outside = Maps.paint(family);
    assertTrue(Maps.count(outside, high) > 0);
    assertTrue(Maps.count(outside, low) > 0);
    Maps.move(family, 1, 2, 2);
    family.view.advanceTime(0);
    int[] inHigh = Maps.paint(family);
    assertEquals(0, Maps.count(inHigh, high));
    assertTrue(Maps.count(inHigh, low) > 0);
    Maps.move(family, 1, 7, 7);
    family.view.advanceTime(0);
    int[] inLow = Maps.paint(family);
    assertTrue(Maps.count(inLow, high) > 0);
    assertEquals(0, Maps.count(inLow, low));

    // Buildings that touch merge into one region: standing in one opens both roofs.
    family = Maps.start(12, 12, Maps.player(2, 2), Maps.building(1, 1, 4, 4, 0), Maps.building(4, 5, 4, 4, 0));
    assertEquals(0, Maps.count(Maps.paint(family), high));
  }

  @Test
  public void miniMapShowsWallsThePlayerAndUnits() throws Exception
  {
    Family family = Maps.start(12, 12, Maps.player(6, 6), new int[] {45, 2, 3, 4, 1, 0},
        new int[] {23, 8, 6, 1, 1, 0, 0, 0, 0}, new int[] {25, 9, 9, 0, 0, 0});
    Image image = Image.createImage(Family.viewWidth, Family.viewHeight);
    family.view.paintMiniMap(image.getGraphics());
    int[] frame = Maps.pixels(image);
    // Patch cell (k, r) lies at (101 + 2k - 2r, 78 + k + r) on a 12 x 12 map.
    assertEquals(0xF0EBD2, Maps.pixel(frame, 40, 20));
    assertEquals(0xB2A983, Maps.pixel(frame, 99, 83));
    assertEquals(0xB2A983, Maps.pixel(frame, 105, 86));
    assertEquals(-2093575 & 0xFFFFFF, Maps.pixel(frame, 100, 89));
    assertEquals(-16083750 & 0xFFFFFF, Maps.pixel(frame, 105, 92));
    // The 2 x 2 object has state 0 and gets no dot.
    assertEquals(0xF0EBD2, Maps.pixel(frame, 101, 96));

    // Near the corner the patch starts one cell off the map, drawn in the wall colour; a door
    // has its own colour.
    Maps.load(family, Maps.player(1, 1), Maps.building(3, 3, 5, 5, 2));
    family.view.paintMiniMap(image.getGraphics());
    frame = Maps.pixels(image);
    assertEquals(0xB2A983, Maps.pixel(frame, 101, 78));
    assertEquals(-11389146 & 0xFFFFFF, Maps.pixel(frame, 97, 92));
    assertEquals(-2093575 & 0xFFFFFF, Maps.pixel(frame, 101, 82));
  }

  /**
   * A selected unit off the view gets a triangle at the view's edge; the target gets its ring;
   * a unit with a shadow depth gets the shadow sprite; a hazard marker its crosshair.
   */
  @Test
  public void selectionMarks() throws Exception
  {
    Family family = Maps.start(40, 40, Maps.player(20, 20), new int[] {23, 38, 20, 1, 1, 0, 0, 0, 0},
        new int[] {23, 22, 20, 1, 1, 0, 0, 0, 0}, new int[] {30, 20, 22});
    IsoMapView view = family.view;
    int[] plain = Maps.paint(family);
    assertEquals(0, Maps.count(plain, 0xFFEA00));
    assertEquals(Maps.colour(family, 8), Maps.pixel(plain, 123, 95));
    // The crosshair on (20, 22) blinks red and yellow; its box's top left is at (73, 93).
    assertEquals(0xFF0000, Maps.pixel(plain, 81, 93));

    view.selectedIndex = 2;
    family.targetId = 3;
    family.targetPriority = 1;
    family.entities[3][9] = 100;
    int[] marked = Maps.paint(family);
    int edge = 0;
    for (int y = 0; y < Family.viewHeight; y++) {
      edge += Maps.pixel(marked, 175, y) == 0xFFEA00 ? 1 : 0;
    }
    assertTrue(edge > 0);
    // The unit on (22, 20) stands at (123, 98); its ring ticks are 8 px out, dark under white.
    assertEquals(-12429213 & 0xFFFFFF, Maps.pixel(marked, 115, 91));
    assertEquals(0xFFFFFF, Maps.pixel(marked, 115, 90));
    assertEquals(Maps.colour(family, 12), Maps.pixel(marked, 120, 93));

    // Selected on the view, the unit gets a triangle above it; priority 2 turns the ring red.
    view.selectedIndex = 3;
    family.targetPriority = 2;
    marked = Maps.paint(family);
    assertEquals(0xFFEA00, Maps.pixel(marked, 123, 79));
    assertEquals(0xFF0000, Maps.pixel(marked, 117, 86));

    family.countdown = 1;
    assertEquals(Maps.colour(family, 17), Maps.pixel(Maps.paint(family), 83, 95));
  }

  /** After releaseArrays and releaseCacheImage, the map loads and paints as before. */
  @Test
  public void reloadsAfterRelease() throws Exception
  {
    int[][] objects = {Maps.player(6, 6), Maps.building(1, 1, 4, 4, 1), new int[] {23, 8, 6, 1, 1, 0, 0, 0, 0}};
    Family family = Maps.start(12, 12, objects);
    int[] before = Maps.paint(family);
    family.view.releaseArrays();
    family.view.releaseCacheImage();
    Maps.load(family, objects);
    family.loadSprites();
    family.view.createCacheImage();
    assertArrayEquals(before, Maps.paint(family));
  }
}
