import javax.microedition.lcdui.Graphics;

/**
 * Pooled pickups and projectiles. The 30 fixed slots are reused, and positions are kept in fixed
 * point with 8 fractional bits, so pixel 10 is stored as 2560.
 */
public class Actor
{
	public static SpriteSheet[] spriteTypes;
	public static Actor[] pool;
	public boolean active = false;
	
	public int x;
	public int y;
	public int velX;
	public int velY;
	public int savedVelY;
	public int type;	
	public int life;
	public int frame;
	public int animLoop;
	
	public boolean onGround;
	
	// does the actor have gravity
	public static boolean[] hasGravity = {true, true, false, true, false};
	
	// does the actor bounce
	public static boolean[] bounces = {true, false, false, false, false};
	
	
	
	/**
	 * Loads the actor pool
	 */
	public static void initPool()
	{
		// initialize the actor pool
		pool = new Actor[30];
		
		for (int i = 0; i < 30; ++i)
		{
			pool[i] = new Actor();
		}
		
		// create the sprite sheets
		spriteTypes = new SpriteSheet[5];
		
		spriteTypes[0] = SpriteSheet.load("sprites/coin", false, 8, 8);
		
		spriteTypes[2] = SpriteSheet.load("sprites/arrow", false, 18, 4);
		
		spriteTypes[1] = SpriteSheet.load("sprites/bandage", false, 12, 12);
		
		spriteTypes[3] = SpriteSheet.load("sprites/health", false, 11, 8);
		
		spriteTypes[4] = TextUtil.sheets[0];
		
	}
	
	/**
	 * Deactivates all the actors
	 */
	public static void deactivateAll()
	{
		for (int i = 0; i < 30; ++i)
		{
			pool[i].active = false;
		}
	}
	
	/**
	 * Spawns an actor from the pool
	 * @param	actorX		x location of the actor in PIXELS
	 * @param	actorY		y location of the actor in PIXELS
	 * @param	velX		horizontal velocity in FIXED POINT
	 * @param	velY		vertical velocity in FIXED POINT
	 * @param	type		actor type
	 * @param	life		amount of time in frames to live
	 * @param	animLoop	fixed frame to show, or -1 to animate
	 */
	public static void spawn(int actorX, int actorY, int velX, int velY, int type, int life, int animLoop)
	{
		// find an open spot in the pool
		int i = 0;
		// This takes the first inactive slot. When all 30 are busy, the spawn is dropped silently.
		while (i < 30 && pool[i].active)
		{
			++i;
		}
		
		// return if there were no empty spots
		if (i == 30)
		{
			return;
		}
		
		// set up the actor
		pool[i].x = actorX << 8;
		pool[i].y = actorY << 8;
		pool[i].velX = velX;
		pool[i].velY = velY;
		pool[i].savedVelY = velY;	// stores for bouncing
		pool[i].type = type;
		pool[i].life = life;
		if (animLoop != -1)
		{
			pool[i].frame = animLoop;
		}
		else
		{
			pool[i].frame = 0;
		}
		pool[i].animLoop = animLoop;
		pool[i].active = true;
	}
	
	/**
	 * Draws all of the actors
	 * @param	g			graphics object
	 * @param	camX		x location of the camera in PIXELS			
	 * @param	camY		y location of the camera in PIXELS
	 * @param	animate		set to false to not animate shared actors
	 */
	public static void drawAll(Graphics g, int camX, int camY, boolean animate)
	{
		for (int i = 0; i < 30; ++i)
		{
			if (pool[i].active)
			{
				// Each actor is drawn before it moves. With animate false, both movement and
				// animation stop.
				pool[i].draw(g, camX, camY, animate);
				
				if (animate)
				{
					pool[i].update();
				}
			}
		}
	}
	
