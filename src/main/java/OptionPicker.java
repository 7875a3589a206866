import javax.microedition.lcdui.Graphics;

public final class OptionPicker {

	private int selected = 0;

	public boolean hasPrevious;
	public boolean hasNext;

	/**
	 * Indexed by playerId + selected. The low 2 bits pick the icon: 0 draws nothing, and 1 to 3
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

	// Called whenever clear panel is active, returns index of who is selected
	// Returns >= 0, if that person's been selected (i.e. is done), and -1 if
	// not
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

		// Determine whether or not there should be indicators as to whether or
		// not user can switch toons
		hasPrevious = selected > 0;
		hasNext = selected < itemCount;

		// Animate the panel if user can attempt to select a different toon
		if (hasPrevious || hasNext)
			// Advance 'animation'
			panel.setAnimFrame(animTicks);

		// Check for panel enter press
		if (panel.isActionPressed())
			enter = true;

		// Return response to enter key press
		if (enter)
			return selected;

		return -1;
	}

	// Paint the clear panel
	public final void paint(Graphics gpu, PuzzleScreen screen, int playerId, boolean letters) {
		// When letters is set, the choice shows as A, B, and so on (65 is 'A'); otherwise it shows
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
		byte state = (byte) (states[playerId + selected] & 3);

		// Non-blank icon?
		if (state > 0) {
			// Center the icon horizontally
			int iconX = x + ((int) width - icons[0 + (state - 1)].width >> 1);

			// Draw chosen icon
			icons[0 + (state - 1)].draw(gpu, iconX, y + 25, 0);
		}

		// Select the font glyphs
		canvas.setGlyphs(fonts);

		// Offset string x positions
		int xLeft = x
				+ (width - canvas.stringWidth(new StringBuffer().append(
						canvas.getString(38)).append(" ").append(99)
						.toString()) >> 1);
		// Both edges are measured from the widest label, "<label> 99", so the text does not shift
		// as the number changes. The anchors 20 and 24 equal Graphics TOP|LEFT and TOP|RIGHT.
		int xRight = x
				+ (width + canvas.stringWidth(new StringBuffer().append(
						canvas.getString(38)).append(" ").append(99)
						.toString()) >> 1);

		int xDraw = y + (height - canvas.getLineHeight() >> 1);
		// xDraw holds the text's vertical position, and yDraw centers the arrow sprite on that
		// text line.
		int yDraw = xDraw
				- (panel.getSpriteHeight(0) - canvas.getLineHeight() >> 1);

		// Draw TOON text
		canvas.drawString(gpu, canvas.getString(38), xLeft, xDraw, 20);

		// Calculate current toon's position string
		String appendStr = letters ? new StringBuffer().append(
				(char) (selected + 65)).append("").toString() : Integer.toString(selected + 1);

		// Draw position string
		canvas.drawString(gpu, appendStr, xRight, xDraw, 24);

		// The arrows sit half an arrow width outside the text edges.
		int xArrow = (int) panel.getSpriteWidth(0);

		// This draws the arrow animation. This provides feedback to the user 
		// and will either point left or right depending on if its the first or last 
		// profile selection.
		if (hasPrevious)
			panel.drawAnimation(gpu, xLeft - (xArrow >> 1), yDraw, 2);
		if (hasNext)
			panel.drawAnimation(gpu, xRight + (xArrow >> 1), yDraw, 0);
	}
}
