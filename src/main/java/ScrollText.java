/*
 * Shows a block of wrapped text inside a panel and scrolls it with two keys. setText strips a
 * numeric header and lays out the rest to the panel width less 22 pixels. update moves
 * scrollOffset by elapsed time and clamps it. paint draws the panel, an arrow on each side where
 * more text lies, then the text shifted up by scrollOffset inside a clipped area.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollText {
    private HudPanel owner;
    private Glyph[] font;
    private int scrollOffset;
    public int pageCode;
    private int lineHeight;
    private TextLayout textBox;

    public final void resetScroll() {
        scrollOffset = 0;
    }

    /**
     * The first two characters give pageCode; an optional third digit gives lineHeight and is
     * stripped along with them.
     */
    public final void setText(String text) {
        owner.canvas.setGlyphs(font);
        // The text needs at least three characters or substring throws. When the third one does
        // not parse, only the first two are removed.
        pageCode = GameCanvas.parseIntOrDefault(text.substring(0, 2), 0);
        lineHeight = GameCanvas.parseIntOrDefault(text.substring(2, 3), -1);
        text = text.substring((lineHeight >= 0 ? 1 : 0) + 2);
        int w = owner.getWidth() - 22;
        owner.canvas.setGlyphs(font);
        textBox.setText(text, w);
    }

    public ScrollText(HudPanel owner, Glyph[] font, Glyph[] glyphs) {
        this.owner = owner;
        this.font = font;
        this.owner.setAnimIndex(1);
        textBox = new TextLayout(this.owner.canvas);
        this.owner.applyState(1);
        scrollOffset = 0;
    }

    public final void update(int elapsedMs) {
        owner.updateArrow(elapsedMs);
        GameCanvas canvas = owner.canvas;
        int lineStep = canvas.getLineHeight();
        // Text area height: the panel height less 32, and less an arrow plus 3 pixels above and
        // below. paintContent derives the same height.
        int areaHeight = owner.getHeight() - 32 - (owner.getSpriteHeight(1) + 3 << 1);
        if (textBox.getLineCount() * lineStep > areaHeight) {
            if (canvas.wasPressed((byte) 1)) {
                // Moves 2 pixels per whole 40 ms, so a 100 ms tick moves 4 and a tick under 40 ms
                // moves nothing.
                scrollOffset -= 2 * (elapsedMs / 40);
                scrollOffset = Math.max(scrollOffset, 0);
            }
            if (canvas.wasPressed((byte) 6)) {
                scrollOffset += 2 * (elapsedMs / 40);
                // The limit lets the last line rise to half the area: 300 pixels of text in a
                // 120-pixel area stops at 240.
                scrollOffset = Math.min(scrollOffset, textBox.getLineCount() * lineStep - (areaHeight >> 1));
            }
        }
    }

    public final void paint(Graphics graphics) {
        paintContent(graphics);
    }

    private void paintContent(Graphics graphics) {
        int screenX = owner.getX();
        int screenY = owner.getY();
        int w = owner.getWidth();
        int h = owner.getHeight();
        int vw = owner.canvas.viewWidth;
        int vh = owner.canvas.viewHeight;

        graphics.setClip(screenX, screenY, w, h);
        owner.paint(graphics);

        int lh = owner.canvas.getLineHeight();
        int textHeight = textBox.getLineCount() * lh;
        int arrowW = owner.getSpriteWidth(1);
        int arrowH = owner.getSpriteHeight(1);
        int px = screenX + 11;
        int py = screenY + 25 + arrowH + 3;
        int pw = w - 22;
        int ph = h - 25 - 7 - (arrowH + 3 << 1);
        // The down arrow hides exactly at the limit update clamps to, and the up arrow hides
        // whenever the offset is 0.
        if (scrollOffset != 0 || textHeight > ph && scrollOffset != textHeight - (ph >> 1)) {
            int ax = screenX + (w - arrowW >> 1);
            int topY = screenY + 25 + arrowH;
            int botY = screenY + h - 7 - arrowH;
            if (scrollOffset != 0) {
                owner.drawAnimation(graphics, ax, topY, 1);
            }
            if (textHeight > ph && scrollOffset != textHeight - (ph >> 1)) {
                owner.drawAnimation(graphics, ax, botY, 0);
            }
        }

        // Text outside this inner rectangle is cut off, so scrolled lines vanish under the arrows'
        // band.
        graphics.setClip(px, py, pw, ph);
        owner.canvas.setGlyphs(font);
        textBox.draw(graphics, px, py - scrollOffset, Graphics.LEFT | Graphics.TOP);
        // Restores a full-view clip for whatever paints next.
        graphics.setClip(0, 0, vw, vh);
    }
}
