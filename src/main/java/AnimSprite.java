/*
 * Wraps a sprite sheet with a playlist of frame indices and draws frames centred on a point with
 * one of five transforms, and holds shared character sprites loaded by loadSprites. loadTiles cuts
 * a tile sheet into square tiles, appends transformed copies, and writes tile size, mode and count
 * into GameScreen state, so the static game field must be set before it runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class AnimSprite {
	public int width, height, frameCount;
	public Sprite sprite;
	public static Object lock = new Object();
	public static int counter = 0;
	public static GameScreen game;
	/**
	 * drawFrameTransformed indexes this by mirroringType, so valid values are 0 to 4.
	 */
	public static int transforms[] = { Sprite.TRANS_NONE,
		Sprite.TRANS_ROT270,
		Sprite.TRANS_ROT180,
		Sprite.TRANS_ROT90,
		Sprite.TRANS_MIRROR
	};
	public static AnimSprite walker, dragon, dude;
	public static AnimSprite characters[];
	/**
	 * The default list {0} keeps nextFrame on raw frame 0 until setFrames is called.
	 */
	private int[] frames = {0};
	private int frameIndex = 0;
	public AnimSprite(String path, int w, int h, int fc) {
		width = w;
		height = h;
		frameCount = fc;
		Image im = null;
		try {
			im = Image.createImage(path);
		} catch (Exception e) {
		}
		if (height == -1)
			height = im.getHeight();
		sprite = new Sprite(im, width, height);
		// The fc argument is discarded here; the count always comes from the sheet size.
		frameCount = sprite.getRawFrameCount();
		// Centring the reference pixel makes setRefPixelPosition place the frame's centre at x,y;
		// a width of 23 gives 11.
		sprite.defineReferencePixel(width >> 1, height >> 1);
	}
	/**
	 * The copy shares the same Sprite object, but gets its own frame list reset to {0}.
	 */
	public AnimSprite(AnimSprite as) {
		width = as.width;
		height = as.height;
		sprite = as.sprite;
	}
	public void setFrames(int fs[]) {
		frames = fs;
		frameIndex = 0;
	}
	/**
	 * This wraps to the first entry, so with frames {4,5,6} at index 2 the next frame shown is raw
	 * frame 4.
	 */
	public void nextFrame() {
		frameIndex ++;
		if (frameIndex >= frames.length)
			frameIndex = 0;
		setFrameIndex(frameIndex);
	}
	public void setFrameIndex(int i) {
		sprite.setFrame(frames[i]);
		frameIndex = i;
	}
	public int getFrame() {
		return frames[frameIndex];
	}
	/**
	 * This bypasses the frame list and leaves the shared sprite's frame, position and transform
	 * changed after painting.
	 */
	public void drawFrameTransformed(Graphics g, int frame, int x, int y, int mirroringType) {
		sprite.setFrame(frame);
		sprite.setRefPixelPosition(x, y);
		sprite.setTransform(transforms[mirroringType]);
		sprite.paint(g);
	}
	public void drawFrame(Graphics g, int frame, int x, int y) {
		drawFrameTransformed(g, frame, x, y, 0);
	}
	public static void loadSprites() {
		dude = loadSprite("sprites/dude", false, 15, -1);
		String paths[] = {
			"01general",
			"02mayor",
			"03goblin",
			"04ogre",
			"05spear",
			"06sword",
			"07archer",
			"08wizard",
			"09wolf",
			"10chick",
			"11samurez",
			"12demon",
			"13nobleman",
			"14soldier",
		};
		// frame widths; frame heights come from the images
		int widths[] = {
			23,
			15,
			10,
			27,
			20,
			17,
			18,
			11,
			28,
			12,
			15,
			20,
			13,
			12
		};
		characters = new AnimSprite[paths.length];
		for (int i = 0; i < paths.length; i ++) {
			if (paths[i] == null) continue;
			// widths[i] must line up with paths[i].
			characters[i] = loadSprite("sprites/" + paths[i], false, widths[i], -1);
		}
	}
	public static Image[] loadTiles(int tileType) {
		int tc, rc;
		int transformStyle = 0;
		int numTiles = 0;
		String paths[] = {
			"",
			"world1",
			"plat1",
			"plat2",
			"plat3",
			"plat4",
			"plat5",
		};
		GameScreen.tileMode = tileType;
		Image im = null;
		try {
			im = Image.createImage("/" + paths[tileType] + ".png");
		} catch (Exception e) {
		}
		int tileWidth = 15;
		if (tileType == 1)
			tileWidth = 12;
		GameScreen.tileSize = tileWidth;

		// A 180 by 60 sheet with 15-pixel tiles gives 12 columns, 4 rows and 48 tiles.
		tc = im.getWidth() / tileWidth;
		rc = im.getHeight() / tileWidth;
		numTiles = tc * rc;
		transformStyle = 2;
		if (tileType == 1)
			transformStyle = 4;
		// The plain tiles fill the first numTiles slots, and each transformed set fills a
		// following block of numTiles.
		Image[] tiles = new Image[numTiles * transformStyle];
		// cut the sheet into single tiles
		for (int y = 0; y < rc; y ++) {
			for (int x = 0; x < tc; x ++) {
				// Each tile gets its own buffer: the host's immutable copy reads its source when
				// drawn, so a reused buffer would make every tile the last one.
				Image tilemap = Image.createImage(tileWidth, tileWidth);
				Graphics g = tilemap.getGraphics();
				g.drawImage(im, -x * tileWidth, -y * tileWidth, 0);
				tiles[x + y * tc] = Image.createImage(tilemap);
			}
		}
		if(game.loadingBar){
			game.loadProgress = 70;
			game.requestRepaint();
		}
		// append transformed copies after the plain tiles
		if (tileType == 1) {
			for (int i = 0; i < numTiles; i ++) {
				for (int j = 1; j < transformStyle; j ++) {
					// Block j uses transforms[(4-j)%4], so blocks 1, 2 and 3 hold ROT90, ROT180
					// and ROT270.
					tiles[i + (j * numTiles)] = Image.createImage(tiles[i], 0, 0, tileWidth, tileWidth, transforms[((transformStyle - j) % transformStyle)]);
				}
			}
		}
		else {
			for (int i = 0; i < numTiles; i ++)
				tiles[i + numTiles] = Image.createImage(tiles[i], 0, 0, tileWidth, tileWidth, Sprite.TRANS_MIRROR);
		}
		// This stores the count of plain tiles, not the number of columns.
		game.tileCols = numTiles;
		return tiles;
	}
	public static AnimSprite loadSprite(String path, boolean pal, int width, int height) {
		return new AnimSprite("/" + path + ".png", width, height, -1);
	}
}
