/*
 * Plays the story parts of the levels. Tests enter a marker, move the player onto a region's tile
 * with Emulator.place, then wait for the tick thread to start a dialog, open a shop, change the
 * fighters or leave the level. While GameScreen.cutscene is set, tick does nothing, so closeDialog
 * must end a dialog before the player can move again. Marker i enters level i + 1, except that
 * markers 0, 2 and 5 share a tile, and bestMilestone decides which of them enters.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The levels' dialogs, shops, water, spikes, special regions, story fighters and the win. */
public class StoryTest {
	static Object player() {
		return Emulator.player();
	}

	/**
	 * Only for boolean fields; any other type throws on the cast.
	 */
	static boolean is(Object owner, String name) {
		return (Boolean) Emulator.get(owner, name);
	}

	static void waitFor(Object owner, String name, boolean value) throws Exception {
		Emulator.waitFor(() -> is(owner, name) == value);
	}

	@Test
	public void theOpeningDialogPagesAndShowsItsSpeakersPortrait() throws Exception {
		Emulator.wipeSave();
		Emulator.start();
		// FIRE on entry 0 starts the game with dialog 218.
		Emulator.key(Emulator.FIRE);
		assertTrue(is("GameScreen", "cutscene"));
		// speaker [6]: the sixth face of portraits.png stands on the right, at x 103
		assertEquals(0x55788c, Emulator.pixel(110, 30));
		assertTrue(is(Emulator.screen(), "dialogHasMore"));
		Emulator.key(Emulator.FIRE);
		// Paging within one long entry keeps dialogIndex and moves dialogOffset forward.
		assertEquals(218, Emulator.num("GameScreen", "dialogIndex"));
		assertTrue(Emulator.num("GameScreen", "dialogOffset") > 0);
		while (Emulator.num("GameScreen", "dialogIndex") == 218) {
			// 60 ms is longer than the frame loop's 50 ms sleep, so a frame has been painted
			// before each FIRE.
			Thread.sleep(60);
			Emulator.key(Emulator.FIRE);
		}
		assertEquals(219, Emulator.num("GameScreen", "dialogIndex"));
		assertEquals(0, Emulator.num("GameScreen", "dialogSpeaker"));
		assertEquals(0x0078c8, Emulator.pixel(10, 30));
		Emulator.closeDialog();
		assertFalse(is("GameScreen", "cutscene"));
	}

	@Test
	public void aDialogRegionStopsTheGameAndItsQuestLineIsKeptAfterARestart() throws Exception {
		Emulator.play();
		// Marker 1 enters level 2.
		Emulator.enter(1);
		Emulator.waitGrounded();
		// place puts the centre at 4 * 15 + 7 = 67 and 8 * 15 + 5 = 125 pixels, inside a dialog
		// region.
		Emulator.place(player(), 4, 8);
		waitFor("GameScreen", "cutscene", true);
		assertEquals(1, Emulator.num("GameScreen", "dialogIndex"));
		int x = Emulator.num(player(), "posX");
		// tick returns early during the cutscene, so RIGHT leaves posX unchanged.
		Emulator.hold(Emulator.RIGHT, 200);
		assertEquals(x, Emulator.num(player(), "posX"));
		Emulator.closeDialog();
		Emulator.place(player(), 30, 8);
		waitFor("GameScreen", "cutscene", true);
		Emulator.closeDialog();
		// The second region's dialog sets the quest text, starting from entry 12.
		assertEquals(12, Emulator.num("GameScreen", "infoStart"));
		String[] quest = (String[]) Emulator.get("GameScreen", "infoLines");
		assertEquals("Follow the tunnels out of", quest[0]);
		// STAR opens the menu, and LEFT wraps from entry 0 to Exit, whose FIRE is pressed by
		// Emulator.exit.
		Emulator.key(Emulator.STAR);
		Emulator.key(Emulator.LEFT);
		Emulator.exit(); // Exit saves
		Emulator.start();
		assertArrayEquals(quest, (String[]) Emulator.get("GameScreen", "infoLines"));
	}

