import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * The resource packer: writes the packs /RP1.rp to /RP13.rp that ResourceLoader reads, into the
 * build output. Strings and levels come from the text files in the input folder; the pictures
 * are flat-colour placeholders and the sounds silent MIDI clips, both described below; the fonts are
 * rendered from DejaVu Sans.
 *
 * Usage: java tools/Packer.java src/main/packs target/classes
 */
public class Packer {

	/**
	 * The fonts must be installed under this folder, or Font.createFont fails and no pack is
	 * written.
	 */
	static final String FONT_DIR = "/usr/share/fonts/truetype/dejavu/";

	// Every frame by resource id, (bank << 10) | frame
	static final Map<Integer, byte[]> frames = new TreeMap<>();

	// Placeholder pictures are stored after the named frames of their bank, from this frame on
	static final int FIRST_IMAGE_FRAME = 32;
	/**
	 * Indexed by bank, 0 to 13, the banks this packer writes.
	 */
	static final int[] nextImage = new int[14];

	public static void main(String[] args) throws Exception {
		File in = new File(args[0]);
		File out = new File(args[1]);
		// Named frames of every bank must stay below 32; a named frame at 32 or above would be
		// overwritten by a picture.
		for (int i = 0; i < nextImage.length; i++) {
			nextImage[i] = FIRST_IMAGE_FRAME;
		}
		pictures();
		fonts();
		animations();
		// Sounds: type byte 0, which SoundPlayer.getMimeType plays as MIDI
		for (int id : new int[] {3089, 4106, 4107}) {
			frames.put(id, silentMidi());
		}
		List<List<String>> ui = readTables(new File(in, "strings.txt"), 6);
		List<List<String>> story = readTables(new File(in, "story.txt"), 6);
		for (int n = 0; n < 6; n++) {
			// One table a language: bank 3 frames 18 to 23 and bank 13 frames 0 to 5.
			frames.put(3090 + n, stringTable(ui.get(n)));
			frames.put(13312 + n, stringTable(story.get(n)));
		}
		levels(new File(in, "levels.txt"));
		out.mkdirs();
		for (int bank = 1; bank <= 13; bank++) {
			writeBank(bank, new File(out, "RP" + bank + ".rp"));
		}
	}

	// ---- Packs (ResourceLoader.setData) ----

