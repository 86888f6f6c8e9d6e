/*
 * Draws one cell of a sprite sheet. The clip is set to the cell's rectangle at the target point,
 * and the whole sheet is drawn shifted so that cell lands there, optionally flipped through
 * DirectGraphics.
 */
package telmevia;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	int cols = -1;
	int rows = -1;
	public String name = "";
	public String description = "";
	public Image image = null;
	public int cellWidth = 0;
	public int cellHeight = 0;

	private void drawCell(Graphics g, int cell, int x, int y, boolean flipX, boolean flipY, int clipX, int clipY, int clipWidth, int clipHeight, boolean plain) {
		if (image != null) {
			// cols and rows are computed once, on the first draw. cellWidth and cellHeight must be
			// nonzero by then.
			if (cols == -1) {
				cols = image.getWidth() / cellWidth;
				rows = image.getHeight() / cellHeight;
			}

			// Cells count row by row: with 4 columns, cell 6 is column 2, row 1.
			int column = cell % cols;
			cell /= cols;
			int transform = 0;
			int offsetX;
			if (flipX) {
				// Flipping mirrors the whole sheet, so the cell's position is mirrored too. With 4
				// columns, column 1 becomes column 2.
				column = cols - column - 1;
				transform = DirectGraphics.FLIP_HORIZONTAL;
			}

			if (flipY) {
				cell = rows - cell - 1;
				transform = transform | DirectGraphics.FLIP_VERTICAL;
			}

			cell *= cellHeight;
			offsetX = column * cellWidth;
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			// Flipping needs the Nokia DirectGraphics transform
			if (!plain) {
				DirectUtils.getDirectGraphics(g).drawImage(image, -offsetX + x, -cell + y, 20, transform);
			} else {
				g.drawImage(image, -offsetX + x, -cell + y, 20);
			}

		}
	}

	public final Sprite copy() {
		Sprite sprite = new Sprite();
		sprite.cellHeight = cellHeight;
		sprite.image = image;
		sprite.description = description;
		sprite.name = name;
		sprite.rows = rows;
		sprite.cols = cols;
		sprite.cellWidth = cellWidth;
		return sprite;
	}

	public final void draw(Graphics g, int cell, int x, int y, boolean flipX, boolean flipY, boolean plain) {
		drawCell(g, cell, x, y, flipX, flipY, x, y, cellWidth, cellHeight, plain);
	}

	/**
	 * This overload always takes the DirectGraphics path.
	 */
	public final void draw(Graphics g, int cell, int x, int y, boolean flipX, boolean flipY) {
		drawCell(g, cell, x, y, flipX, flipY, x, y, cellWidth, cellHeight, false);
	}
}
