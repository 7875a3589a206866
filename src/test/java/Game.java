import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * The MIDlet, started headless in MicroEmulator inside the test JVM with the JAD the build made
 * (plus the given lines), and driven by key events on its canvas. Every test class runs in a JVM
 * of its own, whose record stores lie in a home folder of its own.
 */
final class Game {
	/**
	 * The key codes the canvas receives for the arrows, FIRE and the soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	static final File HOME;

	static {
		try {
			// Under target, and set as user.home before any MIDlet runs, so the record stores land
			// in this folder.
			HOME = Files.createTempDirectory(Paths.get("target"), "home").toFile();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
		System.setProperty("user.home", HOME.getAbsolutePath());
	}

	private static PuzzleScreen last;

	final PuzzleScreen screen;

	private Game(PuzzleScreen screen) {
		this.screen = screen;
	}

	/** Starts the MIDlet on an empty record store. */
	static Game start(String... jadLines) throws Exception {
		// Empties each suite folder one level deep, which gives a fresh record store.
		File[] suites = new File(HOME, ".microemulator").listFiles();
		for (int i = 0; suites != null && i < suites.length; i++) {
			for (File f : suites[i].isDirectory() ? suites[i].listFiles() : new File[0]) {
				f.delete();
			}
		}
		return restart(jadLines);
	}

	/** Starts the MIDlet again, as a new VM would, on the record store it left. */
	static Game restart(String... jadLines) throws Exception {
		Path jad = Files.createTempFile(HOME.toPath(), "game", ".jad");
		List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get("target/jump-puzzle.jad")));
		lines.addAll(Arrays.asList(jadLines));
		Files.write(jad, lines);
		// Cleared so the loop below waits for the new MIDlet, not the previous one.
		AngelsAndDemonsMIDlet.instance = null;
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "AngelsAndDemonsMIDlet",
				"--propertiesjad", jad.toString()});
		// Gives the MIDlet up to 10 s to show its screen.
		for (int i = 0; i < 400; i++) {
			AngelsAndDemonsMIDlet midlet = AngelsAndDemonsMIDlet.instance;
			Object current = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
			// A screen from an earlier start is skipped.
			if (current instanceof PuzzleScreen && current != last) {
				last = (PuzzleScreen) current;
				Game game = new Game(last);
				// The language menu is ready once the game loop, which starts after it, runs frames
				game.waitFor(2);
				return game;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("the MIDlet did not start");
	}

	/** Presses and releases each key in turn, leaving the game the frames that take it in. */
	void press(int... keys) throws Exception {
		for (int key : keys) {
			screen.keyPressed(key);
			screen.keyReleased(key);
			frames(3);
		}
	}

	/** Waits until the game loop has started the given number of frames. */
	void frames(int count) throws Exception {
		Object last = get("frameStartTime");
		// Gives up after about 5 s without failing; callers check the state they expect.
		for (int i = 0; i < 1000 && count > 0; i++) {
			Thread.sleep(5);
			if (!last.equals(get("frameStartTime"))) {
				last = get("frameStartTime");
				count--;
			}
		}
	}

	int state() {
		return (Integer) get("state");
	}

	void waitFor(int state) throws Exception {
		for (int i = 0; i < 600 && state() != state; i++) {
			Thread.sleep(25);
		}
		// Fails after about 15 s if the state is never reached.
		assertEquals("state", state, state());
		// The frame that switched to the state has finished setting it up once the next one starts
		frames(1);
	}

	/** From the language menu, with the first language and sound on, to the main menu. */
	Game toMainMenu() throws Exception {
		press(SOFT1);
		waitFor(4);
		press(SOFT1);
		waitFor(6);
		return this;
	}

	/** From the main menu into free-play level index, on its board. */
	Game freePlay(int index) throws Exception {
		press(DOWN, FIRE);
		waitFor(8);
		press(DOWN, FIRE);
		waitFor(9);
		for (int i = 0; i < index; i++) {
			press(RIGHT);
		}
		press(FIRE);
		waitFor(20);
		press(FIRE);
		waitFor(21);
		return this;
	}

	/** From story level 1 or 2's objective, its winning jumps, to its end. */
	void winStoryLevel(int level) throws Exception {
		press(FIRE);
		waitFor(18);
		if (level == 1) {
			jump(RIGHT);
		} else {
			press(DOWN, DOWN);
			jump(UP);
			jump(UP);
		}
		waitFor(19);
	}

	/**
	 * Lays a board out, a string a row ("." empty), and puts the cursor on (col, row), for rules
	 * that the packed levels do not show in one place.
	 */
	void board(int col, int row, String... rows) throws Exception {
		int[][] board = new int[7][7];
		int tiles = 0;
		for (int r = 0; r < 7; r++) {
			for (int c = 0; c < 7; c++) {
				char ch = rows[r].charAt(c);
				// Indexed [column][row]. '.' becomes 9 (empty), and every other digit is its
				// value; values up to 4 count as tiles.
				board[c][r] = ch == '.' ? 9 : ch - '0';
				tiles += board[c][r] <= 4 ? 1 : 0;
			}
		}
		set("tileCount", tiles);
		set("cursorPos", new int[] {col, row});
		set("board", board);
		// Gives the game loop two frames to take in the new fields.
		frames(2);
	}

	int[][] board() {
		return (int[][]) get("board");
	}

	/** Picks up the tile under the cursor and jumps it, then waits for the move to end. */
	void jump(int direction) throws Exception {
		press(FIRE, direction);
		// Waits up to 5 s for both the move and the gate switch to finish.
		for (int i = 0; i < 200 && ((Boolean) get("animating") || (Boolean) get("gatesSwitching")); i++) {
			Thread.sleep(25);
		}
		frames(2);
	}

	Object get(String name) {
		return field(screen, name);
	}

	void set(String name, Object value) throws Exception {
		Field f = find(screen.getClass(), name);
		f.set(screen, value);
	}

	static Object field(Object object, String name) {
		try {
			return find(object.getClass(), name).get(object);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field find(Class<?> type, String name) {
		// Walks the superclasses, so fields declared in GameCanvas are found too.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		fail("no field " + name);
		// Never reached, since fail throws.
		return null;
	}

	/** The text that a TextLayout, or the MessageBox, TextPanel or ScrollText holding it, laid out. */
	static String text(Object box) {
		if (!(box instanceof TextLayout)) {
			// A MessageBox keeps its layout in "text"; the other boxes keep it in "textBox".
			box = field(box, box instanceof MessageBox ? "text" : "textBox");
		}
		return (String) field(box, "text");
	}

	/** The record store as the game saved it. */
	static byte[] saved() {
		return GameCanvas.loadRecord(0);
	}
}
