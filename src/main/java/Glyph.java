/*
 * Holds one sprite frame, which is a source rectangle in a possibly shared image plus a draw
 * offset, filled from a ten-short record by setData. draw() mirrors the offset to match the flip
 * flags it passes to drawRegion.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Glyph {

	public Image image;

	public short offsetX;
	public short offsetY;

	public short width;
	public short height;

	public short boundsX;
	public short boundsY;

	public short boundsW;
	public short boundsH;

	public short regionX;
	public short regionY;

	/**
	 * The record order is offset, region origin, size, bounds, so region comes before size.
	 */
	public final void setData(short[] src) {
		offsetX = src[0];
		offsetY = src[1];

		regionX = src[2];
		regionY = src[3];

		width = src[4];
		height = src[5];

		boundsX = src[6];
		boundsY = src[7];

		boundsW = src[8];
		boundsH = src[9];
	}

	public final void draw(Graphics g, int x, int y, int flags) {

		// Mirror the offset when the matching flip flag is set
		x += (flags & 2) != 0 ? -(offsetX + width) : offsetX;
		// With offsetX 3, width 10 and flag 2, x moves by -13, so the glyph covers -13..-3, the
		// mirror image of 3..13.
		y += (flags & 1) != 0 ? -(offsetY + height) : offsetY;

		// Skip empty regions
		if (width > 0 && height > 0) {
			g.drawRegion(image, regionX, regionY, width, height, flags, x, y,
					Graphics.TOP | Graphics.LEFT);
		}
	}

}
