import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Image;

/**
 * The tests' shared helper: writes map packs, sprite entries and palettes in the byte layouts that
 * load, buildPng and loadPalette read, starts a Family on a map, and paints frames.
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

  /**
   * A sprite entry as buildPng reads it: anchor offsets, the header chunk's data length, width and
   * height and CRC, then the data chunk's length, zlib data and CRC. Pixels are palette indices,
   * or RGBA bytes.
   */
  static byte[] sprite(int offX, int offY, int width, int height, byte[] pixels, boolean rgba)
    throws IOException
  {
    ByteArrayOutputStream rows = new ByteArrayOutputStream();
    int stride = pixels.length / height;
    for (int y = 0; y < height; y++) {
      rows.write(0);
      rows.write(pixels, y * stride, stride);
    }
    Deflater deflater = new Deflater();
    deflater.setInput(rows.toByteArray());
    deflater.finish();
    byte[] buffer = new byte[4096];
    byte[] data = Arrays.copyOf(buffer, deflater.deflate(buffer));
    byte[] header = {0, 0, (byte) (width >> 8), (byte) width, 0, 0, (byte) (height >> 8), (byte) height,
        8, (byte) (rgba ? 6 : 3), 0, 0, 0};
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(offX);
    out.writeShort(offY);
    out.write(13);
    out.writeShort(width);
    out.writeShort(height);
    out.writeInt(crc("IHDR", header));
    out.writeShort(data.length);
    out.write(data);
    out.writeInt(crc("IDAT", data));
    return bytes.toByteArray();
  }

  /**
   * A palette entry as loadPalette reads it: RGB565 colours with the palette chunk's CRC, and
   * when alpha is given, the transparency chunk's bytes and CRC.
   */
  static byte[] palette(int[] colours, byte[] alpha) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.write(alpha == null ? 0 : 1);
    out.write(colours.length);
    byte[] rgb = new byte[colours.length * 3];
    for (int i = 0; i < colours.length; i++) {
      out.writeShort(colours[i]);
      rgb[3 * i] = (byte) ((colours[i] >> 11 & 0x1F) << 3);
      rgb[3 * i + 1] = (byte) ((colours[i] >> 5 & 0x3F) << 2);
      rgb[3 * i + 2] = (byte) ((colours[i] & 0x1F) << 3);
    }
    out.writeInt(crc("PLTE", rgb));
    if (alpha != null) {
      out.write(alpha.length);
      out.write(alpha);
      out.writeInt(crc("tRNS", alpha));
    }
    return bytes.toByteArray();
  }

  private static int crc(String type, byte[] data)
  {
    CRC32 crc = new CRC32();
    crc.update(type.getBytes());
    crc.update(data);
    return (int) crc.getValue();
  }

  /** Writes a numbered resource where ResourceLoader finds it, among the test classes. */
  static void resource(int number, byte[]... parts) throws Exception
  {
    File dir = new File(Maps.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    FileOutputStream out = new FileOutputStream(new File(dir, String.valueOf(number)));
    for (byte[] part : parts) {
      out.write(part);
    }
    out.close();
  }

  /** The layer-0 tile of a cell, from the view's private cellBits. */
  static int tile(Family family, int col, int row) throws Exception
  {
    Field field = IsoMapView.class.getDeclaredField("cellBits");
    field.setAccessible(true);
    return ((int[]) field.get(family.view))[row * family.view.mapCols + col] >> 9 & 0x7F;
  }

  /** Paints one frame through Family and returns its pixels. */
  static int[] paint(Family family)
  {
    Image image = Image.createImage(Family.viewWidth, Family.viewHeight);
    family.paint(image.getGraphics());
    return pixels(image);
  }

  /** The pixels of a screen-sized image. */
  static int[] pixels(Image image)
  {
    int[] rgb = new int[Family.viewWidth * Family.viewHeight];
    image.getRGB(rgb, 0, Family.viewWidth, 0, 0, Family.viewWidth, Family.viewHeight);
    return rgb;
  }

  /** The colour of a frame's pixel, without alpha. */
  static int pixel(int[] frame, int x, int y)
  {
    return frame[y * Family.viewWidth + x] & 0xFFFFFF;
  }

  /** How many pixels of the frame have this colour. */
  static int count(int[] frame, int rgb)
  {
    int n = 0;
    for (int i = 0; i < frame.length; i++) {
      n += (frame[i] & 0xFFFFFF) == rgb ? 1 : 0;
    }
    return n;
  }

  /** The placeholder colour of a group's first sprite, from the middle of its image. */
  static int colour(Family family, int group)
  {
    Image image = family.spriteImages[family.groupStart[group]];
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
    return rgb[0] & 0xFFFFFF;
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
