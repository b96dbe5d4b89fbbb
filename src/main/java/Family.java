import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game world the map view is built on: the entity records, the sprite tables and the unit and
 * tower tables that IsoMapView reads. It is the canvas the view paints on, and runs the game loop.
 */
public final class Family extends Canvas implements Runnable
{
  /** Resource numbers of the map pack, the palette pack and the sprite pack. */
  static final int MAP_PACK = 0;
  static final int PALETTE_PACK = 1;
  static final int SPRITE_PACK = 2;

  /** The screen size, the canvas's, set before the view is built. */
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

  /**
   * Starts the game: builds the view on the canvas's size, loads map 0 and the sprites it marked.
   */
  Family()
    throws IOException
  {
    viewWidth = getWidth();
    viewHeight = getHeight();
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
    view.random = new Random();
    view.load(ResourceLoader.openResource(MAP_PACK), 0);
    loadSprites();
    view.createCacheImage();
  }

  /**
   * Makes an image of every sprite the loaded map marked, from the palette and the sprite pack,
   * and skips the others.
   */
  void loadSprites()
    throws IOException
  {
    byte[] palette = view.loadPalette(PALETTE_PACK, 0);
    DataInputStream in = ResourceLoader.openResource(SPRITE_PACK);
    for (int i = 0; i < spriteFlags.length; i++) {
      byte[] png = view.buildPng(in, palette, i, (spriteFlags[i] & 0xF) == 0, false);
      if (png != null) {
        spriteImages[i] = Image.createImage(png, 0, png.length);
      }
    }
    in.close();
  }

  /**
   * The game loop: advances the view's clock by the time since the last frame, then repaints.
   */
  public void run()
  {
    long last = System.currentTimeMillis();
    while (true) {
      long now = System.currentTimeMillis();
      view.advanceTime((int) (now - last));
      last = now;
      repaint();
      serviceRepaints();
      try {
        Thread.sleep(40);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  protected void paint(Graphics g)
  {
    view.paint(g);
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
