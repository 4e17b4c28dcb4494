/*
 * Drives whole games through Emulator. Most tests begin with play, which wipes the save, so a game
 * starts with 25 gold, the walker at 318, 210 on the overworld and bestMilestone 0. Keys go
 * through the display's event thread, and Emulator.key waits for it, so a change made by a key
 * handler can be asserted right after the key. Walking, contact and level changes happen in the
 * separate tick thread and need waitFor or a sleep. Fighters, the player and the drop pool are
 * read and written by reflection.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The overworld, entering, playing, finishing and losing a level, the panels and the music. */
public class GameLoopTest {
	/**
	 * Read again on every call, so after a restart it follows whatever SWApp.gameThread then
	 * holds.
	 */
	static Object thread() {
		return Emulator.get("SWApp", "gameThread");
	}

	/**
	 * Positions keep eight fraction bits: a posX of 11520 is pixel 45.
	 */
	static int x(Object combatant) {
		return Emulator.num(combatant, "posX") >> 8;
	}

	/** Whether the pool holds an active drop of this type; a timed one must have a lifetime left. */
	static boolean dropActive(int type, boolean timed) {
		for (Object drop : (Object[]) Emulator.get("GameObject", "pool"))
			if ((Boolean) Emulator.get(drop, "active") && Emulator.num(drop, "type") == type && (!timed || Emulator.num(drop, "lifetime") > 0))
				return true;
		return false;
	}

	@Test
	public void theWalkerMovesOnTheOverworldAndSolidTilesStopIt() throws Exception {
		Emulator.play();
		// 318 lies in tile 26 of the 12-pixel grid, since 318 / 12 is 26.
		assertEquals(318, Emulator.num(thread(), "playerX"));
		Emulator.hold(Emulator.RIGHT, 300);
		assertTrue(Emulator.num(thread(), "playerX") > 318);
		// tick sets walkerTransform to 0 on a step right and to 4 on a step left.
		assertEquals(0, Emulator.num(thread(), "walkerTransform"));
		// The pond's tiles 21 to 23 are solid: the walker stops at the edge of tile 24.
		Emulator.press('4');
		// '4' steers left as LEFT does. The wait needs x to be exactly 288, the first pixel of
		// tile 24, because a step to 287 tests tile 23, which isSolid rejects.
		Emulator.waitFor(() -> Emulator.num(thread(), "playerX") == 288);
		// Holding on for another 300 ms shows that the walker stays put against the solid tile.
		Thread.sleep(300);
		Emulator.release('4');
		assertEquals(288, Emulator.num(thread(), "playerX"));
		assertEquals(4, Emulator.num(thread(), "walkerTransform"));
		// tick subtracts moveY from playerY, so moving up with '2' shows as y falling below 210.
		Emulator.hold('2', 300);
		assertTrue(Emulator.num(thread(), "playerY") < 210);
	}

	/** Four pixels of a frame painted with the walker at x, y: the corners of the map's view and the HUD. */
	static int[] view(int x, int y) throws Exception {
		// The fields are set directly and pixel paints its own frame at once, so no tick is
		// needed.
		Emulator.set(thread(), "playerX", x);
		Emulator.set(thread(), "playerY", y);
		return new int[] {Emulator.pixel(2, 2), Emulator.pixel(2, 20), Emulator.pixel(170, 20), Emulator.pixel(170, 170)};
	}

	@Test
	public void theOverworldRepeatsPastItsLeftAndTopEdges() throws Exception {
		Emulator.play();
		// The map is 48 by 34 tiles of 12 px, and the view is centred on the walker.
		assertArrayEquals(view(30 + 48 * 12, 210), view(30, 210));
		assertArrayEquals(view(318, 60 + 34 * 12), view(318, 60));
	}

	@Test
	public void fireOnLevelOnesMarkerLoadsItWithThePlayerAtItsSpawnAndItsMusic() throws Exception {
		Emulator.play();
		Emulator.press(Emulator.UP);
		// Up is held until the walker's row is 13, at column 26; tick only enters a marker whose
		// tile in level.extraIds equals the walker's tile.
		Emulator.waitFor(() -> Emulator.num(thread(), "playerY") / 12 == 13);
		Emulator.release(Emulator.UP);
		// On a new game bestMilestone is 0, so marker 0 passes tick's test 0 >= 0 and currentLevel
		// becomes 0 + 1.
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(() -> !(Boolean) Emulator.get("GameScreen", "inWorld"));
		assertEquals("1", Emulator.get(Emulator.get("GameScreen", "level"), "mapName"));
		assertEquals(1, Emulator.num("GameScreen", "currentLevel"));
		assertEquals(3 * 15, x(Emulator.player()));
		assertEquals("/sound/town.mid", Emulator.get("SoundManager", "requestedFile"));
	}