	/**
	 * Updates the actor
	 */
	public void update()
	{
		// any exception during the update deactivates the actor
		try
		{
			// if the actor isnt active, skip the update
			if (!active)
			{
				return;
			}
			
			// accelerate downward if it has gravity
			if (hasGravity[type] && !onGround)	// not on ground
			{
				velY += (World.gravity << 1);
				
				// limit the max speed
				if (velY > World.maxFallSpeed)
				{
					velY = World.maxFallSpeed;
				}
			}
			
			// collision
			int collision = GameState.collisionMap.collide((x >> 8), (y >> 8), spriteTypes[type].width - 2, spriteTypes[type].height - 2, velX, velY);
			
			// get the current actual velocity
			int actualVel = velX;
			if (velX < 0)
			{
				actualVel = -velX;
			}
			
			// collision response
			if ((collision & 1) != 0)			// hit a wall
			{
				// bounce
				if (bounces[type])
				{
					velX = -velX;
				}
				// kill the projectile
				else if (type == 2)
				{
					active = false;
				}
			}
			
			if ((collision & 2) != 0)		// vertical collision
			{	
				if (Levels.lastHitTile <= 1)
				{
					onGround = true;
					
					// bounce
					if (bounces[type])
					{
						// Each bounce reverses the stored speed and keeps 7/8 of it, e.g. a
						// savedVelY of 512 gives -448.
						velY = -savedVelY + (savedVelY >> 3);
					}
					// stop fall
					else
					{
						velY = 0;
					}
					
					// This clears the 8 fractional bits so the actor rests on a whole pixel.
					y &= ~((1 << 8) - 1);
				}
				// otherwise cap the vertical speed
				else if (((((Levels.lastHitTile - 1) << 8) <= velY)))
				{
					savedVelY = velY;
					// For tile values above 1, the downward speed is capped at (tile - 1) << 8,
					// e.g. 512 for tile 3. The uncapped speed is saved first for a later bounce.
					velY = (Levels.lastHitTile - 1) << 8;
				}
			}
			else
			{
				onGround = false;
			}
			
			// collision with the player
			
			// x distance in pixels between each
			int distX = (((World.player.posX - x) >> 8));
			
			// y distance in pixels between each
			int distY = (((World.player.posY - y) >> 8));
				
			// half width lengths to work with
			int halfWidth = (World.player.sprite.width + spriteTypes[type].width) >> 1;
			int halfHeight = (World.player.sprite.height + spriteTypes[type].height) >> 1;
			
			// absolute distance for both
			if (distX < 0) 
			{
				distX = -distX;
			}
			
			if (distY < 0) 
			{
				distY = -distY;
			}
			
			// find the difference for the collision box
			if (distX < halfWidth && distY < halfHeight)
			{
				switch(type)
				{
					case 0:					// coin
					{
						++GameState.coins;
						break;
					}
					case 1:					// bandages
					{
						// add a bandage unless already at the maximum
						if (GameState.bandages != 9)
						{
							++GameState.bandages;
						}
						// otherwise restore full health
						else
						{
							World.player.health = 20;	
						}
						break;
					}
					case 2:					// arrows
					{
						if (World.player.hurtTimer == 0)
						{
							World.player.setState(2);
							World.player.knockBack(-velX, 7);
							World.player.hurtTimer = 30;	// invincibility
						}
						
						break;
					}
					case 3:					// health
					{
						// add 4 health and max out at 20
						World.player.health += 4;
						if (World.player.health > 20)
						{
							World.player.health = 20;
						}
					}
					// Health falls through into default, which only breaks.
					default:
					{
						break;
					}
				}
				
				// type 4 stays after touching the player
				if (type != 4)
				{
					active = false;
				}
			}
			
			// update location
			x += velX;
			y += velY;
			// decrease life
			life--;
			// Life is tested only for exactly 0, so an actor spawned with life 0 or less never
			// expires this way.
			if (life == 0)
			{
				active = false;
			}
		}
		
		// if we caught an exception, deactivate the actor
		catch (Exception e)
		{
			active = false;
		}
		
	}

	/**
	 * Draws the actor
	 * @param	g			graphics object
	 * @param	camX		x location of the camera in PIXELS
	 * @param	camY		y location of the camera in PIXELS	
	 * @param	animate		set to false to not animate shared actors
	 */
	public void draw(Graphics g, int camX, int camY, boolean animate)
	{
		// don't draw if not active
		if (!active)
		{
			return;
		}
		
		// flashing
		boolean visibility = true;
		if (type == 0 && life > 0 && life <= 9)
		{
			// Coins in their last 9 frames show only on even life values, which makes them flash.
			visibility = (life & 1) == 0;
		}
		
		// horizontal flip
		int flip = 0;
		if (type == 2 && velX < 0)
		{
			flip = 4;
		}
		
		// draw the actor
		if (visibility)
		{
			// animate frame if no fixed frame is set
			if (animLoop == -1 && animate)
			{
				// The frame advances only when no fixed frame was given, and it wraps at the
				// sheet's frame count.
				++frame;
				
				// wrap the animation around
				frame %= spriteTypes[type].frameCount;
			}
			
			spriteTypes[type].draw(g, frame, (x >> 8) - camX, (y >> 8) - camY, flip);
		}
	
		
	}
}
