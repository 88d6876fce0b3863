/*
 * Paints map cells into tileImage, which works as a wrap-around buffer: cell (c, r) lands at
 * (c*cellWidth mod viewWidth, r*cellHeight mod viewHeight). updatePosition compares the current
 * offset with the last painted one. It redraws only the strips of newly exposed cells, or the
 * whole visible area on the first call or after a large jump. paint then draws the buffer as four
 * pieces so that the wrapped image appears seamless on screen, limited to the rectangle given to
 * setClip. graphics, tileImage, viewWidth, viewHeight, visibleCols and visibleRows must be set
 * before updatePosition or paint is called.
 */
package app.tilemap;

import RenroNex.GameImage;
import RenroNex.ScreenGraphics;

/**
 * The view paints the visible cells of a TileMap's layers and draws the
 * tile image to the screen in four wrapped parts.
 */
public final class TileView {
 
    /**
     * The scroll position in map pixels; drawing reads it only through updatePosition and paint.
     */
    int offsetX;
    int offsetY;
       
    // The image holding the painted tiles
    GameImage tileImage;
    /**
     * The buffer size that all wrapping is taken modulo, so it must be nonzero.
     */
    int viewWidth;
    int viewHeight;
    
    /**
     * The number of cells redrawn on a full refresh, and the jump size at which incremental
     * updates give way to a full redraw.
     */
    int visibleCols;
    int visibleRows;
    // Graphics
    ScreenGraphics graphics;
    
    private TileMap level;
    // Clip rectangle
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;    

    // Layer Sizes
    int cellWidth, cellHeight;
    /**
     * Layer 0's column and row counts, used by drawCells as exclusive upper bounds.
     */
    private int maxX;
    private int maxY;
    
    // Whether layer 1 is drawn over layer 0
    boolean hasOverlay;
    
    // Last painted cell and position
    private int lastCol;
    private int lastRow;
    private int lastX;
    private int lastY;
  
    /**
     * The constructor reads layer 0 through resetLayout, so the map must already have one.
     */
    public TileView(TileMap level) {
        this.level = level;
        resetLayout();
    }
        
    public final void setPosition(int x, int y) {
        offsetX = x;
        offsetY = y;
    }
    
