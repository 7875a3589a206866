import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Playing a board, and the rules of jumps, gates, scores, undo and ranks. */
public class BoardTest {

	/** The cell each direction (up, right, down, left) offers the tile at (col, row), or -1s. */
	private static int[][] targets(Game g, int col, int row) throws Exception {
		g.set("cursorPos", new int[] {col, row});
		// The first FIRE selects the tile and fills lineEnds.
		g.press(Game.FIRE);
		int[][] ends = (int[][]) g.get("lineEnds");
		// Copied before the second FIRE, so later changes to the game's arrays do not reach the
		// result.
		int[][] copy = {ends[0].clone(), ends[1].clone(), ends[2].clone(), ends[3].clone()};
		// The second FIRE drops the selection again, so the next call starts unselected.
		g.press(Game.FIRE);
		assertFalse((Boolean) g.get("selecting"));
		return copy;
	}

	@Test
	public void theCursorPicksATileThatJumpsARowRemovingItAndScoringAndUndoPutsItBack() throws Exception {
		// Free-play level A: a row ".111" over a column of 2s
		Game g = Game.start().toMainMenu().freePlay(0);
		assertArrayEquals(new int[] {1, 1}, (int[]) g.get("cursorPos"));
		g.press(Game.DOWN);
		assertArrayEquals(new int[] {1, 2}, (int[]) g.get("cursorPos"));
		g.press(Game.UP, Game.FIRE);
		assertTrue((Boolean) g.get("selecting"));
		// lineEnds uses the order up, right, down, left. Right reaches column 4 and down reaches
		// row 3.
		assertArrayEquals(new int[] {4, 1}, ((int[][]) g.get("lineEnds"))[1]);
		assertArrayEquals(new int[] {1, 3}, ((int[][]) g.get("lineEnds"))[2]);
		// Sent without press(), which would wait 3 frames, so the loops below see the animation
		// from its start.
		g.screen.keyPressed(Game.RIGHT);
		g.screen.keyReleased(Game.RIGHT);
		// The moving tile is carried to its target, three cells on
		SpriteAnimation moving = (SpriteAnimation) g.get("movingTile");
		int furthest = 0;
		// Waits up to 0.5 s for the move to start, then samples x for up to 2 s.
		for (int i = 0; i < 100 && !(Boolean) g.get("animating"); i++) {
			Thread.sleep(5);
		}
		for (int i = 0; i < 400 && (Boolean) g.get("animating"); i++) {
			furthest = Math.max(furthest, moving.x);
			Thread.sleep(5);
		}
		// The tile ends at target column 4 times 24.
		assertEquals(4 * 24, furthest);
		int[][] board = g.board();
		// 9 is an empty cell: the two jumped tiles are gone and the mover sits in column 4.
		assertEquals(9, board[2][1]);
		assertEquals(9, board[3][1]);
		assertEquals(1, board[4][1]);
		assertEquals(80, g.get("score"));
		assertEquals(4, g.get("tileCount"));
		g.frames(3);
		// After the move, the left soft key shows string 8, and SOFT1 undoes.
		assertEquals(g.screen.getString(8), g.get("leftLabel"));
		g.press(Game.SOFT1);
		board = g.board();
		assertEquals(1, board[2][1]);
		assertEquals(1, board[3][1]);
		assertEquals(9, board[4][1]);
		assertEquals(0, g.get("score"));
		assertEquals(6, g.get("tileCount"));
		assertArrayEquals(new int[] {1, 1}, (int[]) g.get("cursorPos"));
	}

	@Test
	public void aSlideIntoATopLayerFrameStopsThereAndEndsAtTheNextFramesPlace() throws Exception {
		AnimSet set = new AnimSet();
		// One endless sequence: 10 ms at x 0, a layer 3 frame at x 0 sliding on for 100 ms, x 100
		set.frameRanges = new int[] {63 << 10 | 3};
		set.partIndices = new byte[] {0, (byte) (3 << 6 | 1), 0};
		set.partData = new int[] {0, 1, 100 << 12};
		set.frameTimes = new char[] {10, 100};
		SpriteAnimation anim = new SpriteAnimation();
		anim.data = set;
		anim.setSequence(0);
		// 200 ms pass the first frame and the whole slide, which is shown as ended
		anim.tick(200);
		assertEquals(100, anim.x);
	}

