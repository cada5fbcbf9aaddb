/*
 * Keeps a table of images cut into equal frames whose source corners are packed as x in the high
 * 16 bits and y in the low 16, and draws a frame by clipping to its size and offsetting the whole
 * image. It also scrolls a tile map vertically: setupMap takes a loaded tile sheet and map bytes
 * and creates a ring buffer ten cells wide and nine high, renderTiles fills it with the map's
 * bottom eight rows, and each frame setScroll then paintMap adds a newly exposed top row and
 * copies the ring to the screen. allocate must run before any load or map call.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    
    /* data */
    public static int mapScrollY;
    
    public static int mapScrollX;
           
    public static Image[] images;

    /**
     * Frame sizes per slot, not whole image sizes.
     */
    private static int[] tileWidths;

    private static int[] tileHeights;

    private static int[] frameCounts;

    // per frame: source x in the high 16 bits, source y in the low 16 bits
    private static int[][] frameOffsets;

    public static int imageCount;

    /* global vars */
    public static int cellWidth;

    public static int cellHeight;

    /**
     * Ring buffer height in pixels; paintMap wraps its copy here.
     */
    public static int ringHeight;

    public static int mapStride;

    public static int mapRows;

    /**
     * Screen y where the map area starts.
     */
    public static int mapTop;

    public static int viewWidth;

    public static int viewHeight;

    private static byte[] mapData;

    private static int mapBase;
    
    /**
     * Source corner of each tile sheet cell, packed like frameOffsets; each map byte indexes it.
     */
    private static int[] tileLookup;

    /**
     * Both scroll values are 16.16 fixed point pixels.
     */
    private static int scrollX;

    private static int scrollPos;
    
    static Image buffer;

    static Image tileSheet;

    static Graphics bufferGraphics;

    /**
     * Ring buffer y of the topmost drawn row; moves up one cell per new row.
     */
    private static int scrollOffset;

    /**
     * Map row last drawn into the ring; paintMap draws only when the scroll row falls below it.
     */
    private static int lastRow;

    private static int cellValue;

    private static int cellShiftX;

    private static int cellShiftY;

    private static int drawX;

    private static int mapIndex;
     
    /**
     * The load methods index the arrays sized here; calling again discards every loaded image.
     */
    public static final void allocate(int count)
    {
        imageCount = count;

        images = new Image[imageCount];

        tileWidths = new int[imageCount];

        tileHeights = new int[imageCount];

        frameOffsets = new int[imageCount][];

        frameCounts = new int[imageCount];
    }

    /**
     * Clips to one frame at the destination, then shifts the whole image so the frame's source
     * corner lands there: strip frame 2 of 16-pixel frames has offset 32 << 16, drawn at destX -
     * 32. The clip is left set.
     */
    public static final void drawTile(Graphics g, int slot, int destX, int destY, int frame, boolean useClip)
    {
        g.setClip(destX, destY, tileWidths[slot], tileHeights[slot]);

        int value = frameOffsets[slot][frame];

        g.drawImage(images[slot],
            destX - (value >>> 16),
            destY - (value & 0x0000FFFF),
            Graphics.TOP | Graphics.LEFT);
    }

    public static final int imageHeight(int index)
    {
        return images[index].getHeight();
    }

    public static final int imageWidth(int index)
    {
        return images[index].getWidth();
    }

    public static final int tileWidth(int index)
    {
        return tileWidths[index];
    }

    public static final int tileHeight(int index)
    {
        return tileHeights[index];
    }

    public static final int frameCount(int index)
    {
        return frameCounts[index];
    }

    /**
     * Tries the PNG resource first, then raw bytes from GameMain.loadBytes; null when neither
     * yields data.
     */
    private static final Image loadImage(String fileName)
    {
        try {

            return Image.createImage("/" + fileName + ".png");

        } catch (IOException ioexception) {

            byte[] data = GameMain.loadBytes(fileName);

            if (data == null) {
                return null;
            }

            Image temp = Image.createImage(data, 0, data.length);

            data = null;

            return temp;
        }
    }

    /**
     * Returns true on failure and false on success or an occupied slot, so a loaded slot is never
     * replaced.
     */
    public static final boolean loadSingle(String fileName, int index)
    {
        if (images[index] != null) {
            return false;
        }

        try {

        images[index] = loadImage(fileName);

        if (images[index] == null) {
            return true;
        }

        tileWidths[index] = images[index].getWidth();

        tileHeights[index] = images[index].getHeight();

        frameCounts[index] = 1;

        frameOffsets[index] = new int[1];
        
        frameOffsets[index][0] = 0;

        } catch (Exception exception) {
            return true;
        }

        return false;
    }

    public static final boolean loadStrip(String fileName, int index, int count)
    {
        if (images[index] != null) {
            return false;
        }

        try {

        images[index] = loadImage(fileName);

        if (images[index] == null) {
            return true;
        }

        tileWidths[index] = images[index].getWidth() / count;

        tileHeights[index] = images[index].getHeight();

        frameCounts[index] = count;
        
        frameOffsets[index] = new int[count];
        
        // Frames sit side by side: x is index times frame width, y is 0.
        for (int i = 0; i < count; i++) {
            frameOffsets[index][i] = ((i * tileWidths[index]) << 16);
        }

        } catch (Exception exception) {
            return true;
        }

        return false;
    }

    public static final boolean loadGrid(String fileName, int index, int columns, int rows)
    {

        if (images[index] != null) {
            return false;
        }

        try {

        images[index] = loadImage(fileName);

        if (images[index] == null) {
            return true;
        }

        tileWidths[index] = images[index].getWidth() / columns;

        tileHeights[index] = images[index].getHeight() / rows;

        frameCounts[index] = columns * rows;

        frameOffsets[index] = new int[columns * rows];

        int r, temp, frameIndex = 0;
    
        // Frames are numbered row by row; with two columns of 16x16 frames, frame 3 packs as (16
        // << 16) + 16.
        for (r = 0; r < rows; r++)
        {
            temp = (tileHeights[index] * r);

            for (int c = 0; c < columns; c++, frameIndex++)
            {
                frameOffsets[index][frameIndex] = (temp + ((c * tileWidths[index]) << 16));
            }
        }

        } catch (Exception exception) {
            return true;
        }

        return false;
    }

    public static boolean isLoaded(int index)
    {
        return images[index] != null;
    }

    public static final void unloadImage(int index)
    {
        if (images[index] == null) {
            return;
        }

        // Sizes stay; clearing the image lets a later load reuse the slot.
        images[index] = null;

        frameOffsets[index] = null;
    }

    public static final void setupMap(int index, int cellWidth, int cellHeight,
        byte[] data, int mapBase, int mapRowLength, int rowCount, int hideHeight)
    {
        TileMap.cellWidth = cellWidth;

        TileMap.cellHeight = cellHeight;

        // Nine rows, one more than renderTiles fills, leaving a slot for the row scrolling in.
        TileMap.ringHeight = cellHeight * 9;

        TileMap.mapData  = data;

        TileMap.mapBase  = mapBase;

        TileMap.mapStride   = mapRowLength;

        TileMap.mapRows = rowCount;

        TileMap.mapTop  = hideHeight;

        tileSheet    = images[index];

        int sheetCols = tileSheet.getWidth() / TileMap.cellWidth;

        int total      = (tileSheet.getHeight() / TileMap.cellHeight) * sheetCols;

        tileLookup = new int[total];

        // Sheet cells are numbered row by row, each packing its pixel x high and y low.
        for (int i = 0; i < total; i++)
        {
            int x = (i % sheetCols) * TileMap.cellWidth;

            int y = (i / sheetCols) * TileMap.cellHeight;

            tileLookup[i] = (x << 16) + y;
        }

        TileMap.viewWidth  = TileMap.cellWidth * 10;

        TileMap.viewHeight = TileMap.cellHeight * 9;

        // Ten cells wide and nine high, so exactly ringHeight tall.
        buffer = Image.createImage(TileMap.viewWidth, TileMap.viewHeight);

        bufferGraphics = buffer.getGraphics();
    }

    public static final void clearMap()
    {
        // setupMap must run again before renderTiles or paintMap use the map.
        mapData = null;

        tileLookup = null;

        buffer     = null;

        tileSheet     = null;

        bufferGraphics = null;
    }

    /**
     * Fills ring rows 0 to 7 with the map's last eight rows, ten cells each, and resets
     * scrollOffset and lastRow so scrolling starts from the map's bottom.
     */
    public static final void renderTiles()
    {
        scrollOffset = 0;

        int startRow = (mapRows - 8);

        lastRow = (mapRows - 8);

        mapIndex = ((startRow * mapStride) + mapBase);

        int py = 0;

        for (int row = 0; row < 8; row++)
        {
            drawX = 0;

            for (int col = 0; col < 10; col++)
            {
                cellValue = tileLookup[mapData[mapIndex] & 0xFF];

                cellShiftX = cellValue >> 16;

                cellShiftY = cellValue & 0xFFFF;

                bufferGraphics.setClip(col * cellWidth, row * cellHeight, cellWidth, cellHeight);

                bufferGraphics.drawImage(tileSheet, drawX - cellShiftX, py - cellShiftY, Graphics.TOP | Graphics.LEFT);

                mapIndex++;

                drawX += cellWidth;
            }

            py += cellHeight;
        }
    }

    public static final void setScroll(int x, int y)
    {
        scrollX = x;

        scrollPos = y;
    }

    public static final void paintMap(Graphics g, boolean bufferOnly)
    {
        try {
        
        // Pixel row of the scroll position; dividing by cellHeight gives the map row at the top of
        // the view.
        int scrollRow = (scrollPos / 65536);

        int row = scrollRow / cellHeight;

        mapIndex = ((row * mapStride) + mapBase);

        int px, py;
        int col;

        // a new row scrolled into view: draw it into the ring buffer
        if (row < lastRow)
        {
            // Only one row is drawn per call, the new top row.
            lastRow = row;

            // Each new row goes one cell above the previous top, wrapping to slot 8: with 16-pixel
            // cells, offset 0 becomes -16 and then 128.
            scrollOffset -= cellHeight;

            if (scrollOffset < 0) {
                scrollOffset = (cellHeight * 8);
            }

            mapIndex = ((row * mapStride) + mapBase);

            px = 0;

            py = scrollOffset;

            for (col = 0; col < 10; col++)
            {
                cellValue = tileLookup[mapData[mapIndex] & 0xFF];

                cellShiftX = cellValue >> 16;

                cellShiftY = cellValue & 0xFFFF;

                bufferGraphics.setClip(px, py, cellWidth, cellHeight);

                bufferGraphics.drawImage(tileSheet, px - cellShiftX, py - cellShiftY, Graphics.TOP | Graphics.LEFT);

                px += cellWidth;

                mapIndex++;
            }
        }

        // Updates the ring without touching g.
        if (bufferOnly)
        {
            return;
        }

        int originalClipX = g.getClipX();

        int originalClipY = g.getClipY();

        int originalClipWidth = g.getClipWidth();

        int originalClipHeight = g.getClipHeight();

        // Starting above mapTop by the pixels scrolled within the top row keeps scrolling smooth
        // between rows.
        py = (mapTop - (scrollRow % cellHeight));

        // 198 screen lines are copied, 176 pixels wide.
        int remaining = 198;

        px = scrollOffset;

        // copy the ring buffer to the screen, wrapping at its end
        while (remaining != 0)
        {
            int draw = remaining;

            // Each piece stops at the ring's end and px restarts at 0: with ringHeight 144 and
            // scrollOffset 128, pieces of 16, 144 and 38 lines are drawn.
            if ((px + draw) > ringHeight) {
                draw = ringHeight - px;
            }

            g.setClip( 0, py, 176, draw);

            // Drawing at py - px puts ring line px at screen y py; scrollX is likewise 16.16.
            g.drawImage(buffer, scrollX / 65536, py - px, Graphics.TOP | Graphics.LEFT);

            remaining -= draw;

            px += draw;

            py += draw;

            if (px == ringHeight) {
                px = 0;
            }
        }

        // Restores the clip saved above.
        g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);

        } catch(Exception e) {}
    }
}
