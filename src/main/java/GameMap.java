/*
 * Holds a tile map read from a binary resource together with a list of rectangular trigger
 * regions, and answers collision and terrain queries against it. load fills the tiles and, by flag
 * bits, extra ids, the player spawn, fighters, objects and regions. It also sets the shared
 * GameScreen.tileSize that every pixel-to-tile conversion here divides by. Each tile byte uses bit
 * 0x80 for solid and its low six bits as an id, looked up in 64-bit masks chosen by worldType
 * minus 2. checkMove reports its result and the gaps to the nearest walls through static fields
 * that callers read after the call.
 */
import java.io.DataInputStream;
import java.util.Random;

public class GameMap {
	public int mapWidth, mapHeight;
	public byte[] tiles;
	public int mapType=0;
	public int worldType;
	public int mapFlags;
	/**
	 * Filled only when flag bit 1 is set; each id is two bytes, low byte first.
	 */
	public int extraIds[]=null;
	public int spawnX, spawnY;
	public int scale=256;
	public static Random random=new Random();
	public static final int dialogStarts[]={1,10,19,31,39,52,56,64,73,76,86,90,99,118,121,128,131,151,163,168,172,187,192,209,212,215,218,221};
    public int leftEdges[],rightEdges[],topEdges[],bottomEdges[];
/**
 * Parallel arrays indexed by region number, with edges in pixels. currentRegion is the index
 * removeRegion acts on, set by findRegion and by the removal loops.
 */
public int regionCount=0,regionTile[],regionFlag[],currentRegion;
public String mapName;
	public GameScreen game;
	public static int offsetX=0;
	public static int offsetY=0;
	/**
	 * Static results of the most recent checkMove call, shared by every map instance.
	 */
	public static int collisionResult=0;
	public static int hitRow=0;
	public static int floorRow=0;
	public static boolean onHarmfulTile=false;
	/**
	 * One entry per world type from 2 up, so worldType must be 2 to 6 for isBlocked and isHarmful;
	 * bit n of an entry refers to tile id n.
	 */
	public long platformMasks[]={29927332118528L,250417548150144L,281887293620256L,216172782115362816L,-4557518715523956224L};
	public long harmfulMasks[]={8192L,33816576L,128L,1125899906842630L,288230376151711746L};
	/**
	 * Bit n set means tile id n counts as water in inWater.
	 */
	public long waterMask=553648384L;

    /**
     * Marks every fighter of the given type dead and inactive; the fighters array keeps its
     * length.
     */
    public static void clearGroup(int type) {int k=0;
	while (k<Combatant.fighters.length) {
	    if (Combatant.fighters[k].type==type) {Combatant.fighters[k].alive=false;Combatant.fighters[k].active=false;}
	    k++;
	}
	
    }

    /**
     * Removes each region whose tile value has bit 0x80 set, leaving currentRegion at the last one
     * removed.
     */
    public void removeSolidRegions() {
	for (int k=0;k<regionTile.length;k++) {
	    if ((regionTile[k]&0x80)!=0) {
		currentRegion=k;
		removeRegion();
	    }
	}
    }
    public void resetCollisions() {
	removeSolidRegions();
	int k=0;
	while (k<Combatant.fighters.length) {
	        Combatant.fighters[k].alive=false;
			Combatant.fighters[k].active=false;
	k++;}
    }

    /**
     * With full true, map types 6 and 3 clear every fighter and every 0x80 region. A partial
     * refresh on type 6 keeps type 13 fighters and removes 0x80 regions except value 203, plus
     * regions of value 0x40. On type 3 it clears only type 13 fighters and removes only regions of
     * value 203 (0xcb). Type 1 acts only when full is true, clearing fighter types 2 and 10 and
     * the 0x80 regions; other map types are left alone.
     */
    public void refreshTriggers(boolean full) {
	if (mapType==6) {
	    if (full)
	    resetCollisions();
	    else {
		int k=0;
		while (k<Combatant.fighters.length) {
		    if (Combatant.fighters[k].type!=13) {
			Combatant.fighters[k].alive=false;
			Combatant.fighters[k].active=false;
		    }
		
		    k++;
		}
		int k2=0;
		while (k2<regionTile.length) {
		    if ((regionTile[k2]&0x80)!=0&&regionTile[k2]!=203) {
			currentRegion=k2;
			removeRegion();
		    }
		    if (regionTile[k2]==0x40) {
			currentRegion=k2;
			removeRegion();
		    }
		    k2++;
		}
	    }
	} else if (mapType==3) {
	    if (full)
	    resetCollisions();
	    else {
		clearGroup(13);
		
		for (int k=0;k<regionTile.length;k++) {
		    if (regionTile[k]==0xcb) {
			currentRegion=k;
			removeRegion();
		    }
		}
	    }
	} else if (mapType==1) {
	    if (full) {
		clearGroup(2);
		clearGroup(10);
		removeSolidRegions();
	    }
	}
    }

