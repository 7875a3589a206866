/*
 * Loads the packed data the build made through a second PuzzleScreen that is never shown, and
 * checks it against the rules the game relies on. One test decodes all 36 story and 26 free-play
 * levels, checking board shape, cell values, tile counts, mode targets, rank thresholds and round
 * numbers. The other loads each language's string tables and the text font, checking known entries
 * and glyph widths.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The loaders on the packs the build made: every level, the string tables and the fonts. */
public class PacksTest {

	@Test
	public void everyLevelLoadsAPlayableBoardAndTheStoryLevelsCoverEveryMode() throws Exception {
		Game g = Game.start().toMainMenu();
		// A canvas of its own, which the game never shows, reads the packs while the menu idles
		PuzzleScreen scratch = new PuzzleScreen(AngelsAndDemonsMIDlet.instance);
		Set<Integer> storyModes = new HashSet<>();
		int lastRound = 0;
		// Story levels come from resources 11264 on and free-play levels from 12288 on; i counts
		// both in one pass.
		for (int i = 0; i < 36 + 26; i++) {
			boolean story = i < 36;
			scratch.decodeResource(story ? 11264 + i : 12288 + i - 36);
			int[][] board = (int[][]) Game.field(scratch, "board");
			int mode = (Integer) Game.field(scratch, "gameMode");
			int[] thresholds = (int[]) Game.field(scratch, "thresholds");
			int[] target = (int[]) Game.field(scratch, "highlightPos");
			int tiles = 0;
			Set<Integer> types = new HashSet<>();
			for (int[] column : board) {
				assertEquals(7, column.length);
				for (int cell : column) {
					// Cells hold 0 to 7 or 9 for empty; only values up to 4 count as tiles.
					assertTrue("level " + i, cell <= 7 || cell == 9);
					tiles += cell <= 4 ? 1 : 0;
					types.add(cell);
				}
			}
			assertEquals(7, board.length);
			assertEquals("level " + i, tiles, Game.field(scratch, "tileCount"));
			assertTrue("level " + i, tiles > 1);
			// Modes 2 and 6 need a marked cell on the board, and modes 3 and 7 need their target
			// type among the cells.
			if (mode == 2 || mode == 6) {
				assertTrue("level " + i, target[0] < 7 && target[1] < 7);
			}
			if (mode == 3 || mode == 7) {
				assertTrue("level " + i, types.contains(Game.field(scratch, "targetType")));
			}
			if (mode >= 4) {
				// For modes from 4 up the time limit equals the third threshold.
				assertEquals(thresholds[2], Game.field(scratch, "timeLimit"));
			}
			// Rank 3 asks for the most points, or the fewest tiles or milliseconds
			if (mode == 1) {
				assertTrue("level " + i, thresholds[0] > thresholds[2]);
			} else if (mode != 2 && mode != 3) {
				assertTrue("level " + i, thresholds[0] < thresholds[2]);
			}
			if (story) {
				storyModes.add(mode);
				int round = (Integer) Game.field(scratch, "round");
				// Nonzero rounds must strictly rise through the story; a level with round 0 is
				// passed over.
				assertTrue("level " + i, round == 0 || round > lastRound);
				lastRound = Math.max(lastRound, round);
			}
		}
		// Eight distinct modes occur among the story levels, and the highest round is 36.
		assertEquals(8, storyModes.size());
		assertEquals(36, lastRound);
	}

	@Test
	public void theStringTablesAndFontsHoldWhatTheScreensAskFor() throws Exception {
		Game g = Game.start().toMainMenu();
		PuzzleScreen scratch = new PuzzleScreen(AngelsAndDemonsMIDlet.instance);
		String[] english = {"English", "Anglais", "Englisch", "Inglés", "Inglese", "Inglês"};
		for (int n = 0; n < 6; n++) {
			// Tables from 3090 on, one per language, each name English in that language at entry
			// 112 and share entry 120; a second set from 13312 on is checked the same way.
			scratch.loadStrings(3090 + n);
			assertEquals(english[n], scratch.getString(112));
			assertEquals("Play the demo", scratch.getString(120));
			scratch.loadStrings(13312 + n);
			assertEquals("10Skip the story?", scratch.getString(5));
			assertEquals("11The end.", scratch.getString(154));
		}
		// The text font: line height 13, and every character of the font test
		scratch.setGlyphs(ResourceLoader.loadFrames(3080));
		assertEquals(13, scratch.getLineHeight());
		for (char ch : "AZaz09!?\u00a1\u00e9\u00fc\u00c7".toCharArray()) {
			assertTrue("" + ch, scratch.findGlyph(ch) != null && scratch.charWidth(ch) > 0);
		}
		// The euro sign measures exactly as wide as a space.
		assertEquals(scratch.charWidth(' '), scratch.charWidth('\u20ac'));
		// The shown game still reaches the main menu state after the scratch canvas has loaded its
		// packs.
		g.waitFor(6);
	}
}
