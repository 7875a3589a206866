import javax.microedition.lcdui.Graphics;

public final class HudPanel {

	private final AnimSet background;

	private final Glyph[] frames;

	private final SpriteAnimation arrowAnim;

	private int state;

	/**
	 * setX and setY change only the position; the width and height come only from applyState.
	 */
	private final int[] bounds = new int[4]; // rect x,y,w,h;

	public boolean fullClip;

	public final GameCanvas canvas;

	public static boolean softkeysSwapped = false;

	/**
	 * Any nonzero index selects frame 1.
	 */
	public final void setAnimIndex(int index) {
		if (index == 0) {
			arrowAnim.setSequence(0);
		} else {
			arrowAnim.setSequence(1);
		}
	}

	// Returns the width of one of the two arrow sprites
	public final int getSpriteWidth(int index) {
		// Manually determine the width of the sprite
		if (index == 0) {
			// Index 0 reads frame 1, and any other index reads frame 4.
			return frames[1].width;
		} else {
			return frames[4].width;
		}
	}

	public final int getSpriteHeight(int index) {
		// Manually determine the height of the sprite
		if (index == 0) {
			return frames[1].height;
		} else {
			return frames[4].height;
		}
	}

	// Draws the arrow animation at the specified coordinates with the given
	// transform
	public final void drawAnimation(Graphics g, int x, int y, int flags) {
		arrowAnim.drawAt(g, x, y, flags);
	}

	// Accessor to current panel x position
	public final int getX() {
		return bounds[0];
	}

	// Changes the panel to the provided x position
	public final void setX(int x) {
		bounds[0] = x;
	}

	// Accessor to current panel y position
	public final int getY() {
		return bounds[1];
	}

	// Changes the panel to the provided y position
	public final void setY(int y) {
		bounds[1] = y;
	}

	// Accessor to current panel width
	public final int getWidth() {
		return bounds[2];
	}

	// Accessor to current panel height
	public final int getHeight() {
		return bounds[3];
	}

	/**
	 * Both sets get their frame images attached here, before anything is drawn.
	 */
	public HudPanel(GameCanvas screen) {
		frames = ResourceLoader.loadFrames(3075);
		AnimSet arrows = ResourceLoader.loadAnimSet(3072);
		arrows.frames = frames;

		// Initialize the animator
		arrowAnim = new SpriteAnimation();

		// Set the animator's data to this set
		arrowAnim.data = arrows;

		// Load the panel background
		background = ResourceLoader.loadAnimSet(3074);
		background.frames = ResourceLoader.loadFrames(3079);

		// Clip to the panel bounds by default
		fullClip = false;

		// Canvas used for input and text
		canvas = screen;
	}

	/**
	 * States 0 to 2 size the panel from the background group with the same index. Any other value
	 * keeps the old size, and paint then draws group 0. The position is left unchanged.
	 */
	public final void applyState(int state) {
		// Store the state
		this.state = state;

		// Panel size is taken from the group matching the state
		int[] rect = new int[4];

		switch (this.state) {
		case 0:
			background.computeGroupBounds(0, 0, rect);

			// Set bounds
			bounds[2] = rect[2];
			bounds[3] = rect[3];
			break;
		case 1:
			background.computeGroupBounds(1, 0, rect);

			// Set bounds
			bounds[2] = rect[2];
			bounds[3] = rect[3];
			break;
		case 2:
			background.computeGroupBounds(2, 0, rect);

			// Set bounds
			bounds[2] = rect[2];
			bounds[3] = rect[3];
			break;
		}
	}

	private static void fillBlack(Graphics g, int x, int y, int width, int height) {
        g.setColor(0);
        g.fillRect(x, y, width, height);
	}

	// Updates the animation
	public final void updateArrow(int elapsedMs) {
		// Advance animation
		arrowAnim.tick(elapsedMs);
	}

	// Draws the panel as it is according to defined state
	public final void paint(Graphics g) {
		int index = 0;

		switch (state) {
		case 0:
			index = 0;
			break;

		case 1:
			index = 1;
			break;

		case 2:
			index = 2;
			break;
		}

		// Render the panel background according to state
		fillBlack(g, bounds[0], bounds[1], bounds[2], bounds[3]);
		// The black fill first covers whatever was drawn before, so transparent parts of the
		// background do not show stale pixels.
		background.drawFrame(g, index, bounds[0], bounds[1], 0);

	}

	// Test to see if an 'action' has been performed
	public final boolean isActionPressed() {
		boolean pressedSoft1 = false;
		boolean pressedSoft2 = false;

		// The soft key used for action follows softkeysSwapped: 29 when swapped, 27 otherwise. Key
		// 8 counts in either case.
		if (softkeysSwapped) {
			pressedSoft1 = canvas.isHeld((byte) 29);
		} else {
			pressedSoft1 = canvas.isHeld((byte) 27);
		}
		
		pressedSoft2 = canvas.isHeld((byte) 8);

		if (pressedSoft2 || pressedSoft1) {
			return true;
		}

		return false;
	}

}
