import static org.junit.Assert.assertArrayEquals;

import java.util.Random;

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
}
