import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoadTest
{
  @Test
  public void loadsPlayerAndBuildingWithDoor() throws Exception
  {
    Family family = Phone.family();
    IsoMapView view = family.view;
    Maps.load(family, Maps.player(1, 1), Maps.building(3, 3, 5, 5, 2));

    assertEquals(1, view.cellOwner(1 * 12 + 1));
    assertEquals(0, family.entities[1][0] & 0xFF);
    for (int i = 3; i <= 7; i++) {
      assertTrue(view.hasEdgeAt(3 * 12 + i, 0));
      assertTrue(view.hasEdgeAt(7 * 12 + i, 0));
      assertTrue(view.hasEdgeAt(i * 12 + 3, 0));
      assertTrue(view.hasEdgeAt(i * 12 + 7, 0));
    }
    for (int row = 4; row <= 6; row++) {
      for (int col = 4; col <= 6; col++) {
        assertFalse(view.hasEdgeAt(row * 12 + col, 0));
      }
    }
    int door = 7 * 12 + 5;
    view.activateCell(5, 7);
    assertFalse(view.hasEdgeAt(door, 0));
    view.activateCell(4, 7);
    assertTrue(view.hasEdgeAt(7 * 12 + 4, 0));
  }

  /** Object 14 hands traceLine five values, as object 33 does; the object after it reads right. */
  @Test
  public void object14TracesALineAndKeepsTheStreamAligned() throws Exception
  {
    Family family = Phone.family();
    Maps.load(family, Maps.player(1, 1), new int[] {14, 2, 5, 6, 1, 3}, new int[] {30, 9, 9});
    assertEquals(28, family.entities[2][0] & 0xFF);
    assertEquals(2, family.view.cellOwner(9 * 12 + 9));
  }

  /** A type-13 entity is drawn with group 18, which load marks for it. */
  @Test
  public void loneType13IsLoadedAndPainted() throws Exception
  {
    Family family = Maps.start(12, 12, Maps.player(5, 5), new int[] {24, 6, 5, 0, 1, 0});
    assertEquals(13, family.entities[2][0] & 0xFF);
    Maps.paint(family);
  }
}
