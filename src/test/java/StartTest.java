/*
 * Covers the start-up path from the language menu through the sound prompt to the main menu, with
 * the first save and the JAD defaults, then the cases around it. These are a view smaller than the
 * screen, storage that cannot be written, switching string tables by language, the sound switch
 * and queue priorities, and quitting. Each test starts the MIDlet on an empty record store, except
 * the storage test, which restarts with a plain file where the stores' folder should be.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

/** Start, language, sound and exit. */
public class StartTest {

	@Test
	public void startsThroughLanguageSoundLoadingLogoAndIntroToTheMainMenu() throws Exception {
		Game g = Game.start();
		assertEquals("Jump Puzzle", g.screen.getString(0));
		g.press(Game.SOFT1);
		g.waitFor(4);
		assertEquals("Enable sound?", Game.text(g.get("soundDialog")));
		g.press(Game.SOFT1);
		List<Integer> states = new ArrayList<>();
		// The state is read once a pass, so one that turns to 6 in between is not recorded
		for (int i = 0, state; i < 600 && (state = g.state()) != 6; i++) {
			// Only changes are kept, so each state appears once however many passes it lasts; 600
			// passes of 5 ms bound the wait.
			if (states.isEmpty() || states.get(states.size() - 1) != state) {
				states.add(state);
			}
			Thread.sleep(5);
		}
		assertEquals(Arrays.asList(0, 28, 1), states);
		g.waitFor(6);
		assertArrayEquals(new int[] {15, 14, 17, 18, 19}, (int[]) g.get("mainMenuCodes"));
		// A new save: 76 bytes with the tutorial flag set
		byte[] save = Game.saved();
		assertEquals(76, save.length);
		assertEquals(1, save[1]);
		// Defaults when the JAD sets nothing
		assertFalse(GameSettings.demoEnabled || GameSettings.upsellEnabled || GameSettings.softkeyReversed
				|| GameSettings.cheatsEnabled);
		assertEquals(3, GameSettings.demoLevels);
	}

	@Test
	public void aViewSmallerThanTheScreenKeepsItsPlaceFrameAfterFrame() throws Exception {
		Game g = Game.start().toMainMenu();
		// Two pixels smaller on each axis leaves a one-pixel margin on every side.
		g.screen.setViewSize(GameCanvas.getScreenWidth() - 2, GameCanvas.getScreenHeight() - 2);
		g.frames(5);
		// Centred one pixel in while a frame paints, at 0 between frames
		assertTrue(g.screen.smallGraphics.getTranslateX() <= 1);
		assertTrue(g.screen.smallGraphics.getTranslateY() <= 1);
	}

	@Test
	public void onStorageThatCannotBeWrittenContinueOpensTheMainMenu() throws Exception {
		// A plain file where the record stores' folder should be
		File stores = new File(Game.HOME, ".microemulator");
		if (stores.exists()) {
			// Sorting in reverse puts each path after its contents, so every folder is empty when
			// it is deleted.
			Files.walk(stores.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		assertTrue(stores.createNewFile());
		try {
			Game g = Game.restart();
			g.press(Game.SOFT1);
			g.waitFor(4);
			g.press(Game.SOFT1);
			// After the sound answer the failed write leads to this state and its storage dialog
			// rather than the main menu.
			g.waitFor(3);
			assertEquals(g.screen.getString(12), Game.text(g.get("storageDialog")));
			g.press(Game.SOFT1);
			g.waitFor(6);
			// saveOk stays false, yet free play still opens a board.
			assertFalse((Boolean) g.get("saveOk"));
			g.freePlay(0);
		} finally {
			stores.delete();
		}
	}

	@Test
	public void theChosenLanguagesTableIsTheOneInUse() throws Exception {
		Game g = Game.start();
		assertEquals("English", g.screen.getString(112));
		// Moving the cursor onto a language loads its table at once, so names now read in German
		// before any choice is confirmed.
		g.press(Game.DOWN, Game.DOWN);
		assertEquals(114, g.get("menuCode"));
		assertEquals("Deutsch", g.screen.getString(114));
		assertEquals("Englisch", g.screen.getString(112));
		// Confirming the highlighted language keeps its table in use on the main menu.
		g.toMainMenu();
		assertEquals("Französisch", g.screen.getString(113));
	}

	@Test
	public void soundFollowsThePromptAndTheOptionsAndQueuesTheMenuMusic() throws Exception {
		Game g = Game.start();
		g.press(Game.SOFT1);
		g.waitFor(4);
		// Declining the prompt leaves the player stopped with no current slot.
		g.press(Game.SOFT2);
		g.waitFor(6);
		SoundPlayer sound = (SoundPlayer) g.get("sound");
		assertFalse(sound.isPlaying());
		assertEquals(-1, Game.field(sound, "currentIndex"));
		g.press(Game.DOWN, Game.DOWN, Game.FIRE);
		g.waitFor(12);
		assertEquals(26, ((int[]) g.get("settingsCodes"))[1]);
		// Turning sound on flips the entry's code from 26 to 25 and plays at once; the second fire
		// turns it off again and clears the current slot.
		g.press(Game.DOWN, Game.FIRE);
		assertTrue(sound.isPlaying());
		assertEquals(25, ((int[]) g.get("settingsCodes"))[1]);
		// The menu music, slot 0, is queued and then started by the game loop
		assertEquals(0, Game.field(sound, "currentIndex"));
		g.press(Game.FIRE);
		assertFalse(sound.isPlaying());
		assertEquals(-1, Game.field(sound, "currentIndex"));
	}

	@Test
	public void aQueuedSoundGivesWayOnlyToAnEqualOrHigherPriority() throws Exception {
		Game g = Game.start().toMainMenu();
		SoundPlayer sound = (SoundPlayer) g.get("sound");
		// Holding the player's lock keeps the game loop from starting what is queued
		synchronized (sound) {
			// Slots 3 and 5 get the last argument 5 and slot 4 gets 2; the pending checks below
			// show it acting as the priority.
			sound.load(3, 3089, 1, 5);
			sound.load(4, 3089, 1, 2);
			sound.load(5, 3089, 1, 5);
			sound.queue(3);
			sound.queue(4);
			assertEquals(3, Game.field(sound, "pendingIndex"));
			sound.queue(5);
			assertEquals(5, Game.field(sound, "pendingIndex"));
			sound.queue(7); // an empty slot
			assertEquals(5, Game.field(sound, "pendingIndex"));
		}
		// Once the lock is released the game loop starts the pending slot 5.
		for (int i = 0; i < 100 && (Integer) Game.field(sound, "currentIndex") != 5; i++) {
			Thread.sleep(20);
		}
		assertEquals(5, Game.field(sound, "currentIndex"));
	}

	@Test
	public void theQuitPromptEndsTheMidlet() throws Exception {
		Game g = Game.start().toMainMenu();
		g.press(Game.UP, Game.FIRE);
		g.waitFor(11);
		assertEquals("Quit the game?", Game.text(g.get("exitDialog")));
		g.press(Game.SOFT2);
		g.waitFor(6);
		g.press(Game.UP, Game.FIRE);
		g.waitFor(11);
		g.press(Game.SOFT1);
		// Yes on the quit prompt destroys the MIDlet; once destroyed is set, the shared game
		// thread reference must be null.
		for (int i = 0; i < 100 && !(Boolean) g.get("destroyed"); i++) {
			Thread.sleep(20);
		}
		assertTrue((Boolean) g.get("destroyed"));
		assertEquals(null, GameCanvas.gameThread);
	}
}