	static void writeBank(int bank, File file) throws IOException {
		// Count is the highest frame index plus one, so unused indices below it get a zero size
		// and no data.
		int count = 0;
		for (int id : frames.keySet()) {
			if (id >> 10 == bank) {
				count = Math.max(count, (id & 1023) + 1);
			}
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The sizes come before the data, so the frame bodies are buffered while the header is
		// written straight to the file.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.write(1); // four-byte sizes
		// Sixteen bits, so a bank holds at most 65535 frames.
		out.writeChar(count);
		for (int i = 0; i < count; i++) {
			byte[] data = frames.get(bank << 10 | i);
			out.writeInt(data == null ? 0 : data.length);
			if (data != null) {
				body.write(data);
			}
		}
		out.write(new byte[count]); // the frames' type bytes, 0 for all
		// The total body length comes before the bodies.
		out.writeInt(body.size());
		body.writeTo(out);
		out.close();
	}

	// ---- Glyph banks (ResourceLoader.loadBank) ----

	/** A glyph: where its picture lies in the bank's image, where it is drawn, and its bounds. */
	static final class Glyph {
		BufferedImage picture;
		int offsetX, offsetY, regionX, regionY, width, height;
		int boundsX, boundsY, boundsW, boundsH;

		Glyph(BufferedImage picture, int offsetX, int offsetY) {
			this.picture = picture;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			if (picture != null) {
				width = picture.getWidth();
				height = picture.getHeight();
			}
		}
	}

	/** Lays the glyphs' pictures out in rows of one image, stored as a frame of the same bank. */
	static void glyphBank(int id, List<Glyph> glyphs) throws IOException {
		// Rows 256 pixels wide; a wider glyph still takes a row of its own, and imageWidth follows
		// the widest row.
		int rowWidth = 256, x = 0, y = 0, rowHeight = 0, imageWidth = 1;
		for (Glyph g : glyphs) {
			if (x + g.width > rowWidth) {
				x = 0;
				y += rowHeight;
				rowHeight = 0;
			}
			g.regionX = x;
			g.regionY = y;
			x += g.width;
			imageWidth = Math.max(imageWidth, x);
			rowHeight = Math.max(rowHeight, g.height);
		}
		// Sizes are kept at least 1, since a BufferedImage cannot be zero wide or high, as with a
		// bank of pictureless glyphs.
		BufferedImage image = new BufferedImage(imageWidth, Math.max(1, y + rowHeight), BufferedImage.TYPE_INT_ARGB);
		Graphics2D gr = image.createGraphics();
		for (Glyph g : glyphs) {
			if (g.picture != null) {
				gr.drawImage(g.picture, g.regionX, g.regionY, null);
			}
		}
		gr.dispose();
		int bank = id >> 10;
		// Each glyph bank takes the next free picture frame of its bank, so two glyph banks in one
		// bank get frames 32 and 33.
		int imageFrame = nextImage[bank]++;
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		frames.put(bank << 10 | imageFrame, png.toByteArray());

		// Header flags 0: all ten fields take two bytes, stored field by field
		ByteArrayOutputStream columns = new ByteArrayOutputStream();
		DataOutputStream c = new DataOutputStream(columns);
		// Field by field, all glyphs' offsetX first; writeShort keeps only the low 16 bits.
		for (int field = 0; field < 10; field++) {
			for (Glyph g : glyphs) {
				int[] values = {g.offsetX, g.offsetY, g.regionX, g.regionY, g.width, g.height,
						g.boundsX, g.boundsY, g.boundsW, g.boundsH};
				c.writeShort(values[field]);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeChar(imageFrame);
		out.write(0);
		// The byte length of what follows: the two chars, 4 bytes, and the columns; five glyphs
		// give 100 + 4 = 104.
		out.writeShort(columns.size() + 4);
		out.writeChar(0);
		out.writeChar(glyphs.size());
		columns.writeTo(out);
		frames.put(id, bytes.toByteArray());
	}

	static BufferedImage rect(int w, int h, int rgb) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return image;
	}

	static BufferedImage outline(int w, int h, int rgb) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, 2);
		g.fillRect(0, h - 2, w, 2);
		g.fillRect(0, 0, 2, h);
		g.fillRect(w - 2, 0, 2, h);
		g.dispose();
		return image;
	}

