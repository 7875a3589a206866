/**
 * Holds a rectangle's offset and size, returning offsets mirrored when flags ask: flag value 2
 * mirrors x, value 1 mirrors y. For example, offsetX 3 with width 10 mirrored gives -13.
 */
public final class SpriteAnchor {
    private final short offsetX;
    private final short offsetY;
    public final short width;
    public final short height;

    public SpriteAnchor(AnimSet data, int index, int[] values) {
        offsetX = (short) values[0];
        offsetY = (short) values[1];
        width = (short) values[2];
        height = (short) values[3];
    }

    public final int getOffsetX(int flags) {
        if ((flags & 2) != 0) {
            return -(offsetX + width);
        }
        return offsetX;
    }

    public final int getOffsetY(int flags) {
        if ((flags & 1) != 0) {
            return -(offsetY + height);
        }
        return offsetY;
    }
}
