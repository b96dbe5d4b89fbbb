import javax.microedition.lcdui.Image;

/**
 * The game world the map view is built on: the entity records, the sprite tables and the unit and
 * tower tables that IsoMapView reads.
 */
public final class Family
{
  /** The screen size, set before the view is built. */
  static int viewWidth;
  static int viewHeight;

  /**
   * First sprite and frame count of each group. Group 0 holds the floor tiles from sprite 5 and
   * group 1 the wall faces from sprite 15, as the view indexes them; groups 2 and 22 are unused.
   */
  short[] groupStart = {
    5, 15, 25, 25, 30, 31, 36, 41, 42, 47,
    49, 53, 57, 58, 63, 68, 73, 78, 83, 84,
    88, 92, 93, 93, 94
  };
  short[] groupSize = {
    10, 10, 0, 5, 1, 5, 5, 1, 5, 2,
    4, 4, 1, 5, 5, 5, 5, 5, 1, 4,
    4, 1, 0, 1, 1
  };
  /** Per sprite: the low nibble marks it to be loaded, bits 4-19 hold its anchor offsets. */
  int[] spriteFlags = new int[95];
  Image[] spriteImages;

  /** Entity records of 10 ints; id 0 is never used. */
  int[][] entities;
  int entityCount;
  int[][] spawnPoints;
  int[][] scripts;
  int[] playerSetup;
  int[] costTable;
  /**
   * A row per entity type. [1] is 0 for a type that stands still and blocks its cells; [4] is 1 for
   * a hazard, 2 for a footprint that skips wall cells, and the charge limit of a unit.
   */
  int[][] unitStats = new int[42][5];
  /** A row per tower; [1] is its range. Index 10 means no tower. */
  int[][] towerStats = new int[11][2];
  int flyerCount;
  boolean tutorialMode;
  int countdown;
  int targetId;
  int targetPriority;
  IsoMapView view;

  Family()
  {
    for (int type = 0; type < unitStats.length; type++) {
      unitStats[type][1] = 1;
    }
    for (int type = 1; type <= 8; type++) {
      unitStats[type][4] = 500;
    }
    unitStats[12][1] = 0;
    unitStats[12][4] = 2;
    unitStats[28][4] = 1;
    for (int tower = 0; tower < towerStats.length; tower++) {
      towerStats[tower][1] = 500;
    }
    view = new IsoMapView(this);
  }

  /**
   * Called at the start of every load: makes the per-map arrays anew and starts the entity count
   * again.
   */
  void allocateArrays()
  {
    entities = new int[256][10];
    entityCount = 0;
    spawnPoints = new int[256][];
    scripts = new int[256][];
    playerSetup = new int[10];
    costTable = new int[256];
    spriteImages = new Image[spriteFlags.length];
  }

  /**
   * Places a new entity at the centre of the cell, links it into the cell's chain and returns its
   * id, counting from 1.
   */
  int spawnEntity(int type, int state, int col, int row)
  {
    int entity = ++entityCount;
    int[] data = entities[entity];
    data[0] = type | state << 16;
    data[1] = col << 13 | 0x1000;
    data[2] = row << 13 | 0x1000;
    data[5] = view.linkCell(entity) | 0x10000000;
    return entity;
  }
}