	/** An arrow pointing right (or down when turned), one flat colour. */
	static BufferedImage arrow(int length, int breadth, boolean down, int rgb) {
		BufferedImage image = down ? new BufferedImage(breadth, length, BufferedImage.TYPE_INT_ARGB)
				: new BufferedImage(length, breadth, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		int[] along = {0, length, 0};
		// The tip sits at breadth / 2, so a breadth of 9 puts it on the fourth row, midway.
		int[] across = {0, breadth / 2, breadth - 1};
		if (down) {
			g.fillPolygon(across, along, 3);
		} else {
			g.fillPolygon(along, across, 3);
		}
		g.dispose();
		return image;
	}

	static List<Glyph> pictures(BufferedImage... pictures) {
		List<Glyph> glyphs = new ArrayList<>();
		for (BufferedImage p : pictures) {
			glyphs.add(new Glyph(p, 0, 0));
		}
		return glyphs;
	}

	static final int[] TILE_COLOURS = {0x909090, 0xd03030, 0x30b030, 0x3060e0, 0xe0d030};

	/** A cell picture inset by one pixel, a lighter one, a darker one and a small dark one. */
	static List<Glyph> cellGlyphs(int rgb) {
		Color base = new Color(rgb);
		List<Glyph> glyphs = new ArrayList<>();
		// A 22-pixel picture at offset 1 fills a 24-pixel cell with a one-pixel border; the small
		// one, 12 at offset 6, is centred.
		glyphs.add(new Glyph(rect(22, 22, rgb), 1, 1));
		glyphs.add(new Glyph(rect(22, 22, base.brighter().getRGB()), 1, 1));
		glyphs.add(new Glyph(rect(22, 22, base.darker().getRGB()), 1, 1));
		glyphs.add(new Glyph(rect(12, 12, base.darker().darker().getRGB()), 6, 6));
		return glyphs;
	}

	static void pictures() throws IOException {
		glyphBank(1025, pictures(rect(92, 8, 0x404040), rect(10, 8, 0x40c040)));
		glyphBank(1026, pictures(rect(176, 208, 0x301040)));
		glyphBank(2048, pictures(rect(176, 20, 0x602020)));
		// Arrows: 0 and 1 point right, 3 and 4 down (HudPanel reads the sizes of 1 and 4)
		glyphBank(3075, pictures(arrow(6, 9, false, 0x808080), arrow(6, 9, false, 0xffffff),
				arrow(6, 9, false, 0xffffff), arrow(6, 9, true, 0x808080), arrow(6, 9, true, 0xffffff)));
		glyphBank(3076, pictures(rect(40, 40, 0x602080), rect(60, 60, 0x8030a0), rect(80, 80, 0xa040c0)));
		glyphBank(3077, pictures(rect(16, 16, 0xb06030), rect(16, 16, 0xc0c0c0), rect(16, 16, 0xffd020)));
		// Panels: 0 dialog box, 1 tall text panel, 2 small box
		glyphBank(3079, pictures(rect(156, 112, 0x203060), rect(164, 168, 0x203060), rect(156, 64, 0x203060)));
		glyphBank(4099, pictures(outline(24, 24, 0xffffff), outline(24, 24, 0xffff00), outline(24, 24, 0xff2020),
				outline(24, 24, 0x00ffff), outline(24, 24, 0x20ff20)));
		glyphBank(4100, pictures(rect(10, 10, 0xb06030), rect(10, 10, 0xc0c0c0), rect(10, 10, 0xffd020)));
		// Soft key buttons: 0 confirm, 1 undo, 2 menu, 3 back
		glyphBank(4101, pictures(rect(20, 10, 0x30c030), rect(20, 10, 0xe08020), rect(20, 10, 0x3060e0),
				rect(20, 10, 0xd03030)));
		glyphBank(5122, pictures(rect(176, 14, 0x402040), rect(176, 172, 0x202020)));
		glyphBank(5123, pictures(rect(176, 20, 0x303030)));
		glyphBank(6147, cellGlyphs(0xc020c0));
		List<Glyph> gates = cellGlyphs(0x206060); // 0 gate 7 (closed), 1 gate 5 (open)
		gates.set(1, new Glyph(outline(22, 22, 0x20e0e0), 1, 1));
		glyphBank(6148, gates);
		glyphBank(6149, cellGlyphs(TILE_COLOURS[0]));
		glyphBank(6150, List.of(new Glyph(rect(22, 22, 0x181818), 1, 1)));
		for (int type = 1; type <= 4; type++) {
			// The pictures of tile types 1 to 4 go to frame 1 of banks 7 to 10; their animations
			// are frame 0 of the same banks.
			glyphBank((6 + type) << 10 | 1, cellGlyphs(TILE_COLOURS[type]));
		}
	}

	// ---- Fonts (GameCanvas.setGlyphs, findGlyph, getLineHeight, getBaseline) ----

	/**
	 * Glyphs 0 to 3 carry the font's line height, baseline, default advance and the marker 255 in
	 * boundsW; then one glyph a character, in rising order, with its advance in boundsW and its
	 * code as the rise from the code before, high bits in boundsX and low byte in boundsY.
	 */
	static void font(int id, String file, float size) throws Exception {
		Font font = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR + file)).deriveFont(size);
		BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		FontMetrics fm = scratch.createGraphics().getFontMetrics(font);
		int lineHeight = fm.getAscent() + fm.getDescent();
		List<Glyph> glyphs = new ArrayList<>();
		int[] metrics = {lineHeight, fm.getAscent(), fm.charWidth(' '), 255};
		for (int m : metrics) {
			Glyph g = new Glyph(null, 0, 0);
			g.boundsW = m;
			glyphs.add(g);
		}
		int previous = 0;
		// Character codes 127 to 160 are skipped; ch stops after 0xff because the loop test fails
		// at 0x100.
		for (char ch = ' '; ch <= 0xff; ch++) {
			if (ch > '~' && ch < 0xa1 || !font.canDisplay(ch)) {
				continue;
			}
			int advance = fm.charWidth(ch);
			BufferedImage picture = null;
			// A space keeps a null picture and takes no room in the image, only its advance.
			if (ch != ' ') {
				// At least one pixel wide even for a zero advance; glyphs are drawn on the
				// baseline at the ascent.
				picture = new BufferedImage(Math.max(1, advance), lineHeight, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = picture.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.setFont(font);
				g.setColor(Color.WHITE);
				g.drawString(String.valueOf(ch), 0, fm.getAscent());
				g.dispose();
			}
			Glyph g = new Glyph(picture, 0, 0);
			g.boundsW = advance;
			// Rises here are under 256, so boundsX is 0; from '~' to 0xa1 the rise is 35, stored
			// in boundsY.
			g.boundsX = (ch - previous) >> 8;
			g.boundsY = (ch - previous) & 255;
			previous = ch;
			glyphs.add(g);
		}
		glyphBank(id, glyphs);
	}

