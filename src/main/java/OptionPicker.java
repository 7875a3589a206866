import javax.microedition.lcdui.Graphics;

public final class OptionPicker {

	private int selected = 0;

	public boolean hasPrevious;
	public boolean hasNext;

	/**
	 * Indexed by first + selected. The low 2 bits pick the icon: 0 draws nothing, and 1 to 3
	 * draw icons 0 to 2.
	 */
	private final byte[] states;

	private final HudPanel panel;

	private final Glyph[] icons;

	private final Glyph[] fonts;

	/**
	 * The states are copied, so later changes to the caller's array do not reach the picker.
	 */
	public OptionPicker(HudPanel panel, Glyph[] fonts, Glyph[] icons,
			byte[] states, int selected) {
		// States provided byte by byte, store copy
		this.states = new byte[states.length];

		// Really copy the states
		System.arraycopy(states, 0, this.states, 0, states.length);

		// Store panel
		this.panel = panel;

		// Store icons
		this.icons = icons;

		// Store fonts
		this.fonts = fonts;

		// Set animation of panel to 0
		this.panel.setAnimIndex(0);

		// Set the currently selected element to the remaining variable
		this.selected = selected;
	}

	// Called every frame while the picker is shown
	public final int navigate(int animTicks, int itemCount) {
		      
		// selected stays within 0 to itemCount inclusive, so itemCount is the last index. For
		// example, itemCount 2 gives the choices 0, 1 and 2. Returns the choice when the action
		// key is pressed, otherwise -1.
		boolean left = false;
		boolean right = false;
		boolean enter = false;

		GameCanvas canvas = panel.canvas;

		// Variables are received from canvas
		if (canvas.isHeld((byte) 2))
			left = true;
		if (canvas.isHeld((byte) 5))
			right = true;

		// Adjust center-panel indexing based off of input from navigation keys
		if (left)
			selected = Math.max(--selected, 0);
		// The pre-increment changes the field before clamping; the decrement above does the same.
		if (right)
			selected = Math.min(++selected, itemCount);

		// Determine whether or not there should be arrows showing that the
		// choice can move
		hasPrevious = selected > 0;
		hasNext = selected < itemCount;

		// Animate the arrows if the choice can move
		if (hasPrevious || hasNext)
			// Advance 'animation'
			panel.updateArrow(animTicks);

		// Check for panel enter press
		if (panel.isActionPressed())
			enter = true;

		// Return response to enter key press
		if (enter)
			return selected;

		return -1;
	}

	// Paint the picker
	public final void paint(Graphics gpu, PuzzleScreen screen, int first, boolean letters) {
		// When letters is set, the choice shows as A, B, and so on; otherwise it shows
		// as a 1-based number.
		int x = panel.getX();
		int y = panel.getY();
		int width = panel.getWidth();
		int height = panel.getHeight();
 
		final GameCanvas canvas = panel.canvas;

        // With fullClip, the whole view is repainted behind the panel instead of just the panel
        // area.
        if (panel.fullClip) {
            gpu.setClip(0, 0, canvas.viewWidth, canvas.viewHeight);
        } else {
        	gpu.setClip(x, y, width, height);
        }

		// Draw the screen behind the panel
		screen.paintBackground(gpu);

		// Render panel
		panel.paint(gpu);

		// Draw proper icon
		byte state = (byte) (states[first + selected] & 3);

		// Non-blank icon?
		if (state > 0) {
			// Center the icon horizontally
			int iconX = x + (width - icons[state - 1].width >> 1);

			// Draw chosen icon
			icons[state - 1].draw(gpu, iconX, y + 25, 0);
		}

		// Select the font glyphs
		canvas.setGlyphs(fonts);

		// Offset string x positions
		int xLeft = x
				+ (width - canvas.stringWidth(canvas.getString(38) + " " + 99) >> 1);
		// Both edges are measured from the widest label, "<label> 99", so the text does not shift
		// as the number changes.
		int xRight = x
				+ (width + canvas.stringWidth(canvas.getString(38) + " " + 99) >> 1);

		int textY = y + (height - canvas.getLineHeight() >> 1);
		// textY holds the text's vertical position, and arrowY centers the arrow sprite on that
		// text line.
		int arrowY = textY
				- (panel.getSpriteHeight(0) - canvas.getLineHeight() >> 1);

		// Draw the label
		canvas.drawString(gpu, canvas.getString(38), xLeft, textY, Graphics.TOP | Graphics.LEFT);

		// Calculate the choice's position string
		String appendStr = letters ? String.valueOf((char) (selected + 'A')) : Integer.toString(selected + 1);

		// Draw position string
		canvas.drawString(gpu, appendStr, xRight, textY, Graphics.TOP | Graphics.RIGHT);

		// The arrows sit half an arrow width outside the text edges.
		int arrowWidth = panel.getSpriteWidth(0);

		// This draws the arrow animation. This provides feedback to the user 
		// and will either point left or right depending on if its the first or last 
		// choice.
		if (hasPrevious)
			panel.drawAnimation(gpu, xLeft - (arrowWidth >> 1), arrowY, 2);
		if (hasNext)
			panel.drawAnimation(gpu, xRight + (arrowWidth >> 1), arrowY, 0);
	}
}
