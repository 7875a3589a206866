/*
 * Loads numbered entries from resource bank files and turns them into raw bytes, streams, images
 * and glyph tables. An entry id holds the bank number above bit 10 and the index inside the bank
 * in its low 10 bits. selectBank reads a bank's file into the shared static tables through
 * setData, replacing the bank loaded before, and frameOffset finds an entry by summing the sizes
 * before it. loadBank builds glyphs from an entry's column tables plus an image entry, optionally
 * patching the image's palette for the decode only. Bank number 0 keeps the data already loaded,
 * so data set directly through setData stays in use.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
	private static ResourceLoader instance;
	public static int currentBank = -1;
	public static int[] frameSizes;
	public static byte[] data;
	public static byte[] mimeTypes;
	private static boolean[] loadedFlags;
	private static int chunkOffset;
	private static StringBuffer pathBuilder = new StringBuffer(8);

	private static ResourceLoader getInstance() {
		if (instance == null) {
			instance = new ResourceLoader();
		}
		return instance;
	}

    private ResourceLoader() {
    }

	public static Glyph[] loadFrames(int id) {
		return loadBank(id, null);
	}

	/**
	 * Entry layout: an image entry id, one skipped byte, a size counting the next two chars plus
	 * the field data, a flag word, and a count whose low 12 bits give the glyph count. Returns
	 * null if any step throws.
	 */
	private static Glyph[] loadBank(int bankIndex, byte[] patch) {
		Glyph[] result;
		try {
			DataInputStream r = ResourceLoader.getFrameStream(bankIndex);
			char index = r.readChar();
			r.readByte();
			short size = r.readShort();
			byte[] data = new byte[size - 4];
			char headFlags = r.readChar();
			char seqCount = r.readChar();
			r.readFully(data);
			if (loadedFlags == null) {
				loadedFlags = new boolean[17];
			}
			int glyphCount = seqCount & 4095;
			int n = 0;
			while (n < 16) {
				loadedFlags[n] = (headFlags >> n & 1) == 0;
				n++;
			}
			int flagIndex = 5;
			int u = 0;
			int readPos = 0;
			int[] sizes = new int[10];
			for (int group = 0; group < 3; group++) {
				// Ten fields in groups of 2, 4 and 4. A set bit 0, 1 or 2 leaves that group's
				// fields at width 0; otherwise each field takes the next flag from bit 5 on, 2
				// bytes when that bit is clear and 1 byte when it is set.
				for (int fieldsInGroup = group == 0 ? 2 : 4, k = 0; k < fieldsInGroup; k++) {
					sizes[u++] = loadedFlags[group] ? loadedFlags[flagIndex++] ? 2 : 1 : 0;
				}
			}
			Image image = loadImage(index, patch);
			System.gc();
			short[] values = new short[10];
			Glyph[] glyphs = new Glyph[glyphCount];
			for (int glyphIndex = 0; glyphIndex < glyphCount; glyphIndex++) {
				Glyph frame = new Glyph();
				glyphs[glyphIndex] = frame;
				frame.image = image;
				readPos = 0;
				// Each field is a column holding every glyph's value in turn, and readPos then
				// skips to the column's end. With 5 one-byte glyphs, glyph 2 reads column start +
				// 2 and the next column starts at + 5.
				for (int field = 0; field < values.length; field++) {
					int value = 0;
					int k = -1 + sizes[field];
					if (k >= 0) {
						int pos = readPos + (glyphIndex << k);
						if (k == 0) {
							value = (byte) data[pos];
							// One-byte values stay signed for fields 0, 1, 6 and 7 and are
							// unsigned for the rest. Two-byte values are big-endian and unsigned.
							if (field > 1 && field != 6 && field != 7) {
								value &= 255;
							}
						} else {
							value = (data[pos] & 255) << 8 | data[pos + 1] & 255;
						}
						readPos = pos + (glyphCount - glyphIndex << k);
					}
					values[field] = (short) value;
				}
				frame.setData(values);
			}
			result = glyphs;
		} catch (Exception exception) {
            result = null;
		}
		return result;
	}

	private static Image createImage(byte[] bytes, int offset, int size) {
		System.gc();
		Image result = Image.createImage(bytes, offset, size);
		System.gc();
		return result;
	}

	private static Image loadImage(int bankIndex, byte[] optionalData) {
		selectBank(bankIndex);
		int index = bankIndex & 1023;
		int pos = frameOffset(index);
		swapBytes(data, pos, optionalData);
		Image result = createImage(data, pos, frameSizes[index]);
		// The second swap restores the bank bytes and returns the caller's array to its own
		// contents, since each swap exchanges the two.
		swapBytes(data, pos, optionalData);
		return result;
	}

	// exchanges the PNG palette data with the given bytes
	private static void swapBytes(byte[] bytes, int start, byte[] optionalData) {
		if (optionalData != null) {
			DataInputStream input = newStream(bytes, start, bytes.length - start);
			try {
				if (findChunk(input) != -1) {
					int offset = start + chunkOffset;
					for (int i = 0; i < optionalData.length; i++) {
						byte temp = bytes[offset];
						bytes[offset++] = optionalData[i];
						optionalData[i] = temp;
					}
				}
			} catch (Exception exception) {
			}
		}
	}

	private static int findChunk(DataInputStream input) throws IOException {
		// Skips the 8-byte PNG signature. chunkOffset then follows the stream position and, when
		// the chunk is found, points at its data.
		input.skip(8L);
		chunkOffset = 8;
		int result = -1;
		do {
			int size = input.readInt();
			int type = input.readInt();
			chunkOffset += 8;
			// PLTE
			if (1347179589 == type) {
				result = size;
				break;
			}
			// IEND
			if (1229278788 == type) {
				break;
			}
			// Skips the chunk's data and its 4-byte CRC to reach the next length field.
			input.skip(size + 4);
			chunkOffset += size + 4;
		} while (true);
		return result;
	}

	public static byte[] getFrameBytes(int entry) {
		selectBank(entry);
		int frame = entry & 1023;
		System.gc();
		// Returns a copy, so callers may keep or change it without touching the bank data.
		byte[] result = new byte[frameSizes[frame]];
		System.arraycopy(data, frameOffset(frame), result, 0, result.length);
		return result;
	}

	public static DataInputStream getFrameStream(int frame) {
		selectBank(frame);
		int index = frame & 1023;
		return newStream(data, frameOffset(index), frameSizes[index]);
	}

	private static int frameOffset(int index) {
		int offset = 0;
		// Entries lie back to back, so index 3 with sizes 10, 20 and 30 before it starts at 60.
		while (--index >= 0) {
			offset += frameSizes[index];
		}
		return offset;
	}

	private static void selectBank(int frame) {
		int bankIndex = frame >> 10;
		// Bank 0 never triggers loading, and the current bank is not read again.
		if (bankIndex != 0 && bankIndex != currentBank) {
			setData(null);
			if (bankIndex > 0) {
				try {
					System.gc();
					pathBuilder.setLength(0);
					pathBuilder.append('/');
					pathBuilder.append("RP");
					pathBuilder.append(bankIndex);
					pathBuilder.append(".rp");
					String resourcePath = pathBuilder.toString();
					DataInputStream res = new DataInputStream(getInstance().getClass()
							.getResourceAsStream(resourcePath));
					setData(res);
					res.close();
					System.gc();
				} catch (Exception exception) {
				}
			}
			currentBank = bankIndex;
		}
	}

	/**
	 * Bank layout: a byte whose low bit picks 2- or 4-byte size entries, a char entry count, the
	 * size table, one mime byte per entry, an int data length, then the data. All tables are
	 * cleared first. Null input leaves them cleared with currentBank -1, and a direct successful
	 * call leaves it at 0.
	 */
	public static boolean setData(DataInputStream r) {
		frameSizes = null;
		mimeTypes = null;
		data = null;
		System.gc();
		if (r == null) {
			currentBank = -1;
			return false;
		}
		currentBank = 0;
		boolean result;
		try {
			char frameCount;
			// + binds before <<, so the width is (1 + bit) << 1, which is 2 or 4.
			int sizeBytes = 1 + (r.read() & 1) << 1;
			frameCount = r.readChar();
			byte[] sizeTable = new byte[sizeBytes * frameCount];
			r.readFully(sizeTable);
			frameSizes = new int[frameCount];
			int pos = 0;
			for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
				int bitShift = sizeBytes - 1;
				while (bitShift >= 0) {
					// Big-endian: with 2-byte entries, bytes 0x01 and 0x2C give 256 + 44 = 300.
					frameSizes[frameIndex] |= (255 & sizeTable[pos++]) << (bitShift << 3);
					bitShift--;
				}
			}
			mimeTypes = new byte[frameCount];
			r.readFully(mimeTypes);
			data = new byte[r.readInt()];
			r.readFully(data);
			result = true;
		} catch (Exception exception) {
			result = false;
		}
		return result;
	}

	public static AnimSet loadAnimSet(int id) {
		return AnimSet.load(id);
	}

	private static DataInputStream newStream(byte[] data, int offset, int limit) {
		return new DataInputStream(new ByteArrayInputStream(data, offset, limit));
	}
}