	static void fonts() throws Exception {
		font(3078, "DejaVuSans-Bold.ttf", 11); // menus
		font(3080, "DejaVuSans.ttf", 10); // text
		font(3081, "DejaVuSans-Bold.ttf", 12); // header
		font(4098, "DejaVuSans-Bold.ttf", 10); // score popup
	}

	// ---- Animations (AnimSet.load) ----

	/** Groups of drawn glyphs and points, and sequences of frames that show the groups. */
	static final class Anim {
		final List<List<int[]>> draws = new ArrayList<>(); // glyph, dx, dy, flip
		final List<List<int[]>> points = new ArrayList<>(); // x, y, w, h, type
		final List<int[]> sequences = new ArrayList<>(); // loops, frame count
		final List<int[]> frames = new ArrayList<>(); // group, dx, dy, ms, slide to the next

		/** A group showing one glyph at (dx, dy), with optional points. */
		Anim group(int glyph, int dx, int dy, int[]... pts) {
			List<int[]> d = new ArrayList<>();
			if (glyph >= 0) {
				d.add(new int[] {glyph, dx, dy, 0});
			}
			draws.add(d);
			points.add(new ArrayList<>(List.of(pts)));
			return this;
		}

		/** Loops: -1 forever, n plays n times and stops on the last frame. */
		Anim sequence(int loops, int[]... seqFrames) {
			sequences.add(new int[] {loops, seqFrames.length});
			frames.addAll(List.of(seqFrames));
			return this;
		}

		byte[] bytes() throws IOException {
			// Durations are stored once each in a table, and each frame keeps only the table
			// index.
			List<Integer> durations = new ArrayList<>();
			for (int[] f : frames) {
				if (!durations.contains(f[3])) {
					durations.add(f[3]);
				}
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.write(0);
			out.writeChar(sequences.size());
			for (int[] s : sequences) {
				small(out, s[1]);
			}
			for (int[] s : sequences) {
				signed(out, s[0]);
			}
			for (int[] f : frames) {
				// The slide flag goes above the index: flag 1 and index 2 give 258, written as 255
				// then a char.
				small(out, f[4] << 8 | durations.indexOf(f[3]));
			}
			packed(out, frames);
			out.writeChar(draws.size());
			List<int[]> all = new ArrayList<>();
			for (List<int[]> d : draws) {
				small(out, d.size());
				all.addAll(d);
			}
			// Flips are packed four to a byte, two bits each, the first draw highest; flips 1, 0,
			// 2 give 01 00 10 00, 72.
			for (int i = 0; i < all.size(); i += 4) {
				int packed = 0;
				for (int k = 0; k < 4; k++) {
					packed = packed << 2 | (i + k < all.size() ? all.get(i + k)[3] : 0);
				}
				small(out, packed);
			}
			packed(out, all);
			List<int[]> allPoints = new ArrayList<>();
			for (List<int[]> p : points) {
				small(out, p.size());
				allPoints.addAll(p);
			}
			for (int field = 0; field < 5; field++) {
				for (int[] p : allPoints) {
					// x and y can be negative; w, h and type are written unsigned.
					if (field < 2) {
						signed(out, p[field]);
					} else {
						small(out, p[field]);
					}
				}
			}
			out.writeChar(durations.size());
			for (int d : durations) {
				small(out, d);
			}
			return bytes.toByteArray();
		}
	}

