/*
 * Tests for how IsoMapView turns palette and sprite resources into PNG images and draws them:
 * loadPalette reads one palette entry, buildPng reads one sprite entry from a shared stream and
 * records its anchor in Family.spriteFlags, and drawSprite places the stored image. Each test
 * builds its resource bytes with Maps helpers and a Family from Phone.family(), and checks pixels
 * or flags.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest
{
  private static final int RED = 0xF800;
  private static final int BLUE = 0x001F;

  /** 20 x 4 pixels: index 0 at the top left, else red on the left half and blue on the right. */
  private static byte[] halves()
  {
    byte[] pixels = new byte[80];
    for (int i = 1; i < 80; i++) {
      // Column is i % 20, so columns 0 to 9 take index 1 and 10 to 19 index 2; the loop starts at
      // 1, leaving pixel 0 at index 0.
      pixels[i] = (byte) (i % 20 < 10 ? 1 : 2);
    }
    return pixels;
  }

  private static int argb(Image image, int x, int y)
  {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0];
  }

  /**
   * Palettes with and without transparency (the first skipped past) and an RGBA entry each give
   * a PNG; the anchors land in spriteFlags; a skipped entry consumes its bytes, a data chunk of
   * 32 KB or more too.
   */
  @Test
  public void buildsPngsFromPalettesAndEntries() throws Exception
  {
    Family family = Phone.family();
    IsoMapView view = family.view;
    Maps.resource(7, Maps.palette(new int[] {0, RED, BLUE}, new byte[] {0}),
        Maps.palette(new int[] {0, RED, BLUE}, null));
    byte[] clear = view.loadPalette(7, 0);
    byte[] opaque = view.loadPalette(7, 1);
    byte[] rgba = Maps.sprite(3, 4, 2, 1, new byte[] {-1, 0, 0, -1, 0, 0, -1, 0}, true);
    ByteArrayOutputStream pack = new ByteArrayOutputStream();
    pack.write(Maps.sprite(-8, -2, 20, 4, halves(), false));
    pack.write(Maps.sprite(-100, 40, 20, 4, halves(), false));
    pack.write(rgba);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(pack.toByteArray()));

    byte[] png = view.buildPng(in, clear, 84, false, false);
    Image image = Image.createImage(png, 0, png.length);
    // Index 0 has transparency byte 0 in the clear palette, so alpha is 0; RED comes out as
    // 0xF80000 in the built image.
    assertEquals(0, argb(image, 0, 0) >>> 24);
    assertEquals(0xFFF80000, argb(image, 1, 0));
    assertEquals(0xFF0000F8, argb(image, 10, 3));
    png = view.buildPng(new DataInputStream(new ByteArrayInputStream(pack.toByteArray())), opaque, 85, false, false);
    assertEquals(0xFF000000, argb(Image.createImage(png, 0, png.length), 0, 0));
    // Each anchor is stored plus 127: x -8 gives 119 at bit 4, y -2 gives 125 at bit 12; the low
    // four bits are masked off.
    assertEquals(119 << 4 | 125 << 12, family.spriteFlags[84] & ~0xF);

    // The stream still holds the second and third entries; skipping the second must consume its
    // bytes and leave its flags at 0.
    assertNull(view.buildPng(in, clear, 86, true, false));
    assertEquals(0, family.spriteFlags[86]);
    // With no palette and RGBA data, the 2 x 1 entry reads bytes as R, G, B, A: FF 00 00 FF is
    // opaque red, 00 00 FF 00 is clear.
    png = view.buildPng(in, null, 87, false, true);
    image = Image.createImage(png, 0, png.length);
    assertEquals(0xFFFF0000, argb(image, 0, 0));
    assertEquals(0, argb(image, 1, 0) >>> 24);
    // Anchor 3, 4 plus 127 gives 130 and 131.
    assertEquals(130 << 4 | 131 << 12, family.spriteFlags[87] & ~0xF);

    ByteArrayOutputStream large = new ByteArrayOutputStream();
    large.write(new byte[13]);
    // The length 0x8000 is 32768, one past the largest signed 16-bit value; the next entry is
    // found only if the whole chunk is skipped.
    large.write(new byte[] {(byte) 0x80, 0});
    large.write(new byte[0x8000 + 4]);
    large.write(rgba);
    in = new DataInputStream(new ByteArrayInputStream(large.toByteArray()));
    assertNull(view.buildPng(in, null, 86, true, true));
    png = view.buildPng(in, null, 87, false, true);
    assertEquals(0xFFFF0000, argb(Image.createImage(png, 0, png.length), 0, 0));
  }

  /** drawSprite draws at the anchor, mirrors about it, and culls a sprite off the view. */
  @Test
  public void drawsSpritesAtTheirAnchors() throws Exception
  {
    Family family = Phone.family();
    IsoMapView view = family.view;
    Maps.resource(7, Maps.palette(new int[] {0, RED, BLUE}, new byte[] {0}));
    byte[] entry = Maps.sprite(-8, -2, 20, 4, halves(), false);
    byte[] png = view.buildPng(new DataInputStream(new ByteArrayInputStream(entry)), view.loadPalette(7, 0), 84, false, false);
    family.spriteImages[84] = Image.createImage(png, 0, png.length);
    Image screen = Image.createImage(176, 176);
    Graphics g = screen.getGraphics();

    // The top left lands at 100 - 8, 100 - 2 = 92, 98, so 91 is still the white of a new image and
    // 111 is column 19.
    assertEquals(84, view.drawSprite(0, 100, 100, 19, g));
    assertEquals(0xFFFFFFFF, argb(screen, 91, 98));
    assertEquals(0xFFF80000, argb(screen, 92, 99));
    assertEquals(0xFF0000F8, argb(screen, 111, 98));
    // With the mirror bit set the sprite spans 88 to 107, column 19 drawn first; 107 shows the
    // clear index 0 and 108 lies outside.
    assertEquals(0x40000000 | 84, view.drawSprite(0x40000000, 100, 120, 19, g));
    assertEquals(0xFF0000F8, argb(screen, 88, 118));
    assertEquals(0xFFF80000, argb(screen, 106, 119));
    assertEquals(0xFFFFFFFF, argb(screen, 107, 118));
    assertEquals(0xFFFFFFFF, argb(screen, 108, 118));
    assertEquals(-1, view.drawSprite(0, 190, 100, 19, g));
    // The sprite would span x 10 to 29, all left of the map area's edge at 30.
    assertEquals(-1, view.drawSprite(0, 18, 100, 19, g));
    assertEquals(-1, view.drawSprite(0, 100, 180, 19, g));
  }

  /** Entry 1 is found past an entry 0 of 256 colours (count byte 0) and 200 transparency bytes. */
  @Test
  public void skipsFullPalettesAndLongTransparency() throws Exception
  {
    int[] blues = new int[256];
    Arrays.fill(blues, BLUE);
    Maps.resource(7, Maps.palette(blues, new byte[200]), Maps.palette(new int[] {RED, RED}, null));
    byte[] entry = Phone.family().view.loadPalette(7, 1);
    assertEquals(18, entry.length);
    // Entry 0's 256 colours and 200 transparency bytes are passed over, and RED's top bits appear
    // as 248.
    assertEquals(248, entry[8] & 0xFF);
    assertEquals(0, entry[10]);
  }
}
