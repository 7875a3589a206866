import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Demo mode, the link entry and the clamps of the demo settings, read from the JAD. */
public class JadSettingsTest {

	private static final String[] DEMO = {"Glu-Wap-Type: 2", "Glu-Demo-URL: http://localhost/buy",
			"Glu-Demo-Enabled: true", "Glu-Upsell-URL: http://localhost/more", "Glu-Upsell-Enabled: true",
			"Glu-Wap-Menu: More fun"};

	private static Game startDemo(String levels) throws Exception {
		String[] lines = new String[DEMO.length + 1];
		System.arraycopy(DEMO, 0, lines, 0, DEMO.length);
		lines[DEMO.length] = "ms-demoLevels: " + levels;
		return Game.start(lines);
	}

	@Test
	public void demoModeShowsItsNoticesEndsAfterItsLevelsAndTheLinkEntryBlinks() throws Exception {
		Game g = startDemo("2").toMainMenu();
		// Demo mode changes the main menu codes from the usual {15, 14, 17, 18, 19}.
		assertArrayEquals(new int[] {79, 120, 78, 17, 18, 19}, (int[]) g.get("mainMenuCodes"));
		Set<String> labels = new HashSet<>();
		// Samples entry 2 for 1.2 s. Seeing both the label and "" shows it blinks.
		for (int i = 0; i < 30; i++) {
			labels.add(((String[]) Game.field(g.get("mainMenu"), "labels"))[2]);
			Thread.sleep(40);
		}
		assertTrue(labels.contains("More fun") && labels.contains(""));
		// The demo's story: its notice first, then as many levels as it allows
		g.press(Game.DOWN, Game.FIRE);
		assertTrue((Boolean) g.get("confirming"));
		assertEquals(g.screen.getString(6), g.get("leftLabel"));
		g.press(Game.FIRE);
		g.waitFor(26);
		g.press(Game.SOFT1, Game.SOFT1, Game.SOFT1, Game.SOFT1);
		g.waitFor(17);
		g.winStoryLevel(1);
		g.press(Game.SOFT1);
		g.waitFor(17);
		g.winStoryLevel(2);
		// With ms-demoLevels 2, no level is left after two.
		assertEquals(0, g.get("levelsLeft"));
		// The demo is over: buy it (Yes) or go back to the menu (No)
		g.press(Game.SOFT1);
		assertTrue((Boolean) g.get("gameOverShown"));
		assertEquals(g.screen.getString(2), g.get("leftLabel"));
		g.press(Game.SOFT2);
		g.waitFor(6);
	}

	@Test
	public void theDemosLevelCountIsClampedToOneToThree() throws Exception {
		// Each start reads the JAD anew: 9 is clamped down to 3, and 0 up to 1.
		startDemo("9");
		assertEquals(3, GameSettings.demoLevels);
		startDemo("0");
		assertEquals(1, GameSettings.demoLevels);
	}
}