	static int[] frame(int group, int ms) {
		return new int[] {group, 0, 0, ms, 0};
	}

	/** An index, an x and a y a value, field by field: what AnimSet.readPacked reads. */
	static void packed(DataOutputStream out, List<int[]> values) throws IOException {
		for (int[] v : values) {
			small(out, v[0]);
		}
		for (int field = 1; field < 3; field++) {
			for (int[] v : values) {
				signed(out, v[field]);
			}
		}
	}

	static void small(DataOutputStream out, int v) throws IOException {
		// 0 to 254 take one byte; 255 marks a following char, so 255 itself takes three bytes.
		if (v < 255) {
			out.write(v);
		} else {
			out.write(255);
			out.writeChar(v);
		}
	}

	static void signed(DataOutputStream out, int v) throws IOException {
		// -127 to 127 take one byte; -128 marks a following short, so -128 itself takes three
		// bytes.
		if (v > -128 && v < 128) {
			out.write(v);
		} else {
			out.write(-128);
			out.writeShort(v);
		}
	}

	static final int[][] DIRECTIONS = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}}; // up, right, down, left

	/**
	 * A cell sheet: groups 0 picture, 1 lighter, 2 darker, 3 small, 4 picture with a type-1 point
	 * (shake starts), 5 picture with a type-0 point (shake stops). Sequences 0 still, 1 idle under
	 * the cursor, 2 jumped over (ends), then the moves of 3 + dir * 5 + (distance - 1), or 3 + dir
	 * for tile 0: hold, slide (distance + 1) cells, stop on the target.
	 */
	static Anim cellSheet(int maxDistance) {
		Anim a = new Anim().group(0, 0, 0).group(1, 0, 0).group(2, 0, 0).group(3, 0, 0)
				.group(0, 0, 0, new int[] {0, 0, 24, 24, 1}).group(0, 0, 0, new int[] {0, 0, 24, 24, 0});
		a.sequence(-1, frame(0, 1000));
		a.sequence(-1, frame(1, 250), frame(0, 250));
		a.sequence(1, frame(2, 120), frame(3, 120));
		for (int[] dir : DIRECTIONS) {
			for (int distance = 1; distance <= maxDistance; distance++) {
				// A jump over distance d lands d + 1 cells away: distance 2 is 72 pixels, slid in
				// 180 ms.
				int cells = (distance + 1) * 24;
				a.sequence(1, frame(0, 120), new int[] {4, 0, 0, 60 * (distance + 1), 1},
						new int[] {5, dir[0] * cells, dir[1] * cells, 60, 0});
			}
		}
		return a;
	}

	static void animations() throws IOException {
		// Loading progress: group n shows n + 1 segments; sequence 0 gives the bounds
		Anim progress = new Anim();
		for (int n = 0; n < 9; n++) {
			progress.group(0, 0, 0);
			// Group n draws the bar glyph and then n + 1 segments, 10 pixels apart from x 1.
			for (int k = 0; k <= n; k++) {
				progress.draws.get(n).add(new int[] {1, 1 + 10 * k, 0, 0});
			}
		}
		frames.put(1024, progress.sequence(1, frame(8, 100)).bytes());
		// HudPanel arrows: 0 right, 1 down, each blinking
		frames.put(3072, new Anim().group(1, 0, 0).group(0, 0, 0).group(4, 0, 0).group(3, 0, 0)
				.sequence(-1, frame(0, 300), frame(1, 300)).sequence(-1, frame(2, 300), frame(3, 300)).bytes());
		// Intro: a growing square around the sprite's origin, played once
		frames.put(3073, new Anim().group(0, -20, -20).group(1, -30, -30).group(2, -40, -40)
				.sequence(1, frame(0, 400), frame(1, 400), frame(2, 600)).bytes());
		frames.put(3074, new Anim().group(0, 0, 0).group(1, 0, 0).group(2, 0, 0).bytes());
		// Selector: 0 idle, 1 blocked (ends), 2 selected; group 15 marks the target cell
		Anim selector = new Anim().group(0, 0, 0).group(1, 0, 0).group(2, 0, 0).group(3, 0, 0);
		// Empty groups 4 to 14 keep the target marker at group 15.
		for (int g = 4; g < 15; g++) {
			selector.group(-1, 0, 0);
		}
		frames.put(4096, selector.group(4, 0, 0).sequence(-1, frame(0, 400), frame(1, 400))
				.sequence(1, frame(2, 120), frame(0, 120), frame(2, 120), frame(0, 120))
				.sequence(-1, frame(3, 200), frame(1, 200)).bytes());
		// Soft key buttons, drawn from the footer's left edge and the screen's bottom
		frames.put(4097, new Anim().group(-1, 0, 0).group(1, 4, -15).group(-1, 0, 0).group(2, 152, -15)
				.group(-1, 0, 0).group(0, 4, -15).group(-1, 0, 0).group(3, 152, -15).bytes());
		// Board layout: cell (0, 0) sits at (4, 2) of the board picture
		frames.put(5120, new Anim().group(-1, 0, 0, new int[] {4, 2, 168, 168, 0}).bytes());
		frames.put(5121, new Anim().group(0, 0, 0, new int[] {0, 0, 176, 20, 0}).bytes());
		frames.put(6144, cellSheet(0).bytes());
		// Gates: 0 gate 7, 1 gate 5, 2 jumped over, 3 and 4 switching
		frames.put(6145, new Anim().group(0, 0, 0).group(1, 0, 0).group(2, 0, 0).group(3, 0, 0)
				.sequence(-1, frame(0, 1000)).sequence(-1, frame(1, 1000))
				.sequence(1, frame(2, 120), frame(3, 120))
				.sequence(1, frame(0, 150), frame(1, 150)).sequence(1, frame(1, 150), frame(0, 150)).bytes());
		frames.put(6146, cellSheet(1).bytes());
		for (int type = 1; type <= 4; type++) {
			frames.put((6 + type) << 10, cellSheet(5).bytes());
		}
	}

	// ---- Sounds ----

	/** A standard MIDI file of one track that plays nothing for a beat. */
	static byte[] silentMidi() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("MThd");
		out.writeInt(6);
		out.writeShort(0); // one track
		out.writeShort(1);
		out.writeShort(96); // ticks a beat
		out.writeBytes("MTrk");
		// Four track bytes: a 96-tick wait, one beat, then the end-of-track event FF 2F 00.
		out.writeInt(4);
		out.write(new byte[] {0x60, (byte) 0xff, 0x2f, 0}); // end of track after a beat
		return bytes.toByteArray();
	}

	// ---- String tables (GameCanvas.loadStrings) ----

	/**
	 * Lines "index TAB text"; "\n" in a text is a line break, and a text of the form
	 * "a|b|c|d|e|f" gives one variant to each language. Missing indices are empty.
	 */
	static List<List<String>> readTables(File file, int languages) throws IOException {
		List<List<String>> tables = new ArrayList<>();
		for (int n = 0; n < languages; n++) {
			tables.add(new ArrayList<>());
		}
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			int tab = line.indexOf('\t');
			// Every line that is not blank or a comment needs a tab, or parsing fails.
			int index = Integer.parseInt(line.substring(0, tab));
			// "\n" becomes a break before splitting, and the -1 keeps trailing empty variants, so
			// "a|" yields two.
			String[] variants = line.substring(tab + 1).replace("\\n", "\n").split("\\|", -1);
			for (int n = 0; n < languages; n++) {
				List<String> table = tables.get(n);
				while (table.size() <= index) {
					table.add("");
				}
				// A single text goes to every language; otherwise there must be at least one
				// variant a language. A later line with the same index replaces the earlier one.
				table.set(index, variants[variants.length == 1 ? 0 : n]);
			}
		}
		return tables;
	}

	static byte[] stringTable(List<String> strings) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(strings.size());
		for (String s : strings) {
			byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
			// Lengths are UTF-8 byte counts, not characters, stored in 16 bits.
			out.writeShort(utf8.length);
			out.write(utf8);
		}
		return bytes.toByteArray();
	}

	// ---- Levels (GameCanvas.decodeResource and PuzzleScreen's level hooks) ----

	/** Writes values most significant bit first. */
	static final class Bits {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int buffer, used;

		void put(int value, int count) {
			for (int i = count - 1; i >= 0; i--) {
				// Bit i of value, highest first; >>> binds tighter than &.
				buffer = buffer << 1 | (value >>> i & 1);
				if (++used == 8) {
					bytes.write(buffer);
					buffer = used = 0;
				}
			}
		}

		byte[] done() {
			if (used > 0) {
				// Zero bits fill out the last byte.
				put(0, 8 - used);
			}
			return bytes.toByteArray();
		}
	}

	/**
	 * A level is a line "level ID key=value ..." and seven lines of seven cells: a digit is the
	 * tile type, "." an empty cell (type 9).
	 */
	static void levels(File file) throws IOException {
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			if (!line.startsWith("level ")) {
				continue;
			}
			Map<String, String> settings = new TreeMap<>();
			String[] words = line.split(" +");
			for (int w = 2; w < words.length; w++) {
				String[] pair = words[w].split("=");
				settings.put(pair[0], pair[1]);
			}
			String[] board = new String[7];
			List<Integer> types = new ArrayList<>();
			for (int row = 0; row < 7; row++) {
				// Rows are trimmed, so the cells may be indented; each character is one cell.
				board[row] = lines.get(i + 1 + row).trim();
				for (char ch : board[row].toCharArray()) {
					int type = ch == '.' ? 9 : ch - '0';
					if (!types.contains(type)) {
						types.add(type);
					}
				}
			}
			// Sorted, so the type table rises and an empty cell, 9, comes last.
			types.sort(null);
			// The word after "level" is the full resource id, bank included.
			frames.put(Integer.parseInt(words[1]), level(settings, board, types));
		}
	}

	static byte[] level(Map<String, String> s, String[] board, List<Integer> types) {
		Bits b = new Bits();
		b.put(0, 8); // header: no padding
		b.put(1, 1);
		b.put(0, 10);
		b.put(Integer.parseInt(s.get("music")), 1);
		b.put(Integer.parseInt(s.get("text")), 32);
		b.put(Integer.parseInt(s.get("mode")), 3);
		for (String rank : s.get("ranks").split(",")) {
			b.put(Integer.parseInt(rank), 32);
		}
		b.put(Integer.parseInt(s.get("goal")), 32);
		for (String cell : s.get("target").split(",")) {
			b.put(Integer.parseInt(cell), 32);
		}
		b.put(Integer.parseInt(s.get("type")), 3);
		// The type table: value j - 1 names entry j, then the type of each entry
		int count = types.size();
		b.put(1, 1);
		b.put(0, 8);
		b.put(count, 12);
		b.put(0, 17);
		b.put(0, 10);
		b.put(0, 10);
		b.put(0, 1);
		b.put(count, 12);
		// Enough bits for the largest entry number: types 0, 1 and 9 give a count of 3, so 2 bits,
		// and "." is written as 3.
		int bits = 32 - Integer.numberOfLeadingZeros(count);
		b.put(bits, 4);
		for (int j = 1; j <= count; j++) {
			b.put(j, bits);
		}
		for (int type : types) {
			b.put(type, 32);
		}
		// The board is always 7 by 7.
		b.put(7, 12);
		b.put(7, 12);
		for (String row : board) {
			for (char ch : row.toCharArray()) {
				b.put(1 + types.indexOf(ch == '.' ? 9 : ch - '0'), bits);
			}
		}
		b.put(0, 1);
		return b.done();
	}
}
