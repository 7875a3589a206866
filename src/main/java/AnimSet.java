import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Packed animation data read by load. Each int holds several bit fields, and the field order in
 * the stream must match the order of the reads in load.
 */
public final class AnimSet {

	public Glyph[] frames;

	/**
	 * High 16 bits hold the start index into partData, bits 10-15 hold a 6-bit value, and the low
	 * 10 bits hold the part count.
	 */
	public int[] frameRanges;

	public byte[] partIndices;

	/**
	 * Bits 22-31 hold a signed group index, bits 12-21 a signed x offset and bits 2-11 a signed y
	 * offset, as written by readPacked.
	 */
	public int[] partData;

	public char[] groupStarts;

	/**
	 * High 16 bits hold the start index into drawOrder, bits 8-15 the point count, and the low 8
	 * bits the draw entry count.
	 */
	public int[] groupInfo;

	/**
	 * Bits 22-31 hold the unsigned frame index, bits 12-21 the signed dx, bits 2-11 the signed dy,
	 * and bits 0-1 the flip flags.
	 */
	public int[] drawOrder;

	/**
	 * Bits 21-31 hold the signed x, bits 10-20 the signed y and the low 10 bits a width. Both x
	 * and y range from -1024 to 1023.
	 */
	public int[] pointData;

	/**
	 * The low 6 bits hold the point type; the bits above hold the height.
	 */
	public char[] pointFlags;

	/**
	 * The frame durations in milliseconds, indexed by the low 6 bits of partIndices.
	 */
	public char[] frameTimes;

	private SpriteAnchor[] partCache;

	/**
	 * A single buffer shared by every AnimSet. Its contents are only valid until the next getPart
	 * call.
	 */
	private static int[] scratch = new int[4];

	/**
	 * Static, so two loads must not run at the same time.
	 */
	private static DataInputStream stream;

	// .. Following methods are used for rendering

	// Get the cached anchor of a group, creating it on first use
	private SpriteAnchor getPart(int index) {
		// Check if we have anything cached first
		if (partCache == null) {
			// Nothing cached; allocate space for all groups
			partCache = new SpriteAnchor[groupCount()];
		}

		SpriteAnchor part;

		// The cache is sized to the group count on first use. Each anchor is built once from the
		// group's unflipped bounds (flags 0).
		if ((part = partCache[index]) == null) {
			// Not yet cached here; calculate and store
			computeGroupBounds(index, 0, scratch);

			part = new SpriteAnchor(this, index, scratch);

			partCache[index] = part;
		}

		return part;
	}

	// Set four-element int[] to final bounds of the concept's current piece
	public final void computeBounds(int groupIndex, int flags, int[] result) {
		// Calculating the bounds involves finding the width (and therefore,
		// the position) of each piece individually, since the starting point
		// may change given the bounds of a piece

		// Retrieve number of pieces in current frame
		int partCount = getPartCount(groupIndex);

		// These sentinels mark an empty frame. With no parts, the width and height come out as 0,
		// while x and y stay at Integer.MAX_VALUE.
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;

		int startIndex = frameRanges[groupIndex] >>> 16;

		for (int i = 0; i < partCount; i++) {
			// Piece index
			int index = partData[startIndex + i] >> 22;

			// Shifting left and then arithmetically right sign-extends a 10-bit field. For
			// example, a field of 1021 reads back as -3.
			int dx = partData[startIndex + i] << 10 >> 22;
			int dy = partData[startIndex + i] << 20 >> 22;

			SpriteAnchor part = getPart(index);

			int x = part.getOffsetX(flags);
			int y = part.getOffsetY(flags);

			// The part offset is mirrored without any width, because the anchor's getOffsetX and
			// getOffsetY already take the flags.
			if (flags != 0) {
				x += transformX(dx, dy, 0, 0, flags);
				y += transformY(dx, dy, 0, 0, flags);
			} else {
				x += dx;
				y += dy;
			}

			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			maxX = Math.max(maxX, x + part.width);
			maxY = Math.max(maxY, y + part.height);
		}

		result[0] = minX;
		result[1] = minY;
		result[2] = (minX == Integer.MAX_VALUE && maxX == Integer.MIN_VALUE) ? 0 : maxX
				- minX;
		result[3] = (minY == Integer.MAX_VALUE && maxY == Integer.MIN_VALUE) ? 0 : maxY
				- minY;
	}

