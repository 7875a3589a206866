import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameCanvas extends Canvas implements Runnable {

// Frame rendered at native size
    public static Image smallBuffer = Image.createImage(176, 208);
    public Graphics smallGraphics = smallBuffer.getGraphics();

// Double-width buffer used when scaling the frame to the screen
    public static Image largeBuffer = Image.createImage(352, 208);
    public static Graphics largeGraphics = largeBuffer.getGraphics();

// Set once a platform request has been made
    public static boolean platformRequesting = false;
    public static long lastFrameTime = 0;
    public static long frameGapLimit = 3000;
    public static boolean frameGapCheck = false;

    public static Thread gameThread;
    private long frameStartTime;
    public MIDlet midlet;
    public SoundPlayer soundPlayer;
    private volatile boolean cachePending;
    private volatile byte[] cachedData;
    private final Object cacheLock = new Object();

// Load and save byte arrays
    public static byte[] readBuffer;
    public static byte[] writeBuffer;

// Save/Load read/write pointers
    public static int readPos;
    public static int writePos;

    private boolean soundOnSet;
    public boolean soundOn;
    private byte[] stringData;
    private char[] stringOffsets;
    private byte[] fontStyles;
    public Glyph[] glyphs;
    private char[] charBuffer;
    private Font font;
    public int fontIndex;
    private static final byte[] fontStyleFlags = {0, 32, 64};

// Bit reader state for resource decoding
    private DataInputStream frameStream;
    private int byteBuffer;
    private int streamPos;

// Keys stuff
    private static final int[] keyCodeMap;
    private byte[] newKeys;

// Key states collected from key events
    private byte[] heldKeys;

// Set when a key event arrives
    private boolean keyPending;
    private static int[] silentKeyCodes;

// Frame timing variable (ms)
    public int elapsedTime;
    public int targetFrameTime;
    public int maxFrameTime;
    private boolean resetTiming;
    private volatile boolean started;
    private volatile boolean destroyed;

// View dimensions (view = smallBuffer - letterbox area)
    public int viewWidth;
    public int viewHeight;

// The (x,y) of top-left of view (distance from buffer origin)
    private int offsetX;
    private int offsetY;

// Lifecycle change waiting to be processed by the game thread
    private volatile int pendingState;

// Clear the letterbox bars on the next paint
    private volatile boolean letterboxed;

// Full repaint requested
    private volatile boolean needsRepaint;
    private volatile boolean repaintPending;
    private volatile long pauseStartTime;

// Last lifecycle state reported to onStateChange
    private int lastState;

// Logical screen size; the height can be adjusted by an app property
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    public static boolean suppressLifecycle = false;

    private int heightDelta = 0;

    public abstract void paintScreen(Graphics graphics);

    public abstract void update();

    static {
        suppressLifecycle = false;

        keyCodeMap = new int[64];

        keyCodeMap[1] = -1;
        keyCodeMap[2] = -3;
        keyCodeMap[3] = KEY_POUND;
        keyCodeMap[4] = -8;

        keyCodeMap[5] = -4;
        keyCodeMap[6] = -2;
        keyCodeMap[8] = -5;
        keyCodeMap[10] = KEY_STAR;

        for (int i = 0; i < 10; i++) {
            keyCodeMap[16 + i] = KEY_NUM0 + i;
        }

        keyCodeMap[27] = -6;
        keyCodeMap[29] = -7;
        keyCodeMap[35] = -25;
    }

    public final void clearCache() {
        if (!cachePending) {
            return;
        }

        synchronized (cacheLock) {
            if (cachePending) {
                cachePending = false;
                cachedData = null;
            }
        }
    }

    public static void writeInt(int v) {
        writeBuffer[writePos++] = (byte) (v >> 24);
        writeBuffer[writePos++] = (byte) ((v >> 16) & 0xFF);
        writeBuffer[writePos++] = (byte) ((v >> 8) & 0xFF);
        writeBuffer[writePos++] = (byte) (v & 0xFF);
    }

// Reads a big-endian int from the load buffer
    public static int readInt() {
        return ((readBuffer[readPos++] << 24)
                | ((readBuffer[readPos++] & 0xFF) << 16)
                | ((readBuffer[readPos++] & 0xFF) << 8)
                | (readBuffer[readPos++] & 0xFF));
    }

    public static int parseIntOrDefault(String s, int defaultValue) {
        int ret = defaultValue;
        try {
            ret = Integer.parseInt(s);
        } catch (Exception ex) {
            ret = defaultValue;
        }
        return ret;
    }

// Similar to saveRecord, with explicit null arg
    public final boolean deleteRecord(int id) {
        return saveRecord(id, null);
    }

// Load and save recordstore stuff
    public static byte[] loadRecord(int id) {
        RecordStore s = null;

        byte[] ret;

        try {
            int numRecords = (s = RecordStore.openRecordStore(String.valueOf(id), false)).getNumRecords();
            int totalLength = 0;

            for (int j = 1; j <= numRecords; j++) {
                totalLength += s.getRecordSize(j);
            }

            System.gc();
            ret = new byte[totalLength];

            for (int offset = 0, j = 1; j <= numRecords; j++) {
// Read bytes from the recordstore, adding to byte array at current offset
// (and advancing offset for next read)
                offset += s.getRecord(j, ret, offset);
            }
        } catch (Throwable e) {
// Return null on failure
            ret = null;
        }

        if (s != null) {
            try {
                s.closeRecordStore();
            } catch (Throwable ignored) {
            }
        }

        return ret;
    }

/**
 * Stores data in the record store named after the id, split into records of at most
 * MAX_RECORD_SIZE bytes. A null array only deletes the store.
 */
    public static boolean saveRecord(int id, byte[] data) {
// Name record store from id, e.g. 3 -> "3"
        String name = String.valueOf(id);
        RecordStore s = null;
        boolean ok = true;

        try {
// Delete any existing store of that name before writing
            String[] stores;
            if ((stores = RecordStore.listRecordStores()) != null) {
                for (int k = 0; k < stores.length; k++) {
                    if (name.equals(stores[k])) {
                        RecordStore.deleteRecordStore(name);
                        break;
                    }
                }
            }

            if (data != null) {
                s = RecordStore.openRecordStore(name, true);

                final int MAX_RECORD_SIZE = 15168 * 2;

// Write data, making a new record store entry for each block
                int numRecords = (data.length + MAX_RECORD_SIZE - 1) / MAX_RECORD_SIZE;

                for (int offset = 0, j = 1; j <= numRecords; j++) {
                    int saveSize = data.length - offset;
                    if (saveSize > MAX_RECORD_SIZE) {
                        saveSize = MAX_RECORD_SIZE;
                    }

                    s.addRecord(data, offset, saveSize);
                    offset += saveSize;
                }
            }
        } catch (Throwable e) {
// Report the failed save to the caller
            ok = false;
        }

        if (s != null) {
            try {
                s.closeRecordStore();
            } catch (Throwable ignored) {
            }
        }

        return ok;
    }

    public final synchronized void initSoundOn() {
        if (!soundOnSet) {
            soundOnSet = true;
            soundOn = true;
        }
    }

/**
 * @return the string with the given index from the loaded string resource, or null on failure
 * @param id   the index of the string
 */
    public final String getString(int id) {
        char start = stringOffsets[id];
// Length is the distance to the start of the next string
        int chars = stringOffsets[id + 1] - start;
        if (stringOffsets[0] != 0) {
            chars -= 2;
        }

        String s = null;

        try {
            s = new String(stringData, start, chars, "UTF-8");
        } catch (Exception e) {
        }

        return s;
    }

/*
 * Frees the loaded strings and loads the string resource with the given id.
 *
 * Pass -1 to free without loading new ones
 */
    public final void loadStrings(int id) {
        stringData = null;
        stringOffsets = null;

        System.gc();

        if (id == -1) {
            return;
        }

        try {
            DataInputStream stream = ResourceLoader.getFrameStream(id);

// First short is the number of strings; one extra offset marks the end of the last string
            this.stringOffsets = new char[stream.readShort() + 1];
            this.stringData = new byte[ResourceLoader.frameSizes[id & 1023] - (stringOffsets.length << 1)];
            char offset = 0;
            int j;

            for (j = 0; j < stringOffsets.length - 1; j++) {
                stringOffsets[j] = offset;
                short size = stream.readShort();
                if (size > 0) {
                    stream.readFully(stringData, offset, size);
                }
                offset += size;
            }

            stringOffsets[j] = offset;

        } catch (Exception e) {
        }
    }

// Manipulate font and glyph-related stuff
    public final void setGlyphs(Glyph[] glyphs) {
        this.glyphs = glyphs;

        if (this.glyphs != null && glyphs[3].boundsW == 255) {
            glyphs[3].boundsW = 0;
            short sum = 0;
            int j = 0;

            for (; j < glyphs.length; j++) {
                Glyph glyph = glyphs[j];
                sum += (glyph.boundsX << 8) + (glyph.boundsY & 255);
                glyph.boundsX = glyph.boundsH;
                glyph.boundsY = glyph.boundsW;
                glyph.boundsH = sum;
            }
        }

    }

    public static int getDefaultOffset() {
        return 0;
    }

    public final void setFont(int index) {
        this.glyphs = null;

        if (this.fontStyles == null) {
            this.fontStyles = new byte[]{8, 0, 16, 9, 1, 17};
        }

        byte data = this.fontStyles[index];
        this.font = Font.getFont(data & 0x60, data & 0x7,
                data & 0x18);

        if (this.font == null) {
            int style = data & 0x60;

            for (int i = 0; i < 3; i++) {
                if (fontStyleFlags[i] != style) {
                    this.font = Font.getFont(fontStyleFlags[i],
                            data & 0x7, data & 0x18);
                    if (this.font != null) {
                        break;
                    }
                }
            }

        }

        fontIndex = index;
    }

    private void ensureCharBuffer(int length) {
        if (charBuffer == null || charBuffer.length < length) {
            charBuffer = new char[length];
        }

    }

    public final int stringWidth(String text) {
        return substringWidth(text, 0, text.length());
    }

    public final int substringWidth(String text, int offset, int len) {
        ensureCharBuffer(len);

        for (int k = 0; k < len; k++) {
            charBuffer[k] = text.charAt(offset + k);
        }

        return charsWidth(charBuffer, 0, len);
    }

    public final int charWidth(char ch) {
        ensureCharBuffer(1);

        charBuffer[0] = ch;

        return charsWidth(charBuffer, 0, 1);
    }

    public final int charsWidth(char[] chars, int offset, int length) {
        if (glyphs != null) {
            int width = 0;

            for (int idx = offset, end = length + offset; idx < end; idx++) {
                Glyph glyph = findGlyph(chars[idx]);
                width += (glyph == null) ? glyphs[2].boundsW : glyph.boundsW;
            }

            return width;
        } else if (length == 0) {
            return 0;
        }

        return font.charsWidth(chars, offset, length);
    }

    public final Glyph findGlyph(char chr) {
        int begin = 0;
        int end = glyphs.length - 1;

        while (begin <= end) {
            int index = begin + end >> 1;
            char test;

            if ((test = (char) glyphs[index].boundsH) < chr) {
                begin = index + 1;
            } else if (test > chr) {
                end = index - 1;
            } else {
                return glyphs[index];
            }
        }

        return null;
    }

    public final int getBaseline() {
        if (this.glyphs != null) {
            return glyphs[1].boundsW;
        }

        return this.font.getBaselinePosition();
    }

    public final int getLineHeight() {
        if (this.glyphs != null) {
            return glyphs[0].boundsW;
        }

        return this.font.getHeight();
    }

    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawSubstring(g, text, 0, text.length(), x, y, anchor);
    }

    public final void drawSubstring(Graphics g, String text, int offset, int len, int x, int y, int anchor) {
        ensureCharBuffer(len);

        for (int k = 0; k < len; k++) {
            charBuffer[k] = text.charAt(offset + k);
        }

        drawChars(g, charBuffer, 0, len, x, y, anchor);
    }

    public final void drawChars(Graphics g, char[] chars, int offset, int len, int x, int y, int anchor) {
        if ((anchor & Graphics.BASELINE) != 0) {
            y -= getBaseline();
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= getLineHeight();
        }

        if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
            x -= charsWidth(chars, offset, len) >> (anchor & Graphics.HCENTER);
        }

        if (this.glyphs != null) {
            for (int idx = offset, end = offset + len; idx < end; idx++) {
                Glyph glyph;
                if ((glyph = findGlyph(chars[idx])) != null) {
                    glyph.draw(g, x, y, 0);
                    x += glyph.boundsW;
                } else {
                    x += glyphs[2].boundsW;
                }
            }

        } else if (len != 0) {
            if (g.getFont() != this.font) {
                g.setFont(this.font);
            }

            g.drawChars(chars, offset, len, x, y, Graphics.TOP | Graphics.LEFT);
        }

    }

    public final void decodeResource(int id) {
        this.frameStream = ResourceLoader.getFrameStream(id);
        this.byteBuffer = 0;
        this.streamPos = 0;

// Bit 7 of the header byte enables padding after each section
        boolean addPadding = (readBits(8) << 24 < 0);

        if (readFlag()) {
            readBits(10);
            onSectionStart();
            if (addPadding) {
                skipPadding();
            }
        }

        if (readFlag()) {
            readBits(8);

            int count;
            int cols;
            cols = count = readBits(12);

            readSignedBits(17);

            readBits(10);
            readBits(10);
            if (readFlag()) {
                readBits(10);
            }

            count = readBits(12);
            onBlockStart(cols);

            char[] chars = new char[count + 1];
            int bits = readBits(4);

            for (int j = 0; j < count; ) {
                int value;
                value = readBits(bits) - 1;

                chars[++j] = (char) ((value / cols << 12) | ((value % cols) + 1));
            }
            for (int j = 0; j < count;) {
                this.onCharLoaded(chars[++j]);
            }
            if (addPadding) {
                skipPadding();
            }

            int width = readBits(12);
            int height = readBits(12);

            onDimensionsSet(width, height);

            int numbits = 0;

            for (int countdown = count; countdown > 0; countdown >>= 1) {
                ++numbits;
            }

            int x, y;

            for (y = 0; y < height; ++y) {
                for (x = 0; x < width; ++x) {
                    bits = readBits(numbits);
                    this.onPixelSet(x, y, chars[bits]);
                }
            }
        }

        if (readFlag()) {
            readBits(16);
            readBits(10);
            readBits(10);

            int listCount = readBits(10);
            int activeBits = readBits(5);

            for (int i = 0; i < listCount; i++) {
                readBits(10);

                int size = readBits(12);
                int[] xPositions = new int[size];
                int currentX = 0;

                for (int j = 0; j < size; j++) {
                    xPositions[j] = (currentX += readBits(activeBits));
                }

                if (addPadding) {
                    skipPadding();
                }
            }
        }

        this.frameStream = null;
    }

    private void skipPadding() {
        readBits(6);
    }

    public final int readBits(int count) {
        int value = 0;

        for (int i = count; i > 0;) {
            if (streamPos == 0) {
                try {
                    byteBuffer = frameStream.read();
                } catch (Exception ex) {
                }
                streamPos = 8;
            }
            int bits = Math.min(i, streamPos);
            value |= (byteBuffer >> (streamPos -= bits) & ~(-1 << bits)) << (i -= bits);
        }

        return value;
    }

    public final int readSignedBits(int count) {
        return readBits(count) << (32 - count) >> (32 - count);
    }

    public final boolean readFlag() {
        return readBits(1) == 1;
    }

    public void onSectionStart() {
    }

    public void onBlockStart(int count) {
    }

    public void onCharLoaded(int index) {
    }

    public void onDimensionsSet(int width, int height) {
    }

    public void onPixelSet(int x, int y, int value) {
    }

    public final void swapKeyStates() {
        byte[] temp = newKeys;
        newKeys = heldKeys;
        heldKeys = temp;

        for (int i = 0; i < 64; i++) {
            heldKeys[i] = (byte) (newKeys[i] & 64);
            if ((newKeys[i] & 63) != 0) {
                newKeys[i] = (byte) (newKeys[i] | 64);
            }
        }

        this.keyPending = false;
    }

    public final void latchKeyStates() {
        int i = 1;

        for (; i < 64; i++) {
            if ((newKeys[i] & 64) != 0) {
                heldKeys[i] = Byte.MIN_VALUE;
            } else {
                heldKeys[i] = 0;
            }

            newKeys[i] = 0;
        }

        this.keyPending = false;
    }

    public final boolean isHeld(byte key) {
        return checkKeyBits(key, (byte) 63);
    }

    public final boolean wasPressed(byte key) {
        return checkKeyBits(key, (byte) 64);
    }

    public final void pressKey(byte key) {
        int code;
        if ((code = GameCanvas.toKeyIndex(key)) > 0) {
            setKeyBit(code, true);
        }
    }

    public final void releaseKey(byte key) {
        int code;
        if ((code = GameCanvas.toKeyIndex(key)) > 0) {
            setKeyBit(code, false);
        }
    }

    private static int toKeyIndex(int code) {
        if (code == 0 || code >= 64 || code < 0) {
            code = -1;
        } else if (code < 0) {
            code = 63 - code;
        }

        return code;
    }

    private boolean checkKeyBits(byte key, byte mask) {
        return (getKeyState(key) & mask) != 0;
    }

    private byte getKeyState(byte key) {
        int code;

        byte value = 0;
        if ((code = GameCanvas.toKeyIndex(key)) >= 0) {
            value = newKeys[code];
        }

        return value;
    }

    public void keyPressed(int code) {
        if (code == 21) {
            setKeyMapping(27, 21);
        } else if (code == 22) {
            setKeyMapping(29, 22);
        } else if (code == 1) {
            setKeyMapping(1, 1);
        } else if (code == 6) {
            setKeyMapping(6, 6);
        } else if (code == 2) {
            setKeyMapping(2, 2);
        } else if (code == 5) {
            setKeyMapping(5, 5);
        } else if (code == 20) {
            setKeyMapping(8, 20);
        }
        int key = mapKey(code);

        this.setKey(key, true);
        super.keyPressed(key);
    }

    public void keyReleased(int code) {
        int key = mapKey(code);

        this.setKey(key, false);
        super.keyReleased(key);
    }

    public void keyRepeated(int code) {
        super.keyRepeated(code);
    }

    private void setKey(int code, boolean state) {
        if (code != 0) {
            if (state) {
                boolean silent = false;
                if (silentKeyCodes != null) {
                    for (int i = silentKeyCodes.length - 1; i >= 0 && !silent; i--) {
                        if (code == silentKeyCodes[i]) {
                            silent = true;
                        }
                    }
                }
                if (!silent) {
                    this.keyPending = true;
                }
            }

            for (int i = 1; i < 64; i++) {
                if (keyCodeMap[i] == code && (!state || (heldKeys[i] & 64) == 0)) {
                    this.setKeyBit(i, state);
                }
            }
        }
    }

    private void setKeyBit(int code, boolean state) {
        if (state) {
            this.keyPending = true;
        }

// Low 6 bits count presses, bit 6 marks down, bit 7 marks released
        int statecount = this.heldKeys[code] & 63;

        if (state) {
            if (statecount < 63) {
                ++statecount;
            }

            this.heldKeys[code] = (byte) (statecount | 64);
        } else if ((this.heldKeys[code] & 64) != 0) {
            this.heldKeys[code] = (byte) (statecount | 128);
        }

    }

    private static int mapKey(int code) {
        return code;
    }

    public final void paint(Graphics g) {
// Paint events while hidden or not ready only request a full repaint
        if (!isShown() || smallGraphics == null) {
            this.needsRepaint = true;
        } else if (!repaintPending) {
// No repaint was requested by the game thread, ignore.
        } else {
            int scaleWidth = getScreenWidth();
            int scaleHeight = getScreenHeight();
            boolean needScaling = (scaleWidth != viewWidth || scaleHeight != viewHeight);

            if (needScaling) {
                if (letterboxed) {
// Clear the letterbox bars around the view to black
                    final int letterbarVheight = (scaleHeight - viewHeight + 1) >>> 1;
                    smallGraphics.setColor(0, 0, 0);

                    if (letterbarVheight > 0) {
                        if (offsetY > 0) {
                            smallGraphics.fillRect(0, 0, scaleWidth, offsetY);
                        }
                        smallGraphics.fillRect(0, scaleHeight - letterbarVheight, scaleWidth, letterbarVheight);
                    }

                    final int letterbarHwidth = (scaleWidth - viewWidth + 1) >>> 1;
                    if (letterbarHwidth > 0) {
                        if (offsetX > 0) {
                            smallGraphics.fillRect(0, offsetY, offsetX, viewHeight);
                        }
                        smallGraphics.fillRect(scaleWidth - letterbarHwidth, offsetY, letterbarHwidth, viewHeight);
                    }
                }

// Move the origin to the top-left of the view
                smallGraphics.translate(offsetX, offsetY);
            }

// Clip to view and paint inside
            setClipToView(smallGraphics);

            this.paintScreen(smallGraphics);
// Undo the view offset, so the next frame starts from the buffer's corner again
            smallGraphics.translate(-smallGraphics.getTranslateX(), -smallGraphics.getTranslateY());
            repaintPending = false;


            if (pendingState == 1 || pendingState == 2) {
// Fill the whole buffer white while a pause or resume is pending
                smallGraphics.setColor(255, 255, 255);
                smallGraphics.translate(-smallGraphics.getTranslateX(), -smallGraphics.getTranslateY());
                smallGraphics.setClip(0, 0, scaleWidth, scaleHeight);
                smallGraphics.fillRect(0, 0, scaleWidth, scaleHeight);
            }

// Scale the frame 2x horizontally, then 2x vertically, one stripe at a time
            largeGraphics.drawImage(smallBuffer, 352, 0, Graphics.TOP | Graphics.RIGHT);
            int i;

            for (i = 0; i < smallBuffer.getWidth(); i++) {
                largeGraphics.setClip(i << 1, 0, 2, smallBuffer.getHeight());
                largeGraphics.drawImage(smallBuffer, i, 0, Graphics.TOP | Graphics.LEFT);
            }

            g.drawImage(largeBuffer, 0, 416, Graphics.BOTTOM | Graphics.LEFT);

            for (i = 0; i < largeBuffer.getHeight(); i++) {
                g.setClip(0, i << 1, largeBuffer.getWidth(), 2);
                g.drawImage(largeBuffer, 0, i, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void setViewSize(int w, int h) {
// Any view size change triggers a full repaint
        needsRepaint = true;
        int dsw = getScreenWidth();
        int dsh = getScreenHeight();

        if (w <= 0) {
            w = dsw;
        }

        if (h <= 0) {
            h = dsh;
        }

        this.viewWidth = w;
        this.viewHeight = h;
        this.offsetX = dsw - w;
        this.offsetY = dsh - h;

        if (offsetX < 0) {
            ++offsetX;
        }

        if (offsetY < 0) {
            ++offsetY;
        }

        offsetX >>= 1;
        offsetY >>= 1;
    }

    public final void setClipToView(Graphics g) {
        g.setClip(0, 0, this.viewWidth, this.viewHeight);
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public void onStateChange(int code) {
// State 3: shut down the game
        if (code == 3) {
// Only process the shutdown once
            if (destroyed) {
                return;
            }

            destroyed = true;

            GameCanvas.gameThread = null;

            if (this.soundPlayer != null) {
                this.soundPlayer.stop();
            }
            midlet.notifyDestroyed();

            return;
        }

        if (code == 0 || code == 1 || code == 2) {
            this.needsRepaint = true;

// Restart frame timing from a normal tick
            this.resetTiming = true;

            latchKeyStates();
        }
    }

    public final void hideNotify() {
        if (!GameCanvas.suppressLifecycle) {
            setPendingState(1);
        }
    }

    public final void showNotify() {
        if (!GameCanvas.suppressLifecycle) {
            setPendingState(2);
// Start the game thread on first show
            if (GameCanvas.gameThread == null) {
                GameCanvas.gameThread = new Thread(this);
                GameCanvas.gameThread.start();
            }
        }
    }

/**
 * Handles a lifecycle request. Pause (1) and resume (2) are queued for the game thread
 * once it has started; other states are handled immediately.
 */
    public final void setPendingState(int newState) {
        if (destroyed) {
            return;
        }

// Destroy is handled immediately
        if (newState == 3) {
            onStateChange(newState);
        } else if (newState == 1 || newState == 2) {
            if (started) {
                if (soundPlayer != null) {
                    soundPlayer.stopCurrent();
                }
                this.pendingState = newState;
                this.pauseStartTime = System.currentTimeMillis();
            }
        } else {
            onStateChange(newState);
        }
    }

    private void processState() {
// Handle queued pause/resume requests; a resume waits 750ms before it takes effect
        while (pendingState != -1) {
            if (lastState != 1) {
                onStateChange(1);
                lastState = 1;
            }

            if (pendingState == 1) {
                pendingState = -1;
            }

            while (pendingState == 2) {
                if ((int) (System.currentTimeMillis() - pauseStartTime) < 750) {
                    try {
                        Thread.sleep(250L);
                        Thread.yield();
                    } catch (Exception ex) {
                    }
                } else {
                    if (pendingState == 2) {
                        pendingState = -1;
                        onStateChange(2);
                        lastState = 2;
                        onStateChange(5);
                    }
                }
            }
        }
    }

    public final boolean openUrl(String url) {
        return doOpenUrl(url);
    }

    public final boolean doOpenUrl(String url) {
        boolean success = false;

        if (soundPlayer != null) {
            soundPlayer.stopCurrent();
        }

        try {
            platformRequesting = true;
            Thread.sleep(1000);
            midlet.platformRequest(url);
            Thread.sleep(1000);
            // Shut down after the request
            setPendingState(3);
            success = true;
        } catch (Throwable e) {
        }

        return success;
    }

    public final void run() {
        this.started = true;
        onStateChange(0);

        while (!destroyed) {
            if (GameCanvas.frameGapCheck) {
                long frameLag;
                long currentTime = 0;

                // Wait until at least 10ms have passed since the last frame
                while ((currentTime = System.currentTimeMillis()) - GameCanvas.lastFrameTime < 10L);
                frameLag = currentTime - GameCanvas.lastFrameTime;
                GameCanvas.lastFrameTime = currentTime;

                // A gap longer than the limit is treated as a hide/show cycle
                if (GameCanvas.frameGapLimit > 0 && frameLag > GameCanvas.frameGapLimit) {
                    this.hideNotify();
                    this.showNotify();
                }
            }

            processState();

// While the canvas is hidden just wait
            if (!isShown()) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }

                this.resetTiming = true;
            } else {
                long currentTime = System.currentTimeMillis();

                if (resetTiming) {
                    resetTiming = false;
// No lag measurement after a reset, so use the normal tick duration
                    elapsedTime = targetFrameTime;
                } else {
                    int elapsed = (int) (currentTime - frameStartTime);

// Cap the elapsed time
                    if (elapsed > maxFrameTime || elapsed < 0) {
                        elapsed = maxFrameTime;
                    }

                    elapsedTime = elapsed;

// Sleep out the rest of the frame and count the frame as a full tick
                    if (elapsedTime < targetFrameTime) {
                        int toWait = targetFrameTime - elapsedTime;
                        if (toWait < 10) {
                            toWait = 10;
                        }

                        int catchUp = targetFrameTime - elapsedTime;
                        elapsedTime += catchUp;
                        currentTime += catchUp;

                        try {
                            Thread.sleep(toWait);
                        } catch (Exception ex) {
                        }
                    }
                }

                this.frameStartTime = currentTime;

                clearCache();

                this.update();

// The update may have shut the game down
                if (destroyed) {
                    break;
                }

                if (soundPlayer != null) {
                    this.soundPlayer.run();
                }

                if (destroyed) {
                    break;
                }

                if (isShown()) {
                    letterboxed = needsRepaint;
                    this.needsRepaint = false;
                    this.repaintPending = true;
                    long repaintStartTime = System.currentTimeMillis();

// Repaint until paint has run, giving up after 250ms or when hidden
                    do {
                        this.repaint();
                        this.serviceRepaints();

                        if (repaintPending) {
                            if ((int) (System.currentTimeMillis() - repaintStartTime) > 250 || !isShown()) {
                                this.needsRepaint = true;
                                break;
                            }

                            Thread.yield();

                            if (!repaintPending) {
                                break;
                            }

                            try {
                                Thread.sleep(20L);
                            } catch (Exception ex) {
                            }
                        }
                    } while (repaintPending);
                    repaintPending = false;
                }
            }

            Thread.yield();
        }
    }

    public GameCanvas(MIDlet midlet) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontIndex = 1;
        newKeys = new byte[64];
        heldKeys = new byte[64];
        elapsedTime = 10;
        targetFrameTime = 10;
        maxFrameTime = 100;
        pendingState = -1;
        lastState = 2;

        setFullScreenMode(true);

        this.midlet = midlet;
        this.loadAppProperty("Glu-Canvas-Variance");
        setViewSize(-1, -1);
    }

    public static void setKeyMapping(int code, int key) {
        keyCodeMap[code] = key;
    }

    public static void adjustScreenHeight(int deltaY) {
        screenHeight += deltaY;
    }

    public static void setFrameGap(int gap, boolean active) {
        GameCanvas.frameGapLimit = gap;
        GameCanvas.frameGapCheck = active;
    }

    private void loadAppProperty(String name) {
        String value = midlet.getAppProperty(name);

        if (value == null) {
            value = "";
        } else {
            value = value.trim();
        }

// The property's value is added to the screen height
        if (value.length() > 0) {
            heightDelta = Integer.parseInt(value);
            GameCanvas.adjustScreenHeight(heightDelta);
        }
    }
}
