/**
 * The frame loop: it asks for a repaint each frame and clears dirty, until destroyApp clears
 * screen. The game's ticks run on a thread of their own, so that finishLevel, which waits until
 * dirty is cleared, never waits on the thread that clears it, and so that the event thread can
 * paint the loading bar while a tick loads a level.
 */
public class GameThread extends Thread {
	public SWApp app;
	public GameScreen screen;
	// The overworld walker, in pixels; walkerTransform is its transform index, 0 right and 4 left.
	public int playerX, playerY, walkerTransform;
	public long startMs;
	public boolean running = true, walkerMoved;

	public GameThread(SWApp app, GameScreen screen, int playerX, int playerY, int walkerTransform, int startMs, boolean walkerMoved) {
		this.app = app;
		this.screen = screen;
		this.playerX = playerX;
		this.playerY = playerY;
		this.walkerTransform = walkerTransform;
		this.startMs = startMs;
		this.walkerMoved = walkerMoved;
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
		walkerMoved = false;
		if (x != playerX && !level.isSolid(x / size, playerY / size)) {
			walkerTransform = x > playerX ? 0 : 4;
			playerX = x;
			walkerMoved = true;
		}
		if (y != playerY && !level.isSolid(playerX / size, y / size)) {
			playerY = y;
			walkerMoved = true;
		}
		if (game.fireHeld) {
			game.fireHeld = false;
			int tile = (playerY / size) * level.mapWidth + playerX / size;
			// Markers 0 and 2 share their tile with 5 and are entered only while drawOverworld
			// names them there.
			for (int i = 0; i < level.extraIds.length; i++) {
				if (level.extraIds[i] == tile && (i >= GameScreen.bestMilestone || (i != 0 && i != 2))) {
					GameScreen.currentLevel = i + 1;
					game.loadLevel(GameScreen.currentLevel + "", GameScreen.currentLevel);
					level.refreshTriggers(GameScreen.bestMilestone >= GameScreen.currentLevel);
					game.enterLevel();
					game.soundBank.playForState(GameScreen.currentLevel);
					return;
				}
			}
		}
	}
}