	@Test
	public void thePlayerWalksJumpsAndAttacksUnderGravity() throws Exception {
		Emulator.play();
		Emulator.enter(0);
		Object player = Emulator.player();
		// Waiting until grounded makes the walk and the jump start from rest rather than during
		// the fall after loading.
		Emulator.waitGrounded();
		int x = x(player);
		Emulator.hold(Emulator.RIGHT, 300);
		assertTrue(x(player) > x);
		assertEquals(0, Emulator.num(player, "facing"));
		Emulator.waitGrounded();
		int y = Emulator.num(player, "posY");
		Emulator.hold(Emulator.UP, 120);
		// 10 << 8 is ten pixels in posY units, which shows the jump left the ground before the
		// landing is checked.
		Emulator.waitFor(() -> Emulator.num(player, "posY") < y - (10 << 8));
		Emulator.waitGrounded();
		// Landing on the same floor must bring posY back to exactly its value before the jump.
		assertEquals(y, Emulator.num(player, "posY"));
		x = x(player);
		Emulator.hold('1', 200);
		Emulator.waitGrounded();
		assertTrue(x(player) < x);
		assertEquals(1, Emulator.num(player, "facing"));
		Emulator.key('5');
		Emulator.waitFor(() -> (Boolean) Emulator.get(player, "attacking"));
	}

	@Test
	public void anEnemyStruckByThePlayerIsKnockedBackAndDropsCoinsWhenItDies() throws Exception {
		Emulator.play();
		Emulator.enter(0);
		Object player = Emulator.player();
		Object goblin = ((Object[]) Emulator.get("Combatant", "fighters"))[0];
		Emulator.waitGrounded();
		// The goblin is put 12 pixels right of the player at the same height, and facing 0 turns
		// the player toward it.
		Emulator.set(goblin, "posX", Emulator.num(player, "posX") + (12 << 8));
		Emulator.set(goblin, "posY", Emulator.num(player, "posY"));
		Emulator.set(goblin, "health", 1);
		Emulator.set(player, "facing", 0);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(() -> !(Boolean) Emulator.get(goblin, "active"));
		// Knockback carries it more than 15 pixels past the player, beyond the 12 it started at.
		assertTrue(x(goblin) > x(player) + 15);
		assertEquals(1, Emulator.num("GameScreen", "killsThisLevel"));
		// The goblin leaves a type 0 drop; with timed set, its lifetime must still be running.
		assertTrue(dropActive(0, true));
	}

	@Test
	public void pickupsAndArrowsActOnContact() throws Exception {
		Emulator.play();
		Emulator.enter(0);
		Object player = Emulator.player();
		Emulator.waitGrounded();
		// spawn takes pixel coordinates, so py is shifted down from posY.
		int px = x(player), py = Emulator.num(player, "posY") >> 8;
		// At 10 of 20 health there is room for the heals below.
		Emulator.set(player, "health", 10);
		Emulator.call("GameObject", "spawn", px, py, 0, 0, 4, -1, 0);
		Emulator.call("GameObject", "spawn", px, py, 0, 0, 0, -1, -1);
		// Gold rises from a new game's 25 to 26 once a pickup at the player's feet is collected.
		Emulator.waitFor(() -> Emulator.num("GameScreen", "gold") == 26);
		Emulator.call("GameObject", "spawn", px, py, 0, 0, 1, -1, -1);
		// Type 1 is stored as a refill instead of healing at once.
		Emulator.waitFor(() -> Emulator.num("GameScreen", "healthLevel") == 1);
		Emulator.call("GameObject", "spawn", px, py, 0, 0, 3, -1, -1);
		// Type 3 heals 4 points, so 10 becomes 14.
		Emulator.waitFor(() -> Emulator.num(player, "health") == 14);
		Emulator.set(player, "health", 18);
		Emulator.call("GameObject", "spawn", px, py, 0, 0, 3, -1, -1);
		// From 18 the same pickup stops at 20, so healing is capped there.
		Emulator.waitFor(() -> Emulator.num(player, "health") == 20);
		// These arguments make a drop that hurts on contact, as in the death test below. cooldown
		// shows that the hit has started.
		Emulator.call("GameObject", "spawn", px, py, 768, 0, 2, 25, -1);
		Emulator.waitFor(() -> Emulator.num(player, "health") < 20);
		assertTrue(Emulator.num(player, "cooldown") > 0);
		assertTrue(dropActive(4, false)); // type 4 has no gravity, and contact leaves it
	}

