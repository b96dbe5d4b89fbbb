import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Writes map packs in the byte layout IsoMapView.load reads.
 */
final class Maps
{
  /** One map: cols and rows as shorts, the header bytes, the object count and the objects. */
  static byte[] map(int cols, int rows, int[]... objects) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(cols);
    out.writeShort(rows);
    out.write(new byte[] {0, 63, 0, 8, 0});
    out.writeShort(objects.length);
    for (int[] object : objects) {
      for (int b : object) {
        out.write(b);
      }
    }
    return bytes.toByteArray();
  }

  /** A pack: a byte, one offset per map counted from the end of its own field, then the maps. */
  static DataInputStream pack(byte[]... maps) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.write(0);
    int offset = 0;
    for (int i = 0; i < maps.length; i++) {
      out.writeInt(4 * (maps.length - i - 1) + offset);
      offset += maps[i].length;
    }
    for (byte[] map : maps) {
      out.write(map);
    }
    return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
  }

  static void load(Family family, int[]... objects) throws IOException
  {
    family.view.load(pack(map(12, 12, objects)), 0);
  }

  /** A started Family on a map of these objects, with its sprites and cache made anew. */
  static Family start(int cols, int rows, int[]... objects) throws Exception
  {
    Family family = Phone.family();
    family.view.load(pack(map(cols, rows, objects)), 0);
    family.loadSprites();
    family.view.createCacheImage();
    return family;
  }

  /** Moves the entity to the centre of another cell, relinking it there. */
  static void move(Family family, int entity, int col, int row)
  {
    int[] data = family.entities[entity];
    family.view.unlinkCell(entity);
    data[1] = col << 13 | 0x1000;
    data[2] = row << 13 | 0x1000;
    data[5] = data[5] & ~0xFFFF | family.view.linkCell(entity);
  }

  /** Paints one frame through Family and returns its pixels. */
  static int[] paint(Family family)
  {
    Image image = Image.createImage(Family.viewWidth, Family.viewHeight);
    family.paint(image.getGraphics());
    int[] rgb = new int[Family.viewWidth * Family.viewHeight];
    image.getRGB(rgb, 0, Family.viewWidth, 0, 0, Family.viewWidth, Family.viewHeight);
    return rgb;
  }

  /** Object 0, the player, at (col, row). */
  static int[] player(int col, int row)
  {
    return new int[] {0, 0, 1, 2, 3, 4, 5, col, row, 0, 0, 0, 8, 9};
  }

  /** Object 44, a building of three layers with a one-cell door at offset door of its bottom side. */
  static int[] building(int x, int y, int w, int h, int door)
  {
    return new int[] {44, x, y, w, h, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, door, 0, 0, 4, 0, 0, 0, 0, 0, 0};
  }
}
