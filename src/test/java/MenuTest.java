/*
 * Every test restarts the MIDlet on a wiped save, so the menu opens on entry 0 with volume 0. Each
 * key's effect is asserted right after Emulator.key, which waits until the event thread has
 * handled it.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The start, the main menu, the volume setting, a new game and Exit. */
public class MenuTest {
	@Before
	public void freshStart() throws Exception {
		Emulator.wipeSave();
		Emulator.start();
	}

	static Object menu() {
		return Emulator.get(Emulator.screen(), "menu");
	}

	@Test
	public void startEndsTheSplashAndShowsTheMenuWithMusicOff() throws Exception {
		assertTrue((Boolean) Emulator.get(Emulator.screen(), "menuActive"));
		assertEquals(0, Emulator.num(menu(), "selected"));
		assertEquals(0, Emulator.num("SoundManager", "volume"));
		assertFalse((Boolean) Emulator.get("SoundManager", "playing"));
		assertEquals("/sound/theme.mid", Emulator.get("SoundManager", "currentTrack"));
		// Any volume above 0 starts the track that was loaded but silent.
		Emulator.call("SoundManager", "setVolume", 66);
		assertTrue((Boolean) Emulator.get("SoundManager", "playing"));
	}

	@Test
	public void leftAndRightStepThroughTheEntriesSkippingThreeAndWrapping() throws Exception {
		// Entry 3 is never selected, and RIGHT from entry 6 wraps round to 0.
		int[] right = {1, 2, 4, 5, 6, 0};
		for (int expected : right) {
			Emulator.key(Emulator.RIGHT);
			assertEquals(expected, Emulator.num(menu(), "selected"));
		}
		int[] left = {6, 5, 4, 2, 1, 0};
		for (int expected : left) {
			// '4' steps left as LEFT does: from 0 it wraps to 6, and it skips 3 again.
			Emulator.key('4');
			assertEquals(expected, Emulator.num(menu(), "selected"));
		}
	}

	@Test
	public void helpOpensOnFireAndAnyKeyClosesIt() throws Exception {
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.FIRE);
		assertTrue((Boolean) Emulator.get(menu(), "showHelp"));
		// '0' is a key with no menu action, and it still closes help, leaving the cursor on entry
		// 1.
		Emulator.key('0');
		assertFalse((Boolean) Emulator.get(menu(), "showHelp"));
		assertEquals(1, Emulator.num(menu(), "selected"));
	}

	@Test
	public void creditsShowTheVersionFromTheJad() throws Exception {
		// Stepping left from 0 goes to 6, then 5, then 4.
		for (int i = 0; i < 3; i++)
			Emulator.key(Emulator.LEFT);
		assertEquals(4, Emulator.num(menu(), "selected"));
		assertEquals("1.0.0", Emulator.midlet().getAppProperty("MIDlet-Version"));
	}

	@Test
	public void volumeTurnsMusicOnAndOffAndIsSavedForTheNextStart() throws Exception {
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.RIGHT);
		// On entry 2, UP raises the volume by 33 and starts the player.
		Emulator.key(Emulator.UP);
		assertEquals(33, Emulator.num("SoundManager", "volume"));
		Player player = (Player) Emulator.get("SoundManager", "player");
		assertEquals(Player.STARTED, player.getState());
		Emulator.key('2');
		Emulator.key('2');
		Emulator.key('2');
		// 33 + 33 + 33 would pass 99 on the third '2', so the volume stops at 99.
		assertEquals(99, Emulator.num("SoundManager", "volume"));
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.DOWN);
		Emulator.key('8');
		// Two DOWN presses give 33, and '8' reaches 0, which leaves the player PREFETCHED and not
		// started.
		assertEquals(0, Emulator.num("SoundManager", "volume"));
		assertEquals(Player.PREFETCHED, player.getState());
		Emulator.key(Emulator.UP);
		// After the restart the volume reads 33 again, with the music on.
		Emulator.key(Emulator.FIRE);
		Emulator.start();
		assertEquals(33, Emulator.num("SoundManager", "volume"));
		assertTrue((Boolean) Emulator.get("SoundManager", "playing"));
	}

	@Test
	public void playStartsTheSavedGameOnTheOverworldWithTheOpeningDialog() throws Exception {
		Emulator.key(Emulator.FIRE);
		Object screen = Emulator.screen();
		assertFalse((Boolean) Emulator.get(screen, "menuActive"));
		assertTrue((Boolean) Emulator.get("GameScreen", "inWorld"));
		assertEquals("world", Emulator.get(Emulator.get("GameScreen", "level"), "mapName"));
		assertTrue((Boolean) Emulator.get("GameScreen", "cutscene"));
		assertEquals(218, Emulator.num("GameScreen", "dialogIndex"));
		assertEquals(25, Emulator.num("GameScreen", "gold"));
	}

	@Test
	public void starOnTheHelpPageWipesTheSaveAndStartsANewGame() throws Exception {
		// These values are saved first, so a reset after STAR must come from wiping the record
		// store.
		Emulator.set("GameScreen", "gold", 300);
		Emulator.set("GameScreen", "bestMilestone", 4);
		Emulator.set("GameScreen", "armorBought", 1);
		Object thread = Emulator.get("SWApp", "gameThread");
		Emulator.set(thread, "playerX", 100);
		Emulator.call("MenuScreen", "saveAll");
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.FIRE);
		// STAR on the help page starts a new game with 25 gold, the walker at 318, 210, full
		// health and the opening dialog.
		Emulator.key(Emulator.STAR);
		assertFalse((Boolean) Emulator.get(Emulator.screen(), "menuActive"));
		assertEquals(25, Emulator.num("GameScreen", "gold"));
		assertEquals(0, Emulator.num("GameScreen", "bestMilestone"));
		assertEquals(0, Emulator.num("GameScreen", "armorBought"));
		assertEquals(318, Emulator.num(thread, "playerX"));
		assertEquals(210, Emulator.num(thread, "playerY"));
		assertEquals(20, Emulator.num(Emulator.get("Combatant", "player"), "health"));
		assertTrue((Boolean) Emulator.get("GameScreen", "cutscene"));
	}

	@Test
	public void exitSavesStopsTheMusicAndEndsTheMidlet() throws Exception {
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.UP);
		Emulator.set("GameScreen", "gold", 77);
		// From entry 2 the cursor goes to 4, 5 and 6, the last being Exit.
		for (int i = 0; i < 3; i++)
			Emulator.key(Emulator.RIGHT);
		assertEquals(6, Emulator.num(menu(), "selected"));
		// The thread and SoundManager's class are taken before exit, because type looks classes up
		// through the current MIDlet's class loader.
		Object thread = Emulator.get("SWApp", "gameThread");
		Class<?> sound = Emulator.type("SoundManager");
		Emulator.exit();
		// GameThread's loops run only while screen is set, so clearing it ends the thread that
		// exit waited on.
		assertNull(Emulator.get(thread, "screen"));
		assertFalse((Boolean) Emulator.get(sound, "playing"));
		// Gold 77 after the restart shows that Exit saved.
		Emulator.start();
		assertEquals(77, Emulator.num("GameScreen", "gold"));
	}
}