	@Test
	public void nineSpendsAStoredRefillOnlyWhenThereIsOne() throws Exception {
		Emulator.play();
		Emulator.enter(0);
		Object player = Emulator.player();
		Emulator.set(player, "health", 5);
		// healthLevel is 0 on a new game, so '9' has nothing to spend and health stays at 5.
		Emulator.key('9');
		assertEquals(5, Emulator.num(player, "health"));
		Emulator.set("GameScreen", "healthLevel", 2);
		Emulator.key('9');
		// A refill sets health to the full 20 and uses up one of the two stored refills.
		assertEquals(20, Emulator.num(player, "health"));
		assertEquals(1, Emulator.num("GameScreen", "healthLevel"));
	}

	@Test
	public void theStatusPanelStopsTheGameAndFiveShowsTheQuest() throws Exception {
		Emulator.play();
		Emulator.enter(0);
		Object screen = Emulator.screen(), player = Emulator.player();
		Emulator.waitGrounded();
		// While showStatus is set, tick returns early, so holding RIGHT moves nothing.
		Emulator.key(Emulator.POUND);
		assertTrue((Boolean) Emulator.get(screen, "showStatus"));
		int x = x(player);
		Emulator.hold(Emulator.RIGHT, 300);
		assertEquals(x, x(player));
		// '5' turns the quest page on and off while the panel is open.
		Emulator.key('5');
		assertTrue((Boolean) Emulator.get("GameScreen", "showQuest"));
		Emulator.key('5');
		assertFalse((Boolean) Emulator.get("GameScreen", "showQuest"));
		Emulator.key(Emulator.FIRE);
		assertFalse((Boolean) Emulator.get(screen, "showStatus"));
		Emulator.hold(Emulator.RIGHT, 300);
		assertTrue(x(player) > x);
	}

	@Test
	public void theExitRegionCompletesTheLevelOnceAndSavesIt() throws Exception {
		Emulator.play();
		Emulator.enter(0);
		Object screen = Emulator.screen(), player = Emulator.player();
		// 57 * 15 << 8 is (57 * 15) << 8, which is pixel 855. The exit region there finishes the
		// level and returns to the overworld.
		Emulator.set(player, "posX", 57 * 15 << 8);
		Emulator.set(player, "posY", 11 * 15 << 8);
		Emulator.waitFor(() -> (Boolean) Emulator.get("GameScreen", "inWorld"));
		assertTrue((Boolean) Emulator.get(screen, "showStatus"));
		assertTrue((Boolean) Emulator.get(screen, "bossMode"));
		assertEquals(1, Emulator.num("GameScreen", "bestMilestone"));
		// With only one level finished, the total time equals that level's time.
		assertEquals(Emulator.num("GameScreen", "levelSeconds"), Emulator.num("GameScreen", "totalSeconds"));
		// The theme is requested after the return, so the test waits for it.
		Emulator.waitFor(() -> "/sound/theme.mid".equals(Emulator.get("SoundManager", "requestedFile")));
		Emulator.key(Emulator.FIRE);
		assertFalse((Boolean) Emulator.get(screen, "showStatus"));
		int walkerX = Emulator.num(thread(), "playerX");
		Emulator.hold(Emulator.RIGHT, 300);
		assertTrue(Emulator.num(thread(), "playerX") > walkerX);
		// Restarting the MIDlet loads the record store again, so bestMilestone 1 shows the
		// completion was saved.
		Emulator.start();
		assertEquals(1, Emulator.num("GameScreen", "bestMilestone"));
	}

