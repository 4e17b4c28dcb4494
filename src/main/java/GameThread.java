/**
 * The frame loop: it asks for a repaint each frame and clears dirty, until destroyApp clears
 * screen. The game's ticks run on a thread of their own, so that finishLevel, which waits until
 * dirty is cleared, never waits on the thread that clears it, and so that the event thread can
 * paint the loading bar while a tick loads a level.
 */
public class GameThread extends Thread {
	public SWApp app;
	public GameScreen screen;
	// The overworld walker, in pixels; facingRight is its transform index, 0 right and 4 left.
	public int playerX, playerY, facingRight;
	public long startMs;
	public boolean running = true, ready;

	public GameThread(SWApp app, GameScreen screen, int playerX, int playerY, int facingRight, int startMs, boolean ready) {
		this.app = app;
		this.screen = screen;
		this.playerX = playerX;
		this.playerY = playerY;
		this.facingRight = facingRight;
		this.startMs = startMs;
		this.ready = ready;
	}

	public void run() {
		new Thread(new Runnable() {
			public void run() {
				while (screen != null) {
					tick();
					sleepFrame();
				}
			}
		}).start();
		GameScreen canvas;
		while ((canvas = screen) != null) {
			// pauseApp clears running; it is on again once startApp has cleared paused.
			if (!SWApp.paused)
				running = true;
			canvas.repaint();
			sleepFrame();
			canvas.dirty = false;
		}
	}

	private static void sleepFrame() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
		}
	}

	public void tick() {
		GameScreen game = screen;
		if (game == null || !SWApp.started || !running || SWApp.paused || game.menuActive || game.showStatus || game.showShop
				|| GameScreen.cutscene || game.suspended)
			return;
		if (!GameScreen.inWorld) {
			Combatant.player.update(true);
			for (int i = 0; i < Combatant.fighters.length; i++)
				Combatant.fighters[i].update(false);
			return;
		}
		GameMap level = GameScreen.level;
		int size = GameScreen.tileSize;
		int x = playerX + game.moveX, y = playerY - game.moveY;
		ready = false;
		if (x != playerX && !level.isSolid(x / size, playerY / size)) {
			facingRight = x > playerX ? 0 : 4;
			playerX = x;
			ready = true;
		}
		if (y != playerY && !level.isSolid(playerX / size, y / size)) {
			playerY = y;
			ready = true;
		}
		if (game.fireHeld) {
			game.fireHeld = false;
			int tile = (playerY / size) * level.mapWidth + playerX / size;
			// Markers 0 and 2 share their tile with 5 and are entered only while drawLevelScene
			// names them there.
			for (int i = 0; i < level.extraIds.length; i++) {
				if (level.extraIds[i] == tile && (i >= GameScreen.bestMilestone || (i != 0 && i != 2))) {
					GameScreen.endReason = i + 1;
					game.loadLevel(GameScreen.endReason + "", GameScreen.endReason);
					level.refreshTriggers(GameScreen.bestMilestone >= GameScreen.endReason);
					game.enterWorld();
					game.soundBank.playForState(GameScreen.endReason);
					return;
				}
			}
		}
	}
}