	@Test
	public void jumpingInAShopOpensItsListAndFireBuysTheRowUnderTheCursor() throws Exception {
		Emulator.play();
		Emulator.enter(0);
		Object screen = Emulator.screen();
		// 500 gold pays for every purchase below.
		Emulator.set("GameScreen", "gold", 500);
		Emulator.waitGrounded();
		Emulator.place(player(), 10, 10);
		// The sleep lets the player settle on the shop's tile before the jump that opens the shop.
		Thread.sleep(200);
		Emulator.hold(Emulator.UP, 150);
		waitFor(screen, "showShop", true);
		assertEquals(0, Emulator.num("GameScreen", "shopIndex"));
		// The game updates selectedCode, so each move of the cursor is waited for.
		Emulator.waitFor(() -> Emulator.num("GameScreen", "selectedCode") == 56);
		Emulator.key(Emulator.FIRE); // a refill for 20
		// The refill costs 20, so 500 becomes 480.
		assertEquals(1, Emulator.num("GameScreen", "healthLevel"));
		assertEquals(480, Emulator.num("GameScreen", "gold"));
		Emulator.set(player(), "health", 20);
		Emulator.key(Emulator.DOWN);
		Emulator.waitFor(() -> Emulator.num("GameScreen", "selectedCode") == 57);
		Emulator.key(Emulator.FIRE); // full health, not taken while unhurt
		assertEquals(480, Emulator.num("GameScreen", "gold"));
		// '8' moves the cursor on to the armour's row.
		Emulator.key('8');
		Emulator.waitFor(() -> Emulator.num("GameScreen", "selectedCode") == 49);
		Emulator.key(Emulator.FIRE); // armour for 150
		// The armour costs 150, so 480 becomes 330.
		assertEquals(1, Emulator.num("GameScreen", "armorBought"));
		assertEquals(330, Emulator.num("GameScreen", "gold"));
		// Once the armour is bought, all 20 calls to rollAttack return 3 or more.
		for (int i = 0; i < 20; i++)
			assertTrue((Integer) Emulator.call(player(), "rollAttack") >= 3);
		// armour drops out of the list, the shield takes its row, and the last row leaves
		Emulator.waitFor(() -> Emulator.num("GameScreen", "selectedCode") == 52);
		Emulator.key(Emulator.DOWN);
		Emulator.waitFor(() -> Emulator.num("GameScreen", "selectedCode") == 64);
		// FIRE on the last row closes the shop.
		Emulator.key(Emulator.FIRE);
		assertFalse(is(screen, "showShop"));
	}

