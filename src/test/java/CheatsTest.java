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
		g.press('*', '#', '1', '9', '7', '3');
		assertTrue((Boolean) g.get("debugMode"));
		g.press(Game.SOFT2);
		g.waitFor(6);
		g.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
		g.waitFor(10);
		assertTrue(Game.text(g.get("helpText")).startsWith("!\"&'(),-./0123456789"));
		g.press(Game.SOFT2);
		g.waitFor(6);
		g.freePlay(0).press('*');
		g.waitFor(22);
		assertEquals(3, g.get("matchResult"));
	}
}
