/*
 * Shows fixed text in a panel, scrolling it with two keys at 3 pixels per 40 ms. update must run
 * before paint draws anything: the first update requests a full-view clip and clears firstFrame.
 * Each update also works out canScrollUp and canScrollDown, which paint reads to place the arrows.
 * Later paints clip to the panel's inner area, redraw the scene background and panel, then draw
 * the text shifted up by scrollOffset.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPanel {
    private final HudPanel owner;
    private TextLayout textBox;
    private final Glyph[] font;
    private int lineCount;
    private boolean firstFrame;
    private int scrollOffset;
    private boolean canScrollUp;
    private boolean canScrollDown;

    public TextPanel(HudPanel owner, String text, Glyph[] font) {
        this.owner = owner;
        this.owner.setAnimIndex(1);
        this.owner.applyState(1);
        this.font = font;
        owner.canvas.setGlyphs(font);
        textBox = new TextLayout(owner.canvas);
        // Leaves 11 pixels on each side, matching the x + 11 and width - 22 used when drawing.
        int w = owner.getWidth() - 22;
        textBox.setText(text, w);
        lineCount = textBox.getLineCount();
        firstFrame = true;
        owner.fullClip = true;
        scrollOffset = 0;
        canScrollUp = false;
        canScrollDown = false;
    }

    public final void update(int elapsedMs) {
        if (firstFrame) {
            owner.fullClip = true;
            firstFrame = false;
        }
        int h = owner.getHeight();
        // Height of the visible text area, the same as the clip height paint uses for the text.
        int px = h - 25 - 7 - (owner.getSpriteHeight(1) + 3 << 1);
        owner.canvas.setGlyphs(font);
        int lineStep = owner.canvas.getLineHeight();
        if (lineCount * lineStep > px) {
            if (owner.canvas.wasPressed((byte) 1)) {
                scrollOffset -= 3 * (elapsedMs / 40);
                scrollOffset = Math.max(scrollOffset, 0);
            }
            if (owner.canvas.wasPressed((byte) 6)) {
                scrollOffset += 3 * (elapsedMs / 40);
                // The limit uses half the panel height, not half the text area: 400 pixels of text
                // in a 200-pixel panel stops at 300.
                scrollOffset = Math.min(scrollOffset, lineCount * lineStep - (h >> 1));
            }
        }
        canScrollUp = scrollOffset != 0;
        // Matches the clamp above, so the down arrow hides once the offset reaches its limit.
        canScrollDown = lineCount * lineStep > px && scrollOffset != lineCount * lineStep -
                        (h >> 1);
        owner.updateArrow(elapsedMs);
    }

    public final void paint(Graphics g, PuzzleScreen scene) {
        if (firstFrame) {
            return;
        }
        int screenX = owner.getX();
        int screenY = owner.getY();
        int w = owner.getWidth();
        int h = owner.getHeight();
        int vw = owner.canvas.viewWidth;
        int vh = owner.canvas.viewHeight;
        if (owner.fullClip) {
            g.setClip(0, 0, vw, vh);
            owner.fullClip = false;
        } else {
            // After the first paint only the inner area is redrawn: x + 11, y + 25, 22 pixels
            // narrower and 32 shorter.
            g.setClip(screenX + 11, screenY + 25, w - 22, h - 32);
        }
        scene.paintBackground(g);
        owner.paint(g);
        int arrowW = owner.getSpriteWidth(1);
        int arrowH = owner.getSpriteHeight(1);
        owner.canvas.setGlyphs(font);
        owner.canvas.getLineHeight();
        if (canScrollUp || canScrollDown) {
            int ax = screenX + (w - arrowW >> 1);
            int topY = screenY + 25 + arrowH;
            int botY = screenY + h - 7 - arrowH;
            if (canScrollUp) {
                owner.drawAnimation(g, ax, topY, 1);
            }
            if (canScrollDown) {
                owner.drawAnimation(g, ax, botY, 0);
            }
        }
        int px = screenX + 11;
        int py = screenY + 25 + arrowH + 3;
        g.setClip(px, py, w - 22, h - 32 - (arrowH + 3 << 1));
        owner.canvas.setGlyphs(font);
        textBox.draw(g, px, py - scrollOffset, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, vw, vh);
    }
}
