import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IsoMapView
{
  /**
   * Pairs of alternate wall frames, read by stampEdgeRun at part<<1 and part<<1|1 for a layer's
   * part nibble; -1 in the second slot means no second alternative.
   */
  private static final byte altFrames[] = {
    2, -1, 2, -1, 2, -1, 3, -1, 9, -1,
    2, -1, 7, -1, 7, -1, 9, -1, 9, -1,
    9, -1, -1, -1, 7, -1
  };
  /**
   * Wall frame for shaded (front) strips, indexed by a layer's part nibble from spec through
   * selectFrameIndex.
   */
  private static final byte shadeTable[] = {
    1, 1, 1, 8, 8, 1, 5, 5, 1, 1,
    1, 1, 5
  };
  /**
   * Interior floor tile for a building, indexed by the low nibble of spec in buildPiece and reused
   * for the floor laid in its openings.
   */
  private static final byte floorTiles[] = {
    6, 8, 6
  };
  /**
   * Wall frame for unshaded (back) strips, picked by spec bits 16-19; loadCommand also uses its
   * length to separate frame codes from part codes.
   */
  private static final byte defaultFrames[] = { 8, 8, 6 };

  /**
   * Entity whose off-screen arrow or hover triangle paint draws; 0 means none, and the minimap
   * draws it as a triangle.
   */
  public int selectedIndex;
  /**
   * frame | entity<<16 of the selected entity from the current frame's drawing, or -1 when it was
   * not drawn, which makes drawEdgeCursor skip the hover triangle.
   */
  private int hoverTarget;
  /**
   * paint passes shake to centerView while this is ahead of tick; explode pushes it forward.
   */
  private int shakeUntil;
  /**
   * When set, the next paint fills the map area with one colour instead of drawing, then clears
   * it.
   */
  private boolean clearPending;
  public Random random;
  /**
   * Static scratch for the four roof corners in screen pixels, filled by drawRegions and read by
   * fillRoof; every instance shares it and each constructor reallocates it.
   */
  private static int[] cornerX;
  private static int[] cornerY;
  public int focusIndex;
  public boolean dirty;
  /**
   * Per cell: bits 0-7 and 8-15 are two region bytes (row number in the low 6 bits, flags 64 and
   * 128 above), bits 16-17 the wall layer count, bit 18 a door, bit 19 set with a layer-0 wall,
   * bits 20 up the first entity of the cell's chain.
   */
  public int[] cellInfo;
  public int mapCols;
  public int mapRows;
  public int viewWidth;
  public int viewHeight;
  /**
   * Time counter advanced by advanceTime; scorch expiries, shake and blink rates are compared
   * against it.
   */
  private int tick;
  private Family world;
  /**
   * Cell indices in the order their chains are drawn, ended by -1, rebuilt by drawCellUnits each
   * frame.
   */
  private short[] drawOrder;
  private int deferredCount;
  /**
   * Records stored during load for executeCommands, each a byte array starting with its type.
   */
  private byte[][] commandBuffer;
  private int commandCount;
  /**
   * Vertical scroll limits; stampEdgeRun lowers minScrollY to the highest wall top so tall walls
   * at the map's top edge can be scrolled into view.
   */
  private int maxScrollY;
  private int minScrollY;
  /**
   * World pixel at the view's top-left; paint subtracts panelLeft from scrollX after the floor is
   * drawn, so later world-to-screen sums land to the right of the panel.
   */
  private int scrollX;
  private int scrollY;
  /**
   * Pixel width of the map diamond, (rows + cols) * 10.
   */
  private int worldWidth;
  /**
   * Screen x of the left edge of cell (0, 0); load sets it so the diamond's left tip sits at x 0.
   */
  private int isoOriginX;
  /**
   * Row range found by computeRowSpans; renderRegion advances drawRowStart as it draws, so spans
   * must be recomputed before another walk.
   */
  private int drawRowStart;
  private int drawRowEnd;
  /**
   * Width of the strip at the screen's left that the map leaves alone; load sets 30.
   */
  private int panelLeft;
  private int panelTop;
  private Image spriteImages[];
  /**
   * First sprite index of each group; frameCounts holds the number of frames in each group.
   */
  private short frameOffsets[];
  private short frameCounts[];
  /**
   * Per sprite: low 4 bits a load request state, bits 4-11 the x anchor and bits 12-19 the y
   * anchor, both stored plus 127 by buildPng.
   */
  private int spriteFlags[];
  /**
   * Screen position and sprite of world.targetId as last drawn, for drawSelectionRing;
   * cursorVisible is cleared at the start of each paint.
   */
  private int cursorX;
  private int cursorY;
  private int cursorIcon;
  private boolean cursorVisible;
  /**
   * Entity records shared with world.entities: [0] type in bits 0-7, state in 16-23, width-1 in
   * 24-27, depth-1 in 28-31; [1] and [2] position with 13 fractional bits; [3] direction 0-3, next
   * in chain 4-15, frame 16-22, group 23-29, flip 30, queued-early 31; [5] low 16 bits the cell
   * index.
   */
  private int[][] cellData;
  /**
   * Per cell: three 3-bit side groups for layers 0-2 (1 row side exposed, 2 column side exposed, 4
   * wall present), 7-bit tiles at bits 9, 16 and 23, and bit 30 as blocked; bits 9-15 hold the
   * floor tile where there is no wall.
   */
  private int[] cellBits;
  /**
   * Per cell: bits 0-6 a kind, and the low 28 bits as a whole the tick a scorch mark lasts until,
   * with bit 28 set by explode.
   */
  private int[] cellCost;
  /**
   * Door records, tile<<16 | cell index, added by cutOpening and looked up by openDoor; load trims
   * it to eventCount entries.
   */
  private int[] eventList;
  private int eventCount;
  /**
   * Rows of 16 ints, row 0 unused: [0] merged id, [1]-[8] four corner x,y pairs with the screen
   * coordinate in the high 16 bits (corner 0 also holding x,y and corner 1 width,height in the low
   * 16), [9] roof colour.
   */
  private int[] regionTable;
  /**
   * Indexed by merged id; 1 means the roof is drawn and inner walls are hidden, 0 for the region
   * the player stands in.
   */
  private int[] regionActive;
  private int regionCount;
  /**
   * Next free row of regionTable, starting at 1 so that 0 can mean "no region".
   */
  private int regionTop;
  private int[] roofColors;
  /**
   * Entries (depth - width)<<16 | entity for rotated footprints whose blocking is postponed to
   * flushDeferred.
   */
  private int[] deferredList;
  /**
   * Two ints per map row: first and last column that may overlap the area being drawn.
   */
  private int[] rowSpans;
  private int markCount;
  /**
   * frame | entity<<16 of units hidden behind walls or roofs, drawn as coloured squares after the
   * roofs; sized from a load header byte plus one.
   */
  private int[] markList;
  /**
   * Floor cache that scrolls by wrapping: its rows and columns are rotated in 10 px steps instead
   * of being redrawn.
   */
  private Image cacheImage;
  private Graphics cacheGraphics;
  /**
   * World pixel the cache's logical top-left stands for; kept a multiple of 10.
   */
  private int cacheOriginX;
  private int cacheOriginY;
  /**
   * How many 10 px columns or rows the wrap seam sits from the image edge, negative after
   * scrolling left or up.
   */
  private int cacheShiftX;
  private int cacheShiftY;
  /**
   * Image position of the seam: image pixels before it show world area starting at
   * seamLeft/seamTop, pixels from it on show area starting at seamRight/seamBottom.
   */
  private int cacheSpanX;
  private int cacheSpanY;
  private int seamLeft;
  private int seamRight;
  private int seamTop;
  private int seamBottom;
  /**
   * Cache size in 10 px cells, at least one more than the view needs on each axis.
   */
  private int gridCols;
  private int gridRows;

  /**
   * Keeps references to world's sprite arrays, so sprites loaded by world later are seen here
   * without copying.
   */
  public IsoMapView(Family world) {
    this.world = world;
    this.spriteFlags = world.spriteFlags;
    this.frameOffsets = world.groupStart;
    this.frameCounts = world.groupSize;
    this.viewWidth = Family.viewWidth;
    this.viewHeight = Family.viewHeight;
    this.roofColors = new int[3];
    cornerX = new int[4];
    cornerY = new int[4];
  }

  /**
   * Appends entity to the tail of the chain in its current cell, or makes it the head if the cell
   * is empty, and returns the cell index. The ORs expect the entity's own next field and the
   * target bits to be zero; unlinkCell leaves the next field zero. Example: col 3, row 2 on a
   * 20-column map gives index 43.
   */
  public final int linkCell(int entity)
  {
    int col = cellData[entity][1] >> 13;
    int row = cellData[entity][2] >> 13;
    int idx = row * this.mapCols + col;
    int head;
    if ((head = this.cellInfo[idx] >> 20) != 0)
    {
      // With target 0 the walk stops at the entity whose next is 0, the tail.
      int last = findPrevInChain(head, 0);
      cellData[last][3] |= entity << 4;
    } else
    {
      this.cellInfo[idx] |= entity << 20;
    }
    return idx;
  }

  /**
   * Removes entity from the chain of the cell its current position maps to, so call it before
   * changing the position. Non-mobile types (unitStats[type][1] == 0) also release their
   * footprint: mode 10 clears the blocked and hazard bits but skips cells with a layer-0 wall.
   */
  public final void unlinkCell(int entity)
  {
    int[] data = cellData[entity];
    int col = data[1] >> 13;
    int row = data[2] >> 13;
    int idx = row * this.mapCols + col;
    int head = this.cellInfo[idx] >> 20;
    int next = nextInChain(entity);
    // A head is replaced by its successor in the cell's high bits; any other entity is spliced out
    // through its predecessor.
    if (entity == head)
    {
      this.cellInfo[idx] &= 0xFFFFF;
      this.cellInfo[idx] |= next << 20;
    } else
    {
      int prev = findPrevInChain(head, entity);
      cellData[prev][3] &= ~0xFFF0;
      cellData[prev][3] |= next << 4;
    }
    // Cleared so linkCell can append the entity again without carrying its old successor along.
    data[3] &= ~0xFFF0;
    int type = cellData[entity][0] & 0xFF;
    if (this.world.unitStats[type][1] == 0)
    {
      // The footprint extends left and up from the entity's cell, covering col - sizeX..col and
      // row - sizeY..row.
      int sizeX = (cellData[entity][0] & 0xF000000) >> 24;
      int sizeY = (cellData[entity][0] & 0xF0000000) >> 28;
      setBlocked(col - sizeX, row - sizeY, sizeX + 1, sizeY + 1, 10);
    }
  }

  /**
   * Recursive walk along the chain starting at entity, returning the entity whose next equals
   * target; target must be in the chain or be 0 for the tail.
   */
  private final int findPrevInChain(int entity, int target)
  {
    int next;
    if ((next = nextInChain(entity)) == target) {
      return entity;
    }
    return findPrevInChain(next, target);
  }

  /**
   * Sizes the cache to cover the map area plus at least one spare 10 px cell per axis, so a
   * scrolled view never runs off the image. Example: an area 146 px wide gives 146/10 + 1 = 15,
   * plus 1 for the remainder, so 16 columns, 160 px.
   */
  public final void createCacheImage()
  {
    int h = this.viewHeight;
    int w = this.viewWidth - this.panelLeft;
    this.gridCols = (w / 10 + 1);
    this.gridRows = (h / 10 + 1);
    if (w % 10 != 0) {
      this.gridCols += 1;
    }
    if (h % 10 != 0) {
      this.gridRows += 1;
    }
    this.cacheImage = Image.createImage(this.gridCols * 10, this.gridRows * 10);
    this.cacheGraphics = this.cacheImage.getGraphics();
    this.dirty = true;
  }

  public final void releaseCacheImage()
  {
    this.cacheImage = null;
    this.cacheGraphics = null;
  }

  /**
   * Full redraw around the current focus; afterwards the image is unwrapped, so both seams sit at
   * its edges and seamLeft/seamTop equal the origin.
   */
  private void rebuildCache()
  {
    recenterCache();
    renderRegion(this.cacheOriginX, this.cacheOriginY, this.cacheImage
      .getWidth(), this.cacheImage
      .getHeight(), this.cacheGraphics, 0, 0);

    this.cacheShiftX = 0;
    this.cacheShiftY = 0;
    this.cacheSpanX = this.cacheImage.getWidth();
    this.cacheSpanY = this.cacheImage.getHeight();
    this.seamLeft = this.cacheOriginX;
    this.seamTop = this.cacheOriginY;
    this.seamRight = (this.cacheOriginX + this.cacheImage.getWidth());
    this.seamBottom = (this.cacheOriginY + this.cacheImage.getHeight());
    this.dirty = false;
  }

  private void recenterCache()
  {
    // Overwrites scrollX/scrollY with the unshaken values, so a frame that rebuilds the cache is
    // drawn without jitter.
    centerView(false);
    // Rounds down to a multiple of 10, negative scroll values too (-15 gives -20), so the origin
    // never lies past the scroll point.
    this.cacheOriginX = this.scrollX - (this.scrollX % 10 + 10) % 10;
    this.cacheOriginY = this.scrollY - (this.scrollY % 10 + 10) % 10;
  }

  /**
   * Draws the map through a wrap-around cache image, redrawing only the
   * 10-pixel strips that scrolled into view.
   */
  private void drawScrolledCache(Graphics g)
  {
    int width = this.cacheImage.getWidth();
    int height = this.cacheImage.getHeight();
    int offX;
    int offY;
    if (this.dirty)
    {
      rebuildCache();
      offX = this.scrollX - this.cacheOriginX;
      offY = this.scrollY - this.cacheOriginY;
    } else
    {
      // dx and dy are fixed before the loops, so every step in a loop moves the same way. A
      // negative offset takes one extra step so the origin ends at or left of the scroll point: dx
      // -3 gives one step left and offX 7; dx 23 gives two steps right and offX 3.
      int dx = this.scrollX - this.cacheOriginX;
      int dy = this.scrollY - this.cacheOriginY;
      int stepsX = Math.abs(dx) / 10;
      int stepsY = Math.abs(dy) / 10;
      if (dx < 0) {
        stepsX++;
      }
      if (dy < 0) {
        stepsY++;
      }
      while (stepsX > 0) {
        int srcX;
        int dstX;
        // Scrolling right: the new world column just past the right edge overwrites the column at
        // the seam, which held the area that left on the left.
        if (dx >= 10)
        {
          srcX = this.cacheOriginX + width;
          dstX = this.cacheShiftX * 10;
          this.seamRight += 10;
          this.cacheSpanX = (dstX + 10);
          this.cacheOriginX += 10;
          // First wrap from an unwrapped image: image x 0 now shows the new column and the seam
          // moves to x 10.
          if (this.cacheShiftX == 0)
          {
            this.seamLeft = srcX;
            this.seamRight = this.cacheOriginX;
          }
          else if (this.cacheShiftX < 0)
          {
            // The seam was left of the origin; the strip goes into the image's right part instead.
            dstX += width;
            this.cacheSpanX += width;
          }
          this.cacheShiftX += 1;
        } else
        {
          // Scrolling left: the column just left of the origin goes at the seam's left side,
          // wrapping to the image's right end when the seam is at or before x 0.
          dstX = this.cacheShiftX * 10 - 10;
          this.seamRight -= 10;
          this.cacheOriginX -= 10;
          if (this.cacheShiftX <= 0)
          {
            dstX += width;
            if (this.cacheShiftX == 0) {
              this.seamRight = this.cacheOriginX;
            }
          }
          this.cacheSpanX = dstX;
          this.cacheShiftX -= 1;
          srcX = this.cacheOriginX;
        }
        // Once the seam has travelled a whole image width, or sits at x 0, the image is aligned
        // again and the shift is reset.
        if ((this.cacheShiftX <= -this.gridCols) || (this.cacheShiftX >= this.gridCols) || (this.cacheSpanX == 0))
        {
          this.cacheShiftX = 0;
          this.cacheSpanX = width;
          this.seamLeft = this.cacheOriginX;
          this.seamRight = (this.cacheOriginX + width);
        }
        // The new column is drawn in two pieces because the image's rows may be wrapped as well,
        // at cacheSpanY.
        renderRegion(srcX, this.seamTop, 10, this.cacheSpanY, this.cacheGraphics, dstX, 0);

        if (this.cacheSpanY < height) {
          renderRegion(srcX, this.seamBottom, 10, height - this.cacheSpanY, this.cacheGraphics, dstX, this.cacheSpanY);
        }

        stepsX--;
      }

      // Same as the column loop, for rows; it runs after it, so its strips use the column seam
      // already moved.
      while (stepsY > 0) {
        int srcY;
        int dstY;
        if (dy >= 10)
        {
          srcY = this.cacheOriginY + height;
          this.seamBottom += 10;
          dstY = this.cacheShiftY * 10;
          this.cacheSpanY = (dstY + 10);
          this.cacheOriginY += 10;
          if (this.cacheShiftY == 0)
          {
            this.seamTop = srcY;
            this.seamBottom = this.cacheOriginY;
          }
          else if (this.cacheShiftY < 0)
          {
            dstY += height;
            this.cacheSpanY += height;
          }
          this.cacheShiftY += 1;
        } else
        {
          this.seamBottom -= 10;
          dstY = this.cacheShiftY * 10 - 10;
          this.cacheOriginY -= 10;
          if (this.cacheShiftY <= 0)
          {
            dstY += height;
            if (this.cacheShiftY == 0) {
              this.seamBottom = this.cacheOriginY;
            }
          }
          this.cacheSpanY = dstY;
          this.cacheShiftY -= 1;
          srcY = this.cacheOriginY;
        }
        if ((this.cacheShiftY <= -this.gridRows) || (this.cacheShiftY >= this.gridRows) || (this.cacheSpanY == 0))
        {
          this.cacheShiftY = 0;
          this.cacheSpanY = height;
          this.seamTop = this.cacheOriginY;
          this.seamBottom = (this.cacheOriginY + height);
        }
        renderRegion(this.seamLeft, srcY, this.cacheSpanX, 10, this.cacheGraphics, 0, dstY);

        if (this.cacheSpanX < width) {
          renderRegion(this.seamRight, srcY, width - this.cacheSpanX, 10, this.cacheGraphics, this.cacheSpanX, dstY);
        }

        stepsY--;
      }

      offY = this.scrollY - this.cacheOriginY;
      offX = this.scrollX - this.cacheOriginX;
    }
    // Image position of the view's top-left is shift*10 + off; drawing at its negative puts that
    // point at the view's edge. Example: shift 3 and off 4 give baseX -34. Up to four copies cover
    // the wrapped parts.
    int baseX = -this.cacheShiftX * 10 - offX;
    int baseY = -this.cacheShiftY * 10 - offY;

    int x = baseX + this.panelLeft;
    int y2;
    // With a negative shift the wrapped part lies above or left of the main copy, so the extra
    // copy goes before it.
    if (this.cacheShiftY >= 0)
    {
      y2 = baseY + height;
    }
    else
    {
      y2 = baseY - height;
    }

    g.drawImage(this.cacheImage, x, baseY, Graphics.TOP | Graphics.LEFT);
    if (y2 < this.viewHeight)
    {
      g.drawImage(this.cacheImage, x, y2, Graphics.TOP | Graphics.LEFT);
    }

    int x2;
    if (this.cacheShiftX >= 0) {
      x2 = x + width;
    } else {
      x2 = x - width;
    }
    if (x2 < this.viewWidth)
    {
      g.drawImage(this.cacheImage, x2, baseY, Graphics.TOP | Graphics.LEFT);
      if (y2 < this.viewHeight) {
        g.drawImage(this.cacheImage, x2, y2, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Redraws only the floor of a world rectangle into g at (destX, destY), clipped to that
   * rectangle; cells with a layer-0 wall are left as background. It consumes drawRowStart through
   * computeRowSpans.
   */
  private void renderRegion(int worldX, int worldY, int width, int height, Graphics g, int destX, int destY)
  {
    computeRowSpans(worldX, worldY, width, height);

    g.setClip(destX, destY, width, height);
    // Background under and between diamonds.
    g.setColor(-15198444);
    g.fillRect(destX, destY, width, height);

    // World-to-destination shift, applied to every cell position.
    int dx = worldX - destX;
    int dy = worldY - destY;

    int rowBase = this.drawRowStart * this.mapCols;

    // rowSpans holds two ints per row, so the row's pair starts at row * 2.
    int span = this.drawRowStart << 1;

    // advances drawRowStart itself while walking the rows
    while (this.drawRowStart <= this.drawRowEnd)
    {
      int first = this.rowSpans[(span++)];
      int x = isoX(first, this.drawRowStart) - dx;
      int y = isoY(first, this.drawRowStart) - dy;
      int idx = rowBase + first;
      int last = (this.rowSpans[(span++)] - first) + idx;

      for (; idx <= last; idx++)
      {
        int bits;
        // Floor sprites start at index 5, so tile t is sprite t + 5.
        if (((bits = this.cellBits[idx]) & 0x7) == 0)
        {
          g.drawImage(this.spriteImages[((bits >> 9 & 0x7F) + 5)], x, y, Graphics.TOP | Graphics.LEFT);
        }

        // One column to the right moves a cell 10 px right and 5 px down.
        x += 10;
        y += 5;
      }

      rowBase += this.mapCols;
      this.drawRowStart++;
    }
  }

  /**
   * Records in rowSpans the column range of each row whose diamond can overlap the rectangle by
   * walking its four edges in whole-cell steps: the top edge and left edge set first columns (side
   * 0), then the bottom and right edges set last columns (side 1). drawRowStart comes from the
   * top-right corner and drawRowEnd from the bottom-left, the smallest and largest rows the
   * rectangle reaches.
   */
  private void computeRowSpans(int left, int top, int width, int height)
  {
    int right = left + width - 1;
    int bottom = top + height - 1;

    // screenToCell adds 16384 to col and row before packing, so negative cells survive; the same
    // offset is subtracted here.
    int packed = screenToCell(right, top);
    int col = (packed >> 16) - 16384;
    this.drawRowStart = (packed & 0xFFFF) - 16384;
    int sx = isoX(col, this.drawRowStart);
    // Corner within 4 px of the diamond's top: the neighbour one column left (10 px left, 5 px up)
    // also reaches the edge, so it is recorded and the walk starts there.
    if (top - isoY(col, this.drawRowStart) < 4)
    {
      setRowEdge(col, this.drawRowStart, 0);
      col--;
      sx -= 10;
    }
    int row = this.drawRowStart;
    // Each step to col-1, row+1 moves 20 px left at the same height; cells start 20 px before they
    // end, so the walk stops only once a whole cell lies past the left edge.
    int limit = left - 20;
    while (sx > limit)
    {
      setRowEdge(col, row, 0);
      sx -= 20;
      col--;
      row++;
    }

    packed = screenToCell(left, top);
    col = (packed >> 16) - 16384;
    row = (packed & 0xFFFF) - 16384;
    int sy = isoY(col, row);
    // Near the diamond's left edge the cell one row below is the one on the rectangle's left edge,
    // 5 px lower.
    if (left - isoX(col, row) < 10)
    {
      setRowEdge(col, row, 0);
      sy += 5;
      row++;
    }
    while (sy <= bottom)
    {
      setRowEdge(col, row, 0);
      sy += 10;
      col++;
      row++;
    }

    // Bottom-left corner gives the last row; its column and the one left of it when within 10 px
    // are recorded before the right-going walk.
    packed = screenToCell(left, bottom);
    col = (packed >> 16) - 16384;
    this.drawRowEnd = (packed & 0xFFFF) - 16384;
    sx = isoX(col, this.drawRowEnd);
    setRowEdge(col, this.drawRowEnd, 0);
    if (left - sx < 10) {
      setRowEdge(col - 1, this.drawRowEnd, 0);
    }
    // Corner in the diamond's lower half: the cell one column right also reaches the bottom edge.
    if (bottom - isoY(col, this.drawRowEnd) > 4)
    {
      setRowEdge(col, this.drawRowEnd, 1);
      sx += 10;
      col++;
    }
    row = this.drawRowEnd;
    while (sx <= right)
    {
      setRowEdge(col, row, 1);
      sx += 20;
      col++;
      row--;
    }

    packed = screenToCell(right, bottom);
    col = (packed >> 16) - 16384;
    row = (packed & 0xFFFF) - 16384;
    sy = isoY(col, row);
    // Right edge walk goes up in col-1, row-1 steps of 10 px until a cell lies wholly above the
    // top; top -= 9 allows for the diamond's height.
    if (right - isoX(col, row) >= 10)
    {
      setRowEdge(col, row, 1);
      row--;
      sy -= 5;
    }
    top -= 9;
    while (sy > top)
    {
      setRowEdge(col, row, 1);
      sy -= 10;
      col--;
      row--;
    }

    // Edge walks can start off the map; rows are clamped here, columns inside setRowEdge.
    if (this.drawRowStart < 0) {
      this.drawRowStart = 0;
    }
    if (this.drawRowEnd >= this.mapRows) {
      this.drawRowEnd = (this.mapRows - 1);
    }
  }

  /**
   * Writes one end of a row's column span, skipping rows off the map and clamping first columns to
   * 0 and last columns to mapCols - 1.
   */
  private void setRowEdge(int col, int row, int side)
  {
    if ((row >= 0) && (row < this.mapRows))
    {
      if (side == 0)
      {
        if (col < 0)
          col = 0;
      }
      else if (col >= this.mapCols)
        col = this.mapCols - 1;
      int i = row << 1;
      this.rowSpans[(i | side)] = col;

      // Side 0 also resets the last column, so for each row side 0 calls must come before side 1
      // calls or the end is lost.
      if (side == 0)
        this.rowSpans[(i | 1)] = col;
    }
  }

  public final void releaseArrays()
  {
    this.cellBits = null;
    this.cellInfo = null;
    this.cellCost = null;
    this.eventList = null;
    this.regionTable = null;
    this.regionActive = null;
    this.rowSpans = null;
    this.markList = null;
    this.cellData = null;
    this.drawOrder = null;
    releaseCacheImage();
  }

  /**
   * Sets floor tile over a rectangle except where a layer-0 wall stands; bits 0-15 are replaced,
   * so side flags and the old tile go, while the blocked bit is kept. The rectangle is not clipped
   * and must lie within the map.
   */
  private void fillFloor(int x, int y, int width, int height, int tile)
  {
    int endY = y + height;
    requestFrame(0, tile);
    int bits = tile << 9;
    for (; y < endY; y++)
    {
      int idx = y * this.mapCols + x;
      for (int k = width; k > 0; k--)
      {
        if (!hasEdgeAt(idx, 0))
        {
          this.cellBits[idx] &= ~0xFFFF;
          this.cellBits[idx] |= bits;
        }
        idx++;
      }
    }
  }

  /**
   * Marks a sprite with request state 3 only when its low 4 bits are zero, so any other state
   * already there is kept.
   */
  private void requestSprite(int frame)
  {
    if ((this.spriteFlags[frame] & 0xF) == 0)
    {
      this.spriteFlags[frame] &= ~0xF;
      this.spriteFlags[frame] |= 3;
    }
  }

  /**
   * Writes region | flags into the upper byte (bits 8-15) and/or lower byte (bits 0-7) of cellInfo
   * over a rectangle. Mode 1 writes both; mode 2 writes into free bytes, with 4 limiting it to the
   * upper and 8 to the lower. Example: mode 2 on a cell with only the upper byte taken switches m
   * to 8 and writes just the lower byte.
   */
  private void stampRegion(int x, int y, int width, int height, int region, int flags, int mode)
  {
    int value = region | flags;

    // Only strips one cell thick are clipped to the map, as stampOverhang walks them up and left
    // past the edge; larger rectangles must already fit.
    if (height == 1) {
      if (y < 0) return;
      if (x < 0) {
        width += x;
        x = 0;
      }
      if (x + width > this.mapCols)
        width = this.mapCols - x;
    } else if (width == 1) {
      if (x < 0) return;
      if (y < 0) {
        height += y;
        y = 0;
      }
      if (y + height > this.mapRows)
        height = this.mapRows - y;
    }
    int rowIdx = y * this.mapCols + x;
    int end = rowIdx + height * this.mapCols;
    for (; rowIdx < end; rowIdx += this.mapCols)
    {
      int idx = rowIdx;
      for (int k = width; k > 0; k--)
      {
        int apply = 0;
        int highFree = 0;
        int lowFree = 0;
        int m = mode;
        if ((mode & 0x1) == 1)
        {
          apply = 1;
        } else if ((m & 0x2) == 2)
        {
          // A region byte is free when all of its 8 bits are zero.
          if ((this.cellInfo[idx] & 0xFF00) == 0) {
            highFree = 1;
          }
          if ((this.cellInfo[idx] & 0xFF) == 0) {
            lowFree = 1;
          }
          if ((m & 0x4) == 4) {
            if (highFree != 0)
              apply = 1;
          } else if ((m & 0x8) == 8) {
            if (lowFree != 0) {
              apply = 1;
            }
          } else if (highFree != 0)
          {
            apply = 1;
            if (lowFree == 0) {
              // Upper byte free but lower taken: only the upper byte is written.
              m = 4;
            }
          } else if (lowFree != 0)
          {
            apply = 1;
            m = 8;
          }
        }
        if (apply != 0)
        {
          // Upper byte written for m 1, 2 or with 4; lower byte for any m without 4.
          if (((m & 0x4) == 4) || ((m & 0x8) == 0))
          {
            this.cellInfo[idx] &= ~0xFF00;
            this.cellInfo[idx] |= value << 8;
          }
          if ((m & 0x4) == 0)
          {
            this.cellInfo[idx] &= ~0xFF;
            this.cellInfo[idx] |= value;
          }
        }

        idx++;
      }
    }
  }

  // merges overlapping regions into shared ids until nothing changes
  private void mergeRegions()
  {
    // Row offsets run from 16 (row 1) up to regionTop * 16.
    int end = this.regionTop << 4;
    int stable;
    do
    {
      stable = 1;
      this.regionCount = 0;
      for (int k = 16; k < end; k += 16)
      {
        int id = this.regionTable[k];
        int x = this.regionTable[(k + 1)] & 0xFFFF;
        int y = this.regionTable[(k + 2)] & 0xFFFF;
        int w = this.regionTable[(k + 3)] & 0xFFFF;
        int h = this.regionTable[(k + 4)] & 0xFFFF;
        for (int o = 16; o < end; o += 16)
        {
          int otherId = this.regionTable[o];
          if (id != otherId)
          {
            int ox = this.regionTable[(o + 1)] & 0xFFFF;
            int ow = this.regionTable[(o + 3)] & 0xFFFF;
            // Edges count as touching: x 2 width 4 and ox 6 gives 2 + 4 >= 6, so buildings side by
            // side share one id.
            if ((x + w >= ox) && (x <= ox + ow))
            {
              int oy = this.regionTable[(o + 2)] & 0xFFFF;
              int oh = this.regionTable[(o + 4)] & 0xFFFF;
              if ((y + h >= oy) && (y <= oy + oh))
              {
                // The larger id takes the smaller, so after enough passes every connected group
                // carries its lowest row number.
                if (id < otherId)
                {
                  this.regionTable[o] = id;
                } else {
                  this.regionTable[k] = otherId;
                  id = otherId;
                }
                stable = 0;
              }
            }
          }
        }
        // regionCount tracks the highest id seen in the last, unchanged pass.
        if (id > this.regionCount) {
          this.regionCount = id;
        }
      }
    }
    while (stable == 0);
    // One past the highest id, so regionActive can be indexed by any merged id.
    this.regionCount += 1;
    this.regionActive = new int[this.regionCount];
  }

  /**
   * Returns the regionTable offset (row number times 16) of the first row whose rectangle holds
   * the given strip, or 0 if none. The strip's right and bottom ends must lie strictly inside the
   * row's width and height.
   */
  private int findRegionAt(int x, int y, int width, int height)
  {
    int end = this.regionTop << 4;

    int right = x + width;
    int bottom = y + height;
    for (int l = 16; l < end; l += 16)
    {
      int rx = this.regionTable[(l | 0x1)] & 0xFFFF;
      if (x >= rx)
      {
        int ry = this.regionTable[(l | 0x2)] & 0xFFFF;
        if ((y >= ry) && (right < rx + (this.regionTable[(l | 0x3)] & 0xFFFF)) && (bottom < ry + (this.regionTable[(l | 0x4)] & 0xFFFF))) {
          return l;
        }
      }
    }

    return 0;
  }

  private void stampOverhang(int x, int y, int width, int height, int level, int region)
  {
    // A wall layer is 19 px high and one diagonal step up-left is 10 px, so 19 * level / 10 steps
    // are covered: 5 for level 3, 3 for level 2, 1 for level 1.
    for (int i = 19 * level / 10; i > 0; i--)
    {
      // Top row of this shifted outline, then its right corner (upper byte only), left column,
      // bottom-left corner (lower byte only) and top-left cell, all with flag 128.
      stampRegion(x, y - 1, width - 1, 1, region, 128, 2);

      stampRegion(x + width - 1, y - 1, 1, 1, region, 128, 6);

      stampRegion(x - 1, y, 1, height - 1, region, 128, 2);

      stampRegion(x - 1, y + height - 1, 1, 1, region, 128, 10);

      stampRegion(x, y, 1, 1, region, 128, 2);

      x--;
      y--;
    }
    stampRegion(x, y, 1, 1, region, 128, 2);
  }

  /**
   * Clears flag 64 and sets flag 128 in both region bytes over the rectangle and over a copy
   * shifted one cell up-left, keeping the region row numbers; drawCellDecor then draws these
   * cells' walls even inside an active region. Example: a 1x1 at (5,5) marks (5,5) and (4,4).
   */
  private void markBorderCells(int x, int y, int width, int height)
  {
    for (int pass = 2; pass > 0; pass--)
    {
      int rowIdx = y * this.mapCols + x;
      int right = x + width;
      for (int row = y; row < y + height; row++)
      {
        int idx = rowIdx;
        for (int col = x; col < right; col++)
        {
          if (inBounds(col, row))
          {
            this.cellInfo[idx] &= ~0xC0C0;
            this.cellInfo[idx] |= 0x8080;
          }
          idx++;
        }
        rowIdx += this.mapCols;
      }
      // Second pass covers the cells whose walls stand in front of the first rectangle's tiles.
      y--;
      x--;
    }
  }

  /**
   * Builds one wall strip or building. Openings: run is length<<8 | offset on sides 1 (top), 2
   * (right), 4 (bottom) and 8 (left); pattern bits 0-3 mark sides whose one-cell opening is a
   * door, bits 4-6 pick a layer's second alternate frame, and from bit 7 two 3-bit run fields per
   * layer drive alternation.
   */
  private void buildPiece(int x, int y, int width, int height, int level, int spec, int runTop, int runRight, int runBottom, int runLeft, int pattern)
  {
    byte tile = floorTiles[(spec & 0xF)];
    boolean shaded = true;

    // A strip inside an existing building joins it without shading; a free strip gets flag 128
    // with no region and shaded walls.
    if ((width == 1) || (height == 1))
    {
      int region;
      if ((region = findRegionAt(x, y, width, height)) != 0)
      {
        shaded = false;
        stampRegion(x, y, width, height, region, 64, 2);
      } else {
        stampRegion(x, y, width, height, 0, 128, 1);
      }

      stampEdgeRun(x, y, width, height, level, spec, shaded, pattern);
    }
    else {
      // A building of width and height at least 2: interior floor, a new region row, flag 64 over
      // everything but the front row and column, which get 128, then the overhang and the four
      // edges.
      fillFloor(x + 1, y + 1, width - 2, height - 2, tile);

      int region = allocRegion(x, y, width, height, level);

      stampRegion(x, y, width - 1, height - 1, region, 64, 1);

      stampRegion(x, y + height - 1, width, 1, region, 128, 1);

      stampRegion(x + width - 1, y, 1, height - 1, region, 128, 1);

      stampOverhang(x, y, width, height, level, region);

      // Back edges (top row, left column) use unshaded frames and front edges (bottom row, right
      // column) shaded ones; the left column starts one row down and the top row stops one short
      // of the right corner, so no corner is stamped twice by the back edges.
      stampEdgeRun(x, y, width - 1, 1, level, spec, false, pattern);

      stampEdgeRun(x, y + 1, 1, height - 2, level, spec, false, pattern);

      stampEdgeRun(x, y + height - 1, width, 1, level, spec, true, pattern);

      stampEdgeRun(x + width - 1, y, 1, height, level, spec, true, pattern);
    }

    // Openings are cut after all walls exist, so clearCellWalls can refresh the neighbours' sides.
    cutOpening(runTop, pattern, 1, tile, 1, spec, x, y);

    cutOpening(runRight, pattern, 2, tile, 1, spec, x + width - 1, y);

    cutOpening(runBottom, pattern, 4, tile, 1, spec, x, y + height - 1);

    cutOpening(runLeft, pattern, 8, tile, 1, spec, x, y);
  }

  /**
   * Re-stamps existing layer-0 walls with tile 4 along a horizontal or vertical line, plus one
   * cell past its end, then sets tile 0 at gap cells from the start. The longer of width and
   * height decides the direction; a tie goes horizontal.
   */
  private void traceLine(int x, int y, int width, int height, int gap)
  {
    int startX = x;
    int startY = y;
    int stepX = 1;
    int stepY = 0;
    int length = width;
    if (height > width) {
      stepY = 1;
      stepX = 0;
      length = height;
    }
    refreshWall(x, y, 0, 4);
    for (; length > 1; length--) {
      x += stepX;
      y += stepY;
      refreshWall(x, y, 0, 4);
    }

    refreshWall(x + stepX, y + stepY, 0, 4);

    refreshWall(startX + gap * stepX, startY + gap * stepY, 0, 0);
  }

  /**
   * Opens run>>8 cells of one side, starting run & 0xFF cells in: sides 1 and 4 walk in x, 2 and 8
   * in y. Example: run 0x0302 on the bottom of a building at x 10 clears cells 12, 13 and 14 and
   * lays the floor tile there.
   */
  private void cutOpening(int run, int doorMask, int side, int tile, int layers, int spec, int x, int y)
  {
    int length;
    if ((length = run >> 8) > 0)
    {
      int offset = run & 0xFF;
      boolean shaded = (side == 2) || (side == 4);
      int stepX = 0;
      int stepY = 0;
      if ((side != 1) && (side != 4)) {
        if ((side == 2) || (side == 8)) {
          stepY = 1;
          y += offset;
        }
      } else {
        stepX = 1;
        x += offset;
      }
      // Shaded frame for right and bottom sides, the default frame for top and left.
      int frame = selectFrameIndex(spec, shaded, 0);

      if (shaded) {
        int w = 1;
        int h = 1;

        // The wall cell just before a right or bottom opening is re-stamped, then the opening and
        // its up-left copy are marked to show walls inside the region.
        if (side == 2) {
          if (offset > 0) {
            refreshWall(x, y - 1, 0, frame);
          }

          h = length;
        } else {
          if (offset > 0) {
            refreshWall(x - 1, y, 0, frame);
          }

          w = length;
        }

        markBorderCells(x, y, w, h);
      }
      else if ((x > 0) && (y > 0))
      {
        // For back sides the diagonal cell up-left of the opening is re-stamped instead, when it
        // is on the map.
        refreshWall(x - 1, y - 1, 0, frame);
      }

      // A one-cell opening on a door side keeps a wall with tile 0, sets cellInfo bit 18, and
      // records the floor tile for openDoor instead of clearing.
      if ((length == 1) && ((doorMask & side) == side))
      {
        setWall(x, y, 0, 0);

        int idx = y * this.mapCols + x;
        this.cellInfo[idx] |= 0x40000;

        this.eventList[(this.eventCount++)] = (tile << 16 | idx);
        return;
      }
      // Only layer 0 is cleared here, since cutOpening is called with layers 1.
      for (; length > 0; length--) {
        clearCellWalls(x, y, layers);

        setFloorTile(y * this.mapCols + x, tile);

        x += stepX;
        y += stepY;
      }
    }
  }

  /**
   * Draws a filled arrow of length rows, starting 1 px wide at its tip and growing by 2 px per
   * row. Direction 0 points up, 1 down, 2 left and 3 right; dx or dy of -1 keeps each row centred
   * on the tip.
   */
  private void drawTriangle(int x, int y, int length, int direction, Graphics g)
  {
    int dx = -1;
    int dy = -1;
    int w = 1;
    int h = 1;
    int dw = 2;
    int dh = 0;
    int color;
    // Colour alternates every 1024 ticks.
    if ((this.tick >> 10 & 0x1) == 0) {
      color = -5632;
    } else {
      color = -258035;
    }
    if (direction == 0) {
      dy = 1;
    } else if (direction != 1) {
      dh = 2;
      dw = 0;
      if (direction == 2) {
        dx = 1;
      }
    }
    g.setColor(color);

    for (; length > 0; length--) {
      g.fillRect(x, y, w, h);

      x += dx;
      y += dy;

      w += dw;
      h += dh;
    }
  }

  /**
   * Opens the recorded door at (col, row): clears its layer-0 wall, marks the border cells,
   * restores the saved floor tile and marks the cache dirty. Only the first matching record is
   * used and it stays in eventList.
   */
  public final void openDoor(int col, int row)
  {
    int idx = row * this.mapCols + col;
    for (int k = 0; k < this.eventCount; k++)
      if (idx == (this.eventList[k] & 0xFFFF))
      {
        clearCellWalls(col, row, 1);

        markBorderCells(col, row, 1, 1);

        this.dirty = true;
        setTileBits(this.eventList[k] >> 16, idx, 9);

        return;
      }
  }

  /**
   * Adds a region row for a building of width x height cells at (x, y) and returns its id. The
   * corners are the roof outline's screen points, raised by the wall height. level must be 1 to 3,
   * as it indexes roofColors after the decrement.
   */
  private int allocRegion(int x, int y, int width, int height, int level)
  {
    int[] xs = new int[4];

    int[] ys = new int[4];

    // id is the row number; mergeRegions later writes merged ids into [0].
    int id = this.regionTop;
    int w = width;
    int h = height;
    // width and height become offsets to the far column and row; w and h keep the full size for
    // the table.
    width--;
    height--;
    int right = x + width;
    int bottom = y + height;
    level--;

    // Corners are the raised roof outline: 0 top (back), 1 at (x, bottom), 2 at (right, y), 3
    // bottom (front). Example: (4,2) at level 3 gives ys[0] = 5*6 - 14 - 38 - 5 = -27.
    xs[0] = isoCornerX(x, y, 0);
    ys[0] = (isoSpanY(x, y, level) - 5);
    xs[0] += 8;

    xs[1] = isoCornerX(x, bottom, 0);
    ys[1] = (isoSpanY(x, bottom, level) - 1);

    xs[3] = isoCornerX(right, bottom, 10);
    ys[3] = (isoSpanY(right, bottom, level) + 5);

    xs[2] = (isoCornerX(right, y, 10) + 10);
    ys[2] = (isoSpanY(right, y, level) - 1);

    // fillRoof walks corners 0 to 3 expecting y never to go back up, so corner 1 is kept at or
    // above corner 2.
    if (ys[1] > ys[2]) {
      ys[1] ^= ys[2];
      ys[2] ^= ys[1];
      ys[1] ^= ys[2];

      xs[1] ^= xs[2];
      xs[2] ^= xs[1];
      xs[1] ^= xs[2];
    }

    // Screen coordinates move to the high 16 bits, read back with a sign-keeping >>16 in
    // drawRegions.
    for (int k = 0; k < 4; k++) {
      xs[k] <<= 16;
      ys[k] <<= 16;
    }

    // The low halves of corners 0 and 1 carry x, y, w, h for mergeRegions and findRegionAt;
    // corners 2 and 3 keep zero there.
    xs[0] |= x;
    ys[0] |= y;

    xs[1] |= w;
    ys[1] |= h;

    int pos = id << 4;
    this.regionTable[(pos++)] = this.regionTop;
    for (int k = 0; k < 4; k++) {
      this.regionTable[(pos++)] = xs[k];
      this.regionTable[(pos++)] = ys[k];
    }

    // level is 0-2 here after the decrement.
    this.regionTable[pos] = this.roofColors[level];

    this.regionTop += 1;
    return id;
  }

  /**
   * Fills the roof of every region row whose merged id is active; it runs after paint subtracted
   * panelLeft from scrollX, so corners land in screen pixels.
   */
  private void drawRegions(Graphics g)
  {
    int end = this.regionTop << 4;
    for (int j = 16; j < end; j += 16) {
      if (this.regionActive[this.regionTable[j]] != 0) {
        int color = this.regionTable[(j | 0x9)];
        int pos = j | 0x1;
        for (int k = 0; k < 4; k++) {
          cornerX[k] = ((this.regionTable[(pos++)] >> 16) - this.scrollX);

          cornerY[k] = ((this.regionTable[(pos++)] >> 16) - this.scrollY);
        }
        fillRoof(color, g);
      }
    }
  }

  /**
   * Lays tile 4 over the rectangle, then tile 7 along the sides set in sides (1 top, 2 right, 4
   * bottom, 8 left).
   */
  private void layFloorWithSides(int x, int y, int width, int height, int sides)
  {
    fillFloor(x, y, width, height, 4);

    if ((sides & 0x1) == 1)
      fillFloor(x, y, width, 1, 7);
    if ((sides & 0x2) == 2)
      fillFloor(x + width - 1, y, 1, height, 7);
    if ((sides & 0x4) == 4)
      fillFloor(x, y + height - 1, width, 1, 7);
    if ((sides & 0x8) == 8)
      fillFloor(x, y, 1, height, 7);
  }

  public final boolean inBounds(int col, int row)
  {
    return (col >= 0) && (row >= 0) && (col < this.mapCols) && (row < this.mapRows);
  }

  /**
   * Steps a line from (fromX, fromY) toward (toX, toY) one cell at a time in 16.16 fixed point
   * along the longer axis, stopping at the first layer-0 wall; the end cell is checked afterwards,
   * so type 41 is spawned only when no wall was met. Example: (2,3) to (7,5) has slope 0.4 and
   * visits rows 3, 3, 3, 4, 4 for x 2-6.
   */
  public final void traceMovePath(int toX, int toY, int fromX, int fromY)
  {
    int x = fromX;
    int y = fromY;
    int dx = toX - x;
    int dy = toY - y;
    if ((dx != 0) || (dy != 0)) {
      if (Math.abs(dx) > Math.abs(dy))
      {
        // Rows advance by dy/|dx| per column in 16.16 fixed point; >>16 takes the cell.
        int slope = (dy << 16) / Math.abs(dx);
        int step = 1;
        if (toX < x)
          step = -1;
        int fy = y << 16;
        while (x != toX) {
          if ((inBounds(x, fy >> 16)) && (hasEdgeAt((fy >> 16) * this.mapCols + x, 0)))
          {
            toX = x;
            toY = fy >> 16;
            break;
          }
          fy += slope;
          x += step;
        }
      } else {
        int slope = (dx << 16) / Math.abs(dy);
        int step = 1;
        if (toY < y)
          step = -1;
        int fx = x << 16;
        for (; y != toY; y += step) {
          if ((inBounds(fx >> 16, y)) && (hasEdgeAt(y * this.mapCols + (fx >> 16), 0)))
          {
            toX = fx >> 16;
            toY = y;
            break;
          }
          fx += slope;
        }
      }
    }

    // A blocked walk moved the target onto the wall cell, so this check then returns without
    // spawning.
    if (inBounds(toX, toY))
    {
      if (hasEdgeAt(toY * this.mapCols + toX, 0))
        return;
      this.world.spawnEntity(41, 0, toX, toY);
    }
  }

  /**
   * Stores type plus length - 1 further bytes from the stream, so length counts the type byte.
   */
  private void storeCommand(int type, int length, DataInputStream in)
    throws IOException
  {
    this.commandBuffer[this.commandCount] = new byte[length];

    this.commandBuffer[this.commandCount][0] = ((byte)type);

    in.read(this.commandBuffer[this.commandCount], 1, length - 1);

    this.commandCount += 1;
  }

  /**
   * Runs stored commands last to first: 14 and 33 trace wall lines, 35 paints floor, and the rest
   * (9, 15, 16, 17, 18, 26) write the chain head of a cell into world.costTable[slot]. load calls
   * it after all entities and buildings exist, and the buffer is dropped afterwards.
   */
  private void executeCommands()
  {
    // Starts from the last stored index.
    this.commandCount -= 1;
    while (this.commandCount >= 0) {
      byte[] command = this.commandBuffer[this.commandCount];
      switch (command[0]) {
      case 14:
      case 33:
        traceLine(command[1] & 0xFF, command[2] & 0xFF, command[3] & 0xFF, command[4] & 0xFF, command[5] & 0xFF);

        break;
      case 35:
        applyPaintMode(command[1] & 0xFF, command[2] & 0xFF, command[3] & 0xFF, command[4] & 0xFF, command[5]);

        break;
      default:
      {
        int col = command[1] & 0xFF;
        int row = command[2] & 0xFF;
        int slot = command[3] & 0xFF;
        int owner = cellOwner(row * this.mapCols + col);
        this.world.costTable[slot] = owner;
        break;
      }
      }

      this.commandCount -= 1;
    }

    this.commandBuffer = null;
  }

  private void orCellCost(int x, int y, int width, int height, int value)
  {
    int endY = y + height;
    for (; y < endY; y++) {
      int idx = y * this.mapCols + x;
      for (int k = 0; k < width; k++) {
        this.cellCost[(idx++)] |= value;
      }
    }
  }

  /**
   * Finds how far the cell's kind extends along its row and its column, then clears the kind bits
   * in the rectangle those extents span; cells inside that differ in kind are cleared too.
   * Example: a run over columns 3-7 and rows 2-4 clears those 15 cells.
   */
  public final void clearKindAt(int index)
  {
    int kind = cellKind(index);

    int row = index / this.mapCols;
    int col = index % this.mapCols;
    int left = col;
    int right = col;
    int top = row;
    int bottom = row;
    int k;
    // left and top stop on the first cell that differs and are stepped back; right and bottom stay
    // exclusive.
    for (k = index; (left >= 0) && (cellKind(k) == kind); k--, left--) {}
    left++;
    for (k = index; (right < this.mapCols) && (cellKind(k) == kind); k++, right++) {}
    for (k = index; (top >= 0) && (cellKind(k) == kind); k -= this.mapCols, top--) {}
    top++;
    for (k = index; (bottom < this.mapRows) && (cellKind(k) == kind); k += this.mapCols, bottom++) {}
    int rowIdx = top * this.mapCols + left;

    for (int y = top; y < bottom; y++) {
      int idx = rowIdx;
      for (int x = left; x < right; x++) {
        this.cellCost[(idx++)] &= ~0x7F;
      }
      rowIdx += this.mapCols;
    }
  }

  /**
   * Head of the cell's entity chain, 0 when empty.
   */
  public final int cellOwner(int index)
  {
    return this.cellInfo[index] >> 20;
  }

  /**
   * Next entity in the chain, 0 at the tail.
   */
  public final int nextInChain(int entity)
  {
    return (this.cellData[entity][3] & 0xFFF0) >> 4;
  }

  /**
   * Low 7 bits of cellCost.
   */
  public final int cellKind(int index)
  {
    return this.cellCost[index] & 0x7F;
  }

  private void requestDefaultSprites()
  {
    requestFrame(0, 1);
    requestFrame(0, 0);
    requestGroup(17);
    requestGroup(24);
    requestGroup(3);
    requestGroup(5);
    requestGroup(7);
    requestGroup(12);
    requestGroup(23);
    requestGroup(9);
    requestGroup(13);
    requestFrame(0, 9);
  }

  /**
   * ORs group and frame into [3], so the fields must be zero beforehand; bit 30 of frame is moved
   * into [3]'s flip bit rather than shifted with the frame. When mark is true the frame is also
   * requested.
   */
  public final void setCellData(int entity, int group, int frame, boolean mark)
  {
    if (mark) {
      requestFrame(group, frame);
    }

    if ((frame & 0x40000000) != 0) {
      this.cellData[entity][3] |= 0x40000000;
      frame &= 0xBFFFFFFF;
    }

    this.cellData[entity][3] |= group << 23 | frame << 16;
  }

  /**
   * Stores footprint size minus one in [0] bits 24-31 and blocks it. A rotated footprint swaps
   * width and depth; if it is deeper than wide, the blocking waits for flushDeferred, which first
   * moves the entity right by the difference. Example: 1 x 3 rotated records 2<<16 | entity and
   * stores sizes 2 and 0.
   */
  private void setFootprint(int entity, int sizeX, int sizeY, boolean rotated)
  {
    boolean blockNow = true;

    if (rotated) {
      if (sizeY > sizeX) {
        this.deferredList[this.deferredCount] = (sizeY - sizeX << 16 | entity);

        blockNow = false;

        this.deferredCount += 1;
      }

      // XOR swap of sizeX and sizeY.
      int t = sizeX ^ sizeY;
      sizeY ^= t;
      sizeX = t ^ sizeY;
    }

    sizeX--;
    sizeY--;

    this.cellData[entity][0] |= (sizeX << 24 | sizeY << 28);

    if (blockNow)
      blockFootprint(entity);
  }

  /**
   * Marks the footprint rectangle up-left of the entity's cell as blocked. Only bits 2 and 8 of
   * mode are read, so a unitStats[type][4] of 2 or 3 makes cells with a layer-0 wall keep their
   * bits.
   */
  private void blockFootprint(int entity)
  {
    int[] data = cellData[entity];
    int col = data[1] >> 13;
    int row = data[2] >> 13;
    int sizeX = (data[0] & 0xF000000) >> 24;
    int sizeY = (data[0] & 0xF0000000) >> 28;
    int type = data[0] & 0xFF;
    setBlocked(col - sizeX, row - sizeY, sizeX + 1, sizeY + 1, 1 | 4 * this.world.unitStats[type][4]);
  }

  /**
   * Moves each deferred entity right by its stored cell count (<<13 for fixed point), relinking it
   * into its new cell, then blocks its footprint; the list is dropped afterwards, so this runs
   * once per load.
   */
  private void flushDeferred() {
    for (int i = 0; i < this.deferredCount; i++) {
      int entity = this.deferredList[i] & 0xFFFF;
      unlinkCell(entity);
      this.cellData[entity][1] += (this.deferredList[i] >> 16 << 13);

      linkCell(entity);
      blockFootprint(entity);
    }
    this.deferredList = null;
  }

  /**
   * Reads map mapIndex: header sizes, then n typed records that build floors, buildings, scripts,
   * spawn points and entities, then merges regions, runs stored commands, places deferred
   * footprints and resets view state. world.allocateArrays must provide entities, spawnPoints,
   * scripts and sprites before use.
   */
  public final void load(DataInputStream in, int mapIndex)
    throws IOException
  {
    // One leading byte and 4-byte offsets per map: skipping to this map's entry and then its value
    // makes each offset count from the end of its own entry.
    in.skip((mapIndex << 2) + 1);
    in.skip(in.readInt());
    this.mapCols = in.readShort();
    this.mapRows = in.readShort();

    // The diamond is (rows + cols) * 5 px tall; with 20 columns and 30 rows this gives 249.
    this.maxScrollY = (-1 + (this.mapRows + this.mapCols) * 5);

    // Same example: 500 px wide.
    this.worldWidth = ((this.mapRows + this.mapCols) * 10);

    // This and the next line sum to 10 * (mapRows - 1), so cell (0, mapRows-1) starts at x 0 and
    // cell (mapCols-1, 0) ends at worldWidth: 240 + 50 = 290 in the example.
    this.isoOriginX = ((this.worldWidth >> 1) - 10);

    this.isoOriginX += ((this.mapRows - this.mapCols) * 20 >> 2);

    this.minScrollY = 0;
    this.panelTop = 0;
    this.panelLeft = 30;

    this.world.allocateArrays();

    this.cellData = this.world.entities;
    int[][] spawnPoints = this.world.spawnPoints;
    int[][] scripts = this.world.scripts;
    this.spriteImages = this.world.spriteImages;

    int cells = this.mapCols * this.mapRows;

    this.cellBits = new int[cells];

    this.cellInfo = new int[cells];

    this.cellCost = new int[cells];

    // Tile 1 everywhere before any record paints over it.
    fillFloor(0, 0, this.mapCols, this.mapRows, 1);

    // Header: one skipped byte, the marker capacity, another skipped byte, then the region count,
    // which sizes four door slots per region and one regionTable row per region plus the unused
    // row 0.
    in.read();
    this.markList = new int[in.read() + 1];
    in.read();
    int regions = in.read();
    this.eventList = new int[regions << 2];
    this.eventCount = 0;
    this.roofColors[0] = -13417387;
    this.roofColors[1] = -12496803;
    this.roofColors[2] = -11378067;
    this.regionTable = new int[regions + 1 << 4];
    this.regionTop = 1;

    in.read();
    // Record count; each record could be a stored command, so the buffer is sized for all of them.
    int n = in.readShort();
    this.commandCount = 0;
    this.commandBuffer = new byte[n][];
    this.deferredCount = 0;
    // At most one deferred entry per entity.
    this.deferredList = new int[this.cellData.length];

    while (n > 0)
    {
      n--;
      int type;
      switch (type = in.read())
      {
      // Player record: the following lines write entity 1, the slot advanceTime, drawSelectionRing
      // and paintMiniMap read as the player, rather than the value spawnEntity returns.
      case 0:
      {
        in.read();
        this.world.playerSetup[0] = in.read();
        this.world.playerSetup[1] = in.read();
        this.world.playerSetup[2] = in.read();
        this.world.playerSetup[3] = in.read();
        this.world.playerSetup[4] = in.read();
        this.world.spawnEntity(0, 1, in.read(), in.read());
        setCellData(1, 3, 0, true);
        int flags = in.read();
        this.cellData[1][3] |= flags;
        int value = in.read() << 16;
        this.cellData[1][4] |= value;
        in.read();
        this.world.playerSetup[8] = in.read();
        this.world.playerSetup[9] = in.read();
        requestDefaultSprites();
        break;
      }
      // Cases 1-8 build script arrays in scripts[slot], whose element 0 is a script kind code that
      // differs from the record type; case 6 reads its two arguments before the slot, and case 7
      // reads count pairs.
      case 1:
      {
        int slot = in.read();
        int arg = in.read();
        scripts[slot] = new int[2];
        scripts[slot][0] = 6;
        scripts[slot][1] = arg;
        break;
      }
      case 2:
      {
        int slot = in.read();
        int count = in.read();
        scripts[slot] = new int[1 + count];
        scripts[slot][0] = 2;
        int pos = 1;
        for (; count > 0; count--)
          scripts[slot][(pos++)] = in.read();
        break;
      }
      case 3:
      {
        int slot = in.read();
        int arg = in.read();
        scripts[slot] = new int[2];
        scripts[slot][0] = 3;
        scripts[slot][1] = arg;
        break;
      }
      case 4:
      {
        int slot = in.read();
        scripts[slot] = new int[3];
        scripts[slot][0] = 4;
        scripts[slot][1] = in.read();
        scripts[slot][2] = in.read();
        break;
      }
      case 5:
      {
        int slot = in.read();
        int arg = in.read();
        int count = in.read();
        scripts[slot] = new int[2 + count];
        scripts[slot][0] = 1;
        scripts[slot][1] = arg;
        int pos = 2;
        for (; count > 0; count--) {
          scripts[slot][(pos++)] = in.read();
        }
        break;
      }
      case 6:
      {
        int arg1 = in.read();
        int arg2 = in.read();
        int slot = in.read();
        scripts[slot] = new int[3];
        scripts[slot][0] = 5;
        scripts[slot][1] = arg1;
        scripts[slot][2] = arg2;
        break;
      }
      case 7:
      {
        int slot = in.read();
        int count = in.read() << 1;
        scripts[slot] = new int[1 + count];
        scripts[slot][0] = 0;
        int pos = 1;
        for (int k = 0; k < count; k++) {
          scripts[slot][(pos++)] = in.read();
        }
        break;
      }
      case 8:
      {
        int slot = in.read();
        int arg = in.read();
        scripts[slot] = new int[2];
        scripts[slot][0] = 7;
        scripts[slot][1] = arg;
        break;
      }
      // Floor tile 3 over a rectangle.
      case 21:
      case 34:
        fillFloor(in.read(), in.read(), in.read(), in.read(), 3);
        break;
      case 23:
      {
        int x = in.read();
        int y = in.read();
        int kind = in.read();
        int extra = in.read();
        // kind is one more than stored; each kind picks its sprite group, 3 when unlisted, and
        // kind 2 also requests group 15.
        kind++;
        int group = 3;
        if (kind == 1) {
          group = 4;
        } else if (kind == 2)
        {
          group = 8;
          requestGroup(15);
        } else if (kind == 3) {
          group = 16;
        } else if (kind == 4) {
          group = 6;
        } else if (kind == 6) {
          group = 4;
        } else if ((kind == 7) || (kind == 8))
        {
          group = 5;
        }
        int entity = this.world.spawnEntity(kind, extra, x, y);
        requestGroup(group);
        setCellData(entity, group, 0, true);
        // Three bytes fill [5] bits 16-23 and both halves of [4], then a flags byte is ORed into
        // [3].
        this.cellData[entity][5] |= in.read() << 16;
        this.cellData[entity][4] |= in.read();
        this.cellData[entity][4] |= in.read() << 16;
        int flags = in.read();
        this.cellData[entity][3] |= flags;
        break;
      }
      case 24:
      {
        int x = in.read();
        int y = in.read();
        int kind = in.read();
        int extra = in.read();
        // Stored values map to kinds from 13; kinds 13 and 14 get group 18.
        kind += 13;
        int entity = this.world.spawnEntity(kind, extra, x, y);
        int flags = in.read();
        if ((kind == 13) || (kind == 14))
        {
          requestGroup(18);
          setCellData(entity, 18, 0, true);
        }
        this.cellData[entity][3] |= flags;
        break;
      }
      case 25:
      case 37:
      {
        int x = in.read();
        int y = in.read();
        int frame = in.read();
        int value = in.read();
        int rotated = in.read();
        int entity = this.world.spawnEntity(12, 0, x, y);
        // Frame 5 is stored as frame 0 and lowers world.flyerCount.
        if (frame == 5) {
          frame = 0;
          this.world.flyerCount -= 1;
        }
        // The footprint is 2 x 2, so the depth-over-width deferral in setFootprint never applies
        // here.
        setFootprint(entity, 2, 2, rotated == 1);
        if (rotated == 1) {
          frame |= 0x40000000;
        }
        setCellData(entity, 14, frame, true);
        this.cellData[entity][4] |= value;
        break;
      }
      // Four coordinates converted to fixed point (<<13) and a plain fifth value.
      case 27:
      {
        int slot = in.read();
        spawnPoints[slot] = new int[5];
        spawnPoints[slot][0] = (in.read() << 13);
        spawnPoints[slot][1] = (in.read() << 13);
        spawnPoints[slot][2] = (in.read() << 13);
        spawnPoints[slot][3] = (in.read() << 13);
        spawnPoints[slot][4] = in.read();
        break;
      }
      case 30:
        this.world.spawnEntity(28, 0, in.read(), in.read());
        break;
      case 31:
        this.world.spawnEntity(37, 0, in.read(), in.read());
        break;
      case 36:
        layFloorWithSides(in.read(), in.read(), in.read(), in.read(), in.read());
        break;
      case 38:
        setCellData(this.world.spawnEntity(9, 0, in.read(), in.read()), 19, in.read(), true);
        break;
      case 39:
        setCellData(this.world.spawnEntity(10, 0, in.read(), in.read()), 11, in.read(), true);
        break;
      case 40:
        setCellData(this.world.spawnEntity(23, 0, in.read(), in.read()), 10, 2, true);
        break;
      case 44:
      {
        int level = 3;
        int x = in.read();
        int y = in.read();
        int w = in.read();
        int h = in.read();
        // spec holds the defaultFrames index in bits 16-19, the parts for layers 0, 1 and 2 in bits
        // 12-15, 8-11 and 4-7, and the floorTiles index in bits 0-3. Part 13 on layer 1 limits the
        // wall to one layer; part 13 on layer 2 limits it to two.
        int spec = in.read() << 16;
        spec |= in.read() << 12;
        int part = in.read();
        spec |= part << 8;
        if (part == 13) {
          level = 1;
        }
        part = in.read();
        spec |= part << 4;
        if ((level == 3) && (part == 13)) {
          level = 2;
        }
        spec |= in.read();
        // Each run is a length byte then an offset byte, packed as length<<8 | offset for
        // cutOpening.
        int runTop = in.read() << 8;
        runTop |= in.read();
        int runRight = in.read() << 8;
        runRight |= in.read();
        int runBottom = in.read() << 8;
        runBottom |= in.read();
        int runLeft = in.read() << 8;
        runLeft |= in.read();
        // First byte fills bits 0-6; each later byte fills a 3-bit field only if it is below 8.
        int pattern = in.read();
        pattern |= in.read() << 7;
        pattern |= in.read() << 10;
        pattern |= in.read() << 13;
        pattern |= in.read() << 16;
        pattern |= in.read() << 19;
        pattern |= in.read() << 22;
        buildPiece(x, y, w, h, level, spec, runTop, runRight, runBottom, runLeft, pattern);
        break;
      }
      case 48:
      {
        int x = in.read();
        int y = in.read();
        int mode = in.read();
        in.read();
        int entity = this.world.spawnEntity(25, 0, x, y);
        int frame = 0;
        // Modes 2 and up draw the entity flipped.
        if (mode >= 2) {
          frame = 0x40000000;
        }
        setCellData(entity, 21, frame, true);
        break;
      }
      default:
        loadCommand(type, in);
        break;
      }
    }

    // Regions merge once all buildings are in; advanceTime below indexes the regionActive array
    // allocated here.
    mergeRegions();
    // Commands run after all records, so cellOwner sees every entity spawned during load.
    executeCommands();
    flushDeferred();
    // Two ints per row for computeRowSpans.
    this.rowSpans = new int[this.mapRows << 1];
    this.tick = 128;
    this.clearPending = false;
    // Equal to tick, so no shake at start.
    this.shakeUntil = this.tick;
    this.selectedIndex = 0;
    // The view follows entity 1.
    this.focusIndex = 1;
    // One slot per entity; drawCellUnits also writes a -1 terminator.
    this.drawOrder = new short[this.cellData.length];
    int[] events = new int[this.eventCount];
    System.arraycopy(this.eventList, 0, events, 0, this.eventCount);

    this.eventList = events;
    // Sets which regions are active for the player's starting cell.
    advanceTime(0);
    this.dirty = true;
  }

  /**
   * Handles record types load does not. Stored commands keep 4, 5 or 6 bytes including the type;
   * the rest spawn entities, set cost bits or build single-level pieces. Unlisted types read no
   * bytes.
   */
  private void loadCommand(int type, DataInputStream in)
    throws IOException
  {
    switch (type) {
    case 9:
    case 15:
    case 17:
    case 26:
      storeCommand(type, 4, in);
      return;
    case 10:
    case 11:
    case 12:
    case 13:
    case 41:
    {
      int x = in.read();
      int y = in.read();
      int kind = in.read();
      int size = in.read();
      int extra = in.read();
      // All six bytes are read before the tutorial check, so the stream stays aligned either way;
      // delay is the byte times 1000, written into both halves of [4].
      int delay = in.read() * 1000;
      kind += 3;
      if (this.world.tutorialMode)
      {
        int entity = this.world.spawnEntity(38, extra, x, y);
        this.cellData[entity][0] |= kind << 8;
        this.cellData[entity][0] |= size << 24;
        this.cellData[entity][4] |= delay;
        this.cellData[entity][4] |= delay << 16;
        return;
      }
      break;
    }
    case 16:
    case 18:
      storeCommand(type, 5, in);
      return;
    case 19:
    case 46:
      setCellData(this.world.spawnEntity(20, 0, in.read(), in.read()), 10, 0, true);
      return;
    case 20:
    case 29:
    {
      int entity = this.world.spawnEntity(11, 0, in.read(), in.read());
      this.cellData[entity][4] |= in.read();
      setCellData(entity, 10, 1, true);
      return;
    }
    case 28:
      orCellCost(in.read(), in.read(), in.read(), in.read(), in.read());
      return;
    case 32:
      setCellData(this.world.spawnEntity(26, 0, in.read(), in.read()), 10, 3, true);
      return;
    case 14:
    case 33:
    case 35:
      storeCommand(type, 6, in);
      return;
    case 42:
    {
      int x = in.read();
      int y = in.read();
      int extra = in.read();
      int delay = in.read() * 1000;
      if (this.world.tutorialMode) {
        int entity = this.world.spawnEntity(39, extra, x, y);
        this.cellData[entity][4] |= delay;
        this.cellData[entity][4] |= delay << 16;
        return;
      }
      break;
    }
    case 43:
    {
      int x = in.read();
      int y = in.read();
      if (this.world.tutorialMode)
        this.world.spawnEntity(40, 0, x, y);
      break;
    }
    case 45:
    {
      int x = in.read();
      int y = in.read();
      int w = in.read();
      int h = in.read();
      int part;
      int spec;
      // Codes below defaultFrames.length pick a default frame in bits 16-19. Larger codes become a
      // layer-0 part offset by that length, e.g. code 5 with three sizes gives part 2.
      if ((part = in.read()) < defaultFrames.length)
        spec = part << 16;
      else {
        spec = part - defaultFrames.length << 12;
      }
      // Single-level piece with no openings and no alternation pattern.
      buildPiece(x, y, w, h, 1, spec, 0, 0, 0, 0, 0);
      return;
    }
    case 47:
      setCellData(this.world.spawnEntity(22, 0, in.read(), in.read()), 20, in.read(), true);
      return;
    default:
      break;
    }
  }

  /**
   * Mode 1 lays tile 5, modes 2-5 tile 7, any other mode nothing.
   */
  private void applyPaintMode(int x, int y, int width, int height, int mode)
  {
    int tile = -1;
    switch (mode) {
    case 1:
      tile = 5;
      break;
    case 2:
    case 3:
    case 4:
    case 5:
      tile = 7;
      break;
    default:
      break;
    }

    if (tile != -1)
      fillFloor(x, y, width, height, tile);
  }

  public final int nextRandom()
  {
    // Masking to 28 bits keeps the result non-negative, so % gives a non-negative remainder.
    return this.random.nextInt() & 0xFFFFFFF;
  }

  /**
   * Fills a roof quadrilateral as 2 px high rows from corner 0 down to corner 3, along three edge
   * stretches: widening by 8 px per row pair, keeping width while shifting 4 px, and narrowing by
   * 8 px. side says whether corner 1 is right (1) or left (0) of corner 0, which decides which
   * stretch shifts which way.
   */
  private void fillRoof(int color, Graphics g)
  {
    // Skips roofs wholly above the map area, below the view, or outside it horizontally.
    if ((cornerY[3] > this.panelTop) && (cornerY[0] < this.viewHeight))
    {
      int side;
      if (cornerX[1] > cornerX[0])
      {
        if ((cornerX[2] >= this.viewWidth) || (cornerX[1] <= this.panelLeft)) {
          return;
        }
        side = 1;
      } else {
        if ((cornerX[1] >= this.viewWidth) || (cornerX[2] <= this.panelLeft)) {
          return;
        }
        side = 0;
      }
      int x = cornerX[0];
      int y = cornerY[0];

      g.setColor(color);
      int dx = -4;
      int w = 4;
      int dw = 8;
      int edge = 0;
      // edge counts finished stretches; corner edge+1 is the target of the stretch being drawn.
      while (edge < 3)
      {
        if (edge == 1) {
          if (side == 0)
            dx = 4;
          dw = 0;
        } else if (edge == 2) {
          if (side == 1)
            dx = 4;
          dw = -8;
        }
        edge++;

        int endY;
        // A stretch ending above the panel is skipped arithmetically in 2 px steps, rounding up so
        // y lands on or past endY.
        if ((endY = cornerY[edge]) < this.panelTop) {
          int steps = (endY - y) >> 1;
          if ((y += steps * 2) < endY) {
            steps++;
            y += 2;
          }
          x += dx * steps;
          w += dw * steps;
          continue;
        }
        if (endY > this.viewHeight) endY = this.viewHeight;
        // Each row is drawn 1 px wider on both sides, undone after the stretch.
        x--;
        w += 2;
        for (; y < endY; y += 2) {
          g.fillRect(x, y, w, 2);
          w += dw;
          x += dx;
        }
        x++;
        w -= 2;
        // Stops once the bottom of the view is reached.
        if (endY == this.viewHeight) return;
      }
    }
  }

  /**
   * Stamps walls along a strip for layers 0..layers-1 and raises the top scroll limit to the
   * strip's wall top. Shaded strips alternate: except for the first and last cell, alt cells of
   * the alternate frame then base cells of the normal frame repeat. Example: alt 1, base 2, length
   * 6 gives F A F F A F.
   */
  private void stampEdgeRun(int x, int y, int width, int height, int layers, int spec, boolean shaded, int pattern)
  {
    int top;
    if ((top = isoSpanY(x, y, 0) - 5) < this.minScrollY) {
      this.minScrollY = top;
    }
    int length = width;
    int stepX = 1;
    int stepY = 0;
    if (height > width) {
      length = height;
      stepX = 0;
      stepY = 1;
    }
    for (int layer = 0; layer < layers; layer++) {
      int cx = x;
      int cy = y;
      // Layer 0 reads bits 12-15 of spec, layer 1 bits 8-11, layer 2 bits 4-7.
      int part = spec >> 12 - layer * 4 & 0xF;
      int altRun = pattern >> 7 + layer * 6;
      int baseRun = pattern >> 10 + layer * 6;
      int alt = altRun & 7;
      int base = baseRun & 7;
      // Unshaded strips use one frame throughout.
      if (!shaded) {
        alt = 0;
      }
      int period = base + alt;
      int frame = selectFrameIndex(spec, shaded, layer);
      byte altFrame = altFrames[(part << 1)];
      byte altFrame2 = altFrames[(part << 1 | 0x1)];
      int counter = 0;
      // Pattern bits 4-6 switch a layer to its second alternate when one exists.
      int bit = 1 << 4 + layer;
      if ((altFrame2 != -1) && ((pattern & bit) == bit)) {
        altFrame = altFrame2;
      }

      for (int k = length; k > 0; k--) {
        int tile = frame;
        if ((alt != 0) && (k != length) && (k != 1)) {
          if (counter < alt) {
            tile = altFrame;
          }
          if (++counter == period) {
            counter = 0;
          }
        }

        setWall(cx, cy, layer, tile);
        cx += stepX;
        cy += stepY;
      }
    }
  }

  private int defaultFrame(int spec)
  {
    return defaultFrames[(spec >> 16 & 0xF)];
  }

  /**
   * Shaded strips take shadeTable by the layer's part nibble; unshaded ones take the spec default
   * frame for every layer.
   */
  private int selectFrameIndex(int spec, boolean shaded, int layer)
  {
    if (shaded)
      return shadeTable[(spec >> 12 - layer * 4 & 0xF)];
    return defaultFrame(spec);
  }

  /**
   * Adds delta to tick and marks every merged region active except the one at the player's
   * position. Cells with no region give regionTable[0], which allocRegion and mergeRegions never
   * write, so index 0 is cleared and the loop from 1 never sets it.
   */
  public final void advanceTime(int delta)
  {
    int[] player = this.cellData[1];
    this.tick += delta;
    int idx = player[5] & 0xFFFF;
    int info = this.cellInfo[idx];
    // The left half of the diamond (fractional x not above fractional y) takes the region from
    // bits 8-15, the right half from bits 0-7.
    if ((player[1] & 0x1FFF) <= (player[2] & 0x1FFF)) {
      info >>= 8;
    }
    int current = this.regionTable[((info & 0x3F) << 4)];
    for (int j = 1; j < this.regionCount; j++)
    {
      this.regionActive[j] = 1;
    }

    this.regionActive[current] = 0;
  }

  private final int getTileBits(int value, int shift)
  {
    return value >> shift & 0x7F;
  }

  /**
   * Centres the focus entity in the map area; shake adds -4..4 px per axis from nextRandom() % 9 -
   * 4. The top limit is checked before the bottom one, and x is clamped to 0..worldWidth - w.
   */
  private void centerView(boolean shake)
  {
    int h = this.viewHeight;
    int w = this.viewWidth - this.panelLeft;

    int x = this.cellData[this.focusIndex][1];
    int y = this.cellData[this.focusIndex][2];
    this.scrollX = (toScreenX(x, y) - (w >> 1));
    this.scrollY = (toScreenY(x, y) - (h >> 1));
    if (shake) {
      this.scrollX += nextRandom() % 9 - 4;
      this.scrollY += nextRandom() % 9 - 4;
    }
    if (this.scrollY < this.minScrollY)
      this.scrollY = this.minScrollY;
    else if (this.scrollY + h > this.maxScrollY) {
      this.scrollY = (this.maxScrollY - h);
    }
    if (this.scrollX < 0) {
      this.scrollX = 0;
      return;
    }
    if (this.scrollX + w > this.worldWidth)
      this.scrollX = (this.worldWidth - w);
  }

  /**
   * Draws one frame. Order matters: the floor cache first (it consumes drawRowStart), then fresh
   * row spans for units, the panelLeft shift, walls with units, roofs, markers above roofs, and
   * cursors last.
   */
  public final void paint(Graphics g)
  {
    int h = this.viewHeight;
    int w = this.viewWidth - this.panelLeft;

    g.setClip(this.panelLeft, this.panelTop, w, h);

    if (!this.clearPending) {
      this.cursorVisible = false;
      // Shakes while shakeUntil is ahead of tick.
      centerView(this.shakeUntil > this.tick);

      drawScrolledCache(g);

      // Extra 20 px each side and 57 px below, three 19 px wall layers, so cells whose walls or
      // sprites rise into the view are included.
      computeRowSpans(this.scrollX - 20, this.scrollY, w + 40, h + 57);

      // From here scrollX maps world x straight to screen x including the panel offset.
      this.scrollX -= this.panelLeft;

      this.markCount = 0;
      this.hoverTarget = -1;

      // Marks and hoverTarget were reset above and are filled here.
      drawCellUnits(g);
      drawRegions(g);
      if (this.markCount > 0) {
        drawMarkers(g);
      }
      if (this.selectedIndex != 0)
      {
        drawEdgeCursor(g);
      }
      if (this.cursorVisible) {
        drawSelectionRing(this.cursorX, this.cursorY, this.cursorIcon, g);
        return;
      }
    }
    else {
      // One frame of solid fill, set by large explosions; no view update happens on it.
      g.setColor(-1);
      g.fillRect(this.panelLeft, this.panelTop, w, h);

      this.clearPending = false;
    }
  }

  /**
   * Draws wall decorations, unit chains and scorch marks for the visible rows.
   */
  private void drawCellUnits(Graphics g)
  {
    int count = 0;
    int rowBase = this.drawRowStart * this.mapCols;
    int span = this.drawRowStart << 1;
    for (int row = this.drawRowStart; row <= this.drawRowEnd; row++) {
      int col = this.rowSpans[(span++)];
      int last = this.rowSpans[(span++)];
      int idx = rowBase + col;
      for (; col <= last; col++) {
        int entity;
        // First pass: queue each visible cell that has an entity chain, in row-major order.
        if ((entity = this.cellInfo[idx] >> 20) != 0)
        {
          // Only the chain head's width is checked.
          int size = (this.cellData[entity][0] & 0xF000000) >> 24;
          if (col > size)
          {
            size++;
            int probe = idx - size + this.mapCols;
            int probeCol = col - size;
            int probeRow = row + 1;
            int probeSpan = span;
            // wide units are drawn after the units standing in front of their footprint
            for (int k = 1; k <= 2; k++)
            {
              if (probeRow <= this.drawRowEnd)
              {
                int first = this.rowSpans[(probeSpan++)];
                int end = this.rowSpans[(probeSpan++)];
                int other;
                if ((probeCol >= first) && (probeCol <= end) && ((other = this.cellInfo[probe] >> 20) != 0)
                    && ((this.cellData[other][0] & 0xF0000000) >> 28 >= k))
                {
                  // Bit 31 stops the queued entity from being queued again when its own cell is
                  // reached; drawCellUnitsAt clears it.
                  this.cellData[other][3] |= 0x80000000;
                  this.drawOrder[(count++)] = ((short)probe);
                }
                probeRow++;
                probe += this.mapCols;
              }
            }
          }

          if ((this.cellData[entity][3] & 0x80000000) == 0)
          {
            this.drawOrder[(count++)] = ((short)idx);
          }
        }

        idx++;
      }

      rowBase += this.mapCols;
    }
    // (short)-1 reads as 65535 after & 0xFFFF, larger than any cell index, so the walk below never
    // passes it.
    this.drawOrder[count] = -1;

    int pos = 0;
    rowBase = this.drawRowStart * this.mapCols;
    span = this.drawRowStart << 1;
    for (int row = this.drawRowStart; row <= this.drawRowEnd; row++) {
      int col = this.rowSpans[(span++)];
      int last = this.rowSpans[(span++)];
      int idx = rowBase + col;

      for (; col <= last; col++) {
        // drawCellDecor returns true on a layer-0 wall; units and scorch marks on such cells are
        // skipped.
        if (!drawCellDecor(col, row, idx, g))
        {
          // Draws the entry at pos once its cell is reached, then every following entry with a
          // smaller index; chains queued behind an early entry from a later row wait and are drawn
          // here.
          if (idx == (this.drawOrder[pos] & 0xFFFF)) {
            do
            {
              int cell = this.drawOrder[pos] & 0xFFFF;
              drawCellUnitsAt(this.cellInfo[cell] >> 20, g);
              pos++;
            }
            while ((this.drawOrder[pos] & 0xFFFF) < idx);
          }
          int until;
          // A scorch mark shows only in its last 6000 ticks, alternating group 9 frames every 256
          // ticks.
          if ((until = this.cellCost[idx] & 0xFFFFFFF) > this.tick)
          {
            // 0x1000 is half a cell, so the sprite sits at the cell's centre.
            int fx = col << 13 | 0x1000;
            int fy = row << 13 | 0x1000;

            int sx = toScreenX(fx, fy) - this.scrollX;
            int sy = toScreenY(fx, fy) - this.scrollY;

            int left;
            if ((left = until - this.tick) < 6000) {
              drawSprite((left >> 8) & 0x1, sx, sy, 9, g);
            }
          }
        }

        idx++;
      }

      rowBase += this.mapCols;
    }
  }

  /**
   * Draws every entity in a chain starting at entity, choosing the sprite by type; frame ends as
   * the global sprite index or -1 when nothing was drawn. Only units drawn through drawUnit are
   * checked for being hidden and get a shadow.
   */
  public final void drawCellUnitsAt(int entity, Graphics g)
  {
    // Clears the head's queued-early bit, set by drawCellUnits.
    cellData[entity][3] &= 0x7FFFFFFF;
    int[] data;
    do
    {
      data = cellData[entity];
      int x = data[1];
      int y = data[2];
      int sx = toScreenX(x, y) - scrollX;
      int sy = toScreenY(x, y) - scrollY;
      int frame = -1;
      int group = -1;
      int drawn = -1;
      int dir = data[3] & 0xF;
      int type;
      switch (type = data[0] & 0xFF) {
      case 0:
      case 2:
      case 3:
      case 4:
      case 5:
      case 7:
      case 8:
        // Group comes from [3] bits 23-29.
        drawn = drawUnit(data, sx, sy, (data[3] & 0x3F800000) >> 23, g);
        break;
      case 1:
        // Drawn only when [5]'s top 4 bits are set, flipped for directions up to 4.
        if ((data[5] & 0xF0000000) != 0) {
          int f = 0;
          group = 4;
          if (dir <= 4) {
            f = 0x40000000;
          }
          drawn = drawSprite(f, sx, sy, 4, g);
        }
        break;
      case 6:
      {
        int state;
        if (((state = cellData[entity][0] & 0xFF0000) != 0) && (state != 0x110000)) {
          int f = 0;
          group = 4;
          if (dir <= 4) {
            f = 0x40000000;
          }
          drawn = drawSprite(f, sx, sy, 4, g);
          break;
        }
        drawn = drawUnit(data, sx, sy, 59, g);
        break;
      }
      case 13:
      case 14:
        frame = 0;
        group = 18;
        if (dir <= 4) {
          frame = 0x40000000;
        }
        break;
      case 15:
      case 16:
      case 17:
      case 28:
      {
        // While world.countdown is positive a fixed sprite is shown; otherwise a crosshair blinks
        // every 128 ticks.
        if (this.world.countdown > 0) {
          group = 17;
          frame = 4;
          break;
        }
        int color = -65536;
        if ((this.tick >> 7 & 0x1) == 0) {
          color = -256;
        }
        g.setColor(color);
        drawCrosshair(x >> 13, y >> 13, g);
        break;
      }
      case 36:
      case 41:
        group = 23;
        // Value in [0] bits 8-23 scaled by 2/221 gives the frame.
        frame = ((data[0] & ~0xFF) >> 8) * 2 / 221;
        break;
      case 37:
      case 38:
      case 39:
      case 40:
        break;
      default:
      {
        // Unlisted types draw their stored group and frame, with the stored flip.
        int groupBits = data[3] & 0x3F800000;
        int frameBits = data[3] & 0x7F0000;
        group = groupBits >> 23;
        frame = frameBits >> 16;
        if ((data[3] & 0x40000000) != 0)
          frame |= 0x40000000;
        break;
      }
      }
      if (frame != -1) {
        frame = drawSprite(frame, sx, sy, group, g);
      }
      else if (drawn != -1) {
        frame = drawn;
        markIfHidden(entity, frame);
        int shadow;
        // Types below 9 with a nonzero shadow value in [9] get a shadow sprite.
        if ((type < 9) && ((shadow = data[9] & 0xFFFF) > 0)) {
          drawShadow(sx, sy, shadow, g);
        }
      }
      // Remembers the target's and the selected entity's drawn position for the cursors.
      if (frame != -1) {
        if (this.world.targetId == entity) {
          this.cursorX = sx;
          this.cursorY = sy;
          this.cursorIcon = frame;
          this.cursorVisible = true;
        }

        if (this.selectedIndex == entity)
          this.hoverTarget = (frame | entity << 16);
      }
    }
    while ((entity = (data[3] & 0xFFF0) >> 4) != 0);
  }

  /**
   * Queues a marker for a unit standing under an active roof, or behind a layer-0 wall diagonally
   * in front or in front on the side of its diamond half. Example: fractional x greater than
   * fractional y checks the cell at col+1.
   */
  private void markIfHidden(int entity, int frame)
  {
    int[] data = cellData[entity];
    int x = data[1];
    int y = data[2];
    boolean hidden = false;
    int idx = data[5] & 0xFFFF;

    int fracX = x & 0x1FFF;
    int fracY = y & 0x1FFF;
    int info = cellInfo[idx];
    if (fracX <= fracY)
      info >>= 8;
    int region;
    if (((region = info & 0x3F) != 0) && (isRegionActive(region))) {
      hidden = true;
    } else {
      int col = x >> 13;
      int row = y >> 13;
      int lastCol = this.mapCols - 1;
      int lastRow = this.mapRows - 1;

      if ((col < lastCol) && (row < lastRow) && (hasEdgeAt(idx + this.mapCols + 1, 0))) {
        hidden = true;
      }
      else if ((col < lastCol) && (fracX > fracY) && (hasEdgeAt(idx + 1, 0))) {
        hidden = true;
      }
      else if ((row < lastRow) && (fracX <= fracY) && (hasEdgeAt(idx + this.mapCols, 0))) {
        hidden = true;
      }
    }

    if (hidden)
      markList[(this.markCount++)] = (frame | entity << 16);
  }

  /**
   * Draws a square at the centre of each hidden unit's sprite in its type colour. Units below type
   * 9 with a shadow value get a larger square whose colour moves toward full channel intensity as
   * blend grows.
   */
  private void drawMarkers(Graphics g)
  {
    for (int i = 0; i < this.markCount; i++)
    {
      int mark = this.markList[i];
      int entity = (mark & 0xFFF0000) >> 16;
      // Keeps the flip bit and the sprite index, dropping the entity bits.
      int frame = mark & 0xF000FFFF;
      int[] data = this.cellData[entity];
      int x = data[1];
      int y = data[2];
      int sx = toScreenX(x, y) - this.scrollX;
      int sy = toScreenY(x, y) - this.scrollY;
      int flags = this.spriteFlags[(frame & 0xBFFFFFFF)];

      Image image = this.spriteImages[(frame & 0xBFFFFFFF)];

      int top = sy + (((flags & 0xFF000) >> 12) - 127);
      int offX = ((flags & 0xFF0) >> 4) - 127;

      if ((frame & 0x40000000) != 0) {
        offX = -(offX + image.getWidth());
      }
      int left = sx + offX;

      int type = data[0] & 0xFF;

      int color = colorForType(type);

      int size = 4;

      int shadow;
      if ((type < 9) && ((shadow = data[9] & 0xFFFF) > 0))
      {
        // blend is shadow times about 0.512: 250 gives 127 and 500 gives 255.
        int blend = shadow * 33554 >> 16;
        int keep = 256 - blend;

        color = 0xFF000000 | (0xFF0000 * blend >> 8) + ((color & 0xFF0000) * keep >> 8) & 0xFF0000
          | (0xFF00 * blend >> 8) + ((color & 0xFF00) * keep >> 8) & 0xFF00
          | (255 * blend >> 8) + ((color & 0xFF) * keep >> 8);

        // Square grows from 4 px to 7 px at full blend.
        size = 4 + (4 * blend >> 8);
      }

      g.setColor(color);
      g.fillRect(left + (image
        .getWidth() - size >> 1), top + (image
        .getHeight() - size >> 1), size, size);
    }
  }

  /**
   * Draws frame of group with its anchor from spriteFlags (bias 127 removed) and returns the
   * global sprite index with the flip bit kept, or -1 when culled. Example: a y anchor of 100 puts
   * the top 27 px above y.
   */
  public final int drawSprite(int frame, int x, int y, int group, Graphics g)
  {
    int index = (frame & 0xBFFFFFFF) + this.frameOffsets[group];
    int flags = this.spriteFlags[index];
    Image image = this.spriteImages[index];

    int top;
    // Culled when wholly below the view or above the panel's top.
    if (((top = y + (((flags & 0xFF000) >> 12) - 127)) < this.viewHeight) && (top + image.getHeight() > this.panelTop))
    {
      int offX = ((flags & 0xFF0) >> 4) - 127;

      if ((frame & 0x40000000) != 0) {
        offX = -(offX + image.getWidth());
      }
      int left;
      if (((left = x + offX) < this.viewWidth) && (left + image.getWidth() > this.panelLeft))
      {
        // Flipped sprites go through the Nokia DirectGraphics extension.
        if ((frame & 0x40000000) != 0) {
          DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
          directGraphics.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        } else {
          g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
        }

        return frame + this.frameOffsets[group];
      }
    }
    return -1;
  }

  /**
   * Draws a unit only when [5]'s top 4 bits are set. States other than 0 and 0x11 draw animated
   * frames, group 3 switching to 5 unless [4] low is 10, and group 8 in state 5 switching to 15;
   * states 0 and 0x11 draw a single group 7 sprite and return -1.
   */
  private int drawUnit(int[] data, int x, int y, int group, Graphics g)
  {
    if ((data[5] & 0xF0000000) != 0) {
      int state = data[0] & 0xFF0000; int dir = data[3] & 0xF;
      if ((state != 0) && (state != 0x110000))
      {
        if (group == 3) {
          if ((data[4] & 0xFFFF) != 10) group = 5;
        } else if ((state == 0x50000) && (group == 8)) group = 15;

        return drawUnitFrames(data, x, y, group, g);
      }
      int frame = 0;
      if (dir >= 4) frame = 0x40000000;
      drawSprite(frame, x, y, 7, g);
    }
    return -1;
  }

  /**
   * Draws four short ticks around the target's sprite centre, first in a darker colour then one
   * pixel higher in white or red. Radius is 2 * charge / range + 8, or + 6 and raised a quarter of
   * the sprite height for priority 2; example: charge 100 and range 50 give 12. Nothing is drawn
   * while the player's [4] low value is 10.
   */
  private void drawSelectionRing(int x, int y, int frame, Graphics g)
  {
    int priority;
    if ((priority = this.world.targetPriority) != 0) {
      int flags = spriteFlags[(frame & 0xBFFFFFFF)];
      Image image = spriteImages[(frame & 0xBFFFFFFF)];

      int top = y + (((flags & 0xFF000) >> 12) - 127);
      int offX = ((flags & 0xFF0) >> 4) - 127;
      if ((frame & 0x40000000) != 0) {
        offX = -(offX + image.getWidth());
      }
      int left = x + offX;
      int cx = left + (image.getWidth() >> 1);
      int tower;
      if ((tower = cellData[1][4] & 0xFFFF) != 10) {
        int cy = top + (image.getHeight() >> 1);

        int range = world.towerStats[tower][1];
        int charge = 0;
        if ((cellData[1][0] & 0xFF0000) == 0x50000) {
          charge = cellData[1][8] >> 16;
        }
        int red = 0;
        int radius = 2 * charge / range;
        cy++;
        g.setColor(-12429213);
        if (priority == 2) {
          red = 1;
          cy -= image.getHeight() >> 2;
          radius += 6;
        } else {
          radius += 8;
        }

        for (int i = 0; i < 2; i++) {
          g.fillRect(cx - radius, cy, 3, 1);
          g.fillRect(cx + (radius - 3), cy, 3, 1);
          g.fillRect(cx, cy - radius, 1, 3);
          g.fillRect(cx, cy + (radius - 3), 1, 3);

          if (red != 0) g.setColor(-65536); else {
            g.setColor(-1);
          }
          cy--;
        }
      }
    }
  }

  /**
   * Picks a directional, animated frame. Directions 5-7 use frames 3-1 flipped, e.g. 5 gives (5 +
   * 6) & 7 = 3. With 5 or more frames in the group, each of the 5 directions owns count/5 frames;
   * with fewer, two facings are used and direction 6 gives frame 0 flipped.
   */
  private int drawUnitFrames(int[] data, int x, int y, int group, Graphics g)
  {
    int dir = data[3] & 0xF;
    int state = data[0] & 0xFF0000;
    int type = data[0] & 0xFF;
    short count = frameCounts[group];
    int perDir = count / 5;
    int frame = dir;
    int overlay = -1;
    int overlayFrame = -1;
    int origDir = frame;
    int flip = 0;

    if ((frame >= 5) && (frame <= 7)) {
      frame = (frame + (8 - frame << 1)) & 0x7;
      flip = 1;
    }

    int overlayDir;
    if (perDir == 0) {
      frame = origDir >> 1;
      if ((overlayDir = origDir | 0x1) >= 4) {
        frame = 1 - (frame & 0x1);
        overlayDir = (overlayDir + (8 - overlayDir << 1)) & 0x7;
      }
    } else {
      overlayDir = frame;
    }

    // States sit in bits 16-23 of [0]: 0x50000 is state 5 and 0x80000 state 8.
    if ((state == 0x50000) || ((type == 7) && (state == 0x80000)))
    {
      // In state 5, or state 8 for type 7, an overlay from group 13 appears during the last 250 of
      // charge before the limit.
      int charge = data[8] >> 16;
      int limit;
      if (type == 0) {
        int tower = (cellData[1][4] & ~0xFFFF) >> 16;
        if ((limit = world.towerStats[tower][1]) < 250) limit = 250;
      } else {
        limit = world.unitStats[type][4];
      }
      // Example: limit 300 and charge 120 give overlay 70, so the frame is overlayDir.
      if ((overlay = charge - (limit - 250)) > 0)
      {
        overlayFrame = overlayDir - overlay / 251;
        if (flip != 0) {
          overlayFrame |= 0x40000000;
        }
        // Facing directions 3-5 the overlay goes behind the body; otherwise in front.
        if ((dir >= 3) && (dir <= 5)) {
          drawSprite(overlayFrame, x, y, 13, g);
          overlay = -1;
        }
      } else {
        overlay = -1;
      }
    }

    int shown = frame;

    // Animation step is [8] bits 8-15 modulo the frames per direction: 15 frames, direction 2 and
    // step 7 give 2*3 + 1 = 7.
    if (perDir > 1) {
      shown = shown * perDir + ((data[8] & 0xFFFF) >> 8) % perDir;
    }

    if (flip != 0) shown |= 0x40000000;
    int result = drawSprite(shown, x, y, group, g);

    // State 0xB0000 adds a blinking group 9 sprite.
    if (state == 0xB0000) {
      drawSprite(((data[8] & 0xFFFF) >> 8) & 0x1, x, y, 9, g);
    }

    if (overlay != -1) {
      drawSprite(overlayFrame, x, y, 13, g);
    }

    return result;
  }

  public final void drawShadow(int x, int y, int depth, Graphics g)
  {
    // Integer division truncates toward zero, so depths up to 500 select frame 0 of group 12.
    drawSprite(-depth / 501, x, y, 12, g);
  }

  /**
   * Positions carry 13 fractional bits; one cell in x moves 10 px right and 5 px down. The centre
   * of cell (0,0), x = y = 0x1000, lands at (isoOriginX + 10, 5), mid-diamond.
   */
  private int toScreenX(int x, int y)
  {
    return this.isoOriginX + 10 - ((y - x) * 10 >> 13);
  }

  private static final int toScreenY(int x, int y)
  {
    return (y + x) * 5 >> 13;
  }

  /**
   * True when the cell has any wall layers and the given layer's side bits are nonzero.
   */
  public final boolean hasEdgeAt(int index, int layer)
  {
    if ((this.cellInfo[index] & 0x30000) == 0) {
      return false;
    }

    if ((this.cellBits[index] & 0x7 << layer * 3) != 0) {
      return true;
    }

    return false;
  }

  /**
   * Without mode bit 2 sets the blocked bit; with it clears the blocked bit and cellInfo bit 19.
   * Mode bit 8 leaves cells with a layer-0 wall alone. Cells off the map are skipped one by one.
   */
  private void setBlocked(int x, int y, int width, int height, int mode)
  {
    int bitsMask = -1; int bitsSet = 0x40000000; int infoMask = -1;
    if ((mode & 0x2) == 2) {
      bitsMask = 0xBFFFFFFF; infoMask = ~0x80000; bitsSet = 0;
    }

    int endY = height + y;
    int endX = width + x;

    int skipWalls = mode & 0x8;
    for (; y < endY; y++) {
      for (int col = x; col < endX; col++) {
        if (inBounds(col, y))
        {
          int idx = y * this.mapCols + col;

          if ((skipWalls == 0) || (!hasEdgeAt(idx, 0))) {
            this.cellBits[idx] = (this.cellBits[idx] & bitsMask | bitsSet);

            this.cellInfo[idx] &= infoMask;
          }
        }
      }
    }
  }

  /**
   * Returns 5 while a scorch mark has under 6000 ticks left on the cell, else 0.
   */
  public final int unitAlertLevel(int index)
  {
    int until;
    if (((until = this.cellCost[index] & 0xFFFFFFF) > this.tick) && (until - this.tick < 6000))
    {
      return 5;
    }
    return 0;
  }

  /**
   * Blocked by a footprint or wall bit, or holding any entity whose type has unitStats[type][1] of
   * 0.
   */
  public final boolean isOccupied(int index)
  {
    if ((this.cellBits[index] & 0x40000000) != 0) {
      return true;
    }

    for (int i = this.cellInfo[index] >> 20; i != 0; i = nextInChain(i)) {
      int type = this.cellData[i][0] & 0xFF;
      if (this.world.unitStats[type][1] == 0)
        return true;
    }
    return false;
  }

  /**
   * Cell bit 19 (set with layer-0 walls) or any entity whose type has unitStats[type][4] of 1.
   */
  public final boolean hasHazard(int index)
  {
    if ((this.cellInfo[index] & 0x80000) != 0) {
      return true;
    }

    for (int i = this.cellInfo[index] >> 20; i != 0; i = nextInChain(i)) {
      int type = this.cellData[i][0] & 0xFF;
      if (this.world.unitStats[type][4] == 1)
        return true;
    }
    return false;
  }

  /**
   * region is a regionTable row number; its merged id indexes regionActive.
   */
  private final boolean isRegionActive(int region)
  {
    return this.regionActive[this.regionTable[(region << 4)]] != 0;
  }

  /**
   * Draws a cell's walls and returns whether it has a layer-0 wall. Outside active regions only
   * the bottom layer is drawn, topped by sprite 5; inside an active region cells with flag 64 are
   * hidden under the roof, others show all their layers.
   */
  private final boolean drawCellDecor(int col, int row, int index, Graphics g)
  {
    int info = this.cellInfo[index];
    int layersBits = info & 0x30000;

    boolean hasWall = false;
    if (layersBits != 0) {
      int bits = this.cellBits[index];
      hasWall = (bits & 0x7) != 0;
      int layers;
      if (!isRegionActive(info & 0x3F)) {
        layers = 1;
      } else {
        if ((info & 0x40) != 0) {
          return hasWall;
        }
        layers = layersBits >> 16;
      }

      int y;
      int x;
      // Same position as isoSpanY at level 0; a wall image is 23 px tall, bottom-aligned.
      if (((y = 5 * (row + col) - 14 - this.scrollY) + 23 > this.panelTop)
          && ((x = this.isoOriginX - 10 * (row - col) - this.scrollX) < this.viewWidth) && (x + 20 > this.panelLeft))
      {
        int sides = 0;
        int sideShift = 0;
        int tileShift = 9;
        // Each layer is drawn 19 px higher, with its side bits and tile moving up 3 and 7 bits.
        for (; layers > 0; layers--)
        {
          sides = bits >> sideShift & 0x7;
          int tile = bits >> tileShift & 0x7F;
          if (y < this.viewHeight) {
            if ((sides & 0x2) != 0)
            {
              Image image = this.spriteImages[(tile + 15)];

              // Column-side faces use sprite tile + 15 at the right half; row-side faces reuse it
              // flipped at the left half.
              g.drawImage(image, x + 10, y + (23 - image.getHeight()), Graphics.TOP | Graphics.LEFT);
            }

            if ((sides & 0x1) != 0)
            {
              Image image = this.spriteImages[(tile + 15)];

              DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
              directGraphics.drawImage(image, x, y + (23 - image
                .getHeight()), Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            }
          }

          y -= 19;
          sideShift += 3;
          tileShift += 7;
        }

        // sides holds the top drawn layer; the cap sprite goes 14 px below the next layer's
        // position.
        if ((sides != 0) && (!isRegionActive(info & 0x3F)))
        {
          y += 14;

          g.drawImage(this.spriteImages[5], x, y, Graphics.TOP | Graphics.LEFT);
        }
      }
    }

    return hasWall;
  }

  /**
   * Stamps a wall tile on one layer, raises the layer count if needed, and recomputes exposed
   * sides: column side if no wall at col+1, row side if none at row+1. Neighbours at col-1 and
   * row-1 lose the side this cell now covers. Example: with a wall at (3,5), setWall(4,5) clears
   * (3,5)'s column side.
   */
  private void setWall(int col, int row, int layer, int tile)
  {
    int lastCol = this.mapCols - 1;
    int lastRow = this.mapRows - 1;
    int shift = layer * 3;
    int idx = row * this.mapCols + col;
    int layers = (this.cellInfo[idx] & 0x30000) >> 16;
    // Wall frames live in group 1.
    requestFrame(1, tile);
    setTileBits(tile, idx, 9 + 7 * layer);
    if (layer >= layers) {
      this.cellInfo[idx] &= ~0x30000;
      this.cellInfo[idx] |= layer + 1 << 16;
    }

    this.cellBits[idx] |= 4 << shift;
    // Only layer-0 walls block and set cellInfo bit 19.
    if (layer == 0) {
      this.cellBits[idx] |= 0x40000000;
      this.cellInfo[idx] |= 0x80000;
    }

    if ((col == lastCol) || ((col < lastCol) && (!hasEdgeAt(idx + 1, layer)))) {
      this.cellBits[idx] |= 2 << shift;
    }
    if ((row == lastRow) || ((row < lastRow) && (!hasEdgeAt(idx + this.mapCols, layer)))) {
      this.cellBits[idx] |= 1 << shift;
    }
    if ((col > 0) && (hasEdgeAt(idx - 1, layer))) {
      this.cellBits[idx - 1] &= ~(2 << shift);
    }
    int above = idx - this.mapCols;
    if ((row > 0) && (hasEdgeAt(above, layer))) {
      this.cellBits[above] &= ~(1 << shift);
    }
  }

  /**
   * Clears layer-0 walls in a circle clamped to the map and lays floor tile 9 there, after marking
   * the bounding square so remaining walls stay visible. Example: radius 2 touches the 13 cells
   * with dx² + dy² ≤ 4. The cache is rebuilt at once.
   */
  private void clearArea(int centerX, int centerY, int radius)
  {
    int right = centerX + radius;
    int bottom = centerY + radius;
    int left = centerX - radius;
    int top;
    if ((top = centerY - radius) < 0) {
      top = 0;
    }
    if (left < 0) {
      left = 0;
    }
    if (bottom >= this.mapRows) {
      bottom = this.mapRows - 1;
    }
    if (right >= this.mapCols) {
      right = this.mapCols - 1;
    }
    markBorderCells(left, top, right - left + 1, bottom - top + 1);
    int rowIdx = top * this.mapCols + left;
    int radiusSq = radius * radius;
    for (; top <= bottom; top++) {
      int idx = rowIdx;
      int dy = top - centerY;
      int dySq = dy * dy;
      for (int x = left; x <= right; x++) {
        int dx = x - centerX;
        if (dx * dx + dySq <= radiusSq) {
          if (hasEdgeAt(idx, 0)) {
            clearCellWalls(x, top, 1);
          }
          setTileBits(9, idx, 9);
        }
        idx++;
      }
      rowIdx += this.mapCols;
    }
    rebuildCache();
  }

  /**
   * Removes the wall side bits of the first layers layers, clears the blocked and bit-19 flags,
   * and re-stamps the walls at row-1 and col-1 with their own tiles so their exposed sides are
   * recomputed. The layer count drops to 0 only when all layers were cleared; any scorch time is
   * dropped, keeping the kind.
   */
  private void clearCellWalls(int col, int row, int layers)
  {
    int idx = row * this.mapCols + col;
    int oldLayers = (this.cellInfo[idx] & 0x30000) >> 16;
    int tileShift = 9;
    this.cellBits[idx] &= 0xBFFFFFFF;
    this.cellInfo[idx] &= ~0x80000;
    int shift = 0;
    for (int layer = 0; layer < layers; layer++) {
      this.cellBits[idx] &= ~(7 << shift);
      if (row > 0) {
        refreshWall(col, row - 1, layer, getTileBits(this.cellBits[idx - this.mapCols], tileShift));
      }
      if (col > 0) {
        refreshWall(col - 1, row, layer, getTileBits(this.cellBits[idx - 1], tileShift));
      }
      shift += 3;
      tileShift += 7;
    }
    if (oldLayers == layers) {
      this.cellInfo[idx] &= ~0x30000;
    }
    this.cellCost[idx] &= 0x7F;
  }

  /**
   * Re-applies setWall only where a wall already stands on that layer.
   */
  private void refreshWall(int col, int row, int layer, int tile)
  {
    if (hasEdgeAt(row * this.mapCols + col, layer)) {
      setWall(col, row, layer, tile);
    }
  }

  /**
   * Writes an expiry tick into cellCost over a circle, keeping each cell's kind bits. With spread,
   * cells farther out get random jitter: radius 2, spread 4000 and distance² 4 give jitter 4000,
   * adding -1000..999; the centre gets none.
   */
  private void scorchArea(int centerX, int centerY, int radius, int flag, int duration, int spread)
  {
    int right = centerX + radius;
    int bottom = centerY + radius;
    int top = centerY - radius;
    int left = centerX - radius;
    if (top < 0) {
      top = 0;
    }
    if (left < 0) {
      left = 0;
    }
    if (bottom >= this.mapRows) {
      bottom = this.mapRows - 1;
    }
    if (right >= this.mapCols) {
      right = this.mapCols - 1;
    }
    int radiusSq = radius * radius;
    // (duration | flag) + tick: flag bit 28 rides along with the expiry.
    int value = (duration | flag) + this.tick;
    for (; top <= bottom; top++) {
      int idx = top * this.mapCols + left;
      int dy = top - centerY;
      int dySq = dy * dy;
      for (int x = left; x <= right; x++) {
        int dx = x - centerX;
        int distSq = dx * dx + dySq;
        if (distSq <= radiusSq) {
          int kind = this.cellCost[idx] & 0x7F;
          this.cellCost[idx] = value;
          int jitter;
          if ((radiusSq != 0) && ((jitter = distSq * spread / radiusSq) != 0)) {
            this.cellCost[idx] += (nextRandom() % jitter >> 1) - (jitter >> 2);
          }
          // Restores the kind bits the jitter and value overwrote.
          this.cellCost[idx] &= ~0x7F;
          this.cellCost[idx] |= kind;
        }
        idx++;
      }
    }
  }

  /**
   * Clears walls, scorches the area, and shakes for 1000 ticks from radius 1, or 2000 ticks plus
   * one solid-fill frame from radius 3.
   */
  public final void explode(int col, int row, int radius)
  {
    clearArea(col, row, radius);
    if (radius < 1) {
      scorchArea(col, row, radius, 0x10000000, 6000, 0);
    } else {
      scorchArea(col, row, radius, 0x10000000, 6000, 4000);
    }
    if (radius >= 1) {
      this.shakeUntil = this.tick + 1000;
      if (radius >= 3) {
        this.clearPending = true;
        this.shakeUntil += 1000;
      }
    }
  }

  /**
   * Draws a diamond outline over cell (col, row) as pairs of 2 px dots: widening 2 px per row for
   * 4 rows from the centre at x + 8, then narrowing. At the widest row the dots reach x and x +
   * 18, the 20 px tile width.
   */
  public final void drawCrosshair(int col, int row, Graphics g)
  {
    int x = isoX(col, row) - this.scrollX;
    int y = isoY(col, row) - this.scrollY;
    int center = x + 8;
    int left = center;
    int right = center + 2;
    for (int i = 0; i < 4; i++) {
      g.fillRect(left, y, 2, 1);
      g.fillRect(right, y, 2, 1);
      y++;
      left -= 2;
      right += 2;
    }
    g.fillRect(left, y, 2, 1);
    g.fillRect(right, y, 2, 1);
    for (int i = 0; i < 4; i++) {
      y++;
      left += 2;
      right -= 2;
      g.fillRect(left, y, 2, 1);
      g.fillRect(right, y, 2, 1);
    }
  }

  /**
   * Screen x of the tile's left edge; a column step adds 10, a row step subtracts 10.
   */
  private int isoX(int col, int row)
  {
    return this.isoOriginX - 10 * (row - col);
  }

  private static final int isoY(int col, int row)
  {
    return 5 * (row + col);
  }

  /**
   * Screen y of the wall top, 14 px above the tile plus 19 px per layer.
   */
  private static final int isoSpanY(int col, int row, int level)
  {
    return 5 * (row + col) - 14 - 19 * level;
  }

  private int isoCornerX(int col, int row, int offset) {
    return this.isoOriginX - 10 * (row - col) + offset;
  }

  private void setTileBits(int tile, int index, int shift)
  {
    this.cellBits[index] &= ~(127 << shift);
    this.cellBits[index] |= tile << shift;
  }

  /**
   * Sets the floor tile and requests its group 0 sprite.
   */
  private void setFloorTile(int index, int tile)
  {
    requestFrame(0, tile);
    setTileBits(tile, index, 9);
  }

  /**
   * Builds PNG PLTE chunk bytes, followed by a tRNS chunk when the entry has alpha, from entry
   * skipCount of a palette resource; returns null on any exception. Each entry is a flag byte, a
   * colour count with 0 meaning 256, 2 bytes per colour, a 4-byte CRC, and for flag 1 a
   * transparency block.
   */
  public final byte[] loadPalette(int resource, int skipCount)
  {
    try
    {
      byte[] trns = null;
      DataInputStream in = ResourceLoader.openResource(resource);
      int trnsLength = 0;

      // (n - 1 & 0xFF) + 1 turns a count of 0 into 256, so 512 colour bytes plus 4 CRC bytes are
      // skipped.
      for (int j = 0; j < skipCount; j++)
      {
        byte flag = in.readByte();
        in.skip(((in.read() - 1 & 0xFF) + 1 << 1) + 4);

        if (flag == 1) {
          in.skip(in.read() + 4);
        }
      }

      byte hasAlpha = in.readByte();

      int paletteLength;
      if ((paletteLength = in.read() * 3) == 0)
        paletteLength = 768;
      // 4 length, 4 type, data and 4 CRC bytes; only the low two length bytes need setting.
      byte[] palette = new byte[paletteLength + 12];

      palette[2] = ((byte)(paletteLength >> 8 & 0xFF));
      palette[3] = ((byte)(paletteLength & 0xFF));

      palette[4] = 80;
      palette[5] = 76;
      palette[6] = 84;
      palette[7] = 69;
      int pos = 8;

      // palette entries are stored as RGB565
      for (int k = 0; k < paletteLength; k += 3) {
        short color = in.readShort();
        byte red = (byte)((color >> 11 & 0x1F) << 3);

        byte green = (byte)((color >> 5 & 0x3F) << 2);

        byte blue = (byte)((color & 0x1F) << 3);

        palette[(pos++)] = red;
        palette[(pos++)] = green;
        palette[(pos++)] = blue;
      }

      // The CRC is taken from the resource as stored.
      int crc = in.readInt();

      palette[(pos++)] = ((byte)(crc >> 24 & 0xFF));
      palette[(pos++)] = ((byte)(crc >> 16 & 0xFF));
      palette[(pos++)] = ((byte)(crc >> 8 & 0xFF));
      palette[pos] = ((byte)(crc & 0xFF));

      if (hasAlpha == 1) {
        trnsLength = in.read();
        trns = new byte[trnsLength + 12];

        trns[3] = ((byte)trnsLength);

        trns[4] = 116;
        trns[5] = 82;
        trns[6] = 78;
        trns[7] = 83;

        // Reads the transparency values and their CRC.
        in.read(trns, 8, trnsLength + 4);
      }

      in.close();

      // Result is the palette chunk followed by the transparency chunk when there is one.
      paletteLength += 12;
      byte[] result;
      if (hasAlpha == 1)
      {
        trnsLength += 12;
        result = new byte[paletteLength + trnsLength];
        System.arraycopy(trns, 0, result, paletteLength, trnsLength);
      }
      else {
        result = new byte[paletteLength];
      }
      System.arraycopy(palette, 0, result, 0, paletteLength);
      return result;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Maps a world pixel to the cell under it, packed as col + 16384 << 16 | row + 16384 so
   * negatives survive. It estimates from 10 x 5 px bands, then checks the pixel against the
   * diamond's 2:1 edges and steps to the neighbour across the nearer edge: col-1 up-left, row-1
   * up-right, row+1 down-left, col+1 down-right.
   */
  private int screenToCell(int x, int y)
  {
    // Division truncates toward zero, so the next lines floor negative coordinates.
    int cellX = x / 10;
    int cellY = y / 5;
    if ((y < 0) && (y - cellY * 5 != 0)) {
      cellY--;
    }
    if ((x < 0) && (x - cellX * 10 != 0)) {
      cellX--;
    }
    int col;
    int row;
    // Inside the map's height, cellX = isoOriginX/10 - row + col and cellY = row + col, so their
    // sum minus isoOriginX/10 is 2 * col.
    if (cellY < this.mapRows) {
      int sum = (cellX - this.isoOriginX / 10) + cellY;
      if (sum < 0) {
        sum &= ~1;
      }
      col = sum >> 1;
      row = cellY - col;
    } else {
      int over = cellY - this.mapRows;
      over++;
      int diff = cellX - over;
      if (diff < 0) {
        diff &= ~1;
      }
      int half = diff >> 1;
      col = over + half;
      row = this.mapRows - 1 - half;
    }
    // fy is the pixel's offset inside its 5 px band.
    int fy = y - cellY * 5;
    int fx;
    if ((fx = x - isoX(col, row)) < 10) {
      if (fy <= 4) {
        if (fx < 10 - ((fy + 1) << 1)) {
          col--;
        }
      } else if (fx < ((fy - 4) << 1)) {
        row++;
      }
    } else if (fy <= 4) {
      if (fx >= 10 + ((fy + 1) << 1)) {
        row--;
      }
    } else if (fx >= 20 - ((fy - 4) << 1)) {
      col++;
    }
    return col + 16384 << 16 | row + 16384;
  }

  /**
   * Assembles a PNG in memory from one sprite record: stores the sprite's anchor in spriteFlags,
   * writes the signature, header chunk, palette chunk unless rgba, the data chunk read from the
   * stream with its CRC, and a fixed end chunk. Returns null on any exception.
   */
  public final byte[] buildPng(DataInputStream in, byte[] palette, int index, boolean skip, boolean rgba)
  {
    try
    {
      // Skipping a record: 2 + 2 anchor bytes, 1 length byte, 2 + 2 size bytes and a 4-byte CRC
      // make 13, then the data length, data and CRC.
      if (skip)
      {
        in.skip(13L);

        in.skip((in.readShort() & 0xFFFF) + 4);

        return null;
      }

      int offX = in.readShort();
      int offY = in.readShort();

      offX += 127;
      offY += 127;

      // Anchors -127..128 fit the 8-bit fields after adding 127.
      this.spriteFlags[index] |= offX << 4 | offY << 12;

      int headerLength = in.read();
      short width = in.readShort();
      short height = in.readShort();
      int headerCrc = in.readInt();

      // Header chunk bytes: 4 type, headerLength data, 4 CRC. Width and height use the low halves
      // of their 32-bit fields, so at most 65535 px. Byte 12 is bit depth 8 and byte 13 colour
      // type 3 (palette) or 6 (RGBA).
      byte[] header = new byte[headerLength + 8];
      header[0] = 73;
      header[1] = 72;
      header[2] = 68;
      header[3] = 82;

      header[6] = ((byte)(width >> 8 & 0xFF));
      header[7] = ((byte)(width & 0xFF));
      header[10] = ((byte)(height >> 8 & 0xFF));
      header[11] = ((byte)(height & 0xFF));
      header[12] = 8;
      if (!rgba)
        header[13] = 3;
      else {
        header[13] = 6;
      }
      header[(headerLength + 4)] = ((byte)(headerCrc >> 24 & 0xFF));
      header[(headerLength + 5)] = ((byte)(headerCrc >> 16 & 0xFF));
      header[(headerLength + 6)] = ((byte)(headerCrc >> 8 & 0xFF));
      header[(headerLength + 7)] = ((byte)(headerCrc & 0xFF));

      int dataLength = in.readShort() & 0xFFFF;
      int paletteLength = 0;
      if (!rgba) {
        paletteLength = palette.length;
      }

      // 8 signature + 12 + headerLength header + palette + 12 + data + 12 closing
      // = headerLength + palette + data + 44.
      byte[] png = new byte[headerLength + paletteLength + dataLength + 44];

      // Fixed PNG file signature.
      png[0] = -119;
      png[1] = 80;
      png[2] = 78;
      png[3] = 71;
      png[4] = 13;
      png[5] = 10;
      png[6] = 26;
      png[7] = 10;

      png[8] = ((byte)(headerLength >> 24 & 0xFF));
      png[9] = ((byte)(headerLength >> 16 & 0xFF));
      png[10] = ((byte)(headerLength >> 8 & 0xFF));
      png[11] = ((byte)(headerLength & 0xFF));

      // From here headerLength counts the whole header chunk after its length field.
      headerLength += 8;

      System.arraycopy(header, 0, png, 12, headerLength);

      int pos = 12 + headerLength;

      if (!rgba) {
        System.arraycopy(palette, 0, png, pos, palette.length);

        pos += palette.length;
      }

      png[(pos++)] = ((byte)(dataLength >> 24 & 0xFF));
      png[(pos++)] = ((byte)(dataLength >> 16 & 0xFF));
      png[(pos++)] = ((byte)(dataLength >> 8 & 0xFF));
      png[(pos++)] = ((byte)(dataLength & 0xFF));
      // Reads the data together with its 4-byte CRC.
      dataLength += 4;
      png[(pos++)] = 73;
      png[(pos++)] = 68;
      png[(pos++)] = 65;
      png[(pos++)] = 84;

      in.read(png, pos, dataLength);

      pos += dataLength;
      // Skips the end chunk's length field, left zero by the new array.
      pos += 4;

      png[(pos++)] = 73;
      png[(pos++)] = 69;
      png[(pos++)] = 78;
      png[(pos++)] = 68;

      // The end chunk's fixed CRC.
      png[(pos++)] = -82;
      png[(pos++)] = 66;
      png[(pos++)] = 96;
      png[pos] = -126;
      return png;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Draws a downward arrow 3 px above the top centre of the selected entity's sprite, decoded from
   * hoverTarget.
   */
  private void drawSelectedIndicator(Graphics g)
  {
    int entity = (hoverTarget & 0xFFF0000) >> 16;
    int frame = hoverTarget & 0xF000FFFF;
    int[] data = cellData[entity];
    int sx = toScreenX(data[1], data[2]) - scrollX;
    int sy = toScreenY(data[1], data[2]) - scrollY;
    int flags = spriteFlags[(frame & 0xBFFFFFFF)];
    Image image = spriteImages[(frame & 0xBFFFFFFF)];

    int top = sy + (((flags & 0xFF000) >> 12) - 127);
    int offX = ((flags & 0xFF0) >> 4) - 127;
    if ((frame & 0x40000000) != 0) offX = -(offX + image.getWidth());
    int cx = sx + offX + (image.getWidth() >> 1);
    top -= 3;

    drawTriangle(cx, top, 4, 1, g);
  }

  /**
   * When the selected entity's anchor is off the map area, draws an arrow at the nearest edge
   * pointing toward it; when on screen and drawn this frame, draws the hover arrow. The bottom
   * margin is 10 px.
   */
  private void drawEdgeCursor(Graphics g)
  {
    boolean outsideX = false;
    boolean outsideY = false;
    int left = panelLeft;
    int right = viewWidth;
    int top = panelTop;
    int bottom = viewHeight - 10;
    int x = cellData[selectedIndex][1];
    int y = cellData[selectedIndex][2];
    int sx = toScreenX(x, y) - scrollX;
    int sy = toScreenY(x, y) - scrollY;
    int halfW = viewWidth - panelLeft >> 1;
    int halfH = viewHeight >> 1;
    int centerX = halfW + panelLeft;
    int dx = sx - centerX;
    int dy = sy - halfH;
    // px and py equal sx and sy; only the clamping below moves them.
    int px = centerX + dx;
    int py = halfH + dy;
    if ((sx < left) || (sx > right)) outsideX = true;
    if ((sy < top) || (sy > bottom)) outsideY = true;
    // Off both axes, the axis with the larger offset from the centre decides the arrow, vertical
    // winning when |dy| > |dx|.
    if ((outsideY) && (Math.abs(dy) > Math.abs(dx)))
      outsideX = false;
    if (outsideX) {
      if (px < left) px = left;
      else if (px >= right) px = right - 1;
      // 3-4 px inset keeps the arrow's half-width inside the edge.
      if (py < top + 3) py = top + 3;
      else if (py >= bottom - 3) py = bottom - 4;
      if (sx > right)
        drawTriangle(px, py, 4, 3, g);
      else
        drawTriangle(px, py, 4, 2, g);
    }
    else if (outsideY) {
      if (py < top) py = top;
      else if (py >= bottom - 1) py = bottom - 1;
      if (px < left + 3) px = left + 3;
      else if (px >= right - 3) px = right - 4;
      if (sy > bottom)
        drawTriangle(px, py, 4, 1, g);
      else
        drawTriangle(px, py, 4, 0, g);
    }
    else if (hoverTarget != -1)
      drawSelectedIndicator(g);
  }

  /**
   * Draws an isometric minimap centred on the player: a square window of size cells, each a 2x2
   * dot placed 2 px right and 1 px down per column and 2 px left and 1 px down per row. Example: a
   * 138 x 204 area on a 20 x 30 map gives size 20.
   */
  public final void paintMiniMap(Graphics gfx)
  {
    int h = this.viewHeight;
    int w = this.viewWidth - this.panelLeft;
    gfx.setClip(this.panelLeft, this.panelTop, w, h);
    int playerCol = this.cellData[1][1] >> 13;
    int playerRow = this.cellData[1][2] >> 13;
    gfx.setColor(-988206);
    gfx.fillRect(this.panelLeft, this.panelTop, w, h);
    w -= 8;
    h -= 4;
    gfx.setClip(this.panelLeft + 2, this.panelTop + 4, w, h);
    int size;
    // size is the smallest of w/4, h/4, mapCols and mapRows.
    if ((size = w / 4) > this.mapCols) size = this.mapCols;
    int sizeY;
    if ((sizeY = h / 4) > this.mapRows) sizeY = this.mapRows;
    if (sizeY < size) size = sizeY;

    int rows = size;
    int cols = size;
    int startCol = playerCol - (cols >> 1);
    int startRow = playerRow - (rows >> 1);
    int total = rows + cols;
    int baseY = h - total >> 1;
    int baseX = (w >> 1) + this.panelLeft;

    baseX += 2;
    baseY += 4;

    // The window may reach one cell past each map edge, where those cells draw as a border.
    if (startRow < -1) startRow = -1;
    if (startCol < -1) startCol = -1;

    if (startCol + cols > this.mapCols + 1) startCol = this.mapCols + 1 - cols;
    if (startRow + rows > this.mapRows + 1) startRow = this.mapRows + 1 - rows;

    int idx = startRow * this.mapCols + startCol;

    for (int r = 0; r < rows; r++) {
      int runColor = -1;
      int c = 0;
      while (c < cols) {
        int runLength = 0;
        int probe = idx;
        for (int k = c; k < cols; k++) {
          int color = -1;
          // Cells one past the map draw in the wall colour; door cells in walls get their own
          // colour.
          if ((startCol + k != -1) && (startRow + r != -1) && (startCol + k != this.mapCols) && (startRow + r != this.mapRows))
          {
            if (hasEdgeAt(probe, 0)) {
              color = -5068413;

              if ((this.cellInfo[probe] & 0x40000) != 0)
                color = -11389146;
            }
            else {
              int next;
              for (int entity = this.cellInfo[probe] >> 20; entity != 0; entity = next)
              {
                next = nextInChain(entity);

                // Only the selected entity or the chain tail is shown, and only with a nonzero
                // state.
                if (((entity == this.selectedIndex) || (next == 0)) && ((this.cellData[entity][0] & 0xFF0000) != 0))
                {
                  int type = this.cellData[entity][0] & 0xFF;
                  int dot;
                  if (this.selectedIndex == entity) {
                    dot = 1;
                  }
                  else {
                    dot = colorForType(type);
                  }
                  if (dot != -1) {
                    gfx.setColor(dot);
                    int dx = baseX + 2 * k;
                    int dy = baseY + k;

                    if (this.selectedIndex != entity) {
                      // Type 26 draws a plus; others a 3x3 square. The selected entity draws a
                      // blinking arrow, whose colour drawTriangle sets itself.
                      if (type != 26) {
                        gfx.fillRect(dx - 1, dy - 1, 3, 3);
                      } else {
                        gfx.fillRect(dx - 1, dy, 3, 1);

                        gfx.fillRect(dx, dy - 1, 1, 3);
                      }
                    }
                    else
                    {
                      drawTriangle(dx, dy, 3, 1, gfx);
                    }
                  }
                }
              }
            }
          }
          else
          {
            color = -5068413;
          }

          // Equal colours extend the run; on a change k jumps to the end and the step back cancels
          // the next ++, so runLength counts only matching cells. -1 draws nothing, leaving the
          // background.
          if (k == c) {
            runColor = color;
          } else if (color != runColor) {
            k = cols;
            runLength--;
            probe--;
          }
          runLength++;
          probe++;
        }
        if (runColor != -1)
        {
          drawMiniRun(baseX + 2 * c, baseY + c, runLength, runColor, gfx);
        }

        c += runLength;
        idx += runLength;
      }
      idx += this.mapCols - cols;

      // Each map row starts 2 px further left and 1 px lower.
      baseX -= 2;

      baseY++;
    }
  }

  /**
   * Colour per unit type for markers and minimap dots; -1 for others, which the minimap skips.
   */
  private int colorForType(int type)
  {
    switch (type) {
    case 0:
      return -2093575;
    case 1:
    case 7:
    case 13:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
      return -16074108;
    case 2:
      return -16083750;
    case 3:
    case 4:
    case 5:
    case 6:
    case 8:
      return -2408938;
    case 12:
      return -3291999;
    case 26:
      return -65536;
    default:
      return -1;
    }
  }

  /**
   * Draws a run of length cells as 2x2 dots stepping 2 px right and 1 px down.
   */
  private void drawMiniRun(int x, int y, int length, int color, Graphics g)
  {
    int end = y + length;
    for (; y < end; y++) {
      g.setColor(color);

      g.fillRect(x, y, 2, 2);

      x += 2;
    }
  }

  /**
   * Requests every frame of a group.
   */
  private void requestGroup(int group)
  {
    for (int j = 0; j < this.frameCounts[group]; j++)
      requestFrame(group, j);
  }

  /**
   * Removes the flip bit before adding the group's offset.
   */
  private void requestFrame(int group, int frame)
  {
    requestSprite(this.frameOffsets[group] + (frame & 0xBFFFFFFF));
  }
}