	@Test
	public void aBoardWithMoreRowsThanColumnsIsDrawnWholly() throws Exception {
		Game g = Game.start().toMainMenu().freePlay(0);
		Method drawTiles = PuzzleScreen.class.getDeclaredMethod("drawTiles", Graphics.class);
		drawTiles.setAccessible(true);
		// 6 columns of 7 rows each, since the board is indexed [column][row]. The test passes if
		// drawing throws nothing.
		g.set("board", new int[6][7]);
		drawTiles.invoke(g.screen, Image.createImage(176, 208).getGraphics());
	}

	@Test
	public void aTileJumpsARunOfItsColourOrOneTileButNotAClosedGateAndGreyJumpsOneOnly() throws Exception {
		Game g = Game.start().toMainMenu().freePlay(0);
		g.board(0, 6,
				".......",
				"000....",
				".......",
				".12....",
				".37....",
				".222.5.",
				"33.15..");
		assertArrayEquals(new int[] {4, 5}, targets(g, 1, 5)[1]); // over the run of 2s
		int[][] t = targets(g, 1, 4);
		assertArrayEquals(new int[] {-1, -1}, t[1]); // not over a closed gate
		assertArrayEquals(new int[] {1, 2}, t[0]); // over one tile of another colour
		assertArrayEquals(new int[] {5, 6}, targets(g, 3, 6)[1]); // over an open gate
		// Grey jumps no run: nothing to go to, so the blocked selection plays and drops itself
		g.set("cursorPos", new int[] {0, 1});
		g.press(Game.FIRE);
		assertEquals(1, ((SpriteAnimation) g.get("selectorAnim")).sequence);
		// Waits up to 2 s for the blocked selection to drop.
		for (int i = 0; i < 80 && (Boolean) g.get("selecting"); i++) {
			Thread.sleep(25);
		}
		assertFalse((Boolean) g.get("selecting"));
		assertEquals(0, ((SpriteAnimation) g.get("selectorAnim")).sequence);
	}

	@Test
	public void jumpingAGateSwitchesTheGatesThePenaltyTileCostsAThousandAndUndoRestores() throws Exception {
		Game g = Game.start().toMainMenu().freePlay(0);
		g.board(1, 2,
				"7......",
				".......",
				".15.5..",
				".......",
				".16....",
				".......",
				"33.....");
		// The 1 at (1,2) jumps the open gate 5. That gate goes, 7s become 5 and 5s become 7.
		g.jump(Game.RIGHT);
		int[][] board = g.board();
		assertEquals(5, board[0][0]);
		assertEquals(7, board[4][2]);
		assertEquals(9, board[2][2]);
		assertEquals(10, g.get("score"));
		// Gates do not count as tiles: four tiles before and after.
		assertEquals(4, g.get("tileCount"));
		g.press(Game.SOFT1);
		board = g.board();
		assertEquals(7, board[0][0]);
		assertEquals(5, board[4][2]);
		assertEquals(5, board[2][2]);
		assertEquals(0, g.get("score"));
		g.set("cursorPos", new int[] {1, 4});
		g.jump(Game.RIGHT);
		// Jumping the 6 costs 1000 and removes it, still leaving four tiles.
		assertEquals(-1000, g.get("score"));
		assertEquals(9, g.board()[2][4]);
		assertEquals(4, g.get("tileCount"));
	}

	@Test
	public void theScoreGrowsWithTheDistanceAndDependsOnTheColoursMet() throws Exception {
		Game g = Game.start().toMainMenu().freePlay(0);
		g.board(0, 0,
				"2222...",
				".......",
				"33.....",
				".......",
				"43.....",
				".......",
				"01.....");
		// Each entry is col, row and points. Three 2s give 360; 3 over 3 gives 80; 4 over 3 gives
		// 40; 0 over 1 gives 20.
		int[][] moves = {{0, 0, 360}, {0, 2, 80}, {0, 4, 40}, {0, 6, 20}};
		int total = 0;
		for (int[] move : moves) {
			g.set("cursorPos", new int[] {move[0], move[1]});
			g.jump(Game.RIGHT);
			total += move[2];
			assertEquals(total, g.get("score"));
		}
		// 10 tiles less 3 + 1 + 1 + 1 removed.
		assertEquals(4, g.get("tileCount"));
	}

