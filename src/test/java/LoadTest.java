/*
 * Feeds map packs built by Maps to IsoMapView.load and checks what it leaves in Family: entity
 * types and packed fields, script slots, spawn points, the player setup, tiles, walls, cell kinds
 * and owners. One map carries most object kinds; the other tests pick a map from a pack, spawn
 * tutorial-only objects and paint a type-13 entity.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoadTest
{
  @Test
  public void loadsEveryObjectFamily() throws Exception
  {
    Family family = Phone.family();
    IsoMapView view = family.view;
    view.load(Maps.pack(Maps.map(16, 16,
        new int[] {0, 0, 1, 2, 3, 4, 5, 2, 2, 3, 7, 0, 8, 9},
        new int[] {1, 0, 11}, new int[] {2, 1, 2, 21, 22}, new int[] {3, 2, 31},
        new int[] {4, 3, 41, 42}, new int[] {5, 4, 51, 2, 52, 53}, new int[] {6, 61, 62, 5},
        new int[] {7, 6, 1, 71, 72}, new int[] {8, 7, 81},
        Maps.building(8, 8, 5, 5, 2), new int[] {45, 1, 12, 4, 1, 1}, new int[] {45, 1, 14, 4, 1, 1},
        new int[] {23, 3, 2, 1, 1, 0, 10, 0, 2}, new int[] {24, 4, 2, 1, 0, 0},
        new int[] {25, 5, 5, 5, 9, 0}, new int[] {37, 3, 8, 2, 0, 1},
        new int[] {27, 3, 1, 2, 3, 4, 5},
        new int[] {19, 6, 1}, new int[] {20, 7, 1, 4}, new int[] {30, 8, 1}, new int[] {31, 9, 1},
        new int[] {32, 10, 1}, new int[] {38, 11, 1, 2}, new int[] {39, 12, 1, 3},
        new int[] {40, 13, 1}, new int[] {47, 14, 1, 1}, new int[] {48, 6, 3, 2, 0},
        new int[] {21, 12, 5, 2, 2}, new int[] {36, 1, 6, 3, 3, 1},
        new int[] {9, 3, 2, 200}, new int[] {14, 1, 12, 4, 1, 2}, new int[] {33, 1, 14, 4, 1, 1},
        new int[] {35, 6, 6, 1, 1, 1}, new int[] {28, 12, 12, 2, 2, 7}, new int[] {30, 0, 15})), 0);

    // Expected low byte of [0] for entities 1 to 16 in spawn order; walls, buildings, scripts and
    // spawn points add no entity.
    int[] types = {0, 2, 14, 12, 12, 20, 11, 28, 37, 26, 9, 10, 23, 22, 25, 28};
    for (int entity = 1; entity <= types.length; entity++) {
      assertEquals("entity " + entity, types[entity - 1], family.entities[entity][0] & 0xFF);
    }
    assertEquals(1, view.cellOwner(2 * 16 + 2));
    assertEquals(16, view.cellOwner(15 * 16));
    // The player: its setup bytes, group 3, its direction and tower.
    assertArrayEquals(new int[] {1, 2, 3, 4, 5, 0, 0, 0, 8, 9}, family.playerSetup);
    assertEquals(3 << 23 | 3, family.entities[1][3]);
    assertEquals(7 << 16, family.entities[1][4]);
    // Script objects 1 to 8 fill slots 0 to 7; object 6 names its slot in its last byte, the
    // others in their second.
    assertArrayEquals(new int[] {6, 11}, family.scripts[0]);
    assertArrayEquals(new int[] {2, 21, 22}, family.scripts[1]);
    assertArrayEquals(new int[] {3, 31}, family.scripts[2]);
    assertArrayEquals(new int[] {4, 41, 42}, family.scripts[3]);
    assertArrayEquals(new int[] {1, 51, 52, 53}, family.scripts[4]);
    assertArrayEquals(new int[] {5, 61, 62}, family.scripts[5]);
    assertArrayEquals(new int[] {0, 71, 72}, family.scripts[6]);
    assertArrayEquals(new int[] {7, 81}, family.scripts[7]);
    // Object 27 fills spawn slot 3 with its four coordinates shifted by 13, the cell unit
    // spawnEntity uses, and its 5 kept as is.
    assertArrayEquals(new int[] {1 << 13, 2 << 13, 3 << 13, 4 << 13, 5}, family.spawnPoints[3]);
    // Units: group and state, tower, direction.
    assertEquals(8 << 23 | 2, family.entities[2][3]);
    assertEquals(1 << 16 | 2, family.entities[2][0]);
    assertEquals(10, family.entities[2][4]);
    assertEquals(18 << 23, family.entities[3][3]);
    // 2 x 2 objects: frame 5 counts off a flyer and is drawn as 0; the rotated one is mirrored.
    assertEquals(-1, family.flyerCount);
    assertEquals(14 << 23, family.entities[4][3]);
    assertEquals(9, family.entities[4][4]);
    // Entity 5, from object 37, has bit 30 set and frame 2 in bits 16 up; its [0] adds bits 24 and
    // 28.
    assertEquals(0x40000000 | 14 << 23 | 2 << 16, family.entities[5][3]);
    assertEquals(12 | 1 << 24 | 1 << 28, family.entities[5][0]);
    // A 2 x 2 object also covers the cells up and to the left: entity 4 at (5, 5) blocks (4, 4),
    // entity 5 at (3, 8) blocks (2, 7).
    assertTrue(view.isOccupied(4 * 16 + 4));
    assertTrue(view.isOccupied(7 * 16 + 2));
    assertEquals(4, family.entities[7][4]);
    assertEquals(19 << 23 | 2 << 16, family.entities[11][3]);
    assertEquals(20 << 23 | 1 << 16, family.entities[14][3]);
    assertEquals(0x40000000 | 21 << 23, family.entities[15][3]);
    // Walls, the door and the floors.
    assertTrue(view.hasEdgeAt(8 * 16 + 8, 0));
    assertFalse(view.hasEdgeAt(10 * 16 + 10, 0));
    assertEquals(6, Maps.tile(family, 10, 10));
    assertEquals(0, Maps.tile(family, 10, 12));
    assertEquals(3, Maps.tile(family, 13, 6));
    assertEquals(7, Maps.tile(family, 2, 6));
    assertEquals(4, Maps.tile(family, 2, 7));
    assertEquals(5, Maps.tile(family, 6, 6));
    // Buffered commands: the owner of (3, 2), then traceLine over both wall runs.
    assertEquals(2, family.costTable[200]);
    assertEquals(4, Maps.tile(family, 1, 12));
    assertEquals(0, Maps.tile(family, 3, 12));
    assertEquals(4, Maps.tile(family, 4, 12));
    assertEquals(0, Maps.tile(family, 2, 14));
    assertEquals(4, Maps.tile(family, 3, 14));
    // Object 28 gave kind 7 to the 2 x 2 area from (12, 12), so (13, 13) has it and (14, 14) does
    // not.
    assertEquals(7, view.cellKind(13 * 16 + 13));
    assertEquals(0, view.cellKind(14 * 16 + 14));
  }

  @Test
  public void loadsTheSecondMapOfAPack() throws Exception
  {
    Family family = Phone.family();
    // Index 1 picks the second, 20 x 14 map, so cells count 20 per row.
    family.view.load(Maps.pack(Maps.map(12, 12, Maps.player(1, 1)),
        Maps.map(20, 14, Maps.player(5, 6), new int[] {30, 7, 8})), 1);
    assertEquals(20, family.view.mapCols);
    assertEquals(14, family.view.mapRows);
    assertEquals(1, family.view.cellOwner(6 * 20 + 5));
    assertEquals(28, family.entities[2][0] & 0xFF);
    assertEquals(2, family.view.cellOwner(8 * 20 + 7));
  }

  /** Tutorial-only objects spawn only in tutorial mode, and always consume their bytes. */
  @Test
  public void tutorialObjectsSpawnOnlyInTutorialMode() throws Exception
  {
    // Objects 10, 41, 42 and 43 are tutorial-only; object 30 at (6, 2) spawns in either mode.
    int[][] objects = {Maps.player(1, 1), {10, 2, 2, 1, 2, 3, 4}, {41, 3, 2, 0, 0, 0, 1},
        {42, 4, 2, 5, 2}, {43, 5, 2}, {30, 6, 2}};
    Family family = Phone.family();
    family.tutorialMode = true;
    Maps.load(family, objects);
    assertEquals(6, family.entityCount);
    // Type 38 in the low byte, with the record's last bytes 2, 3 and 4 in bits 24, 16 and 8.
    assertEquals(3 << 16 | 2 << 24 | 4 << 8 | 38, family.entities[2][0]);
    assertEquals(4000 << 16 | 4000, family.entities[2][4]);
    assertEquals(3 << 8 | 38, family.entities[3][0]);
    assertEquals(5 << 16 | 39, family.entities[4][0]);
    assertEquals(2000 << 16 | 2000, family.entities[4][4]);
    assertEquals(40, family.entities[5][0]);
    assertEquals(28, family.entities[6][0]);

    family.tutorialMode = false;
    Maps.load(family, objects);
    assertEquals(2, family.entityCount);
    assertEquals(28, family.entities[2][0]);
    // With the four skipped, object 30 is still read at (6, 2), which shows their bytes were
    // consumed.
    assertEquals(2, family.view.cellOwner(2 * 12 + 6));
  }

  /** A type-13 entity is drawn with group 18, which load marks for it. */
  @Test
  public void loneType13IsLoadedAndPainted() throws Exception
  {
    Family family = Maps.start(12, 12, Maps.player(5, 5), new int[] {24, 6, 5, 0, 1, 0});
    assertEquals(13, family.entities[2][0] & 0xFF);
    // Passes when painting throws nothing; no pixel is checked.
    Maps.paint(family);
  }
}
