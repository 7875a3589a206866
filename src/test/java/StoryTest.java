import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The story: its texts, its levels, the picker, and progress kept over a restart. */
public class StoryTest {

	/** From the main menu through story text 1 and level 1, won with its one jump. */
	private static Game winFirstLevel() throws Exception {
		// Starts from the main menu each time, so callers begin with no level played in this run.
		Game g = Game.start().toMainMenu();
		g.press(Game.FIRE);
		g.waitFor(26);
		assertEquals("Story text 1, page 1 of 4.", Game.text(g.get("scroller")));
		// Three presses turn pages 2, 3 and 4; one more leaves the text.
		g.press(Game.SOFT1, Game.SOFT1, Game.SOFT1);
		assertEquals("Story text 1, page 4 of 4.", Game.text(g.get("scroller")));
		g.press(Game.SOFT1);
		g.waitFor(17);
		assertEquals(0, g.get("levelIndex"));
		assertEquals("Leave as few tiles as you can.", Game.text(g.get("textLayout")));
		g.winStoryLevel(1);
		return g;
	}

	@Test
	public void aStoryTextPagesToItsEndAndAWonLevelSavesItsRankAndLeadsOn() throws Exception {
		Game g = winFirstLevel();
		assertEquals(3, g.get("matchResult"));
		// Winning the first level stores its rank, 3, in slot 14.
		assertEquals(3, Game.saved()[14]);
		g.press(Game.SOFT1);
		g.waitFor(16);
		g.waitFor(17);
		assertEquals(1, g.get("levelIndex"));
		assertEquals(7, Game.saved()[14]);
		// Level 2 is followed by story text 2
		g.winStoryLevel(2);
		g.press(Game.SOFT1);
		g.waitFor(26);
		assertEquals(2, g.get("round"));
		// The first soft key press asks before skipping; the second answers no and the text goes
		// on.
		g.press(Game.SOFT2);
		assertTrue((Boolean) g.get("skipPrompt"));
		assertEquals("Skip the story?", Game.text(g.get("scroller")));
		g.press(Game.SOFT2);
		assertFalse((Boolean) g.get("skipPrompt"));
		// The three remaining presses run the text out into level 3, index 2.
		g.press(Game.SOFT1, Game.SOFT1, Game.SOFT1);
		g.waitFor(17);
		assertEquals(2, g.get("levelIndex"));
		assertEquals(7, Game.saved()[15]);
	}

	@Test
	public void progressSurvivesARestartAndThePickerOffersTheNextLevel() throws Exception {
		Game g = winFirstLevel();
		g.press(Game.SOFT1);
		g.waitFor(17);
		g = Game.restart().toMainMenu();
		g.press(Game.FIRE);
		g.waitFor(7);
		assertEquals(1, g.get("levelCount"));
		OptionPicker picker = (OptionPicker) g.get("stagePicker");
		assertEquals(1, Game.field(picker, "selected"));
		// Right presses stop at the last offered level, so the selection stays at 1.
		g.press(Game.RIGHT, Game.RIGHT);
		assertEquals(1, Game.field(picker, "selected"));
		assertFalse(picker.hasNext);
		g.press(Game.LEFT, Game.LEFT, Game.FIRE);
		// The first level again opens with the tutorial text
		g.waitFor(26);
		assertEquals(1, g.get("round"));
	}
}