	/** Lays a board out, jumps the tile at (col, row) to the right, and returns its level's rank. */
	private static int finish(Game g, int col, int row, String... rows) throws Exception {
		g.board(col, row, rows);
		g.jump(Game.RIGHT);
		// The jump ends the level, in state 22.
		g.waitFor(22);
		return (Integer) g.get("matchResult");
	}

	/** From a won free-play level's end to the next level's board. */
	private static void next(Game g) throws Exception {
		g.press(Game.SOFT1);
		g.waitFor(20);
		g.press(Game.FIRE);
		g.waitFor(21);
	}

	/** From a won free-play level's end, through the pause menu's quit, to level A's board. */
	private static void backToA(Game g) throws Exception {
		next(g);
		g.press(Game.SOFT2);
		g.waitFor(24);
		g.press(Game.UP, Game.FIRE, Game.SOFT1);
		g.waitFor(6);
		g.freePlay(0);
	}

	@Test
	public void ranksFollowEachModeAndASavedRankOnlyRises() throws Exception {
		Game g = Game.start().toMainMenu().freePlay(0);
		String empty = ".......";
		// A, mode 0: ranks for 1, 2, 3 tiles left; 3 left is rank 1
		assertEquals(1, finish(g, 0, 0, "11.....", empty, "2......", empty, empty, empty, "......3"));
		// Byte 50 + the level index holds that level's saved rank.
		assertEquals(1, Game.saved()[50]);
		// B, mode 1: 80 points reach rank 2 (70)
		next(g);
		assertEquals(2, finish(g, 0, 0, "111....", empty, empty, empty, empty, empty, empty));
		assertEquals(2, Game.saved()[51]);
		// C, mode 4 against the clock: 2 tiles left at 50 s is rank 2 (56 s)
		next(g);
		// Set before the jump, so the rank is taken at 50 s.
		g.set("elapsed", 50000);
		assertEquals(2, finish(g, 0, 0, "11.....", empty, empty, empty, empty, empty, "......3"));
		assertEquals(2, Game.saved()[52]);
		// D, mode 2: the last tile on the marked cell (4, 6)
		next(g);
		assertEquals(3, finish(g, 2, 6, empty, empty, empty, empty, empty, empty, "..11..."));
		assertEquals(3, Game.saved()[53]);
		// E, mode 5: 1800 points at once pass the goal of 710 in time for rank 3
		next(g);
		assertEquals(3, finish(g, 0, 0, "44444..", empty, empty, empty, empty, empty, "33....."));
		assertEquals(3, Game.saved()[54]);
		// F, mode 3: no yellow tile left wins while jumps remain
		next(g);
		assertEquals(3, finish(g, 0, 0, "14.....", empty, empty, empty, empty, empty, "33....."));
		assertEquals(3, Game.saved()[55]);
		// Back to A: rank 3, then rank 1 again, which leaves the 3
		backToA(g);
		assertEquals(3, finish(g, 0, 0, "11.....", empty, empty, empty, empty, empty, empty));
		assertEquals(3, Game.saved()[50]);
		backToA(g);
		assertEquals(1, finish(g, 0, 0, "11.....", empty, "2......", empty, empty, empty, "......3"));
		assertEquals(3, Game.saved()[50]);
	}

	@Test
	public void aTimedLevelIsLostWhenItsTimeRunsOut() throws Exception {
		Game g = Game.start().toMainMenu().freePlay(2);
		// The limit is 84000 ms, and 83900 leaves 100 ms.
		assertEquals(84000, g.get("timeLimit"));
		g.set("elapsed", 83900);
		g.waitFor(22);
		// elapsed stops at the limit exactly, and matchResult 0 is a loss.
		assertEquals(84000, g.get("elapsed"));
		assertEquals(0, g.get("matchResult"));
		assertEquals(g.screen.getString(2), g.get("leftLabel"));
		assertEquals("Level lost. Try again?", Game.text(g.get("levelEndDialog")));
	}
}
