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
}
