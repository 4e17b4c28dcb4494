/*
 * Drives a full-screen game canvas with two modes: an overworld map with a walking sprite and
 * place labels, and a side-on level view with combatants and an eased follow camera. Status, shop
 * and dialog panels are drawn on top of either mode. Shared game state sits in static fields:
 * gold, kills, timers, purchases, dialog and story progress. The constructor links AnimSprite,
 * Combatant and the map back to this screen. paintFrame picks what to draw from a set of flags,
 * and keyPressed changes those flags and sets dirty. finishLevel and loadLevel update the timers,
 * save, and send play back to the world map.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas {
    /**
     * While true, paint only draws the overlay splash and every key press goes to
     * overlay.finishSplash.
     */
    public boolean overlayShown = false;
    public SplashLoader overlay;
    /**
     * viewWidth and viewHeight give the map area under the HUD, while screenWidth and screenHeight
     * give the whole drawable area.
     */
    public static int screenWidth, screenHeight, viewWidth, viewHeight;
    /**
     * cameraX and cameraY are the map pixel at the view's top-left corner. tileCols is the stride
     * between rows of tileImages that drawTileLayer uses to decode a tile byte.
     */
    public int cameraX = 0, cameraY = 0, tileCols;
    public static int tileSize = 16;
    public static Image[] tileImages;
    /**
     * Selects how tile bytes are decoded. loadLevel also treats tileMode 1 as the overworld.
     */
    public static int tileMode = 0;
    /**
     * moveX and moveY hold -1, 0 or 1 from the direction keys. Up sets moveY to 1 and down sets it
     * to -1.
     */
    public int sceneTimer = 5, sceneStep = 5, moveX = 0, moveY = 0;
    public boolean fireHeld = false;
    public int scoreTotal = 0, scrollHoldX = 0, frameCount = 0;
    public long startTimeMs;
    public SWApp app;
    public static GameMap level;
    public MenuScreen menu;
    public SoundManager soundBank;
    /**
     * painting stops paintFrame from running inside itself, and suspended makes it return early.
     * dirty is set after each handled key, and finishLevel waits until dirty is cleared.
     */
    public boolean firstFrame = true, busy = false, shopOpen = false, menuActive = false, showLabels = false, showStatus = false, suspended = false, painting = false, bossMode = false, loadingBar = false, alert = false, dirty = false;
    /**
     * inWorld is true on the overworld map. cutscene routes keys to the dialog. pendingLevelUp
     * makes the end of a dialog call finishLevel(true, true).
     */
    public static boolean inWorld = true, cutscene = false, pendingLevelUp = false;
    public static String[] dialogLines;
    /**
     * dialogIndex indexes storyText and dialogOffset is the first wrapped line on screen.
     * dialogSpeaker is a portrait row, with -1 meaning no portrait. healthLevel counts stored
     * heals (0..9), which are bought with code 56 and spent with key 9.
     */
    public static int dialogOffset = 0, dialogIndex = 0, dialogSpeaker = 0, gold = 0, healthLevel = 0, killsThisLevel = 0, killTotal = 0;
    public static long levelSeconds = 0, totalSeconds = 0, bestTime = 0, levelStartMs = 0;
    /**
     * The *Bought flags hide owned items in the shop. lastPurchase and purchaseTier pick status
     * texts 48+n and 51+n.
     */
    public static int weaponBought = 0, armorBought = 0, shieldBought = 0, bootsBought = 0, lastPurchase = 0, purchaseTier = 0;
    public Runtime runtime;
    public static Image hudImage, bgTopImage, bgBottomImage, bgMidImage, portraitImage, heartImage, digitImage;
    public Image mapIcon;
    /**
     * Wrapped quest text shown when the status panel is in quest mode. infoStart is the storyText
     * index it came from, or -1 before any.
     */
    public static String[] infoLines = {""};
    public static int infoStart = 0;
    public static boolean showQuest = false;
    /**
     * bestMilestone is the highest level reached. A value of 9 swaps the walker for the dragon,
     * and 10 with bossMode resets the record store.
     */
    public static int currentLevel, bestMilestone = 0;
    public static int shopCursor = 0;
    /**
     * Default direction codes for keys that have no digit equivalent. Each is also matched against
     * its digit key 2, 8, 4 or 6.
     */
    public int keyLeft = -3, keyRight = -4, keyUp = -1, keyDown = -2, walkerFrame = 0;
    /**
     * camOffset is the target camera lead and camVel the eased current lead, both in 8.8 fixed
     * point.
     */
    public int camVelX, camVelY, camOffsetX, camOffsetY;
    public boolean showShop = false;
    public static int shopIndex = 0;
    /**
     * Price tables indexed by shop mode 0..2. A and B price codes 56 and 57, D prices armor or
     * weapon, and C prices shield or boots.
     */
    public static final int[] shopPriceA = {20, 30, 35}, shopPriceB = {10, 15, 20}, shopPriceC = {140, 140, 200}, shopPriceD = {150, 150, 220};
    /**
     * Set by drawShop for the row under the cursor. A purchase therefore uses whatever the last
     * painted shop showed.
     */
    public static int selectedCode = 0, selectedCost = 0;
    /**
     * Filled in by drawDialog: the number of lines that fit on the current page and whether more
     * follow. keyPressed uses them to page.
     */
    public int dialogPageLines = 0;
    public boolean dialogHasMore = false;
    /**
     * Progress from 0 to 100, used directly as the pixel width of the loading bars.
     */
    public int loadProgress = 0;
    public Image loadingImage = null;

    /**
     * super(false) keeps key events delivered to keyPressed and keyReleased. The static back-links
     * let sprites, combatants and the map call into this screen.
     */
    public GameScreen(SWApp swApp) {
        super(false);
        setFullScreenMode(true);
        app = swApp;
        level = new GameMap();
        soundBank = new SoundManager();
        runtime = Runtime.getRuntime();
        AnimSprite.game = this;
        Combatant.game = this;
        level.game = this;
    }

    /**
     * loadAssets later replaces viewHeight with screenHeight minus the HUD image height.
     */
    public void initViewSize() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        screenHeight = 160;
        viewWidth = screenWidth;
        viewHeight = screenWidth;
    }

    public void hideLoading() {
    }

    /**
     * Marks the overworld and restarts the clock that finishLevel uses for levelSeconds.
     */
    public void startTimer() {
        inWorld = true;
        levelStartMs = System.currentTimeMillis();
    }

    public void enterLevel() {
        inWorld = false;
        if (Combatant.player == null) {
            // Positions are 8.8 fixed point: tile 16 at tileSize 16 is pixel 256, stored as 65536.
            Combatant.player = new Combatant(AnimSprite.dude, 16 * tileSize << 8, 16 * tileSize << 8, 0);
        }
        levelStartMs = System.currentTimeMillis();
    }

    /**
     * The HUD image must load before viewHeight is derived from it. Repaints at 35, 90 and 100
     * advance the bar. Any exception ends loading silently, leaving later images and sprites null.
     */
    public void loadAssets() {
        try {
            loadingImage = Image.createImage("/load.png");
            hudImage = Image.createImage("/HUD.png");
            bgTopImage = Image.createImage("/bgtop.png");
            bgMidImage = Image.createImage("/bgmid.png");
            bgBottomImage = Image.createImage("/bgbottom.png");
            heartImage = Image.createImage("/heart.png");
            digitImage = Image.createImage("/bnos.png");
            mapIcon = Image.createImage("/m.png");
            portraitImage = Image.createImage("/portraits.png");
            viewHeight = screenHeight - hudImage.getHeight();
            startTimer();
            loadProgress = 35;
            requestRepaint();
            AnimSprite.walker = AnimSprite.loadSprite("sprites/charanim", false, 8, -1);
            AnimSprite.dragon = AnimSprite.loadSprite("sprites/dragon", false, 22, -1);
            // Walk cycle plays frame 0, 1, 0, 2 so the standing frame sits between the two steps.
            int[] frameOrder = {0, 1, 0, 2};
            AnimSprite.walker.setFrames(frameOrder);
            AnimSprite.loadSprites();
            Combatant.player = new Combatant(AnimSprite.dude, 16 * tileSize << 8, 16 * tileSize << 8, 0);
            loadProgress = 90;
            requestRepaint();
            Font2.fonts = new AnimSprite[3];
            Font2.fonts[0] = AnimSprite.loadSprite("sprites/font_norm", false, 5, 7);
            // infoStart -1 records that the quest text comes from no story entry yet.
            infoLines[0] = SplashLoader.mainText[37];
            infoStart = -1;
            GameObject.init();
            loadProgress = 100;
            requestRepaint();
        } catch (Exception e) {
        }
    }

    /**
     * Steps in whole tiles from a start pixel at or left of and above the view edge. Row and
     * column use a double modulo so negative indices wrap: with mapWidth 40, column -1 gives ((-1
     * % 40) + 40) % 40 = 39.
     */
    private void drawTileLayer(Graphics g, int startCol, int pixelStartX, int pixelEndX, int startRow, int pixelStartY, int pixelEndY, int offsetY) {
        int screenY = 0;
        for (int y = pixelStartY; y < pixelEndY; y += tileSize) {
            int rowBase = ((screenY + startRow) % level.mapHeight + level.mapHeight) % level.mapHeight * level.mapWidth;
            int col = 0, tileIndex;
            Image tileImg = null;
            for (int x = pixelStartX; x < pixelEndX; x += tileSize) {
                tileIndex = ((col + startCol) % level.mapWidth + level.mapWidth) % level.mapWidth + rowBase;
                col++;
                // low bits pick the tile, the high bits pick the row of the tile set
                if (tileMode == 1) {
                    // Example byte 71: mode 1 gives 71&31 = 7 and (71&96)>>5 = 2, so image 7 +
                    // 2*tileCols. The other mode gives 71&63 = 7 and (71&64)>>6 = 1, so image 7 +
                    // tileCols.
                    tileImg = tileImages[(level.tiles[tileIndex] & 31) + ((level.tiles[tileIndex] & 96) >> 5) * tileCols];
                } else {
                    tileImg = tileImages[(level.tiles[tileIndex] & 63) + ((level.tiles[tileIndex] & 64) >> 6) * tileCols];
                }
                // offsetY pushes the tiles below the HUD strip.
                g.drawImage(tileImg, x, y + offsetY, 0);
            }
            screenY++;
        }
    }

    public void drawWorld(Graphics g) {
        int hudHeight = hudImage.getHeight();
        int tileOffsetX = cameraX / tileSize;
        int tileOffsetY = cameraY / tileSize;
        // Division rounds toward zero, so a camera left of or above the map starts a tile further out.
        if (cameraX < 0) tileOffsetX--;
        if (cameraY < 0) tileOffsetY--;
        // The clip keeps tiles that start partly outside the view from covering the HUD.
        g.setClip(0, hudHeight, viewWidth, viewHeight);
        // Example: cameraX -5 gives tile -1, so drawing starts at pixel -16 + 5 = -11.
        drawTileLayer(g, tileOffsetX, tileOffsetX * tileSize - cameraX, viewWidth, tileOffsetY, tileOffsetY * tileSize - cameraY, viewHeight, hudHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Health counts quarter hearts, four per full heart. Health 10 draws two full hearts, then a
     * third clipped to 2 * (heartWidth >> 2) pixels.
     */
    public void drawHud(Graphics g) {
        g.drawImage(hudImage, 0, 0, 0);
        int health = Combatant.player.health;
        int heartX = 4;
        int heartWidth = heartImage.getWidth() + 1;
        while (health >= 4) {
            g.drawImage(heartImage, heartX, 4, 0);
            health -= 4;
            heartX += heartWidth;
        }
        // remaining quarters of a heart are drawn clipped
        if (health > 0) {
            g.setClip(heartX, 4, health * (heartWidth >> 2), 20);
            g.drawImage(heartImage, heartX, 4, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        g.setClip(116, 3, 20, 9);
        // digitImage is a vertical strip of 9 px digits. Shifting it up by 9*n shows digit n
        // through the 20x9 clip.
        g.drawImage(digitImage, 116, 3 - 9 * healthLevel, 0);
        // The stored gold value itself is capped so it fits in three digits.
        if (gold > 999) {
            gold = 999;
        }
        int div = 100, drawX = 79;
        g.setClip(79, 3, 30, 9);
        boolean leadingZero = true;
        // Leading zeros are skipped but the ones digit is always drawn. Gold 45 draws "4" at x 79
        // and "5" one digit width further; gold 0 draws "0".
        for (; div >= 1; div /= 10) {
            int digit = gold / div % 10;
            if (digit != 0 || div == 1 || leadingZero == false) {
                g.drawImage(digitImage, drawX, 3 - 9 * digit, 0);
                leadingZero = false;
                drawX += digitImage.getWidth();
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public void drawOverworld(Graphics g) {
        // The walker animates only while the game thread reports movement, and otherwise shows
        // standing frame 0.
        if (!SWApp.gameThread.walkerMoved) {
            walkerFrame = 0;
        } else {
            AnimSprite.walker.nextFrame();
            walkerFrame = AnimSprite.walker.getFrame();
        }
        if (bestMilestone == 9) {
            // The sprite sits at the view centre because the world camera is centred on the
            // player.
            AnimSprite.dragon.drawFrameTransformed(g, 0, viewWidth >> 1, (viewHeight >> 1) + hudImage.getHeight(), SWApp.gameThread.walkerTransform);
        } else {
            AnimSprite.walker.drawFrameTransformed(g, walkerFrame, viewWidth >> 1, (viewHeight >> 1) + hudImage.getHeight(), SWApp.gameThread.walkerTransform);
        }
        drawHud(g);
        g.setColor(0);
        // Blacks out any screen strip below the map area.
        g.fillRect(0, viewHeight + hudImage.getHeight(), screenWidth, screenHeight - (viewHeight + hudImage.getHeight()));
        g.setClip(0, hudImage.getHeight(), viewWidth, viewHeight);
        int sharedLabelDrawn = 0;
        for (int i = 0; i < level.extraIds.length; i++) {
            // A marker's tile index becomes pixel x and y, raised a quarter tile. Its label is
            // centred on the tile.
            int markerX = (level.extraIds[i] % level.mapWidth) * tileSize;
            int markerY = (level.extraIds[i] / level.mapWidth) * tileSize - (tileSize >> 2);
            int centerX = markerX + (tileSize >> 1);
            String label = SplashLoader.mainText[14 + i];
            // Markers 0, 2 and 5 share one label slot: the first with index >= bestMilestone is
            // drawn, and 5 always qualifies. With bestMilestone 1, marker 0 is skipped and 2 is
            // drawn. Every other marker always gets its label.
            if (i == 0 || i == 2 || i == 5) {
                if (i >= bestMilestone || i == 5) {
                    if (sharedLabelDrawn == 0) {
                        int labelWidth = Font2.width(label);
                        Font2.draw(g, label, centerX - cameraX - (labelWidth >> 1), markerY - cameraY + hudImage.getHeight());
                        sharedLabelDrawn = 1;
                    }
                }
            } else {
                int labelWidth = Font2.width(label);
                Font2.draw(g, label, centerX - cameraX - (labelWidth >> 1), markerY - cameraY + hudImage.getHeight());
            }
        }
        g.drawImage(mapIcon, screenWidth - mapIcon.getWidth(), screenHeight - mapIcon.getHeight(), 0);
    }

    /**
     * Leads the camera a quarter view ahead in the facing direction and a sixth of the view
     * vertically when grounded. It has no vertical lead in the air, flips the lead while down is
     * held, and has no lead at all in animState 3.
     */
    private void updateCamera() {
        camOffsetX = viewWidth >> 2;
        camOffsetY = -(viewHeight / 6);
        if (Combatant.player.grounded == false) camOffsetY = 0;
        if (moveY < 0) camOffsetY = -camOffsetY;
        if (Combatant.player.facing == 1) {
            camOffsetX = -camOffsetX;
        }
        if (Combatant.player.animState == 3) {
            camOffsetY = 0;
            camOffsetX = 0;
        }
        // offsets are kept in 8.8 fixed point
        camOffsetX <<= 8;
        camOffsetY <<= 8;
        if (cutscene == false) {
            // Eases by a tenth of the gap per frame. With a target of 32 px (8192), the first
            // frame gives 819, a 3 px shift; a cutscene snaps instead.
            camVelX += (camOffsetX - camVelX) / 10;
            camVelY += (camOffsetY - camVelY) / 10;
        } else {
            camVelX = camOffsetX;
            camVelY = camOffsetY;
        }
    }

    public void drawCameraView(Graphics g) {
        int hudHeight = hudImage.getHeight();
        g.setClip(0, hudHeight, viewWidth, viewHeight + hudHeight);
        // Passing cameraY - hudHeight places map row 0 directly under the HUD.
        GameObject.drawAll(g, cameraX, cameraY - hudHeight, cutscene == false);
        for (int i = 0; i < Combatant.fighters.length; i++) {
            Combatant.fighters[i].render(g, cameraX, cameraY - hudHeight);
        }
        // The player is drawn after the fighters so it stays on top.
        Combatant.player.render(g, cameraX, cameraY - hudHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        // The HUD is drawn after the view so sprites never cover it.
        drawHud(g);
        g.drawImage(mapIcon, screenWidth - mapIcon.getWidth(), screenHeight - mapIcon.getHeight(), 0);
    }

    /**
     * Fills panelHeight rows below the HUD, repeating bgMid once per pixel row. With panelHeight
     * 46 and top and bottom images of 10 px each, it draws 26 middle rows.
     */
    public void drawSkyBands(Graphics g, int panelHeight) {
        int y = hudImage.getHeight();
        g.drawImage(bgTopImage, 0, y, 0);
        y += bgTopImage.getHeight();
        int bandHeight = panelHeight - (bgTopImage.getHeight() + bgBottomImage.getHeight());
        for (int i = 0; i < bandHeight; i++) {
            g.drawImage(bgMidImage, 0, y++, 0);
        }
        g.drawImage(bgBottomImage, 0, y, 0);
    }

    public void drawStatus(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        drawSkyBands(g, viewHeight);
        if (showQuest == false) {
            g.setClip(0, 20, viewWidth, 30);
            g.drawImage(portraitImage, 5, 20, 0);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // Only non-flying fighters count toward the total shown beside kills.
        int activeEnemies = 0;
        if (inWorld == false || bossMode) {
            for (int i = 0; i < Combatant.fighters.length; i++) {
                if (!Combatant.fighters[i].flying) {
                    activeEnemies++;
                }
            }
        }
        // Rows are 8 px apart starting at y 24, with one blank row after the title.
        int rowOffset = 24;
        if (bossMode) {
            Font2.draw(g, SplashLoader.mainText[54], 32, rowOffset);
        } else {
            Font2.draw(g, SplashLoader.mainText[42], 32, rowOffset);
        }
        rowOffset += 8;
        rowOffset += 8;
        // Quest mode, toggled by key 5, swaps the stats for the wrapped infoLines.
        if (showQuest == false) {
            Font2.draw(g, SplashLoader.mainText[43] + " " + Combatant.player.health + "(20)", 32, rowOffset);
            rowOffset += 8;
            if (inWorld == false || bossMode) {
                Font2.draw(g, SplashLoader.mainText[46] + " " + killsThisLevel + "(" + activeEnemies + ")", 32, rowOffset);
                rowOffset += 8;
            }
            Font2.draw(g, SplashLoader.mainText[47] + " " + killTotal, 32, rowOffset);
            rowOffset += 8;
            if (inWorld == false || bossMode) {
                Font2.draw(g, SplashLoader.mainText[44] + " " + levelSeconds, 32, rowOffset);
                rowOffset += 8;
            }
            Font2.draw(g, SplashLoader.mainText[45] + " " + totalSeconds, 32, rowOffset);
            Font2.draw(g, SplashLoader.mainText[48 + lastPurchase], 9, 85);
            Font2.draw(g, SplashLoader.mainText[51 + purchaseTier], 9, 93);
            Font2.draw(g, SplashLoader.mainText[41] + " 5", 9, 108);
        } else {
            Font2.draw(g, SplashLoader.mainText[41], 9, 34);
            for (int i = 0; i < infoLines.length; i++) {
                Font2.draw(g, infoLines[i], 9, 42 + i * 8);
            }
        }
    }

    /**
     * Mode must be 0..2 because it indexes the three-entry price tables. Builds up to five rows:
     * codes 56 and 57 always, two unowned equipment rows for the mode, then exit. Exit has cost
     * -1, so no price is shown.
     */
    public void drawShop(Graphics g, int mode) {
        drawHud(g);
        String[] labels = new String[5];
        int[] costs = new int[5], codes = new int[5];
        int count = 0;
        labels[count] = SplashLoader.mainText[56];
        costs[count] = shopPriceA[mode];
        codes[count] = 56;
        ++count;
        labels[count] = SplashLoader.mainText[57];
        costs[count] = shopPriceB[mode];
        codes[count] = 57;
        ++count;
        if (mode < 2) {
            if (armorBought < 1) {
                labels[count] = SplashLoader.mainText[49];
                costs[count] = shopPriceD[mode];
                codes[count] = 49;
                ++count;
            }
            if (shieldBought == 0) {
                labels[count] = SplashLoader.mainText[52];
                costs[count] = shopPriceC[mode];
                codes[count] = 52;
                ++count;
            }
        }
        if (mode == 2) {
            if (weaponBought == 0) {
                labels[count] = SplashLoader.mainText[50];
                costs[count] = shopPriceD[mode];
                codes[count] = 50;
                ++count;
            }
            if (bootsBought == 0) {
                labels[count] = SplashLoader.mainText[53];
                costs[count] = shopPriceC[mode];
                codes[count] = 53;
                ++count;
            }
        }
        labels[count] = SplashLoader.mainText[64];
        costs[count] = -1;
        codes[count] = 64;
        ++count;
        // The cursor moves one step per key, so a single step back or a clamp at 0 keeps it on a
        // row.
        if (shopCursor == count) --shopCursor;
        if (shopCursor < 0) shopCursor = 0;
        drawSkyBands(g, viewHeight);
        g.setClip(0, 21, viewWidth, 30);
        g.drawImage(portraitImage, 100, -369, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        int rowY = 26;
        Font2.draw(g, SplashLoader.mainText[59], 8, rowY);
        rowY += 8;
        if (mode == 0 || mode == 1) {
            Font2.draw(g, SplashLoader.mainText[14], 8, rowY);
            rowY += 8;
        } else {
            Font2.draw(g, SplashLoader.mainText[63], 8, rowY);
            rowY += 8;
        }
        if (mode == 1) {
            Font2.draw(g, SplashLoader.mainText[61], 8, rowY);
            rowY += 8;
        }
        Font2.draw(g, SplashLoader.mainText[60], 8, rowY);
        // Rows start at 57, and the exit row gets an extra 8 px gap.
        rowY = 57;
        for (int i = 0; i < count; i++) {
            if (i == count - 1) {
                rowY += 8;
            }
            if (i == shopCursor) {
                Font2.draw(g, "-", 10, rowY);
                // The row under the cursor is remembered for keyPressed to buy.
                selectedCode = codes[i];
                selectedCost = costs[i];
            }
            Font2.draw(g, labels[i], 20, rowY);
            if (costs[i] != -1) {
                Font2.draw(g, "" + costs[i], 108, rowY);
            }
            rowY += 8;
        }
    }

    /**
     * Speaker 0's portrait goes on the left at x 5 with its text 23 px further right, and other
     * speakers go at x 103. The portrait row is 30 px per speaker.
     */
    public void drawDialog(Graphics g) {
        drawSkyBands(g, 46);
        boolean hasSpeaker = true;
        if (dialogSpeaker == -1) hasSpeaker = false;
        int portraitX = 103;
        int portraitOffsetY = 30 * dialogSpeaker;
        int lineOffset = 8 * dialogOffset;
        if (hasSpeaker == true) {
            if (dialogSpeaker == 0) {
                portraitX = 5;
            }
            g.setClip(0, 20, viewWidth, 30);
            g.drawImage(portraitImage, portraitX, 20 - portraitOffsetY, 0);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        int rowY = 23, lineHeight = Font2.fonts[Font2.fontIndex].height;
        for (int i = dialogOffset; i < dialogLines.length; i++) {
            int xOffset = 7;
            if (dialogSpeaker == 0) {
                xOffset += 23;
            }
            // With an 8 px font, rows 23, 31, 39 and 47 fit, giving four lines per page. Reaching
            // 55 records the page size and stops.
            if (rowY >= 55) {
                dialogPageLines = i - dialogOffset;
                dialogHasMore = true;
                return;
            }
            Font2.draw(g, dialogLines[i], xOffset, rowY);
            rowY += lineHeight;
        }
        dialogHasMore = false;
    }

    /**
     * An empty entry ends the cutscene. An entry starting with '(' becomes quest text from its
     * fourth character on and also ends the cutscene. Either can run a pending finishLevel.
     */
    public void advanceDialog() {
        dialogIndex++;
        dialogOffset = 0;
        String line = SplashLoader.storyText[dialogIndex].trim();
        if (line.length() == 0) {
            cutscene = false;
            if (pendingLevelUp) {
                pendingLevelUp = false;
                finishLevel(true, true);
            }
            return;
        } else if (line.charAt(0) == '(') {
            infoLines = Font2.wrap(line.substring(3).trim(), viewWidth - 10, false);
            infoStart = dialogIndex;
            if (pendingLevelUp) {
                pendingLevelUp = false;
                finishLevel(true, true);
            }
            cutscene = false;
            return;
        }
        int closeBracket = line.indexOf(']');
        try {
            // The speaker number sits between '[' and ']' and is shifted down by one. If parsing
            // fails, the previous speaker is kept.
            dialogSpeaker = Integer.parseInt(line.substring(1, closeBracket)) - 1;
        } catch (Exception e) {
        }
        boolean hasSpeaker = true;
        if (dialogSpeaker == -1) hasSpeaker = false;
        // Text starts at index 4, after a one-digit bracket and one more character. Lines are
        // wrapped one pixel narrower than quest text.
        dialogLines = Font2.wrap(line.substring(4), viewWidth - 11, hasSpeaker);
    }

    public void paintFrame(Graphics g) {
        try {
            if (overlayShown) {
                if (overlay != null) overlay.drawSplash(g);
                return;
            }
            // The bar is drawn before the suspended check, so it still appears while loadLevel has
            // painting suspended.
            if (loadingBar) {
                g.setColor(0xFFFFFF);
                g.drawRect(0, screenHeight - 16, 102, 15);
                g.setColor(0xFF0000);
                g.fillRect(1, screenHeight - 16 + 1, loadProgress, 15 - 1);
            }
            if (suspended) return;
            if (painting) return;
            painting = true;
            if (menuActive) {
                menu.render(g);
            } else if (SWApp.started) {
                int cx = cameraX, cy = cameraY;
                if (showStatus || showShop) {
                    if (showStatus) {
                        drawStatus(g);
                        drawHud(g);
                    }
                    if (showShop) {
                        drawShop(g, shopIndex);
                        drawHud(g);
                    }
                } else {
                    if (inWorld == false) {
                        updateCamera();
                        // The level camera centres on the player, converted from 8.8 to pixels,
                        // plus the eased lead. It is then clamped to the map: 40 tiles of 16 px
                        // with viewWidth 128 gives a maximum cameraX of 512.
                        cameraX = (Combatant.player.posX >> 8) - (viewWidth >> 1);
                        cameraY = (Combatant.player.posY >> 8) - (viewHeight >> 1);
                        cameraX += camVelX >> 8;
                        cameraY += camVelY >> 8;
                        if (cameraX < 0) cameraX = 0;
                        if (cameraY < 0) cameraY = 0;
                        int maxCamX = level.mapWidth * tileSize - viewWidth;
                        int maxCamY = level.mapHeight * tileSize - viewHeight;
                        if (cameraX > maxCamX) cameraX = maxCamX;
                        if (cameraY > maxCamY) cameraY = maxCamY;
                    } else {
                        // The overworld camera centres on the game thread's player position, which
                        // is already in pixels, with no lead or clamping.
                        cameraX = SWApp.gameThread.playerX - (viewWidth >> 1);
                        cameraY = SWApp.gameThread.playerY - (viewHeight >> 1);
                    }
                    this.drawWorld(g);
                    if (inWorld) {
                        drawOverworld(g);
                    } else {
                        drawCameraView(g);
                    }
                    if (cutscene) {
                        drawDialog(g);
                    }
                }
                // The camera is put back after drawing, so outside a paint cameraX and cameraY
                // keep the values set elsewhere, such as in loadLevel.
                cameraX = cx;
                cameraY = cy;
                frameCount++;
            } else {
                drawTitle(g);
            }
        } catch (Exception e) {
        }
        // Clearing the guard after the catch means a failed frame does not block later paints.
        painting = false;
    }

    public void paint(Graphics g) {
        paintFrame(g);
    }

    /**
     * Keys are checked in a fixed priority: overlay, menu, status panel, then # and *, cutscene,
     * shop list and movement. Positive codes 48..57, 35 and 42 are the MIDP digit, # and * keys;
     * negative codes are device-specific.
     */
    protected void keyPressed(int keyCode) {
        // An open overlay or menu takes every key before any game handling.
        if (overlayShown) {
            if (overlay != null) overlay.finishSplash(keyCode);
            return;
        }
        if (menuActive) {
            menu.handleKey(keyCode);
            dirty = true;
            return;
        }
        if (showStatus) {
            if (keyCode == Canvas.KEY_NUM5) {
                showQuest = !showQuest;
                dirty = true;
            }
            // The -5 code is accepted alongside FIRE. Closing the status panel after a boss at
            // milestone 10 resets the record store and opens the menu.
            if (keyCode == Canvas.FIRE || keyCode == -5 || keyCode == Canvas.KEY_POUND) {
                if (bossMode) {
                    bossMode = false;
                    if (bestMilestone == 10) {
                        MenuScreen.resetRecordStore();
                        openMenu(true);
                        return;
                    }
                }
                showStatus = false;
                dirty = true;
            }
            return;
        }
        // # has no return, so the same key then passes through the * check and the cutscene and
        // shop handling below.
        if (keyCode == Canvas.KEY_POUND) {
            showStatus = !showStatus;
            dirty = true;
            showQuest = false;
            if (showStatus) {
                SWApp.gameThread.startMs = System.currentTimeMillis();
            }
        }
        if (keyCode == Canvas.KEY_STAR || keyCode == -7) {
            openMenu(true);
        }
        // During a cutscene every key is consumed. FIRE shows the next page, or the next story
        // entry when no page remains.
        if (cutscene) {
            if (keyCode == Canvas.FIRE || keyCode == -5) {
                if (dialogHasMore) {
                    dialogOffset += dialogPageLines;
                } else {
                    advanceDialog();
                }
            }
            dirty = true;
            return;
        }
        if (showShop) {
            if (keyCode == keyUp || keyCode == Canvas.KEY_NUM2) {
                shopCursor--;
                dirty = true;
                return;
            }
            if (keyCode == keyDown || keyCode == Canvas.KEY_NUM8) {
                shopCursor++;
                dirty = true;
                return;
            }
            if (keyCode == Canvas.FIRE || keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
                // The exit row costs -1, so it always passes. Codes 56 and 57 charge only when
                // they take effect: fewer than 9 stored heals, or health below 20.
                if (selectedCost <= gold) {
                    switch (selectedCode) {
                        case 49:
                            armorBought = 1;
                            gold -= selectedCost;
                            lastPurchase = 1;
                            break;
                        case 50:
                            weaponBought = 1;
                            lastPurchase = 2;
                            gold -= selectedCost;
                            break;
                        case 52:
                            shieldBought = 1;
                            purchaseTier = 1;
                            gold -= selectedCost;
                            break;
                        case 53:
                            bootsBought = 1;
                            purchaseTier = 2;
                            gold -= selectedCost;
                            break;
                        case 56:
                            if (healthLevel < 9) {
                                healthLevel++;
                                gold -= selectedCost;
                            }
                            break;
                        case 57:
                            if (Combatant.player.health < 20) {
                                Combatant.player.health = 20;
                                gold -= selectedCost;
                            }
                            break;
                        case 64:
                            showShop = false;
                            break;
                    }
                }
                dirty = true;
            } else {
                dirty = true;
            }
            return;
        }
        // Up sets moveY to 1 and down to -1, while keys 1 and 3 move diagonally up-left and
        // up-right.
        if (keyCode == Canvas.FIRE || keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
            fireHeld = true;
        }
        if (keyCode == keyUp || keyCode == Canvas.KEY_NUM2) {
            moveY = 1;
        }
        if (keyCode == keyDown || keyCode == Canvas.KEY_NUM8) {
            moveY = -1;
        }
        if (keyCode == keyLeft || keyCode == Canvas.KEY_NUM4) {
            moveX = -1;
        }
        if (keyCode == keyRight || keyCode == Canvas.KEY_NUM6) {
            moveX = 1;
        }
        if (keyCode == Canvas.KEY_NUM1) {
            moveX = -1;
            moveY = 1;
        }
        if (keyCode == Canvas.KEY_NUM3) {
            moveX = 1;
            moveY = 1;
        }
        if (keyCode == Canvas.KEY_NUM9 && healthLevel > 0) {
            // Key 9 spends one stored heal, resetting health to startHealth[0].
            Combatant.player.health = Combatant.startHealth[0];
            healthLevel--;
        }
    }

    protected void keyReleased(int keyCode) {
        // Releasing either vertical key zeroes moveY even if the opposite key is still held.
        if (keyCode == keyUp || keyCode == Canvas.KEY_NUM2 || keyCode == keyDown || keyCode == Canvas.KEY_NUM8) {
            moveY = 0;
        }
        if (keyCode == keyLeft || keyCode == Canvas.KEY_NUM4 || keyCode == keyRight || keyCode == Canvas.KEY_NUM6) {
            moveX = 0;
        }
        if (keyCode == Canvas.KEY_NUM1) {
            moveX = 0;
            moveY = 0;
        }
        if (keyCode == Canvas.KEY_NUM3) {
            moveX = 0;
            moveY = 0;
        }
    }

    /**
     * serviceRepaints flushes pending paints before the menu exists. menuActive then sends both
     * painting and keys to the menu.
     */
    public void openMenu(boolean pauseWorld) {
        this.serviceRepaints();
        suspended = true;
        menu = new MenuScreen(app, this, pauseWorld);
        menuActive = true;
        suspended = false;
    }

    public void drawTitle(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (loadingImage != null) g.drawImage(loadingImage, 1, (screenHeight >> 1) - loadingImage.getHeight(), 0);
        g.setColor(0xFFFFFF);
        g.drawRect((screenWidth >> 1) - 52, screenHeight - 40, 104, 22);
        g.setColor(0xFF0000);
        // The bar is centred, and its fill width equals loadProgress, up to 100 px.
        g.fillRect((screenWidth >> 1) - 50, screenHeight - 38, loadProgress, 19);
    }

    public Graphics canvasGraphics() {
        return this.getGraphics();
    }

    /**
     * Painting stays suspended while the map loads, with only the loading bar showing. Any map
     * other than the world clears boss, shop, cutscene and level kills.
     */
    public void loadLevel(String mapName, int levelIndex) {
        boolean wasSuspended = suspended;
        suspended = true;
        loadingBar = true;
        level.load(mapName, levelIndex);
        if (mapName.equals("world") == false) {
            bossMode = false;
            showShop = false;
            cutscene = false;
            killsThisLevel = 0;
        }
        // tileMode, as left after level.load, decides between overworld and level.
        if (tileMode == 1) {
            inWorld = true;
        } else {
            inWorld = false;
            showShop = false;
            cutscene = false;
            this.cameraX = (Combatant.player.posX >> 8) - (viewWidth >> 1);
            this.cameraY = (Combatant.player.posY >> 8) - (viewHeight >> 1);
            // Ten silent update steps let the player and fighters settle before the first frame.
            for (int i = 0; i < 10; i++) {
                Combatant.player.update(false);
                for (int j = 0; j < Combatant.fighters.length; j++) {
                    Combatant.fighters[j].update(false);
                }
            }
        }
        // Resetting the lead keeps easing from one map from carrying into the next.
        camVelX = 0;
        camVelY = 0;
        suspended = wasSuspended;
        loadingBar = false;
        requestRepaint();
        soundBank.setVolume(soundBank.volume);
    }

    public void requestRepaint() {
        repaint();
    }

    /**
     * False means death: saved state is reloaded, the player revived, and play returns to the
     * world. True adds level kills and time to the totals.
     */
    public void finishLevel(boolean checkpointPassed, boolean bossDefeated) {
        if (checkpointPassed == false) {
            MenuScreen.loadState();
            Combatant.player.alive = true;
            Combatant.player.active = true;
            Combatant.player.cooldown = 0;
            suspended = true;
            this.startTimer();
            loadLevel("world", 0);
            suspended = false;
        } else {
            killTotal += killsThisLevel;
            // Whole seconds since levelStartMs: 95,400 ms gives 95.
            levelSeconds = (System.currentTimeMillis() - levelStartMs) / 1000;
            totalSeconds += levelSeconds;
            levelStartMs = System.currentTimeMillis();
            if (bossDefeated && currentLevel <= 10) {
                showStatus = true;
                bossMode = true;
                dirty = true;
                // A new milestone blocks, polling every 200 ms, until dirty is cleared. It is
                // recorded before saveAll so the save includes it.
                if (bestMilestone < currentLevel) {
                    bestMilestone = currentLevel;
                    while (dirty) {
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            MenuScreen.saveAll();
            suspended = true;
            this.startTimer();
            loadLevel("world", 0);
            suspended = false;
            // Music is chosen from currentLevel after the world map has loaded.
            soundBank.playForState(currentLevel);
        }
    }
}