    public final void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }
    
    public final void resetLayout() {
        maxX = level.getLayer(0).columns;
        maxY = level.getLayer(0).rows;
        cellWidth = level.getLayer(0).cellWidth;
        cellHeight = level.getLayer(0).cellHeight;
        // Setting the last cell to -1 forces the next updatePosition to redraw everything.
        lastCol = lastRow = lastX = lastY = -1;
    }
    
    public final void updatePosition() {
        // The locals lastCol and lastRow shadow the fields: they are recomputed from the last
        // pixel position, while this.lastCol and this.lastRow hold the stored cell.
        int col = this.offsetX / this.cellWidth;
        int row = this.offsetY / this.cellHeight;
        int lastCol = this.lastX / this.cellWidth;
        int lastRow = this.lastY / this.cellHeight;
        
        // Moving within the same cell
        if (col == this.lastCol && row == this.lastRow) {
            // Inside the same cell only the pixel position is recorded; the buffer already holds
            // these cells.
            this.lastX = this.offsetX;
            this.lastY = this.offsetY;
            return;
        }    

        // If we have a large movement, then just update everything.
        if ((this.lastCol != -1 || this.lastRow != -1) && 
            (Math.abs(col - lastCol) < this.visibleCols && 
             Math.abs(row - lastRow) < this.visibleRows  )) {
            
            // a and b become the smaller of the old and new column and row, and a2 and b2 the
            // larger; moving right from column 3 to column 5 gives a = 3 and a2 = 5.
            int a = this.offsetX < this.lastX ? col: lastCol;
            int b = this.offsetY < this.lastY ? row: lastRow;
            int a2 = col + lastCol - (a);
            int b2 = row + lastRow - (b);

            // The first strip is the band of newly exposed columns. Moving right from 3 to 5 with
            // 10 visible columns gives columns 13 to 14 (end exclusive at 15); moving left gives
            // columns col up to lastCol.
            int d1Width      = this.lastX < this.offsetX ? a + this.visibleCols: a;
            int d1Width2     = d1Width - a + a2;
            int d1Height     = this.lastY <= this.offsetY ? b2 : b;
            int d1Height2    = d1Height + this.visibleRows;

            // If the column didn't change the band is empty; when X still moved, it is widened to
            // one column at the moving edge.
            if (d1Width == d1Width2) {
                if (this.offsetX > this.lastX) {                   
                    --d1Width;
                } else
                if (this.offsetX < this.lastX) {
                    ++d1Width2;
                }
            }
            
            this.drawCells(d1Width, d1Height, d1Width2, d1Height2);

            // The second strip is the band of newly exposed rows, spanning the columns the first
            // strip left out. Moving down from row 2 to row 4 with 8 visible rows gives rows 10 to
            // 11 across columns a2 to a+visibleCols.
            int d2X      = a2;
            int d2Width  = a+this.visibleCols;
            int d2Height =  this.lastY < this.offsetY ? b + this.visibleRows : b;    
            int d2Height2 =  this.lastY < this.offsetY ? b2 + this.visibleRows : b2;
        
            // This mirrors the column case: an unchanged row with vertical movement draws a single
            // edge row.
            if (d2Height == d2Height2) {
                if (this.offsetY > this.lastY) {
                    --d2Height;
                } else
                if (this.offsetY < this.lastY) {
                    ++d2Height2;
                }
            }

            this.drawCells(d2X, d2Height, d2Width, d2Height2);        
        } else {
            // Not aligned on the same grid OR first time... redraw all
            this.drawCells(col, row, (col + visibleCols), (row + visibleRows));
        }
        
        // Save the cell and position last painted
        this.lastCol = col;
        // These are stored only after drawing, so the next call measures movement from what was
        // actually painted.
        this.lastRow = row;
        this.lastX = this.offsetX;
        this.lastY = this.offsetY;                
    }
    
    /**
     * The range is clamped to the layer, with exclusive ends, and returns early when empty. Each
     * cell's buffer position wraps: with 16-pixel cells and viewWidth 160, column 12 lands at u =
     * 192 % 160 = 32.
     */
    public final void drawCells(int startCol, int startRow, int endCol, int endRow) {        
        if (startCol < 0) {
            startCol = 0;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        if (endCol > maxX) {
            endCol = maxX;
        }
        if (endRow > maxY) {
            endRow = maxY;
        }
        if (startCol == endCol || startRow == endRow) {
            return;
        }
          
        this.graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
        
        for (int c = startCol; c < endCol; c++) {
            for (int r = startRow; r < endRow; r++) {
                int u = ((c * this.cellWidth) % this.viewWidth);
                int v = ((r * this.cellHeight) % this.viewHeight);
  
                TileLayer layer = level.getLayer(0);
                int cellWidth   = layer.cellWidth;
                int cellHeight  = layer.cellHeight;
                int cell        = layer.getCell(c, r);

                // Draw texture 
                int valueIndex   = cell >> 12 & 0xf;                
                if (valueIndex == 0) {
                    // Empty base cells are filled with a solid color so that stale pixels left in
                    // the wrapped buffer by an earlier cell are overwritten.
                    this.graphics.setColor(0xff0000ff);
                    this.graphics.fillRect(u, v, cellWidth, cellHeight);                    
                } else {
                    TileSet tileset = level.getTileset(valueIndex - 1);
                    int value  = ((cell & 0x01ff) - 1);
                    int flip   = (cell >> 9 & 0x7);
                    if (tileset != null) {
                        tileset.drawTile(this.graphics, u, v, value, flip);
                    }
                }                            

                // The overlay is read from layer 1 at the same column and row, so layer 1 needs at
                // least layer 0's size, or getCell throws. Empty overlay cells leave the base tile
                // visible.
                if (this.hasOverlay) {
                    // Draw the overlay layer
                    layer = level.getLayer(1);    
                    cell = layer.getCell(c, r);
                    valueIndex = cell >> 12 & 0xf;
                    if (valueIndex != 0) {
                        TileSet tileset = level.getTileset(valueIndex - 1);
                        int value = ((cell & 0x01ff) - 1);
                        int flip   = (cell >> 9 & 0x7);
                        if (tileset != null) {
                            tileset.drawTile(this.graphics, u, v, value, flip);
                        }
                    }
                }
            }
        }
    }
        
    public final void paint(ScreenGraphics g) {
        // With viewWidth 160 and offsetX 200, sx1 = 40 and sx2 = 120. Piece 1 shows buffer x 40 to
        // 159 at screen x 0 to 119, and piece 2 shows buffer x 0 to 39 at screen x 120 to 159.
        final int sx1 = (this.offsetX % this.viewWidth);
        final int sy1 = (this.offsetY % this.viewHeight);
        final int sx2 = this.viewWidth - sx1;
        final int sy2 = this.viewHeight - sy1;
        
        this.paintClipped(g, 0 ,0, this.viewWidth-sx1,  this.viewHeight-sy1,  -sx1, -sy1); // 1
        this.paintClipped(g, sx2,0, this.viewWidth-sx2, this.viewHeight-sy1,  sx2,  -sy1); // 2
        this.paintClipped(g, 0,sy2, this.viewWidth-sx1,  this.viewHeight-sy2, -sx1,  sy2); // 3
        this.paintClipped(g, sx2,sy2, this.viewWidth-sx2, this.viewHeight-sy2, sx2,  sy2); // 4
    }
   
    /**
     * Trims the target rectangle to the stored clip and returns if nothing remains. Otherwise it
     * draws the whole buffer at cx,cy so that only the trimmed part shows. For example, x1 = 0
     * with clipX = 10 and width 120 becomes x1 = 10 with width 110.
     */
    private void paintClipped(ScreenGraphics g, int x1, int y1, int width, int height, int cx, int cy) { 
        
        // Clipping...basically take the PAINTER's clip and restrict
        // the paint area and translate the map.
        if (x1 < this.clipX)              { width  = width - this.clipX + x1; x1 = this.clipX;}                
        if (y1 < this.clipY)              { height  = height - this.clipY + y1; y1 = this.clipY;}
        if (x1+width > this.clipX+this.clipWidth)   { width  = (this.clipX+this.clipWidth)-x1; }
        if (y1+height > this.clipY+this.clipHeight) { height  = (this.clipY + this.clipHeight) - y1; }        
        if (width  <= 0)              { return; }
        if (height <= 0)              { return; }                    

        // Clip the layer by the container, then translate the layer x/y painted
        g.setClip(x1, y1, width, height);
        g.drawImage(this.tileImage, cx, cy, 20);
    }
}