	@Test
	public void deathBringsBackTheSavedStateOnTheOverworld() throws Exception {
		Emulator.play();
		Emulator.enter(0);
		Object player = Emulator.player();
		Emulator.waitGrounded();
		// 500 gold is never saved, so death should bring back the saved 25.
		Emulator.set("GameScreen", "gold", 500);
		Emulator.set(player, "health", 1);
		// A hurting drop on a player with 1 health kills it.
		Emulator.call("GameObject", "spawn", x(player), Emulator.num(player, "posY") >> 8, 768, 0, 2, 25, -1);
		Emulator.waitFor(() -> !(Boolean) Emulator.get(player, "alive"));
		// Right after the death the level is still shown, and the return comes later.
		assertFalse((Boolean) Emulator.get("GameScreen", "inWorld"));
		Emulator.waitFor(() -> (Boolean) Emulator.get("GameScreen", "inWorld"));
		assertEquals(25, Emulator.num("GameScreen", "gold"));
		assertEquals(20, Emulator.num(player, "health"));
		assertTrue((Boolean) Emulator.get(player, "alive"));
	}

	@Test
	public void theMenuPausesTheGameWithoutReloadingTheSave() throws Exception {
		Emulator.play();
		Emulator.enter(0);
		Object screen = Emulator.screen();
		// 99 is not saved, so a reload of the save would turn it back into 25.
		Emulator.set("GameScreen", "gold", 99);
		Emulator.key(Emulator.STAR);
		assertTrue((Boolean) Emulator.get(screen, "menuActive"));
		assertEquals(99, Emulator.num("GameScreen", "gold"));
		// FIRE on entry 0 resumes inside the level instead of going back to the overworld.
		Emulator.key(Emulator.FIRE);
		assertFalse((Boolean) Emulator.get(screen, "menuActive"));
		assertFalse((Boolean) Emulator.get("GameScreen", "inWorld"));
		assertEquals(99, Emulator.num("GameScreen", "gold"));
		// The second soft key opens the same menu.
		Emulator.key(Emulator.SOFT2);
		assertTrue((Boolean) Emulator.get(screen, "menuActive"));
	}

	@Test
	public void aHostPauseStopsTheGameUntilItResumesAndThePanelIsClosed() throws Exception {
		Emulator.play();
		Object screen = Emulator.screen();
		// A host pause turns running off and brings up the status panel at once.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertFalse((Boolean) Emulator.get(thread(), "running"));
		assertTrue((Boolean) Emulator.get(screen, "showStatus"));
		// The frame loop turns running back on once SWApp.paused is clear. The panel stays up,
		// though, so tick still returns early and RIGHT does nothing.
		MIDletBridge.getMIDletAccess().startApp();
		Emulator.waitFor(() -> (Boolean) Emulator.get(thread(), "running"));
		int x = Emulator.num(thread(), "playerX");
		Emulator.hold(Emulator.RIGHT, 300);
		assertEquals(x, Emulator.num(thread(), "playerX"));
		Emulator.key(Emulator.POUND);
		Emulator.hold(Emulator.RIGHT, 300);
		assertTrue(Emulator.num(thread(), "playerX") > x);
	}

	@Test
	public void theMusicFollowsThePlaceAndTheSameTrackKeepsPlaying() throws Exception {
		// The volume is 0 on a wiped save. RIGHT, RIGHT and UP raise it to 33 on entry 2, then
		// LEFT, LEFT go back to entry 0.
		Emulator.wipeSave();
		Emulator.start();
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.LEFT);
		Emulator.key(Emulator.LEFT);
		Emulator.key(Emulator.FIRE);
		Emulator.closeDialog();
		assertEquals("/sound/theme.mid", Emulator.get("SoundManager", "currentTrack"));
		Emulator.enter(0);
		assertEquals("/sound/town.mid", Emulator.get("SoundManager", "currentTrack"));
		Player player = (Player) Emulator.get("SoundManager", "player");
		assertEquals(Player.STARTED, player.getState());
		// Asking again for level 1's music keeps the same Player started; no new one is made.
		Emulator.call("SoundManager", "playForState", 1);
		assertSame(player, Emulator.get("SoundManager", "player"));
		assertEquals(Player.STARTED, player.getState());
		// Level 2's state switches to another track.
		Emulator.call("SoundManager", "playForState", 2);
		assertEquals("/sound/cave.mid", Emulator.get("SoundManager", "currentTrack"));
	}
}