	// Set four-element int[] to bound of a piece, relative to origin
	// together with any provided flags
	public final void computeGroupBounds(int groupIndex, int flags,
			int[] result) {

		// Each entry's flags are XORed with the caller's flags, so an entry that is flipped inside
		// a flipped group ends up unflipped.
		int group_off = groupInfo[groupIndex] >>> 16;
		int group_end = group_off + (groupInfo[groupIndex] & 0xFF);

		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;

		// Loop through frame's pieces
		for (int i = group_off; i < group_end;) {
			int entry = drawOrder[i++];

			// Check what flags the pixel information has
			int final_flags = (entry & 3) ^ flags;

			Glyph glyph = frames[entry >>> 22];

			// Determine frame and offset from the data
			int x = glyph.offsetX + (entry << 10 >> 22);
			// A flipped span maps x to -(x + width). For example, x 2 with width 10 becomes -12,
			// so the span [2, 12] mirrors to [-12, -2].
			int y = glyph.offsetY + (entry << 20 >> 22);

			// Retrieve dimensions according to provided flags
			if ((final_flags & 2) != 0)
				x = -(x + glyph.width);
			if ((final_flags & 1) != 0)
				y = -(y + glyph.height);

			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			maxX = Math.max(maxX, x + glyph.width);
			maxY = Math.max(maxY, y + glyph.height);
		}

		result[0] = minX;
		result[1] = minY;
		result[2] = (minX == Integer.MAX_VALUE && maxX == Integer.MIN_VALUE) ? 0 : maxX
				- minX;
		result[3] = (minY == Integer.MAX_VALUE && maxY == Integer.MIN_VALUE) ? 0 : maxY
				- minY;
	}

	// Get the points for the specified frame
	// Dependent on provided flags
	public final int collectParts(int groupIndex, int flags, int[] out,
			int typeFilter) {
		// Index and length of points info
		int pointIndex = groupStarts[groupIndex];
		int pointLength = pointIndex
				+ ((groupInfo[groupIndex] >> 8) & 0xFF);

		// Writes five values per matching point (x, y, width, height, type) and stops once fewer
		// than five slots remain. A negative typeFilter keeps every type. The return value counts
		// the stored points.
		int pointCount = 0;
		int infoIndex = 0;

		// Add each point of the frame to array
		while (pointIndex < pointLength
				&& infoIndex + 4 < out.length) {
			// Decompress data used, retrieve x, y position
			int x = pointData[pointIndex] >> 21;
			int y = pointData[pointIndex] << 11 >> 21;
			int width = pointData[pointIndex] & 1023;

			char raw = pointFlags[pointIndex++];

			// Retrieve point's height
			int height = raw >> 6;

			// Retrieve point's type; skip it if it doesn't match the filter
			int type = raw & 63;
			if (typeFilter >= 0 && type != typeFilter)
				continue;

			// Take point into account
			pointCount++;

			// Flag 2 mirrors x using the width, and flag 1 mirrors y using the height.
			if ((flags & 2) != 0)
				x = -(x + width);
			if ((flags & 1) != 0)
				y = -(y + height);

			out[infoIndex++] = (short) x;
			out[infoIndex++] = (short) y;
			out[infoIndex++] = (short) width;
			out[infoIndex++] = (short) height;
			out[infoIndex++] = (short) type;
		}

		// Return count
		return pointCount;
	}

	// Get number of groups
	private int groupCount() {
		return groupInfo.length;
	}

	// Obtain the total number of pieces a specific frame contains
	public final int getPartCount(int groupIndex) {
		return frameRanges[groupIndex] & 1023;
	}
	
