/*
 * Checks IsoMapView's cell bookkeeping on small maps built through Maps: the per-cell entity
 * chains that linkCell and unlinkCell keep, doors, explosions and their timed effects, the markers
 * traceMovePath spawns, and the wall, occupancy, hazard and kind queries. Cells are indexed as row
 * * columns + col, so (5, 5) on a 12-column map is 65.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class CellTest
{
  private static final int[] UNIT = {23, 5, 5, 1, 1, 0, 0, 0, 0};

  /** Three units on one cell, unlinked from the middle, the tail and the head. */
  @Test
  public void cellChains() throws Exception
  {
    Family family = Phone.family();
    IsoMapView view = family.view;
    Maps.load(family, Maps.player(1, 1), UNIT, UNIT, UNIT, new int[] {25, 9, 9, 0, 0, 0},
        new int[] {45, 8, 7, 1, 1, 0});
    int cell = 5 * 12 + 5;
    // Entity 1 is the player, so the three units are 2, 3 and 4; the chain runs in that order from
    // the head and ends with 0.
    assertEquals(2, view.cellOwner(cell));
    assertEquals(3, view.nextInChain(2));
    assertEquals(4, view.nextInChain(3));
    assertEquals(0, view.nextInChain(4));
    view.unlinkCell(3);
    assertEquals(4, view.nextInChain(2));
    assertEquals(0, view.nextInChain(3));
    view.unlinkCell(4);
    assertEquals(2, view.cellOwner(cell));
    assertEquals(0, view.nextInChain(2));
    view.unlinkCell(2);
    assertEquals(0, view.cellOwner(cell));

    // The 2 x 2 object blocks (8, 8) to (9, 9) but for the wall cell; unlinked, it unblocks them.
    assertTrue(view.isOccupied(8 * 12 + 8));
    assertTrue(view.isOccupied(9 * 12 + 9));
    view.unlinkCell(5);
    assertFalse(view.isOccupied(8 * 12 + 8));
    assertFalse(view.isOccupied(9 * 12 + 9));
    // (8, 7) holds the wall object, so it stays blocked after entity 5 is gone.
    assertTrue(view.isOccupied(7 * 12 + 8));
  }

  /** A listed door opens and the cache is rebuilt on the next paint; other cells are left. */
  @Test
  public void doors() throws Exception
  {
    Family family = Maps.start(12, 12, Maps.player(1, 1), Maps.building(3, 3, 5, 5, 2));
    IsoMapView view = family.view;
    // This paint clears dirty, so the check after openDoor(4, 7) shows that call set nothing.
    Maps.paint(family);
    // The building at column 3 with door offset 2 has its door at column 5 of bottom row 3 + 5 - 1
    // = 7; (4, 7) is plain wall.
    view.openDoor(4, 7);
    assertFalse(view.dirty);
    assertTrue(view.hasEdgeAt(7 * 12 + 4, 0));
    view.openDoor(5, 7);
    assertFalse(view.hasEdgeAt(7 * 12 + 5, 0));
    assertFalse(view.isOccupied(7 * 12 + 5));
    assertEquals(6, Maps.tile(family, 5, 7));
    assertTrue(view.dirty);
    Maps.paint(family);
    assertFalse(view.dirty);
  }

  @Test
  public void explosions() throws Exception
  {
    int[][] objects = {Maps.player(5, 5), new int[] {45, 30, 30, 5, 1, 0}, new int[] {45, 20, 4, 1, 6, 0}};
    Family family = Maps.start(40, 40, objects);
    IsoMapView view = family.view;
    view.random = new Random(3);
    int[] calm = Maps.paint(family);
    // Off the view: walls in the circle go, tile 9 is laid, the view shakes for 1000 ticks.
    view.explode(32, 31, 1);
    assertFalse(view.hasEdgeAt(30 * 40 + 32, 0));
    assertTrue(view.hasEdgeAt(30 * 40 + 31, 0));
    assertEquals(9, Maps.tile(family, 32, 31));
    assertEquals(1, Maps.tile(family, 30, 31));
    assertEquals(5, view.unitAlertLevel(31 * 40 + 32));
    assertEquals(0, view.unitAlertLevel(30 * 40 + 31));
    assertFalse(Arrays.equals(calm, Maps.paint(family)));
    // The 1000 shake ticks are over, so the frame matches calm again; the alert level at (32, 31)
    // is gone by 6000 ticks.
    view.advanceTime(1000);
    assertArrayEquals(calm, Maps.paint(family));
    view.advanceTime(5000);
    assertEquals(0, view.unitAlertLevel(31 * 40 + 32));

    // Radius 0 neither shakes nor flashes; radius 3 paints one white frame.
    view.explode(25, 25, 0);
    assertArrayEquals(calm, Maps.paint(family));
    view.explode(20, 7, 3);
    assertFalse(view.hasEdgeAt(6 * 40 + 20, 0));
    // The flash paints 176 * 176 white pixels; the very next frame has fewer, so it lasts one
    // frame.
    assertEquals(176 * 176, Maps.count(Maps.paint(family), 0xFFFFFF));
    assertTrue(Maps.count(Maps.paint(family), 0xFFFFFF) < 176 * 176);
  }

  /** traceMovePath spawns a marker (type 41) at the end of a clear walk and nowhere else. */
  @Test
  public void movePath() throws Exception
  {
    Family family = Phone.family();
    IsoMapView view = family.view;
    Maps.load(family, Maps.player(1, 1), new int[] {45, 6, 2, 1, 6, 0});
    // The wall run fills column 6, rows 2 to 7; the walk to (9, 4) gives no marker, and the count
    // stays at the player's 1.
    view.traceMovePath(9, 4, 1, 1);
    assertEquals(1, family.entityCount);
    view.traceMovePath(4, 9, 1, 1);
    assertEquals(2, family.entityCount);
    // Exactly 41: type 41 with state 0 in bits 16 up, as spawnEntity packs them.
    assertEquals(41, family.entities[2][0]);
    assertEquals(2, view.cellOwner(9 * 12 + 4));
    // (6, 4) is a wall cell, and (13, 1) and (-1, 3) are off the 12 x 12 map; none of them gets a
    // marker.
    view.traceMovePath(6, 4, 1, 1);
    view.traceMovePath(13, 1, 1, 1);
    view.traceMovePath(-1, 3, 1, 1);
    assertEquals(2, family.entityCount);
    view.traceMovePath(1, 1, 1, 1);
    assertEquals(3, family.entityCount);
  }

  @Test
  public void cellQueries() throws Exception
  {
    Family family = Phone.family();
    IsoMapView view = family.view;
    Maps.load(family, Maps.player(1, 1), new int[] {45, 3, 3, 1, 1, 0}, new int[] {30, 5, 5},
        new int[] {28, 6, 6, 3, 2, 4}, new int[] {28, 9, 6, 1, 2, 5}, new int[] {28, 2, 9, 1, 1, 4});
    assertTrue(view.hasEdgeAt(3 * 12 + 3, 0));
    assertFalse(view.hasEdgeAt(3 * 12 + 3, 1));
    assertFalse(view.hasEdgeAt(3 * 12 + 4, 0));
    assertTrue(view.isOccupied(3 * 12 + 3));
    assertFalse(view.isOccupied(5 * 12 + 5));
    assertFalse(view.isOccupied(1 * 12 + 1));
    // The wall cell counts as a hazard, and so does (5, 5) under the type-28 entity object 30
    // makes, whose unitStats[28][4] is 1.
    assertTrue(view.hasHazard(3 * 12 + 3));
    assertTrue(view.hasHazard(5 * 12 + 5));
    assertFalse(view.hasHazard(1 * 12 + 1));
    assertEquals(4, view.cellKind(7 * 12 + 8));
    assertEquals(5, view.cellKind(7 * 12 + 9));
    // Object 28 gave kind 4 to the 3 x 2 area at (6, 6) and kind 5 to column 9, rows 6 and 7;
    // clearing at (7, 7) zeroes that whole area but leaves the kind-5 cells and the separate
    // kind-4 cell at (2, 9).
    view.clearKindAt(7 * 12 + 7);
    for (int col = 6; col <= 8; col++) {
      assertEquals(0, view.cellKind(6 * 12 + col));
      assertEquals(0, view.cellKind(7 * 12 + col));
    }
    assertEquals(5, view.cellKind(6 * 12 + 9));
    assertEquals(4, view.cellKind(9 * 12 + 2));
    assertTrue(view.inBounds(0, 11));
    assertFalse(view.inBounds(-1, 0));
    assertFalse(view.inBounds(12, 0));
    assertFalse(view.inBounds(0, 12));
  }
}
