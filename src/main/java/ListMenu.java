/*
 * Shows a list of labels centred in a panel, lets input move a wrapping selection, and repaints
 * only after something changes. The constructor fetches each label by string id and centres the
 * block vertically. setLabel and handleInput set dirty, and paint clears it after one redraw.
 * paint picks a clip from the fullClip and dirty flags, redraws the scene background, then draws
 * every label with a box around the selected one. When neither flag is set, paint draws nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class ListMenu {
    private final HudPanel owner;
    private final Glyph[] font;
    private final String[] labels;
    private final int count;
    /**
     * Shared by all menus. When positive, the box around the label equal to string 1 uses
     * linkLabelWidth instead of measuring string 78.
     */
    public static int linkLabelLength;
    public static int linkLabelWidth;
    public int top;
    public int selected;
    private boolean dirty;

    public final void setLabel(int index, String label) {
        labels[index] = label;
        dirty = true;
    }

    public ListMenu(HudPanel owner, int[] lines, Glyph[] font) {
        this.owner = owner;
        this.font = font;
        // Makes the first paint use a clip covering the whole view.
        this.owner.fullClip = true;
        dirty = false;
        count = lines.length;
        this.owner.canvas.setGlyphs(font);
        // Screen y of the first row, fixed here. Panel y 40, height 200 and four 16-pixel lines
        // give 40 + (200 - 64 >> 1) = 108.
        top = this.owner.getY() +
              (this.owner.getHeight() - count * this.owner.canvas.getLineHeight() >> 1);
        labels = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            labels[i] = this.owner.canvas.getString(lines[i]);
        }
        this.owner.setAnimIndex(0);
    }

    public final boolean handleInput() {
        // An action press returns true at once, before any movement key is read.
        if (owner.isActionPressed()) {
            dirty = true;
            return true;
        }
        // Key code 6 moves the selection forward, wrapping from the last label to the first.
        if (owner.canvas.isHeld((byte) 6)) {
            selected++;
            selected %= count;
            dirty = true;
        }
        if (owner.canvas.isHeld((byte) 1)) {
            selected--;
            // Wraps below zero: selected 0 with count 3 becomes (-1 + 3) % 3 = 2.
            if (selected < 0) {
                selected = (selected + count) % count;
            } else {
                selected %= count;
            }
            dirty = true;
        }
        return false;
    }

    public final void paint(Graphics graphics, boolean smallMenu, PuzzleScreen scene) {
        int left = owner.getX();
        // The local top is the panel's y, while this.top is the first label row used below.
        int top = owner.getY();
        int w = owner.getWidth();
        int h = owner.getHeight();
        int vw = owner.canvas.viewWidth;
        int vh = owner.canvas.viewHeight;
        owner.canvas.setGlyphs(font);
        int lineSpacing = owner.canvas.getLineHeight();
        if (owner.fullClip) {
            graphics.setClip(0, 0, vw, vh);
            owner.fullClip = false;
        } else if (dirty) {
            if (smallMenu) {
                graphics.setClip(left, top, w, h);
            } else {
                // The label band plus 5 pixels above and below, matching the start at this.top -
                // 5.
                int clipHeight = count * lineSpacing + 10;
                graphics.setClip(left, this.top - 5, w, clipHeight);
            }
            dirty = false;
        } else {
            return;
        }
        scene.paintBackground(graphics);
        if (smallMenu) {
            owner.paint(graphics);
        }

        owner.canvas.setGlyphs(font);
        for (int i = 0; i < count; i++) {
            // Labels are centred on the view's width, not the panel's, so the selection box below
            // is centred the same way.
            owner.canvas.drawString(graphics, labels[i], vw >> 1, this.top +
                                    i * lineSpacing, Graphics.HCENTER | Graphics.TOP);
            if (i == selected) {
                graphics.setColor(0xffffff);
                if (labels[i].equals(owner.canvas.getString(1))) {
                    int linkWidth = linkLabelLength > 0 ? linkLabelWidth : owner.canvas.stringWidth(owner.canvas.getString(78));
                    // The box starts 2 pixels left of the text and is 4 wider. With view 240 and
                    // width 60 it gets x 88 and width 64.
                    graphics.drawRect((vw - linkWidth >> 1) - 2,
                    this.top + i * lineSpacing,
                    linkWidth + 4,
                    lineSpacing);
                } else {
                    int itemW = owner.canvas.stringWidth(labels[i]);
                    graphics.drawRect((vw - itemW >> 1) - 2,
                                      this.top + i * lineSpacing, itemW + 4, lineSpacing);
                }
            }
        }
    }
}