	// Render the provided frame
	public final void drawFrame(Graphics gpu, int groupIndex, int x, int y, int flags) {

		// Evaluate length of frame's data section
		int group_off = groupInfo[groupIndex] >>> 16;

		// Only the low 8 bits count as draw entries; the point count in bits 8-15 is skipped.
		int group_len = group_off + (groupInfo[groupIndex] & 255);

		// Loop through data, rendering each part of it
		for (int i = group_off; i < group_len;) {
			// Calculate x and y positions
			int entry = drawOrder[i++];

			int dx = entry << 10 >> 22;
			int dy = entry << 20 >> 22;

			// Extract frame information
			Glyph glyph = frames[entry >>> 22];

			// Update x and y positions in frame
			// The Glyph object may be shared by other entries and sets, so its offset is shifted
			// only for this one draw and restored right after.
			glyph.offsetX += dx;
			glyph.offsetY += dy;

			// Call to frame's render method
			glyph.draw(gpu, x, y, (entry & 3) ^ flags);

			// Revert previous coordinates in frame
			// This undoes the shift above exactly. Skipping it would leave the offset drifting on
			// every draw.
			glyph.offsetX -= dx;
			glyph.offsetY -= dy;
		}
	}

	/**
	 * On any read error the exception is swallowed, and the set is returned with the arrays filled
	 * so far; the remaining arrays stay null.
	 */
	public static AnimSet load(int resourceId) {
	    // Collect garbage before allocating
	    System.gc();
	    
	    AnimSet set = new AnimSet();
	    
	    try {
		    // Get a data stream from data provider 
	        stream = ResourceLoader.getFrameStream(resourceId);

	        // Byte value consumed by stream immediately
	        stream.read();

		    // Read count of frame ranges and create array
		    int rangeCount = stream.readChar();
		    // The reads below must stay in this order, because they follow the stream layout field
		    // by field.
		    set.frameRanges = new int[rangeCount];

		    // Read count of parts
		    int partCount = readOffsets(set.frameRanges);

		    // Pack an additional 6-bit value into each range
		    for (int i = 0; i < rangeCount; i++)
		    	set.frameRanges[i] |= (readSigned() & 63) << 10;

		    // readSmall can return up to 16 bits. The low byte goes to partIndices, and anything
		    // above it carries into partData before the packed fields are ORed in.
		    set.partIndices = new byte[partCount];
		    set.partData = new int[partCount];

		    for (int i = 0, data = 0; i < partCount; i++) {
		    	// Read value from stream
		    	data = readSmall();

		    	// Store low byte
		    	set.partIndices[i] = (byte) data;

		    	// Store the remaining high bits
		    	set.partData[i] = data >> 8;
		    }

		    // Unpack the remaining part fields
		    readPacked(set.partData);

		    // Read count of groups from stream
		    char groupTotal = stream.readChar();
		    
		    set.groupStarts = new char[groupTotal];
		    set.groupInfo = new int[groupTotal];

		    // Read count of draw entries
		    int drawCount = readOffsets(set.groupInfo);

		    set.drawOrder = new int[drawCount];

		    // Each read value holds four 2-bit flag fields
		    for (int i = 0, data = 0, data_avail = 0; i < drawCount; i++) {
		    	// Read a new value once the current one is used up
		    	if (data_avail == 0) {
		    		// One value supplies four 2-bit fields, highest pair first. For example, 0xE4
		    		// gives 3, 2, 1, 0.
		    		data = readSmall();
		    		data_avail = 8;
		    	}

		    	// Move to the next 2-bit field
		    	data_avail -= 2;
		    	
		    	set.drawOrder[i] = (data >> data_avail) & 3;
		    }

		    // Unpack the remaining draw entry fields
		    readPacked(set.drawOrder);

		    int pointTotal = 0;
		    for (int i = 0; i < groupTotal; i++) {
		    	// Read count of points per group from stream
		    	int pointCount = readSmall();

		    	// The point counts are stored in bits 8-15, and a running total gives each group
		    	// its start index in the point arrays.
		    	set.groupInfo[i] |= pointCount << 8;
		    	set.groupStarts[i] = (char) pointTotal;

		    	// Add count to total
		    	pointTotal += pointCount;
		    }

		    set.pointData = new int[pointTotal];
		    set.pointFlags = new char[pointTotal];

		    for (int i = 0; i < pointTotal; i++)
		    	set.pointData[i] = readSigned() << 21;

		    // Keeps the low 11 bits of the signed value in bits 10-20, below x.
		    for (int i = 0; i < pointTotal; i++)
		    	set.pointData[i] |= readSigned() << 21 >>> 11;

		    for (int i = 0; i < pointTotal; i++)
		    	set.pointData[i] |= readSmall();

		    for (int i = 0; i < pointTotal; i++)
		    	set.pointFlags[i] = (char) (readSmall() << 6);

		    for (int i = 0; i < pointTotal; i++)
		    	set.pointFlags[i] |= (char) readSmall();

		    char timeCount = stream.readChar();
	    	
		    // Allocate space for the frame durations
		    set.frameTimes = new char[timeCount];

		    // Read the frame durations from the stream
		    for (int i = 0; i < timeCount; i++)
		    	set.frameTimes[i] = (char) readSmall();
	    } catch (Exception ioe) {
        }

	    // Make sure no data stream still exists and return the new set
	    stream = null;

	    return set;
	}