	@Test
	public void theSmithSellsWeaponAndBootsOnceWhenTheGoldSuffices() throws Exception {
		Emulator.play();
		// Marker 6 enters level 7, where the shop at tile 13, 8 has index 2.
		Emulator.enter(6);
		Emulator.set("GameScreen", "gold", 300);
		Emulator.waitGrounded();
		Emulator.place(player(), 13, 8);
		Thread.sleep(200);
		Emulator.hold(Emulator.UP, 150);
		waitFor(Emulator.screen(), "showShop", true);
		assertEquals(2, Emulator.num("GameScreen", "shopIndex"));
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.DOWN);
		Emulator.waitFor(() -> Emulator.num("GameScreen", "selectedCode") == 50);
		Emulator.key(Emulator.FIRE); // the weapon for 220
		assertEquals(1, Emulator.num("GameScreen", "weaponBought"));
		assertEquals(2, Emulator.num("GameScreen", "lastPurchase"));
		// 300 - 220 leaves 80.
		assertEquals(80, Emulator.num("GameScreen", "gold"));
		Emulator.waitFor(() -> Emulator.num("GameScreen", "selectedCode") == 53);
		Emulator.key(Emulator.FIRE); // boots for 200 are too dear
		assertEquals(0, Emulator.num("GameScreen", "bootsBought"));
		// With exactly 200 the boots are bought, leaving 0 gold and purchaseTier at 2.
		Emulator.set("GameScreen", "gold", 200);
		Emulator.key(Emulator.FIRE);
		assertEquals(2, Emulator.num("GameScreen", "purchaseTier"));
		assertEquals(0, Emulator.num("GameScreen", "gold"));
	}

	@Test
	public void thePlayerDivesSwimsAndHopsOutOfWater() throws Exception {
		Emulator.play();
		// Marker 3 enters level 4.
		Emulator.enter(3);
		Emulator.waitGrounded();
		Object player = player();
		// the ledge's edge: the centre over the pool's first column, the feet still on the ledge
		Emulator.set(player, "posX", 181 << 8);
		Emulator.waitGrounded();
		// DOWN at the ledge's edge drops the player into the water, shown as animState 3.
		Emulator.press(Emulator.DOWN);
		Emulator.waitFor(() -> Emulator.num(player, "animState") == 3);
		Emulator.release(Emulator.DOWN);
		int y = Emulator.num(player, "posY");
		// '8' takes it deeper while it stays in state 3.
		Emulator.hold('8', 300);
		assertTrue(Emulator.num(player, "posY") > y);
		assertEquals(3, Emulator.num(player, "animState"));
		// UP brings it up and out in state 2, above y 65.
		Emulator.press(Emulator.UP);
		Emulator.waitFor(() -> Emulator.num(player, "animState") == 2);
		Emulator.release(Emulator.UP);
		assertTrue(Emulator.num(player, "posY") < 65 << 8);
	}

	@Test
	public void spikesHurtAndMakeThePlayerBlink() throws Exception {
		Emulator.play();
		Emulator.enter(0);
		Emulator.waitGrounded();
		// The spikes at tile 30, 10 of level 1 hurt and start the same cooldown as other damage.
		Emulator.place(player(), 30, 10);
		Emulator.waitFor(() -> Emulator.num(player(), "health") < 20);
		assertTrue(Emulator.num(player(), "cooldown") > 0);
	}

	@Test
	public void downDropsThroughAMarkedFloorAndMarkedWallsLetThePlayerPass() throws Exception {
		Emulator.play();
		// Each part first calls play, which wipes the save and restarts. In level 9, DOWN from
		// tile 15, 4 must take the player below y 120.
		Emulator.enter(8);
		Emulator.waitGrounded();
		Emulator.place(player(), 15, 4);
		Emulator.waitGrounded();
		Emulator.press(Emulator.DOWN);
		Emulator.waitFor(() -> Emulator.num(player(), "posY") > 120 << 8);
		Emulator.release(Emulator.DOWN);
		Emulator.play();
		Emulator.enter(1);
		Emulator.waitGrounded();
		// In level 2 the centre starts at x 21 * 15 + 7 = 322 and must pass 350 through the marked
		// wall.
		Emulator.place(player(), 21, 8);
		Emulator.press(Emulator.RIGHT);
		Emulator.waitFor(() -> Emulator.num(player(), "posX") > 350 << 8);
		Emulator.release(Emulator.RIGHT);
		Emulator.play();
		Emulator.enter(6);
		Emulator.waitGrounded();
		// In level 7 the centre starts at x 6 * 15 + 7 = 97 and must get below 70 going left.
		Emulator.place(player(), 6, 8);
		Emulator.press(Emulator.LEFT);
		Emulator.waitFor(() -> Emulator.num(player(), "posX") < 70 << 8);
		Emulator.release(Emulator.LEFT);
	}

	@Test
	public void anExitRegionWithAFlagLeavesTheLevelWithoutCompletingIt() throws Exception {
		Emulator.play();
		Emulator.enter(6);
		Emulator.waitGrounded();
		// This region of level 7 returns to the overworld with no status panel, and bestMilestone
		// stays 0.
		Emulator.place(player(), 25, 8);
		Emulator.waitFor(() -> is("GameScreen", "inWorld"));
		assertFalse(is(Emulator.screen(), "showStatus"));
		assertEquals(0, Emulator.num("GameScreen", "bestMilestone"));
	}

	@Test
	public void aDialogRegionOfFlagOneBringsSoldiersIntoDeadSlotsAndTheChickLeaves() throws Exception {
		Emulator.play();
		Emulator.enter(4);
		Emulator.waitGrounded();
		Object chick = Emulator.fighter(3);
		// Slots 0 and 1 are emptied so that the region's soldiers can take them.
		Emulator.set(Emulator.fighter(0), "alive", false);
		Emulator.set(Emulator.fighter(1), "alive", false);
		Emulator.place(player(), 24, 10);
		waitFor("GameScreen", "cutscene", true);
		// Types 5 and 6 fill the two dead slots in order.
		assertEquals(5, Emulator.num(Emulator.fighter(0), "type"));
		assertEquals(6, Emulator.num(Emulator.fighter(1), "type"));
		assertTrue(is(Emulator.fighter(0), "alive"));
		// The chick is put 40 pixels right of the player. After the dialog it leaves and ends not
		// alive.
		Emulator.set(chick, "posX", Emulator.num(player(), "posX") + (40 << 8));
		Emulator.closeDialog();
		waitFor(chick, "alive", false);
		waitFor("Combatant", "inCutscene", false);
	}

	@Test
	public void theMayorWakesAndHisDeathBringsTheNoblemanWhoseLandingEndsLevelOne() throws Exception {
		Emulator.play();
		Emulator.enter(0);
		Emulator.waitGrounded();
		Object mayor = Emulator.fighter(4);
		// The mayor, fighter 4, stays flying until its region's dialog 56 wakes it.
		assertTrue(is(mayor, "flying"));
		Emulator.place(player(), 45, 10);
		waitFor("GameScreen", "cutscene", true);
		assertEquals(56, Emulator.num("GameScreen", "dialogIndex"));
		assertFalse(is(mayor, "flying"));
		Emulator.closeDialog();
		// Health 0 followed by applyKnockback takes it through its death without a fight. The
		// nobleman then takes slot 0 as type 13.
		Emulator.set(mayor, "health", 0);
		Emulator.call(mayor, "applyKnockback", 0, 0);
		Emulator.waitFor(() -> Emulator.num(Emulator.fighter(0), "type") == 13);
		waitFor("GameScreen", "cutscene", true);
		assertEquals(64, Emulator.num("GameScreen", "dialogIndex"));
		Emulator.closeDialog();
		// Closing dialog 64 ends level 1 with bestMilestone 1 and a new quest.
		Emulator.waitFor(() -> is("GameScreen", "inWorld"));
		assertEquals(1, Emulator.num("GameScreen", "bestMilestone"));
		assertEquals("The nobleman rules the town", ((String[]) Emulator.get("GameScreen", "infoLines"))[0]);
	}

	@Test
	public void levelSixHasOnlyTheNoblemanAndHisDialogWhichEndsIt() throws Exception {
		Emulator.play();
		// With bestMilestone 3, tick skips markers 0 and 2 on the shared tile, since both are
		// below 3, and marker 5 loads map 3.
		Emulator.set("GameScreen", "bestMilestone", 3);
		Emulator.enter(5);
		Object level = Emulator.get("GameScreen", "level");
		assertEquals("3", Emulator.get(level, "mapName"));
		Object[] fighters = (Object[]) Emulator.get("Combatant", "fighters");
		for (Object f : fighters)
			assertEquals(Emulator.num(f, "type") == 13, is(f, "alive"));
		// No region lies at pixel 41 * 15 = 615, 140.
		assertEquals(-1, (int) (Integer) Emulator.call(level, "findRegion", 41 * 15, 140));
		Emulator.place(player(), 9, 8);
		waitFor("GameScreen", "cutscene", true);
		Emulator.closeDialog();
		Emulator.waitFor(() -> is("GameScreen", "inWorld"));
		assertEquals(6, Emulator.num("GameScreen", "bestMilestone"));
		// won, it comes back without its story: no fighters and no dialog
		Emulator.key(Emulator.FIRE);
		Emulator.enter(5);
		for (Object f : (Object[]) Emulator.get("Combatant", "fighters"))
			assertFalse(is(f, "alive"));
		assertEquals(-1, (int) (Integer) Emulator.call(Emulator.get("GameScreen", "level"), "findRegion", 140, 140));
	}

	@Test
	public void levelThreeLosesTheNoblemanAndHisDialog() throws Exception {
		Emulator.play();
		// With bestMilestone 1, tick's loop reaches marker 2 before 5, and 2 >= 1, so the shared
		// tile enters level 3.
		Emulator.set("GameScreen", "bestMilestone", 1);
		Emulator.enter(2);
		assertEquals(3, Emulator.num("GameScreen", "currentLevel"));
		// Slot 0 is dead, slot 1 is alive, and no region answers at pixel 140, 140.
		assertFalse(is(Emulator.fighter(0), "alive"));
		assertTrue(is(Emulator.fighter(1), "alive"));
		assertEquals(-1, (int) (Integer) Emulator.call(Emulator.get("GameScreen", "level"), "findRegion", 140, 140));
	}

	@Test
	public void theBossWakesOnDialogFourteenAndItsDeathEndsTheLevel() throws Exception {
		Emulator.play();
		Emulator.enter(7);
		Emulator.waitGrounded();
		Object boss = Emulator.fighter(2);
		// Fighter 2 starts with 75 health and stays flying until its region's dialog.
		assertEquals(75, Emulator.num(boss, "health"));
		Emulator.place(player(), 24, 8);
		waitFor("GameScreen", "cutscene", true);
		assertFalse(is(boss, "flying"));
		Emulator.closeDialog();
		Emulator.set(boss, "health", 0);
		Emulator.call(boss, "applyKnockback", 0, 0);
		waitFor("GameScreen", "cutscene", true);
		// The boss's death brings dialog 221, and closing it ends the level with bestMilestone 8.
		assertEquals(221, Emulator.num("GameScreen", "dialogIndex"));
		Emulator.closeDialog();
		Emulator.waitFor(() -> is("GameScreen", "inWorld"));
		assertEquals(8, Emulator.num("GameScreen", "bestMilestone"));
	}

	@Test
	public void theGeneralTurnsIntoTheDemonThenAChickAndWinningBringsBackTheMenu() throws Exception {
		Emulator.play();
		// Marker 9 enters level 10; bestMilestone 9 also changes how the walker is drawn.
		Emulator.set("GameScreen", "bestMilestone", 9);
		assertEquals(0xc82828, Emulator.pixel(88, 88)); // the walker is the dragon
		Emulator.enter(9);
		Emulator.waitGrounded();
		Object general = Emulator.fighter(1);
		Emulator.place(player(), 24, 8);
		waitFor("GameScreen", "cutscene", true);
		assertFalse(is(general, "flying"));
		Emulator.closeDialog();
		Emulator.set(general, "health", 0);
		Emulator.call(general, "applyKnockback", 0, 0);
		// The general's death turns it into type 12 with dialog 187. It also puts type 5 into slot
		// 0 and takes fighter 2 away.
		Emulator.waitFor(() -> Emulator.num(general, "type") == 12);
		assertEquals(187, Emulator.num("GameScreen", "dialogIndex"));
		assertEquals(5, Emulator.num(Emulator.fighter(0), "type"));
		assertFalse(is(Emulator.fighter(2), "active"));
		Emulator.closeDialog();
		// After that dialog it becomes type 10, and dialog 192 follows; closing it wins the game.
		Emulator.waitFor(() -> Emulator.num(general, "type") == 10);
		waitFor("GameScreen", "cutscene", true);
		assertEquals(192, Emulator.num("GameScreen", "dialogIndex"));
		Emulator.closeDialog();
		Emulator.waitFor(() -> is("GameScreen", "inWorld"));
		assertEquals(10, Emulator.num("GameScreen", "bestMilestone"));
		assertTrue(is(Emulator.screen(), "showStatus"));
		// FIRE on the final panel goes back to the menu with the game reset: bestMilestone 0 and
		// 25 gold.
		Emulator.key(Emulator.FIRE);
		assertTrue(is(Emulator.screen(), "menuActive"));
		assertEquals(0, Emulator.num("GameScreen", "bestMilestone"));
		assertEquals(25, Emulator.num("GameScreen", "gold"));
	}
}
