/*
 * Shows wrapped text inside a HudPanel sized to its state 0, wrapping to the panel width minus 22,
 * which leaves an 11-pixel margin on each side. The canvas glyph set is shared, so this box's font
 * is selected again before each layout and each paint.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageBox {

	private final Glyph[] font;
	private final HudPanel panel;
	private final TextLayout text;

	public MessageBox(HudPanel hudPanel, String str, Glyph[] font) {
		panel = hudPanel;
		panel.applyState(0);
		this.font = font;
		panel.canvas.setGlyphs(this.font);

		// The text
        text = new TextLayout(panel.canvas);

		text.setText(str, panel.getWidth() - 22);
	}
	
	public final void paint(Graphics g) {
		int x = panel.getX();
		int y = panel.getY();
		int w = panel.getWidth();
		int h = panel.getHeight();

		// Update clipping region
		g.setClip(x, y, w, h);

		// 'Page' background
		panel.paint(g);

		panel.canvas.setGlyphs(font);

		// Indent the text and center it vertically
		x += 11;
		// With h 100 and 3 lines of height 12, y moves down by (100 - 36) >> 1 = 32.
		y += h - text.getLineCount() * text.getLineHeight() >> 1;

		text.draw(g, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	public final void setText(String str) {
		panel.canvas.setGlyphs(font);
		text.setText(str, panel.getWidth() - 22);
	}
}
