/*
 * Walks the pause menu, the options and the help on a running MIDlet, checking each through the
 * menu codes, dialog texts and saved record. The pause test also hides and shows the canvas, to
 * check that a level paused by hiding stays paused once shown again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu, the options and the help. */
public class MenuTest {

	@Test
	public void thePauseMenuResumesRestartsQuitsAndOpensWhenTheGameIsHidden() throws Exception {
		Game g = Game.start().toMainMenu().freePlay(0);
		g.press(Game.SOFT2);
		g.waitFor(24);
		assertArrayEquals(new int[] {34, 40, 41, 17, 42}, (int[]) g.get("endMenuCodes"));
		// Fire on the first entry goes back to the board.
		g.press(Game.FIRE);
		g.waitFor(21);
		g.jump(Game.RIGHT);
		assertEquals(4, g.get("tileCount"));
		g.press(Game.SOFT2);
		g.waitFor(24);
		g.press(Game.DOWN, Game.FIRE);
		assertEquals("Restart the level?", Game.text(g.get("endDialog")));
		g.press(Game.SOFT1);
		g.waitFor(21);
		// After the restart the tile count and score are back to level A's opening values.
		assertEquals(6, g.get("tileCount"));
		assertEquals(0, g.get("score"));
		// Hidden, as by a call, the level pauses; shown again, it stays paused
		g.screen.hideNotify();
		g.waitFor(24);
		g.screen.showNotify();
		// The sleep spans many frames, so a level that resumed on its own would have left the
		// pause state by now.
		Thread.sleep(1200);
		assertEquals(24, g.state());
		g.press(Game.DOWN, Game.DOWN, Game.FIRE);
		assertTrue((Boolean) g.get("helpShown"));
		// Back in the pause menu on the help entry, three ups wrap round to the last entry, which
		// asks to quit.
		g.press(Game.SOFT2, Game.UP, Game.UP, Game.UP, Game.FIRE);
		assertEquals("Quit to the menu?", Game.text(g.get("endDialog")));
		g.press(Game.SOFT1);
		g.waitFor(6);
	}

	@Test
	public void theOptionsShowTheControlsAndKeepTheTutorialSwitch() throws Exception {
		Game g = Game.start().toMainMenu();
		g.press(Game.DOWN, Game.DOWN, Game.FIRE);
		g.waitFor(12);
		// The controls, sound and tutorial entries; the tutorial entry's code turns from 29 to 30
		// when pressed, and byte 1 of the record then holds 0.
		assertArrayEquals(new int[] {24, 25, 29}, (int[]) g.get("settingsCodes"));
		g.press(Game.FIRE);
		g.waitFor(14);
		assertEquals(g.screen.getString(73) + g.screen.getString(74) + g.screen.getString(75),
				Game.text(g.get("controlsText")));
		g.press(Game.SOFT2);
		g.waitFor(12);
		g.press(Game.DOWN, Game.DOWN, Game.FIRE);
		assertEquals(30, ((int[]) g.get("settingsCodes"))[2]);
		assertEquals(0, Game.saved()[1]);
		g.press(Game.SOFT2);
		g.waitFor(6);
		// Without the tutorial the story starts at its first level
		g.press(Game.FIRE);
		// With the tutorial switched off, fire on the first main menu entry reaches this state
		// directly.
		g.waitFor(17);
	}

	@Test
	public void theHelpShowsTheVersion() throws Exception {
		Game g = Game.start().toMainMenu();
		g.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
		g.waitFor(10);
		assertTrue(Game.text(g.get("helpText")).startsWith("Version 1.0.0\nJump a tile"));
		g.press(Game.SOFT2);
		g.waitFor(6);
	}
}
