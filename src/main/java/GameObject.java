import javax.microedition.lcdui.Graphics;

public class GameObject {
	public static AnimSprite[] spriteTypes;

	public static boolean[] gravity = {true,true,false,true,false};
	public static boolean[] bounces = {true,false,false,false,false};
	public static GameObject[] pool;
	public int x,y,velocityX,velocityY,lastVelocityY,type,lifetime,frame,animLoop;
	public boolean active = false, grounded;

	public static void init() {
		pool = new GameObject[30];
		for (int i=0;i<30;i++)
			pool[i] = new GameObject();
		spriteTypes = new AnimSprite[5];
		spriteTypes[0] = AnimSprite.loadSprite("sprites/coin",false,8,8); // initialize assets for different drop types.
		spriteTypes[2] = AnimSprite.loadSprite("sprites/arrow",false,18,4);
		spriteTypes[1] = AnimSprite.loadSprite("sprites/bandage",false,12,12);
		spriteTypes[3] = AnimSprite.loadSprite("sprites/health",false,11,8);
		spriteTypes[4] = Font2.fonts[0];
		deactivateAll();
	}
	public static void deactivateAll() {
		for (int i=0;i<30;i++) {
			pool[i].active = false;
			pool[i].grounded = false;
		}
	}
	// spawn a drop object in the first free pool slot with position, velocity, type, lifetime and start frame
	public static void spawn(int x,int y,int vx,int vy,int type,int life,int frame) {
		int i = 0;
		while (i < 30 && pool[i].active) i++;
		if (i == 30) return;
		// Positions are 8.8 fixed point, so pixel 10 is stored as 2560 and read back with >> 8.
		pool[i].x = x << 8;
		pool[i].y = y << 8;
		pool[i].velocityX = vx;
		pool[i].velocityY = vy;
		pool[i].lastVelocityY = vy;
		pool[i].type = type;
		pool[i].lifetime = life;
		if (frame != -1)
			pool[i].frame = frame;
		else
			pool[i].frame = 0;
		// A frame of -1 animates from frame 0; any other value is held still, since draw only
		// advances when animLoop is -1.
		pool[i].animLoop = frame;
		pool[i].active = true;
	}
	public static void drawAll(Graphics g,int vx,int vy,boolean tick) {
		for (int i=0;i<30;i++)
			if (pool[i].active) {
				pool[i].draw(g,vx,vy,tick);
				// The drop is drawn before it moves, so the frame shows its position before this
				// tick.
				if (tick)
					pool[i].update();
			}
	}
	// apply gravity and collision: check if dropped items fall to ground, bounce off walls, and detect player pickup
	public void update() { // update physics every frame (velocity, gravity, collision)
		try {
			if (!active) return;
			int spriteType = type;
			if (gravity[spriteType] && !grounded) {
				velocityY += Combatant.gravity << 1;
				if (velocityY > Combatant.jumpSpeed)
					velocityY = Combatant.jumpSpeed;
			}
			int mask = GameScreen.level.checkMove(x >> 8,y >> 8,spriteTypes[spriteType].width - 2,spriteTypes[spriteType].height - 2,velocityX,velocityY);
			int speed = velocityX;
			if (velocityX < 0)
				speed = -speed;
			if ((mask & 1) != 0) {
				if (bounces[spriteType]) {
					if (GameMap.offsetX < (speed >> 8) + (spriteTypes[spriteType].width >> 1))
						velocityX = -velocityX;
				} else if (spriteType == 2)
					active = false; // arrows de-spawn on hitting walls.
			}
			if ((mask & 2) != 0) {
				if (GameMap.offsetY <= 1) {
					grounded = true;
					if (bounces[spriteType])
						velocityY = -lastVelocityY + (lastVelocityY >> 3);
					else
						velocityY = 0;
					// Clears the fraction so a landed drop sits on a whole pixel.
					y &= 0xFFFFFF00;
				}
				else if ((GameMap.offsetY - 1) << 8 <= velocityY) {
					lastVelocityY = velocityY;
					velocityY = (GameMap.offsetY - 1) << 8;
				}
			} else
				grounded = false;
			// Subtraction binds tighter than the shift, so this is the fixed-point difference in
			// pixels.
			int dx = Combatant.player.posX - x >> 8;
			int dy = Combatant.player.posY - y >> 8;
			int checkDistX = (Combatant.player.sprite.width + spriteTypes[spriteType].width) >> 1;
			int checkDistY = (Combatant.player.sprite.height + spriteTypes[spriteType].height) >> 1;
			if (dx < 0)
				dx = -dx;
			if (dy < 0)
				dy = -dy;
			if (dx < checkDistX && dy < checkDistY) {
				switch (spriteType) {
					case 0:
						GameScreen.gold++;
						break;
					case 1:
						if (GameScreen.healthLevel == 9)
							Combatant.player.health = 20;
						else
							GameScreen.healthLevel++;
						break;
					case 2:
						// The cooldown stops one arrow from hitting again during the next 30
						// cooldown ticks.
						if (Combatant.player.cooldown == 0) {
							Combatant.player.takeDamage(2);
							Combatant.player.applyKnockback(-velocityX,7);
							Combatant.player.cooldown = 30;
						}
						break;
					case 3: // restore 4 HP
						Combatant.player.health += 4;
						if (Combatant.player.health > 20)
							Combatant.player.health = 20;
						break;
				}
				// Type 4 is never consumed on contact.
				if (spriteType != 4)
					active = false;
			}
			x += velocityX;
			y += velocityY;
			lifetime--;
			// A drop spawned with lifetime 0 or less never reaches 0 here, so it stays until it is
			// picked up or deactivated.
			if (lifetime == 0) // despawn drops after timeout and remove from battlefield
				active = false;
		} catch (Exception e) {
			active = false;
		}
	}
	public void draw(Graphics g,int vx,int vy,boolean tick) {
		if (!active) return;
		boolean flash = true;
		int spriteType = type;
		// Coins blink during their last 9 updates and show only on even lifetimes; a negative
		// lifetime never expires, so those coins never blink.
		if (spriteType == 0 && lifetime > 0 && lifetime <= 9) // blink coins that are about to expire
			flash = ((lifetime & 1) == 0);
		int xform = 0;
		if (spriteType == 2 && velocityX < 0)
			xform = 4;
		if (flash) {
			if (animLoop == -1) {
				if (tick) {
					frame++;
					frame %= spriteTypes[spriteType].frameCount;
				}
			}
			spriteTypes[spriteType].drawFrameTransformed(g,frame,(x >> 8) - vx,(y >> 8) - vy,xform);
		}
	}
}