	private static int readSmall() throws Exception {
		// Read an unsigned 8-bit integer from stream; a value of 255
		int value;

		// Values 0-254 take one byte. A 255 byte is followed by an unsigned 16-bit value. For
		// example, the bytes FF 01 2C give 300.
		if ((value = stream.read()) == 255) {
			// is an escape, replaced by reading an unsigned 16-bit integer
			value = stream.readChar();
		}

		return value;
	}

	private static int readSigned() throws Exception {
		// Read a signed 8-bit integer from stream
		byte value;

		// A -128 byte is followed by a signed 16-bit value.
		if ((value = stream.readByte()) == -128)
			// A value of -128 is an escape, replaced by reading a 16-bit
			// signed integer
			return stream.readShort();

		return value;
	}

	private static int readOffsets(int[] offsets) throws Exception {
		int value;
		int offset;
		
		offset = 0;
		for (int i = 0; i < offsets.length; i++) {
			value = readSmall();
			
			// Each entry keeps its own count in the low bits and the running start in the high 16
			// bits. Counts of 3 and 2 give start 0 and start 3, and the method returns 5.
			offsets[i] = value | (offset << 16);
		
			offset += value;
		}
		return offset;
	}

	private static void readPacked(int[] values) throws Exception {
		// Fill three 10-bit fields above the existing low two bits:
		// bits 22-31, then 12-21, then 2-11.
		int length = values.length;
		
		for (int i = 0; i < length; i++)
			values[i] |= readSmall() << 22;
		
		// The left shift keeps only the low 10 bits, and the unsigned right shift moves them to
		// bits 12-21 without sign fill. -3 becomes 1021 in that field.
		for (int i = 0; i < length; i++)
			values[i] |= readSigned() << 22 >>> 10;
		
		for (int i = 0; i < length; i++)
			values[i] |= readSigned() << 22 >>> 20;
	}

	// Given flags and deltas, calculate a x sprite position
	public static int transformX(int x, int y, int dx, int dy, int flags) {
		// If flag 4 is set, the axes are swapped and x comes from y,
		// mirrored if 1 is set
		if ((flags & 4) != 0) {
			// Flag 4 swaps the axes. The mirror bit is then taken from the other axis, so the
			// result matches the drawRegion rotation.
			return (flags & 1) != 0 ? -(y + dy) : y;
		} else {
			return (flags & 2) != 0 ? -(x + dx) : x;
		}
	}

	// Given flags and deltas, calculate a y sprite position
	public static int transformY(int x, int y, int dx, int dy, int flags) {
		// If flag 4 is set, the axes are swapped and y comes from x,
		// mirrored if 2 is set
		if ((flags & 4) != 0) {
			return (flags & 2) != 0 ? -(x + dx) : x;
		} else {
			return (flags & 1) != 0 ? -(y + dy) : y;
		}
	}

}
