import javax.microedition.lcdui.Graphics;

/**
 * Breaks a text into lines no wider than the given width, measured with the canvas's current
 * font, at spaces and at '\n'. A word wider than the line is broken after the last character that
 * still fits, and its rest goes on the next lines the same way.
 */
public final class TextLayout {

	private final GameCanvas canvas;

	private String text = "";

	private int width;

	// Start and length of each line in the text
	private int[] starts = new int[8];
	private int[] lengths = new int[8];

	private int lineCount;

	public TextLayout(GameCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Precondition: text is not null. Lines are measured now with the canvas's current font, but
	 * draw measures them again at draw time.
	 */
	public final void setText(String text, int width) {
		this.text = text;
		this.width = width;
		lineCount = 0;
		// The bound is <= so that an empty text, or one ending in '\n', still gets a last, empty
		// line. For example, "" gives one line and "a\n" gives two.
		for (int pos = 0; pos <= text.length();) {
			int end = text.indexOf('\n', pos);
			if (end < 0) {
				end = text.length();
			}
			int lineStart = pos;
			int lastSpace = -1;
			// i runs up to end inclusive, so the segment's end is treated like a space and its
			// last word gets measured.
			for (int i = pos; i <= end; i++) {
				if (i == end || text.charAt(i) == ' ') {
					// The line up to this space is too wide: break it at the space before
					if (lastSpace > lineStart && canvas.substringWidth(text, lineStart, i - lineStart) > width) {
						addLine(lineStart, lastSpace - lineStart);
						lineStart = lastSpace + 1;
					}
					// The word alone is still too wide: break it after the last character that fits
					while (i - lineStart > 1 && canvas.substringWidth(text, lineStart, i - lineStart) > width) {
						// The first character is taken even if it does not fit, so each pass moves
						// lineStart on.
						int fit = lineStart + 1;
						// This stops before i, because the text from lineStart to i was just
						// measured wider than width.
						while (canvas.substringWidth(text, lineStart, fit + 1 - lineStart) <= width) {
							fit++;
						}
						addLine(lineStart, fit - lineStart);
						lineStart = fit;
					}
					lastSpace = i;
				}
			}
			// Whatever is left of the segment, possibly nothing, becomes its last line.
			addLine(lineStart, end - lineStart);
			// Skips the '\n'.
			pos = end + 1;
		}
	}

	private void addLine(int start, int length) {
		if (lineCount == starts.length) {
			// Capacity doubles: 8, 16, 32. The arrays start at 8, so they never double from 0.
			int[] grownStarts = new int[lineCount << 1];
			int[] grownLengths = new int[lineCount << 1];
			System.arraycopy(starts, 0, grownStarts, 0, lineCount);
			System.arraycopy(lengths, 0, grownLengths, 0, lineCount);
			starts = grownStarts;
			lengths = grownLengths;
		}
		starts[lineCount] = start;
		lengths[lineCount++] = length;
	}

	public final int getLineCount() {
		return lineCount;
	}

	public final int getLineHeight() {
		return canvas.getLineHeight();
	}

	/**
	 * With Graphics.HCENTER in the anchor each line is centred in the laid-out width that starts
	 * at x; otherwise it starts at x.
	 */
	public final void draw(Graphics g, int x, int y, int anchor) {
		int lineHeight = canvas.getLineHeight();
		for (int i = 0; i < lineCount; i++) {
			int lineX = x;
			if ((anchor & Graphics.HCENTER) != 0) {
				// Shift binds looser than minus, so this is (width - lineWidth) >> 1. For example,
				// width 100 and a line of 60 give x + 20.
				lineX += width - canvas.substringWidth(text, starts[i], lengths[i]) >> 1;
			}
			// lineX already holds the centring, so each line is drawn from its left edge.
			canvas.drawSubstring(g, text, starts[i], lengths[i], lineX, y + i * lineHeight,
					Graphics.TOP | Graphics.LEFT);
		}
	}
}
