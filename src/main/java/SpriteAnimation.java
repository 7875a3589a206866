/*
 * Plays one sequence of an AnimSet, moving the sprite by the per-frame offsets it stores. tick
 * spends elapsed time across frames, picks the frame to show, and interpolates the position where
 * a frame asks for it. Only the change in offset since the last tick is added to x and y after the
 * flags transform it. setSequence and setFrame reset the timing and offset state that tick carries
 * between calls. draw and the bounds and part queries all use lastFrame, the frame chosen by the
 * latest tick.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteAnimation {
    public short sequence;
    private short startFrame;
    private byte loopsLeft;
    private short elapsed;
    private short lastFrame;
    public AnimSet data;
    private short prevX;
    private short prevY;
    public byte flags;
    public short x;
    public short y;

    public final void getBounds(int[] out) {
        if (data.getPartCount(sequence) > 0) {
            // Bounds stay unchanged for a sequence with no parts; otherwise they are moved to the
            // sprite's position.
            data.computeGroupBounds(currentFrame(), flags, out);
            out[0] += x;
            out[1] += y;
        }
    }

    public final int collectParts(int[] out, int type) {
        int result = 0;
        if (data.getPartCount(sequence) > 0) {
            result = data.collectParts(currentFrame(), flags, out, type);
        }
        return result;
    }

    public final void setSequence(int sequence) {
        this.sequence = (short) sequence;
        startFrame = 0;
        // Bits 10 to 15 of the header, sign-extended. A negative count loops without end, since
        // tick only counts down positive values, and 0 leaves the sequence stopped.
        loopsLeft = (byte)(data.frameRanges[sequence] << 16 >> 26);
        elapsed = 0;
        prevX = 0;
        prevY = 0;
        lastFrame = 0;
    }

    public final void setFrame(int frame) {
        // Packed frame word: bits 22 to 31 give the frame id, and bits 12 to 21 and 2 to 11 give
        // the signed x and y offsets. A nonzero value in bits 0 and 1 asks tick to interpolate. An
        // offset field of all ones reads as -1.
        int packedFrame = data.partData[(data.frameRanges[sequence] >>> 16) + frame];
        int x1 = packedFrame << 10 >> 22;
        int y1 = packedFrame << 20 >> 22;
        startFrame = (short) frame;
        elapsed = 0;
        prevX = (short) x1;
        prevY = (short) y1;
        lastFrame = (short) frame;
    }

    public final boolean tick(int elapsedMs) {
        if (loopsLeft == 0) {
            return false;
        }
        // elapsed is kept in a short and read back unsigned, so up to 65535 ms.
        int current = elapsedMs + (elapsed & 0xffff);
        int header = data.frameRanges[sequence];
        int dataOffset = header >>> 16;
        // The low 10 bits of the header give the frame count, and the high 16 bits give where the
        // sequence's entries start.
        int frameCount = header & 0x3ff;
        if (frameCount == 0) {
            return false;
        }
        // frame to display: the one with the highest priority passed during this tick
        short bestFrame = startFrame;
        int bestLayer = startFrame != lastFrame ? data.partIndices[dataOffset + bestFrame] >> 6 & 3 : 0;
        char duration;
        // In partIndices entries, the low 6 bits pick the duration in frameTimes and bits 6 and 7
        // give the layer.
        while (current >= (duration = data.frameTimes[data.partIndices[dataOffset + startFrame] & 0x3f])) {
            current -= duration;
            if (++startFrame == frameCount) {
                // On the final loop the last frame is kept with current set to its full duration,
                // so the sprite holds there and tick returns false.
                if (loopsLeft > 0 && --loopsLeft == 0) {
                    startFrame--;
                    current = duration;
                    break;
                }
                startFrame = 0;
                // Offsets count from the sequence start, so on a wrap the last frame's offset
                // comes off prevX and prevY. A last frame at x 20 takes prevX from 20 to 0, and
                // frame 0 at 0 then adds no jump.
                int lastPacked = data.partData[dataOffset + (frameCount - 1)];
                prevX -= lastPacked << 10 >> 22;
                prevY -= lastPacked << 20 >> 22;
            }
            int layer = data.partIndices[dataOffset + startFrame] >> 6 & 3;
            // Ties go to the later frame, so the last frame passed on the top layer is shown.
            if (layer < bestLayer) {
                continue;
            }
            bestLayer = layer;
            bestFrame = startFrame;
            // Layer 3 is the highest, so the search stops at once, timed by its own duration.
            if (layer == 3) {
                duration = data.frameTimes[data.partIndices[dataOffset + startFrame] & 0x3f];
                break;
            }
        }
        int packedFrame = data.partData[dataOffset + startFrame];
        int targetX = packedFrame << 10 >> 22;
        int targetY = packedFrame << 20 >> 22;
        // interpolate the position towards the next frame
        if ((packedFrame & 3) > 0 && loopsLeft != 0 && (startFrame + 1 != frameCount || loopsLeft != 1)) {
            int baseX;
            int baseY;
            int nextIndex;
            if (startFrame + 1 == frameCount) {
                // From the last frame the next one is frame 0 of the following loop, so its offset
                // is added to this frame's offset.
                int lastPacked = data.partData[dataOffset + startFrame];
                baseX = lastPacked << 10 >> 22;
                baseY = lastPacked << 20 >> 22;
                nextIndex = 0;
            } else {
                baseX = 0;
                baseY = 0;
                nextIndex = startFrame + 1;
            }
            int nextPacked = data.partData[dataOffset + nextIndex];
            int nextX = baseX + (nextPacked << 10 >> 22);
            int nextY = baseY + (nextPacked << 20 >> 22);
            // Progress is a 12-bit fraction, e.g. 20 ms into 40 ms gives 2048 out of 4096,
            // halfway; a layer 3 frame whose time has passed shows at its end.
            int progress = current < duration ? (current << 12) / duration : 4096;
            targetX += (nextX - targetX) * progress >> 12;
            targetY += (nextY - targetY) * progress >> 12;
        }
        // Only the change since the previous tick moves the sprite, after AnimSet.transformX and
        // transformY apply the flags.
        short deltaX = (short)(targetX - prevX);
        short deltaY = (short)(targetY - prevY);
        elapsed = (short) current;
        prevX = (short) targetX;
        prevY = (short) targetY;
        lastFrame = bestFrame;
        x = (short)(x + AnimSet.transformX(deltaX, deltaY, 0, 0, flags));
        y = (short)(y + AnimSet.transformY(deltaX, deltaY, 0, 0, flags));
        return loopsLeft != 0;
    }

    public final void draw(Graphics g) {
        if (data.getPartCount(sequence) == 0) {
            return;
        }
        data.drawFrame(g, currentFrame(), x, y, flags);
    }

    public final void drawAt(Graphics g, int x, int y, int flags) {
        // The offset and flag XOR last only for this draw and are undone after it.
        this.x = (short)(this.x + x);
        this.y = (short)(this.y + y);
        this.flags = (byte)(this.flags ^ flags);
        draw(g);
        this.x = (short)(this.x - x);
        this.y = (short)(this.y - y);
        this.flags = (byte)(this.flags ^ flags);
    }

    private int currentFrame() {
        int packedHead = data.frameRanges[sequence];
        int dataOffset = packedHead >>> 16;
        int packedFrame = data.partData[dataOffset + lastFrame];
        // The frame id of the frame shown, lastFrame, not of the frame being timed.
        return packedFrame >>> 22;
    }

    public final void setX(int x) {
        this.x = (short) x;
    }

    public final void setY(int y) {
        this.y = (short) y;
    }

    public final void setFlags(int flags) {
        this.flags = (byte) flags;
    }
}
