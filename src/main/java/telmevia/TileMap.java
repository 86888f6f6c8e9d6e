/*
 * Keeps a scrolling window onto a map of tiles grouped in blocks and renders it into an off-screen
 * buffer. The buffer is one tile larger than the view on each axis, or two when the view is not a
 * whole number of tiles. init sizes the buffer and the world from the sheet and the loaded blocks.
 * redraw fills the buffer for a focus position, scrollTo moves it by whole tiles and repaints only
 * the strips that come into view, and draw copies it to the screen offset by the sub-tile scroll.
 * These calls share scrollOffset, tileOrigin and focusPos, so init must come first and redraw
 * before scrollTo.
 */
package telmevia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    /**
     * Screen position of the view's top-left corner.
     */
    public int[] viewOrigin = new int[2];
    public int[] viewSize = new int[2];
    public int[] bufferSize = new int[2];
    /**
     * When set, scrolling is not clamped and getTile wraps coordinates, so the map repeats.
     */
    public boolean unbounded = false;
    /**
     * World pixel shown at the view's top-left corner.
     */
    public int[] scrollOffset = new int[2];
    /**
     * Last position given to centerOn; scrollTo compares against it to skip positions that have
     * not changed.
     */
    public int[] focusPos = new int[2];
    /**
     * World pixel of the buffer's top-left corner, kept on a tile boundary.
     */
    public int[] tileOrigin = new int[2];
    public String name = "";
    public Sprite sheet = null;
    public int[] worldPixelSize = new int[2];
    public int[] worldTileCount = new int[2];
    public int[] blockSize = new int[2];
    /**
     * Tile indices as [blockColumn][blockRow][x][y]; a null block is empty.
     */
    public byte[][][][] blocks = null;
    public int fillColor = 0;
    Image buffer = null;
    Graphics bufferGraphics = null;
    Image scratchImage = null;
    /**
     * Chooses how scrollTo shifts the buffer: onto itself one strip at a time when true, or
     * through scratchImage when false.
     */
    boolean buffered = false;

    public final void init(Sprite sheet, Sprite unused, int originX, int originY, int width, int height) {
        this.sheet = sheet;
        this.viewOrigin[0] = originX;
        this.viewOrigin[1] = originY;
        this.viewSize[0] = width;
        this.viewSize[1] = height;
        // Width 100 with 16-pixel cells gives 100 / 16 = 6 plus 2 = 8 tiles, a 128-pixel buffer;
        // width 96 gives 6 plus 1 = 7 tiles, or 112 pixels.
        this.bufferSize[0] = (width / sheet.cellWidth + (width % sheet.cellWidth == 0 ? 1 : 2)) * sheet.cellWidth;
        this.bufferSize[1] = (height / sheet.cellHeight + (height % sheet.cellHeight == 0 ? 1 : 2)) * sheet.cellHeight;
        this.buffer = Image.createImage(this.bufferSize[0], this.bufferSize[1]);
        this.bufferGraphics = this.buffer.getGraphics();
        this.tileOrigin = new int[2];
        // blocks must be non-empty. With 4 block columns of 8 tiles each, the world is 32 tiles
        // wide.
        this.worldTileCount[0] = this.blocks.length * this.blockSize[0];
        this.worldTileCount[1] = this.blocks[0].length * this.blockSize[1];
        this.worldPixelSize[0] = this.worldTileCount[0] * sheet.cellWidth;
        this.worldPixelSize[1] = this.worldTileCount[1] * sheet.cellHeight;
        // scratchImage is needed only by the non-buffered shift in scrollTo.
        if (!this.buffered) {
            this.scratchImage = Image.createImage(this.bufferSize[0], this.bufferSize[1]);
        }

    }

    public void draw(Graphics graphics) {
        if (this.sheet != null) {
            graphics.setClip(this.viewOrigin[0], this.viewOrigin[1], this.viewSize[0], this.viewSize[1]);
            // tileOrigin is at or left of scrollOffset by less than one cell, so the buffer is
            // drawn shifted left and up by that sub-tile remainder.
            graphics.drawImage(this.buffer, this.tileOrigin[0] - this.scrollOffset[0] + this.viewOrigin[0], this.tileOrigin[1] - this.scrollOffset[1] + this.viewOrigin[1], 20);
        }
    }

    final void centerOn(int[] pos) {
        this.focusPos[0] = pos[0];
        this.focusPos[1] = pos[1];
        // With a view 176 pixels wide and pos 100, the offset is 100 - 88 = 12.
        this.scrollOffset[0] = pos[0] - this.viewSize[0] / 2;
        this.scrollOffset[1] = pos[1] - this.viewSize[1] / 2;
        if (!this.unbounded) {
            // Keeps the view inside the world; a world smaller than the view pins the offset to 0,
            // because clamp raises max to min.
            this.scrollOffset[0] = clamp(this.scrollOffset[0], 0, this.worldPixelSize[0] - this.viewSize[0]);
            this.scrollOffset[1] = clamp(this.scrollOffset[1], 0, this.worldPixelSize[1] - this.viewSize[1]);
        }

    }

    public final void redraw(int[] pos) {
        // Rebuilds the whole buffer for pos; unlike scrollTo, it does not skip a position that has
        // not changed.
        centerOn(pos);
        this.alignOrigin();
        Graphics graphics = this.bufferGraphics;
        graphics.setColor(this.fillColor);
        graphics.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
        this.fillTiles(0, 0, this.bufferSize[0] / this.sheet.cellWidth, this.bufferSize[1] / this.sheet.cellHeight);
    }

    /**
     * Converts a world pixel position to screen coordinates for the current scroll.
     */
    public final int[] toScreen(int[] pos) {
        int[] screen = new int[2];
        screen[0] = pos[0] - this.scrollOffset[0] + this.viewOrigin[0];
        screen[1] = pos[1] - this.scrollOffset[1] + this.viewOrigin[1];
        return screen;
    }

    // Shifts the tile buffer by whole tiles and draws only the newly exposed rows and columns.
    public final void scrollTo(int[] pos) {
        if (this.focusPos[0] != pos[0] || this.focusPos[1] != pos[1]) {
            this.centerOn(pos);
            // Integer division truncates toward zero, so negative offsets, which occur only when
            // unbounded, get one tile subtracted: -5 with 16-pixel cells gives tile -1 instead of
            // 0.
            int tileX = this.scrollOffset[0] / this.sheet.cellWidth;
            if (this.scrollOffset[0] < 0) {
                --tileX;
            }

            int tileY = this.scrollOffset[1] / this.sheet.cellHeight;
            if (this.scrollOffset[1] < 0) {
                --tileY;
            }

            // The old tile position is read from tileOrigin before it is overwritten below.
            int oldTileX = this.tileOrigin[0] / this.sheet.cellWidth;
            int oldTileY = this.tileOrigin[1] / this.sheet.cellHeight;
            int dx = tileX - oldTileX;
            int dy = tileY - oldTileY;
            boolean redrawAll = false;
            this.tileOrigin[0] = tileX * this.sheet.cellWidth;
            if (dx != 0) {
                // A jump wider than the buffer leaves nothing to reuse, so the whole buffer is
                // refilled at the end.
                if (Math.abs(dx * this.sheet.cellWidth) > this.buffer.getWidth()) {
                    redrawAll = true;
                } else {
                    if (this.buffered) {
                        Graphics graphics = this.bufferGraphics;
                        int columns = this.bufferSize[0] / this.sheet.cellWidth - Math.abs(dx);
                        int columnX = dx < 0 ? this.bufferSize[0] - this.sheet.cellWidth : 0;
                        int step = dx < 0 ? -this.sheet.cellWidth : this.sheet.cellWidth;
                        int shift = -dx * this.sheet.cellWidth;

                        // The copy runs in an order where each destination column is written
                        // before it is read as a source. For dx > 0 content moves left starting at
                        // column 0; for dx < 0 it moves right starting from the last column.
                        for (int column = 0; column < columns; ++column) {
                            graphics.setClip(columnX, 0, this.sheet.cellWidth, this.bufferSize[1]);
                            graphics.drawImage(this.buffer, shift, 0, 20);
                            columnX += step;
                        }
                    } else {
                        // The buffer is first copied to scratchImage, then drawn back shifted in a
                        // single call.
                        this.scratchImage.getGraphics().drawImage(this.buffer, 0, 0, 20);
                        Graphics graphics = this.bufferGraphics;
                        graphics.setClip(0, 0, this.bufferSize[0], this.bufferSize[1]);
                        graphics.drawImage(this.scratchImage, -dx * this.sheet.cellWidth, 0, 20);
                    }

                    // The exposed strip is on the left when moving left and on the right when
                    // moving right; dx 2 with an 8-column buffer refills columns 6 and 7.
                    if (dx < 0) {
                        this.fillTiles(0, 0, -dx, this.bufferSize[1] / this.sheet.cellHeight);
                    } else {
                        this.fillTiles(this.bufferSize[0] / this.sheet.cellWidth - dx, 0, dx, this.bufferSize[1] / this.sheet.cellHeight);
                    }
                }
            }

            // tileOrigin[1] changes only now, so the column fill above used the old row origin,
            // which matches the buffer's rows before the vertical shift.
            this.tileOrigin[1] = tileY * this.sheet.cellHeight;
            if (dy != 0) {
                if (Math.abs(dy * this.sheet.cellHeight) > this.buffer.getHeight()) {
                    redrawAll = true;
                } else {
                    if (this.buffered) {
                        Graphics graphics = this.bufferGraphics;
                        int rows = this.bufferSize[1] / this.sheet.cellHeight - Math.abs(dy);
                        int rowY = dy < 0 ? this.bufferSize[1] - this.sheet.cellHeight : 0;
                        int step = dy < 0 ? -this.sheet.cellHeight : this.sheet.cellHeight;
                        int shift = -dy * this.sheet.cellHeight;

                        for (int row = 0; row < rows; ++row) {
                            graphics.setClip(0, rowY, this.bufferSize[0], this.sheet.cellHeight);
                            graphics.drawImage(this.buffer, 0, shift, 20);
                            rowY += step;
                        }
                    } else {
                        this.scratchImage.getGraphics().drawImage(this.buffer, 0, 0, 20);
                        Graphics graphics = this.bufferGraphics;
                        graphics.setClip(0, 0, this.bufferSize[0], this.bufferSize[1]);
                        graphics.drawImage(this.scratchImage, 0, -dy * this.sheet.cellHeight, 20);
                    }

                    if (dy < 0) {
                        this.fillTiles(0, 0, this.bufferSize[0] / this.sheet.cellWidth, -dy);
                    } else {
                        this.fillTiles(0, this.bufferSize[1] / this.sheet.cellHeight - dy, this.bufferSize[0] / this.sheet.cellWidth, dy);
                    }
                }
            }

            if (redrawAll) {
                this.fillTiles(0, 0, this.bufferSize[0] / this.sheet.cellWidth, this.bufferSize[1] / this.sheet.cellHeight);
            }

        }
    }

    public final int getTile(int tileX, int tileY) {
        // Returns -1 outside a bounded map or inside an empty block. When unbounded, coordinates
        // wrap: with 32 columns, -1 becomes (-1 % 32 + 32) % 32 = 31.
        if (!this.unbounded && (tileX < 0 || tileY < 0 || tileX >= this.worldTileCount[0] || tileY >= this.worldTileCount[1])) {
            return -1;
        } else {
            int wrappedX = tileX % this.worldTileCount[0];
            int wrappedY = tileY % this.worldTileCount[1];
            wrappedX = (wrappedX + this.worldTileCount[0]) % this.worldTileCount[0];
            wrappedY = (wrappedY + this.worldTileCount[1]) % this.worldTileCount[1];
            // The wrapped tile coordinate splits into a block index and a position inside that
            // block.
            int blockX = wrappedX / this.blockSize[0];
            int blockY = wrappedY / this.blockSize[1];
            int innerX = wrappedX % this.blockSize[0];
            int innerY = wrappedY % this.blockSize[1];
            return this.blocks[blockX][blockY] == null ? -1 : this.blocks[blockX][blockY][innerX][innerY];
        }
    }

    final void alignOrigin() {
        // Sets tileOrigin from scrollOffset with the same rounding scrollTo uses.
        int tile = this.scrollOffset[0] / this.sheet.cellWidth;
        if (this.scrollOffset[0] < 0) {
            --tile;
        }

        this.tileOrigin[0] = tile * this.sheet.cellWidth;
        tile = this.scrollOffset[1] / this.sheet.cellHeight;
        if (this.scrollOffset[1] < 0) {
            --tile;
        }

        this.tileOrigin[1] = tile * this.sheet.cellHeight;
    }

    static int clamp(int value, int min, int max) {
        // An empty range raises max to min, so clamp(5, 0, -20) returns 0.
        if (max < min) {
            max = min;
        }

        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Positions and counts are in buffer cells, and the world tile is found by adding the buffer's
     * origin tile. The clip limits the background fill and the tile drawing to the requested
     * strip, and it stays set after the call returns.
     */
    public final void fillTiles(int startX, int startY, int countX, int countY) {
        Graphics graphics = this.bufferGraphics;
        graphics.setColor(this.fillColor);
        graphics.setClip(startX * this.sheet.cellWidth, startY * this.sheet.cellHeight, this.sheet.cellWidth * countX, this.sheet.cellHeight * countY);
        graphics.fillRect(startX * this.sheet.cellWidth, startY * this.sheet.cellHeight, this.sheet.cellWidth * countX, this.sheet.cellHeight * countY);
        int originTileX = this.tileOrigin[0] / this.sheet.cellWidth;
        int originTileY = this.tileOrigin[1] / this.sheet.cellHeight;

        for (int dx = 0; dx < countX; ++dx) {
            for (int dy = 0; dy < countY; ++dy) {
                int tile;
                if ((tile = this.getTile(originTileX + startX + dx, originTileY + startY + dy)) != -1) {
                    this.sheet.draw(graphics, tile, (startX + dx) * this.sheet.cellWidth, (startY + dy) * this.sheet.cellHeight, false, false, true);
                }
            }
        }

    }
}
