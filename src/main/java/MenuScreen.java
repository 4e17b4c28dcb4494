/*
 * Implements the title menu: a row of seven entries (index 3 is always skipped) browsed with left
 * and right keys, with play, help, volume, credits, info and exit actions, drawn over a background
 * image with text from SplashLoader.mainText. handleKey changes the selection and the sound
 * settings and starts or exits the game, and render draws whatever the selection and help flag
 * describe. Progress is kept in the record store "fk" as a single 32-byte record that loadState
 * reads into the game, saveAll writes in full, saveSettings patches and resetRecordStore
 * recreates. The static methods work through the app and game references that the constructor
 * stores.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MenuScreen {
	/**
	 * Static, but set by the constructor, so a MenuScreen must be built before any static save or
	 * load method runs.
	 */
	private static SWApp app;
	private static GameScreen game;
	private int tickCount;
	private Image background;

	private static RecordStore recordStore;

	private static int pendingCount = 0;
	private static int pendingX = 0;
	private static int pendingY = 0;
	public static boolean enabled = true;
	/**
	 * Volume moves in steps of 33 between the clamps 0 and 99, so it stays at 0, 33, 66 or 99, the
	 * four values render has labels for.
	 */
	private static byte volumeStep = 33;
	/**
	 * While true, handleKey ignores every key.
	 */
	private boolean locked = false;
	
	public boolean visible = false;
	// Current menu selection index (0=play, 1=help, 2=volume, 3=sound (skipped), 4=credits, 5=info, 6=exit)
	public int selected;
	public boolean showHelp = false;
	public static boolean gameStarted = false;

	/**
	 * The game reference is stored before loadState runs, because loadState writes the saved
	 * values into that game.
	 */
	public MenuScreen(SWApp app,GameScreen gameRef,boolean skipStateLoad) {
		this.app = app;
		this.game = gameRef;
		if (!skipStateLoad) {
			this.loadState();
		}
		this.loadBackground();
		this.selected = 0;
		game.soundBank.playTrack(0);
	}
	
	public void loadBackground() {
		try {
			this.background = Image.createImage("/bg.png");
		} catch (Exception e) {}
	}
	
	/**
	 * The background covers the top, and a black strip fills everything below its height. The
	 * credits entry blanks the whole screen so its text is readable.
	 */
	public void render(Graphics g) {
		g.setClip(0,0,game.screenWidth,game.screenHeight);
		g.drawImage(background,0,0,0);
		if (selected == 4) {
			g.setColor(0);
			g.fillRect(0,0,game.screenWidth,game.screenHeight);
		}
		g.setColor(0);
		g.fillRect(0,background.getHeight(),game.screenWidth,game.screenHeight);
		String label = "";
		int step = 0;
		if (showHelp) {
			// System face, plain style, small size; the line height of this font spaces the five
			// help lines.
			Font f = Font.getFont(0,0,8);
			Font old = g.getFont();
			g.setFont(f);
			step = f.getHeight();
			for (int i=0;i<5;i++)
				drawText(g,SplashLoader.mainText[32+i],game.screenWidth/2, 60 + (i*step), 16 | 1);
			g.setFont(old);
		}
		else {
			switch (selected) {
				case 0: label = SplashLoader.mainText[1]; break;
				case 1: label = SplashLoader.mainText[0]; break;
				case 2:
					String v = SplashLoader.mainText[3] + " ";
					// Only the four step values have a label; any other volume would show just the
					// prefix.
					switch (game.soundBank.volume) {
						case 0: v += SplashLoader.mainText[7]; break;
						case 33: v += SplashLoader.mainText[28]; break;
						case 66: v += SplashLoader.mainText[29]; break;
						case 99: v += SplashLoader.mainText[30]; break;
					}
					label = v;
					break;
				case 4: // credits
					label = SplashLoader.mainText[80];
					// Eleven 8-pixel rows ending 25 pixels above the bottom, so a 208-pixel screen
					// starts at 208 - 25 - 88 = 95. Row 6 is not drawn but still advances cy,
					// which leaves a blank gap. Rows 0 and 7 are centred and the rest sit at x =
					// 5.
					int cy = game.screenHeight - 25 - (11 * 8);
					for (int i=0;i<11;i++) {
						if (i != 6) {
							String cl = SplashLoader.mainText[69+i];
							int cx = 5;
							if (i == 0 | i == 7)
								cx = (game.screenWidth - Font2.width(cl)) / 2;
							Font2.draw(g,cl,cx,cy);
						}
						cy += 8;
					}
					String ver = "v"+app.getAppProperty("MIDlet-Version");
					Font2.draw(g,ver,4,cy);
					break;
				case 5: // info
					label = SplashLoader.mainText[81];
					// Four 8-pixel rows placed to end 25 pixels above the bottom, just above the
					// label.
					int sy = game.screenHeight - 20 - 5 - (4 * 8);
					for (int i=0;i<4;i++) {
						String sl = SplashLoader.mainText[65+i];
						Font2.draw(g,sl,3 + (game.screenWidth - Font2.width(sl)) / 2,sy);
						sy += 8;
					}
					break;
				case 6: label = SplashLoader.mainText[31]; break;
			}
		}
		drawText(g,label,game.screenWidth/2,game.screenHeight-20,16 | 1);
		// The arrow hints sit one sixteenth of the width in from each edge, on the label's
		// baseline row.
		drawText(g,"<",game.screenWidth >> 4, game.screenHeight-20,0);
		drawText(g,">",game.screenWidth - (game.screenWidth >> 4) - 5, game.screenHeight-20,0);
	}
	
	public void drawText(Graphics g,String text,int x,int y,int align) {
		g.setColor(0xFFFFFF);
		g.drawString(text,x,y,align);
	}

	// negative key codes are the phone's raw navigation keys
	public void handleKey(int k) {
		if (locked) return;
		// Any key closes the help page. Star also wipes the saved progress and starts a new game.
		if (showHelp) {
			if (k == Canvas.KEY_STAR) {
				resetRecordStore();
				startGame();
			}
		}
		showHelp = false;
		// Select comes as the number 5 key, the FIRE game action or the raw code -5.
		if (k == Canvas.KEY_NUM5 | k == Canvas.FIRE | k == -5) {
			switch (selected) {
				case 1:
					showHelp = true;
					break;
				case 0:
					startGame();
					return;
				case 2:
					saveSettings();
					break;
				case 6:
					exit();
					break;
			}
		}
		// Moving left wraps from 0 to 6 and skips 3, so from 4 it lands on 2.
		if (k == -3 | k == Canvas.KEY_NUM4) {
			if (selected != 0)
				selected--;
			else
				selected = 6;
			if (selected == 3)
				selected--;
		}
		// Moving right can reach 7 from 6, and the modulo below wraps that to 0. From 2 it skips
		// to 4.
		if (k == -4 | k == Canvas.KEY_NUM6) {
			selected++;
			if (selected == 3)
				selected++;
		}
		tickCount += 7;
		selected %= 7;
		int oldVolume = game.soundBank.volume;
		// Up and down change the volume by one step, but only while the volume entry is selected.
		if (k == -1 | k == Canvas.KEY_NUM2) {
			if (selected == 2)
				game.soundBank.volume += volumeStep;
			if (selected == 3)
				game.alert = !game.alert;
		}
		if (k == -2 | k == Canvas.KEY_NUM8) {
			if (selected == 2)
				game.soundBank.volume -= volumeStep;
			if (selected == 3)
				game.alert = !game.alert;
		}
		if (game.soundBank.volume < 0)
			game.soundBank.volume = 0;
		if (game.soundBank.volume > 99)
			game.soundBank.volume = 99;
		// Leaving silence (0 to 33) turns sound back on and reloads the requested file. Dropping
		// from 33 to 0 stops the player. The exact matches hold because volume only moves by whole
		// steps.
		if (game.soundBank.volume == volumeStep & oldVolume == 0) {
			game.soundBank.soundOn = true;
			game.soundBank.forceReload = true;
			game.soundBank.playFile(game.soundBank.requestedFile);
		}
		if (game.soundBank.volume == 0 & oldVolume == volumeStep) {
			game.soundBank.soundOn = false;
			game.soundBank.stopPlayer();
		}
		if (game.soundBank.volume != oldVolume) {
			game.soundBank.setVolume(game.soundBank.volume);
		}
		// Every key that is not ignored by the lock flags the game screen as dirty.
		game.dirty = true;
	}
	
	/**
	 * The state is saved before the audio stops and the MIDlet is destroyed.
	 */
	public void exit() {
		saveAll();

		game.soundBank.stopPlayer();

		app.destroyApp(false);
	}

	public void startGame() {
		// Only the first call loads a level, because gameStarted stays true afterwards;
		// resetRecordStore clears it again.
		if (!gameStarted) {
			if (!game.inWorld) {
				// The level name is currentLevel written as a number, so 1 gives "1".
				game.loadLevel(game.currentLevel+"",game.currentLevel);
				game.enterLevel();
			} else {
				game.loadLevel("world",0);
				game.startTimer();
			}
			// With no milestone recorded, the opening cutscene dialog starts at entry 26 of
			// dialogStarts.
			if (game.bestMilestone == 0) {
				game.cutscene = true;
				game.dialogOffset = 0;
				game.dialogIndex = GameMap.dialogStarts[26] - 1;
				game.advanceDialog();
			}
		}
		gameStarted = true;
		app.resumeGame();
	}
	
	/**
	 * Reads record 1, replaces only the volume byte (14) and the alert byte (15), and writes it
	 * back, so the other saved fields are kept. An empty store first gets a zeroed record from
	 * resetRecordStore.
	 */
	public static void saveSettings() {
		try {
			recordStore = RecordStore.openRecordStore("fk",true);
			byte[] data = new byte[32];
			if (recordStore.getNumRecords() == 0) {
				recordStore.closeRecordStore();
				resetRecordStore();
				recordStore = RecordStore.openRecordStore("fk",true);
			}
			recordStore.getRecord(1, data, 0);
			data[14] = (byte)(game.soundBank.volume & 0xFF);
			if (game.alert) data[15] = (byte)(1);
			else data[15] = (byte)(0);
			recordStore.setRecord(1,data,0,32);
			recordStore.closeRecordStore();
		} catch (Exception e) {}
	}
	
	public static void loadState() {
		try {
			recordStore = RecordStore.openRecordStore("fk",true);
			byte[] data = new byte[32];
			if (recordStore.getNumRecords() == 0) {
				recordStore.closeRecordStore();
				resetRecordStore();
				recordStore = RecordStore.openRecordStore("fk",true);
			}
			recordStore.getRecord(1, data, 0);
			// Each field is a little-endian 16-bit value, low byte first. The & 0xFF stops sign
			// extension, so bytes 0x2C and 0x01 give 44 + 256 = 300.
			game.currentLevel = (data[0] & 0xFF)+((data[1] & 0xFF) << 8);
			game.bestMilestone = (data[2] & 0xFF)+((data[3] & 0xFF) << 8);
			game.gold = (data[4] & 0xFF)+((data[5] & 0xFF) << 8);
			game.healthLevel = (data[6] & 0xFF)+((data[7] & 0xFF) << 8);
			app.gameThread.playerX = (data[8] & 0xFF)+((data[9] & 0xFF) << 8);
			app.gameThread.playerY = (data[10] & 0xFF)+((data[11] & 0xFF) << 8);
			Combatant.player.health = (data[12] & 0xFF)+((data[13] & 0xFF) << 8);
			game.soundBank.volume = data[14]&0xFF;
			game.soundBank.setVolume(game.soundBank.volume);
			if (data[15] != 0)
				game.alert = true;
			else
				game.alert = false;
			game.killTotal = (data[16] & 0xFF) + ((data[17] & 0xFF) << 8);
			game.shieldBought = (data[18] & 0xFF) + ((data[19] & 0xFF) << 8);
			game.bootsBought = (data[20] & 0xFF) + ((data[21] & 0xFF) << 8);
			game.armorBought = (data[22] & 0xFF) + ((data[23] & 0xFF) << 8);
			game.weaponBought = (data[24] & 0xFF) + ((data[25] & 0xFF) << 8);
			// totalSeconds takes four bytes, 26 to 29, low byte first.
			game.totalSeconds =
				(data[26] & 0xFF)+((data[27] & 0xFF) << 8)+((data[28] & 0xFF) << 16)+((data[29] & 0xFF) << 24);
			game.infoStart = (data[30] & 0xFF)+((data[31] & 0xFF) << 8);
			// An infoStart of 0 means no dialog was saved; otherwise the dialog resumes one step
			// before the saved index.
			if (game.infoStart < 1) {
				game.infoLines[0] = SplashLoader.mainText[37];
			} else {
				game.dialogIndex = game.infoStart - 1;
				game.advanceDialog();
			}
			// Derived values are rebuilt from the bought flags. weaponBought outranks armorBought
			// for lastPurchase, and bootsBought outranks shieldBought for purchaseTier.
			game.lastPurchase = 0;
			if (game.armorBought == 1)
				game.lastPurchase = 1;
			if (game.weaponBought == 1)
				game.lastPurchase = 2;
			game.purchaseTier = 0;
			if (game.shieldBought == 1)
				game.purchaseTier = 1;
			if (game.bootsBought == 1)
				game.purchaseTier = 2;
			recordStore.closeRecordStore();
		} catch (Exception e) {}
	}
	
	/**
	 * Writes all 32 bytes in the layout loadState reads. Only the low 16 bits of each field are
	 * kept, so a gold of 70000 would come back as 4464. setRecord needs record 1 to exist already,
	 * and any exception is caught, so a failed write leaves nothing saved.
	 */
	public static void saveAll() {
		try {
			recordStore = RecordStore.openRecordStore("fk",true);
			byte[] data = new byte[32];
			int t = game.currentLevel;
			data[0] = (byte)(t & 0xFF);
			data[1] = (byte)((t >> 8) & 0xFF);
			t = game.bestMilestone;
			data[2] = (byte)(t & 0xFF);
			data[3] = (byte)((t >> 8) & 0xFF);
			t = game.gold;
			data[4] = (byte)(t & 0xFF);
			data[5] = (byte)((t >> 8) & 0xFF);
			t = game.healthLevel;
			data[6] = (byte)(t & 0xFF);
			data[7] = (byte)((t >> 8) & 0xFF);
			t = app.gameThread.playerX;
			data[8] = (byte)(t & 0xFF);
			data[9] = (byte)((t >> 8) & 0xFF);
			t = app.gameThread.playerY;
			data[10] = (byte)(t & 0xFF);
			data[11] = (byte)((t >> 8) & 0xFF);
			t = Combatant.player.health;
			data[12] = (byte)(t & 0xFF);
			data[13] = (byte)((t >> 8) & 0xFF);
			data[14] = (byte)(game.soundBank.volume & 0xFF);
			if (game.alert) data[15] = (byte)(1);
			else data[15] = (byte)(0);
			t = game.killTotal;
			data[16] = (byte)(t & 0xFF);
			data[17] = (byte)((t >> 8) & 0xFF);
			t = game.shieldBought;
			data[18] = (byte)(t & 0xFF);
			data[19] = (byte)((t >> 8) & 0xFF);
			t = game.bootsBought;
			data[20] = (byte)(t & 0xFF);
			data[21] = (byte)((t >> 8) & 0xFF);
			t = game.armorBought;
			data[22] = (byte)(t & 0xFF);
			data[23] = (byte)((t >> 8) & 0xFF);
			t = game.weaponBought;
			data[24] = (byte)(t & 0xFF);
			data[25] = (byte)((t >> 8) & 0xFF);
			long t2 = game.totalSeconds;
			data[26] = (byte)(t2 & 0xFF);
			data[27] = (byte)((t2 >> 8) & 0xFF);
			data[28] = (byte)((t2 >> 16) & 0xFF);
			data[29] = (byte)((t2 >> 24) & 0xFF);
			t = game.infoStart;
			data[30] = (byte)(t & 0xFF);
			data[31] = (byte)((t >> 8) & 0xFF);
			recordStore.setRecord(1,data,0,32);
			recordStore.closeRecordStore();
		} catch (Exception e) {}
	}
	
	/**
	 * Deletes the store and recreates it with one zeroed 32-byte record, then puts the new-game
	 * defaults into the game and saves them over that record.
	 */
	public static void resetRecordStore() {
		try {
			recordStore.deleteRecordStore("fk");
			recordStore = RecordStore.openRecordStore("fk",true);
			byte[] data = new byte[32];
			recordStore.addRecord(data, 0, 32);
			recordStore.closeRecordStore();
		} catch (Exception e) {}
		// The volume is kept across the reset so wiping progress does not change the sound
		// setting.
		int volume = game.soundBank.volume;
		game.totalSeconds = game.killTotal =
		game.shieldBought =
		game.bootsBought =
		game.armorBought =
		game.weaponBought =
		game.purchaseTier =
		game.lastPurchase = 0;
		game.showStatus = game.bossMode = false;
		game.currentLevel = 1;
		game.bestMilestone = 0;
		game.gold = 25;
		game.healthLevel = 0;
		app.gameThread.playerX = 318;
		app.gameThread.playerY = 210;
		Combatant.player.health = 20;
		game.soundBank.volume = volume;
		game.infoStart = 0;
		game.infoLines[0] = SplashLoader.mainText[37];
		game.startTimer();
		// Cleared so the next startGame loads a level again.
		gameStarted = false;
		saveAll();
		// All bought values were just set to 0, so lastPurchase and purchaseTier both come out 0.
		game.lastPurchase = 0;
		if (game.armorBought == 1)
			game.lastPurchase = 1;
		if (game.weaponBought == 1)
			game.lastPurchase = 2;
		game.purchaseTier = 0;
		if (game.shieldBought == 1)
			game.purchaseTier = 1;
		if (game.bootsBought == 1)
			game.purchaseTier = 2;
	}
}
