/*
 * Drives free play through the menus: the level picker loading a lettered level, and the random
 * board. The random board's end dialog, bonus and three best scores are checked against the dialog
 * text and the record store, where the scores sit as big-endian ints at offsets 2, 6 and 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Free play: the lettered levels, the random board, its bonus and the high scores. */
public class FreePlayTest {

	/**
	 * Builds a big-endian int from four bytes: the top byte keeps its sign and the lower three are
	 * masked to 0..255, so bytes 0, 0, 39, 56 give 39 * 256 + 56 = 10040.
	 */
	private static int readInt(byte[] data, int offset) {
		return (data[offset] << 24) | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
	}

	@Test
	public void aLetteredLevelLoadsFromThePicker() throws Exception {
		Game g = Game.start().toMainMenu();
		g.press(Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE);
		g.waitFor(9);
		// The picker opens on level A, so ending on B means the first left press does not move it.
		g.press(Game.LEFT, Game.RIGHT, Game.RIGHT, Game.LEFT, Game.FIRE);
		g.waitFor(20);
		// Level B, scored by points
		assertEquals(1, g.get("levelIndex"));
		assertEquals(1, g.get("gameMode"));
		assertEquals("Score as many points as you can.", Game.text(g.get("textLayout")));
	}

	@Test
	public void theRandomBoardEndsWithItsBonusAndABetterScoreEntersTheTopThree() throws Exception {
		Game g = Game.start().toMainMenu();
		g.press(Game.DOWN, Game.FIRE);
		g.waitFor(8);
		g.press(Game.FIRE);
		g.waitFor(21);
		int[][] board = g.board();
		assertEquals(9, board[3][3]);
		// The centre cell is empty and each corner holds a tile, a value from 0 to 4.
		assertTrue(board[0][0] <= 4 && board[6][0] <= 4 && board[0][6] <= 4 && board[6][6] <= 4);
		// Down to one tile: 40 points and the bonus of 10000
		g.board(0, 0, "11.....", ".......", ".......", ".......", ".......", ".......", ".......");
		g.jump(Game.RIGHT);
		g.waitFor(22);
		g.frames(3);
		assertEquals("No jump is left: the board is finished.\nScore 40\nBonus 10000\nTotal 10040",
				Game.text(g.get("resultDialog")));
		assertEquals(10040, readInt(Game.saved(), 2));
		// Each round is the score it makes, then the expected first, second and third saved
		// scores: 30 goes in under 10040, then 80 pushes 30 down to third.
		int[][] rounds = {{30, 10040, 30, 0}, {80, 10040, 80, 30}};
		for (int[] round : rounds) {
			g.press(Game.FIRE);
			assertEquals("Play again?", Game.text(g.get("resultDialog")));
			g.press(Game.FIRE);
			g.waitFor(21);
			// Two tiles stay: no bonus
			g.board(0, 0, round[0] == 30 ? "12....." : "33.....", ".......", ".......", ".......", ".......",
					".......", "......4");
			g.jump(Game.RIGHT);
			g.waitFor(22);
			g.frames(3);
			byte[] saved = Game.saved();
			assertEquals(round[1], readInt(saved, 2));
			assertEquals(round[2], readInt(saved, 6));
			assertEquals(round[3], readInt(saved, 10));
		}
		// The pause menu of the random board offers the high scores
		g.press(Game.FIRE, Game.FIRE);
		g.waitFor(21);
		g.press(Game.SOFT2);
		g.waitFor(24);
		g.press(Game.DOWN, Game.DOWN, Game.FIRE);
		g.waitFor(23);
		assertEquals("High scores:\n1st: 10040\n2nd: 80\n3rd: 30", Game.text(g.get("statsDialog")));
		g.press(Game.SOFT2);
		g.waitFor(24);
	}
}
