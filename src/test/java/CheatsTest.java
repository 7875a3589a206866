/*
 * Starts the MIDlet with the cheats line added to its JAD and checks two things it unlocks. A key
 * sequence typed on the help screen sets the debug mode, whose help text then opens with the font
 * test laid out within the text area. The star key ends a free-play level with no jump made.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With Glu-Cheats-Enable: the font test on the help screen, and the instant win. */
public class CheatsTest {

	@Test
	public void theHelpCodeShowsTheFontTestAndStarWinsALevel() throws Exception {
		Game g = Game.start("Glu-Cheats-Enable: true").toMainMenu();
		g.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
		g.waitFor(10);
		// The sequence is typed while the help shows; leaving and reopening the help below lays
		// its text out again with the debug mode on.
		g.press('*', '#', '1', '9', '7', '3');
		assertTrue((Boolean) g.get("debugMode"));
		g.press(Game.SOFT2);
		g.waitFor(6);
		g.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
		g.waitFor(10);
		assertTrue(Game.text(g.get("helpText")).startsWith("!\"&'(),-./0123456789"));
		// Laid out over several lines that hold every character, none wider than the text area
		Object layout = Game.field(g.get("helpText"), "textBox");
		int lines = (Integer) Game.field(layout, "lineCount");
		int[] starts = (int[]) Game.field(layout, "starts");
		int[] lengths = (int[]) Game.field(layout, "lengths");
		String text = Game.text(layout);
		Glyph[] font = (Glyph[]) g.get("textFont");
		assertTrue(lines > 1);
		// The last line must end at the text's end, so no character is dropped after the final
		// break.
		assertEquals(text.length(), starts[lines - 1] + lengths[lines - 1]);
		for (int i = 0; i < lines; i++) {
			int width = 0;
			for (char c : text.substring(starts[i], starts[i] + lengths[i]).toCharArray()) {
				for (Glyph glyph : font) {
					// A glyph counts for a character when its boundsH equals it, adding its
					// boundsW; the line's sum must stay within the layout's width.
					width += glyph.boundsH == c ? glyph.boundsW : 0;
				}
			}
			assertTrue(width <= (Integer) Game.field(layout, "width"));
		}
		g.press(Game.SOFT2);
		g.waitFor(6);
		g.freePlay(0).press('*');
		g.waitFor(22);
		// On level A's board, the star key alone brings matchResult to 3.
		assertEquals(3, g.get("matchResult"));
	}
}
