import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Glu-Softkey-Reverse and the soft keys' key codes, read from the JAD. */
public class SoftKeyTest {

	@Test
	public void swappedSoftKeysOnTheirOwnKeyCodesDriveTheMenusAndTheControlsText() throws Exception {
		Game g = Game.start("Glu-Softkey-Reverse: true", "Glu-Left-Key-Code: -21", "Glu-Right-Key-Code: -22");
		assertTrue(HudPanel.softkeysSwapped);
		// With the keys swapped, the left label is empty and OK moves to the right.
		assertEquals("", g.get("leftLabel"));
		assertEquals("OK", g.get("rightLabel"));
		// The usual left soft key means nothing now; the right one, on its code, confirms
		g.press(Game.SOFT1, Game.SOFT2);
		// Neither the usual SOFT1 nor SOFT2 leaves state 2.
		assertEquals(2, g.state());
		g.press(-22);
		g.waitFor(4);
		g.press(-22);
		g.waitFor(6);
		g.press(Game.DOWN, Game.DOWN, -22);
		g.waitFor(12);
		g.press(-22);
		g.waitFor(14);
		// With the keys swapped, the controls text starts with string 119 instead of 73.
		assertTrue(Game.text(g.get("controlsText")).startsWith(g.screen.getString(119)));
		g.press(-21);
		g.waitFor(12);
	}
}