    /**
     * Returns the tile value of the first region, in index order, whose inclusive box contains the
     * pixel point, and records its index in currentRegion. Otherwise it returns -1 and leaves
     * currentRegion unchanged. A removed region has all edges at -1, so only the point (-1,-1) can
     * still match it.
     */
    public int findRegion(int x,int y) {
	int k=0;while (k<regionCount) {
	    if (x<=rightEdges[k]&&x>=leftEdges[k]&&y<=bottomEdges[k]&&y>=topEdges[k])
	    {currentRegion=k;return regionTile[k];}
	    k++;}
	
	return -1;
    }

    public void removeRegion() {
	bottomEdges[currentRegion]=topEdges[currentRegion]=rightEdges[currentRegion]=leftEdges[currentRegion]=-1;
    }
    
	public void load(String file,int nType) {
	// Map type 6 always reads resource 3, and mapName records the file actually read.
	if (nType==6) file="3";
	    this.mapName=file;
	game.loadProgress=10;
	game.requestRepaint();
		try {
			DataInputStream in = new DataInputStream(
				    getClass().getResourceAsStream("/maps/"+file+".bin")
			);
			
			mapWidth = in.readShort();
			mapHeight = in.readShort();
			worldType = in.readByte();
			mapFlags=in.readByte()&0xff;
			int size=GameScreen.tileSize;
			tiles = new byte[mapWidth * mapHeight];
			int remaining=mapWidth * mapHeight;
			// read may return fewer bytes than asked, so it repeats until all width times height
			// tile bytes are in.
			while(remaining>0) {
				int count = in.read(tiles,mapWidth * mapHeight-remaining, remaining);
				remaining -= count;
			}
			game.loadProgress=30;
			game.requestRepaint();
			// Flag bit 1 switches tiles to 12 pixels; when bit 2 is also set, its 15 pixels win
			// because that block runs later.
			if ((mapFlags&1)!=0) {
				GameScreen.tileSize=12;
				size=12;
			    int count=in.readByte()&0xff;
			    extraIds=new int[count];
			    for (int k=0; k < extraIds.length; k++) {
				extraIds[k]=in.readByte()&0xff;
				extraIds[k]+=(in.readByte()&0xff)<<8;
			    }
			}
			if ((mapFlags&2)!=0) {
			    GameScreen.tileSize=15;
			    size=15;
				spawnX = in.readShort();
			    spawnY = in.readShort();
			    // Positions carry 8 fraction bits: spawn tile 4 at size 15 gives 60 pixels, stored
			    // as 15360.
			    Combatant.player.posX = spawnX*size << 8;
			    Combatant.player.posY = spawnY*size << 8;
			    
			    // The shift binds before the comparison, so facing is 0 when the spawn column lies
			    // left of the middle and 1 otherwise.
			    Combatant.player.facing=(spawnX<mapWidth>>1) ?0:1;

			    int count=in.readByte()&0xff;
			    Combatant.fighters=new Combatant[count];
			    for (int k=0; k < count; k++) {
				int px=in.readShort();
				int py=in.readShort();
				int type=in.readByte()&0xff;
				int flags=in.readByte()&0xff;
				    // Fighter type bytes are 1-based into AnimSprite.characters. Flag bit 1 makes
				    // a fighter fly.
				    Combatant.fighters[k]=new Combatant(new AnimSprite(AnimSprite.characters[type-1]),px*size,py*size,type);
				    if ((flags&1)!=0) Combatant.fighters[k].flying=true;

				    // Flag bit 4 also gives variant 0, the first AI script, flight and 75 health.
				    if ((flags&4)!=0) {
					Combatant.fighters[k].variant=0;
					Combatant.fighters[k].aiScript=Combatant.scriptData[0];
					Combatant.fighters[k].flying=true;
					Combatant.fighters[k].health=75;
				    }
			    }
			    count=in.readByte()&0xff;
			    GameObject.deactivateAll();
			    for (int k=0; k < count; k++) {
				int px=in.readShort();
				int py=in.readShort();
				int type=in.readByte()&0xff;
				
				// Object x is moved right by half its sprite width; y stays at the tile's top
				// edge.
				GameObject.spawn(px*size+(GameObject.spriteTypes[type].width>>1),py*size,0,0,type,-1,-1);
			    }
				
			    regionCount=in.readByte()&0xff;

			    leftEdges=new int[regionCount];
			    rightEdges=new int[regionCount];
				    topEdges=new int[regionCount];
			    bottomEdges=new int[regionCount];
			    regionTile=new int[regionCount];
			    regionFlag=new int[regionCount];
			    // Edges are scaled to pixels and swapped where needed so left <= right and top <=
			    // bottom, which the range test in findRegion relies on.
			    for (int k=0; k < regionCount; k++) {
				leftEdges[k]=in.readShort()*size;
				rightEdges[k]=in.readShort()*size;
				topEdges[k]=in.readShort()*size;
				bottomEdges[k]=in.readShort()*size;
				int temp=0;
				if (rightEdges[k]<leftEdges[k]) {temp=leftEdges[k];leftEdges[k]=rightEdges[k];rightEdges[k]=temp;}
				if (bottomEdges[k]<topEdges[k]) {temp=topEdges[k];topEdges[k]=bottomEdges[k];bottomEdges[k]=temp;}
				regionTile[k]=in.readByte()&0xff;
				regionFlag[k]=in.readByte()&0xff;
			    }
		    }
			in.close();
		} catch (Exception e) {}
		// Any exception while reading ends the read silently. mapType and the progress steps are
		// still applied, keeping whatever fields were read before the failure.
		mapType=nType;
		game.loadProgress=50;
		game.requestRepaint();
		// Tile images reload only when the world type differs from the one already loaded.
		if (worldType != GameScreen.tileMode) {
			GameScreen.tileImages=AnimSprite.loadTiles(worldType);
			GameScreen.tileMode=worldType;
		}
		game.loadProgress=90;
		game.requestRepaint();
	}
	/**
	 * Any index outside the tiles array counts as solid.
	 */
	public boolean isSolid(int x, int y) {
		try {
			return (tiles[x + y * mapWidth] &0x80)!=0;
		} catch (Exception e) {
			return true;
		}
	}
	/**
	 * Only world type 3 has water. Coordinates are in pixels, and rows y1 to y2 are checked
	 * inclusively.
	 */
	public boolean inWater(int x,int y1,int y2) {
	    if (worldType!=3) return false;
	    int size=GameScreen.tileSize;
	    x/=size;y1/=size;y2/=size;
	    int tile;
	    int k=y1;while (k<=y2) {
			// The low six bits give the tile id, 0 to 63, which selects a bit of waterMask.
			tile=tiles[x + k * mapWidth]&0x3f;
			if ((waterMask>>tile &1)!=0) return true;
			k++;
	    }
			return false;
	}
	/**
	 * Arguments are tile coordinates. A tile with bit 0x80 blocks unless its id is set in the
	 * world's platform mask.
	 */
	public boolean isBlocked(int px, int py) {
		long platformMask=platformMasks[worldType -2];
			int tile = tiles[px + py * mapWidth]&0x3f;
			if ((tiles[px + py * mapWidth] &0x80)!=0) {
				if ((platformMask>>tile &1)!=0) return false;
				return true;
			}
			return false;
	}
	/**
	 * Unlike isBlocked, the solid bit plays no part: any tile whose id bit is set in the world's
	 * harmful mask counts.
	 */
	public boolean isHarmful(int px,int py) {
		long harmfulMask=harmfulMasks[worldType -2];
		int tile = tiles[px + py * mapWidth]&0x3f;
		if ((harmfulMask>>tile &1)==1) return true;
		return false;
	}
	// bit 1: horizontal hit, bit 2: vertical hit; 3 when the lookup fails
	public int checkMove(int x, int y, int sizeX, int sizeY,int dx,int dy) {
			// x and y are the body's centre and sizeX and sizeY its size, all in pixels. Only the
			// signs of dx and dy pick the sides tested, apart from the dy>>8 look-ahead for
			// falling.
			try {
			int sideCol=0,left=0;
			int topRow=0,right=0,bottomRow=0,movesX=0;
			int tileSize=GameScreen.tileSize;
			onHarmfulTile=false;
				left=x-(sizeX>>1);
			    right=left+sizeX;
			    		topRow=((y-(sizeY>>1))/tileSize);
			            bottomRow=((y+(sizeY>>1))/tileSize);
			    		if (dx<0) {   dx=-1;  
			    		sideCol=(left/tileSize)+dx;
			    			// This is the gap to the column on the left. With tileSize 15 and left
			    			// 50, sideCol=2 and offsetX=50-44=6.
			    			offsetX=left-(((sideCol+1)*tileSize)-1); 
			    			left+=dx>>8;
			    			movesX=1;}
			    			// Moving right, sideCol is the column past the right edge: right 50
			    			// and tileSize 15 give sideCol 4 and offsetX 60-50=10.
			    			if (dx>0) {   dx= 1; 
			    			sideCol=(right/tileSize)+dx;
			    			offsetX=((sideCol)*tileSize)-(right);
			    				right+=dx>>8;
			    				movesX=1;}
					boolean isFalling=false;
			    			int oldBottomRow=bottomRow;
					// The bottom row is recomputed one step ahead. With y 100, sizeY 28, dy 1280
					// and tileSize 15, it moves from row 7 (114/15) to row 8 (120/15), so
					// isFalling is set.
					if (dy>0) { bottomRow=(y+ 1 +(dy>>8)+(sizeY>>1))/tileSize;
					if (oldBottomRow<bottomRow)
						isFalling=true;}
					int moveResult=0;
					boolean maskable=false;
					// Scans sideCol from topRow to bottomRow, and a block above the bottom row is
					// a wall hit. A block only in the bottom row while falling also sets maskable.
					// When a floor is found as well, the sideways hit is then dropped, so landing
					// on a ledge corner counts only as a floor hit.
					if (movesX!=0) {
						int row=topRow;         
					    while (row<=bottomRow) { 
								if (row==bottomRow) {
									if (isBlocked(sideCol,row)&&moveResult!=1) {
					  	if(isFalling)			maskable=true;
														moveResult=1;
									}
								} else {
								if (isBlocked(sideCol,row)){
										maskable=false;
									moveResult=1;
								}
								}
							row++;}
					}
				    	// Columns spanned by the body, widened by one toward the horizontal move.
				    	int col1=(x-(sizeX>>1))/tileSize;             
int col2=(x+(sizeX>>1))/tileSize;  
			    	if (dx<0) {col1--;  }
			    	if (dx>0) {  col2++;}
			    	int ty;
			    	// Moving up, this tests the row above the head, and offsetY is the gap to that
			    	// row's lowest pixel; isBlocked lets platform tiles pass from below.
			    	if (dy<0) { ty=-1;
			    	int row=((y-(sizeY>>1))/tileSize)+ty;
			    	offsetY=(y-(sizeY>>1))-(((row+1)*tileSize)-1); 
			    	int col=col1;
while(col<=col2){
				if ((right>=(col*tileSize)) && (left<=((col *tileSize)+tileSize-1)) && isBlocked(col,row)) moveResult|=2;
	col++;	}
			    	}
			    	// Also runs when dy is 0, so a body at rest is still tested against the floor.
			    	// floorRow is the row under the body's bottom row: y 100, sizeY 20 and
			    	// tileSize 15 give row 7, floorRow 8 and offsetY 120-100-10=10.
			    	if (dy>=0) {ty=1;
			    	int row=((y+(sizeY>>1))/tileSize);
			        hitRow=row;
			    	offsetY=((
			    			floorRow=(row+ty))*tileSize)-y-(sizeY>>1);
			    	int col=col1;
while(col<=col2){
				if ((right>=(col*tileSize)) && (left<=((col *tileSize)+tileSize-1))) {
				// The raw 0x80 bit is used here, so tiles that the platform mask lets through
				// sideways still act as floor.
				if ((tiles[col + (row+ty) * mapWidth]&0x80)!=0) moveResult|=2;
				if (isHarmful(col,row+ty)) onHarmfulTile=true;
				}
	col++;	}
			    	}
			    	
			    	if (maskable&&(moveResult&2)!=0) moveResult=2;
					collisionResult=moveResult;
					return moveResult;
			} catch (Exception e){}
			return 3;
	}
	/**
	 * Tests the tile one pixel below the body's bottom at its leading edge, moved by vx>>8; a vx
	 * of 0 uses the right edge. For example, x 100, sizeX 10 and vx 512 test x 107.
	 */
	public boolean isGroundAt(int x, int y, int vx, int sizeX, int sizeY)
    {
        int nextX;
        if (vx < 0)
            nextX = x - (sizeX >> 1);
        else
            nextX = x + (sizeX >> 1);
        nextX += vx >> 8;

        int nextY = y + (sizeY >> 1) + 1;
        int t = GameScreen.tileSize;
        return (tiles[(nextX / t) + (nextY / t) * mapWidth] & 0x80)!=0;
    }
}
