/*
 * Runs one fighter per tick, the player or an enemy, with position and velocity in 8.8 fixed
 * point. update first decides whether an enemy is near enough to act. It then takes input from the
 * game for the player, or from the AI script and contact combat for enemies, and applies
 * acceleration, jumping, swimming and gravity. Next it resolves collisions through
 * game.level.checkMove, advances animation and timers, and handles death, transformations and the
 * player's region triggers. render draws the current frame, blinking during cooldown or death. All
 * instances share the static game, player, fighters, inCutscene and messageTimer; player and game
 * must be set before any enemy updates.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Combatant
{
	
	/**
	 * Supplies frames and width/height for reach and collision; death transformations replace it.
	 */
	public AnimSprite sprite;
	/**
	 * posX/posY/velX/velY hold pixels shifted left by 8, so 256 is one pixel. animState picks the
	 * animTable row: 0 stand, 1 walk, 2 airborne, 3 swim, 4 attack, 5 hit. scriptStep indexes the
	 * current pair in aiScript.
	 */
	public int posX, posY, velX, velY, health, animState, aiState, scriptStep = 0;
	/**
	 * Shared by all fighters, in 8.8 units per tick. jumpSpeed (1792) is also the fall-speed cap;
	 * gravity adds 200 each airborne tick and walkSpeed 120 per tick of input.
	 */
	public static int jumpSpeed = 7 << 8, walkSpeed = 120, gravity = 200;
	public int baseAttack = 2, defense = 0, stepDistance = 0;
	/**
	 * attackTimer counts down an attack and hitTimer a stun. cooldown counts invulnerable ticks.
	 * scriptDelay counts ticks left in the current script step, and a value of -1 or 0 never
	 * advances.
	 */
	public int attackTimer = 0, hitTimer = 0, cooldown = 0, attackDelay = 20, scriptDelay = 0;
	/**
	 * pendingInput holds the region direction flags from the previous tick. facing is 0 after
	 * moving right and 1 after moving left. variant 0 marks a fighter with a short stun and a
	 * death dialog.
	 */
	public int pendingInput = 0, collisionFlags = 0, facing = 0, type, variant = -1;
	/**
	 * Flying fighters skip contact combat and the AI script. Transformed fighters get no gravity.
	 */
	public boolean grounded = true, attacking = false, active = true, alive = true, flying = false, transformed = false;
	public static GameScreen game;
	public static Random random = new Random();
	/**
	 * Indexed [type][animState]; each entry is a frame sequence, and a null entry falls back to
	 * row 0 when the state changes.
	 */
	public static final int[][][] animTable = 
	{
		{{3},{4,5,6,5},{6},{0,1,2,1},{7},null},
		{{0},{1,2,3,2},{3},null,{4},null},
		{{1},{0,1,2,1},{2},null,{3},null},
		{{0},{1,2,3,2},null,null,null,null},
		{{1},{0,1,2,1},null,null,{3},null},
		{{1},{0,1,2,1},null,null,{3},null},
		{{1},{0,1,2,1},null,null,{3},null},
		{{1},{0,1,2,1},{2},null,{3},null},
		{{0},null,null,null,null,null},
		{{0},{1,0,2,0},null,null,null,null},
		{{0},null,null,null,null,null},
		{{0},null,null,null,null,null},
		{{0},null,null,null,null,null},
		{{0},null,null,null,null,null},
		{{0},null,null,null,null,null}
	};
	/**
	 * Steps advance cyclically; a duration of -1 pins the first state forever. Example: type 3
	 * {0,5,1,25} stands for 5 ticks, runs at the player for 25, then wraps.
	 */
	public static final int[][] aiScripts = // pairs of AI state and duration
	{
		{0,-1},
		{1,25,6,2,1,10,6,1,1,20,6,2,1,5,6,1},
		{7,5,5,20,7,5,2,15,7,5,6,2,1,15,0,10},
		{0,5,1,25},
		{0,5,1,25},
		{0,5,1,20},
		{0,5,1,20},
		{0,25,7,5,2,15,0,20,7,5,1,20},
		{0,-1},
		{3,35,4,35},
		{0,-1},
		{0,-1},
		{0,-1},
		{0,-1},
		{0,-1}
	};
	/**
	 * Set once from the constructor's type; it keeps the old script when update changes type.
	 */
	public int[] aiScript;
	public static final int[][] scriptData =
	{
		{5,10,7,5,1,35,7,5,1,25,0,5},
		{0,50,7,5,2,15,7,5,6,2,1,5}
	};
	/**
	 * reachScale is an 8.8 multiplier on a half-width, so 512 doubles it. knockX and knockY are
	 * indexed by the attacker's type and give pixels per tick before the 3/4 scaling in
	 * applyKnockback.
	 */
	public static final int[] 
		reachScale 		= {550,512,0,0,276,450,420,0,0,0,0,0,0,0,0},	// how far away an object must be in order to attack
		attackDurations	= {5,9,5,5,5,5,5,5,5,5,5,5,5,5},				// how long an attack lasts
		knockX			= {5,7,5,5,5,5,5,5,5,5,5,5,5,5},				// how far the object jumps backwards when attacked
        knockY			= {5,2,3,3,3,3,3,3,3,3,3,3,3,3},				// how high the object jumps backwards when attacked (high bounces)
		maxSpeeds		= {5,4,3,5,3,3,3,3,3,7,3,3,3,3,3},				// maximum horizontal speed per type
		startHealth 	= {20,105,20,3,11,4,5,3,3,3,3,3,3,3,3,3,3};		// starting health per type
	/**
	 * A type with firesProjectile set never auto-attacks by proximity; it attacks only from script
	 * state 7.
	 */
	public static final boolean[]
		firesProjectile	= {false, false, true, false, false, false, false, true, false, false, false, false, false, false},	// whether the object fires a projectile when its attack ends
		showsNextFrame	= {true, true, false, false, false, true, true, false, false, false, false, false, false, false};	// whether the object should show the next frame when attacking
	/**
	 * Every enemy update dereferences player, so a null here would throw inside update's try block
	 * and switch the enemy off.
	 */
	public static Combatant player = null;
	public static Combatant[] fighters = null;
	/**
	 * While true, game input is ignored for the player. Deaths, region spawns and scripted
	 * landings set and clear it.
	 */
	public static boolean inCutscene = false;
	/**
	 * Counted down only in the player's update; reaching zero ends inCutscene.
	 */
	public static int messageTimer = 0;
	
	/**
	 * x and y arrive in pixels and are shifted into 8.8. Types 1 and 2, and scripts whose first
	 * duration is -1, start flying until a dialog region grounds them.
	 */
	public Combatant(AnimSprite drawObject, int x, int y, int objectType)
	{
		sprite = drawObject;
		animState = 0;
		velX = velY = 0;
		posX = x << 8;
		posY = y << 8;
		type = objectType;
		alive = true;
		health = 1;
		aiScript = aiScripts[type];
		aiState = aiScript[0];
		scriptDelay = aiScript[1];
		if (scriptDelay == -1 || objectType == 2 || objectType == 1)
		{
			flying = true;
		}
		health = startHealth[type];
		baseAttack = 1;
	}
	
	/**
	 * Returns a roll of 0..2 plus baseAttack, plus twice game.lastPurchase for the player.
	 * Example: nextInt % 3 of -2 folds to 2, plus baseAttack 1 gives 3; with lastPurchase 1 the
	 * player gets 5.
	 */
	public int rollAttack()
	{
		// Java's remainder keeps the sign, giving -2..2; folding it makes 1 and 2 about twice as
		// likely as 0.
		int attack = random.nextInt() % 3;
		if (attack < 0)
		{
			attack = -attack;
		}
		attack += baseAttack;
		if (this == player)
		{
			attack += (game.lastPurchase << 1);
		}
		return attack;
	}
	
	/**
	 * Damage is attack minus half the defence roll, never below 1. It is capped at 2 for the
	 * player and 4 for others. Example: attack 5, defend 2 gives 4, which the player takes as 2.
	 * Resetting attackTimer cancels any attack in progress.
	 */
	public boolean takeDamage(int attack)
	{
		int defend = random.nextInt() % 3;
		if (defend < 0)
		{
			defend = -defend;
		}
		defend += defense;
		if (this == player)
		{
			// Each purchase tier adds 2 to the player's defence roll, which halves to 1 point of
			// damage blocked.
			defend += (game.purchaseTier << 1);
		}
		attack -= (defend >> 1);
		if (attack < 1)
		{
			attack = 1;
		}
		if (attack <= 0)
		{
			return true;
		}
		if (this == player)
		{
			if (attack > 2)
			{
				attack = 2;
			}
		}
		else if (attack > 4)
		{
			attack = 4;
		}
		health -= attack;
		attackTimer = 0;
		if (health <= 0)
		{
			// Only alive is cleared; active stays true until the stun ends, so the death blink in
			// render can play.
			alive = false;
		}
		// Callers in this class ignore the return value.
		return false;
	}
	
	/**
	 * direction is the attacker's offset from this fighter: negative pushes right, positive pushes
	 * left, and zero gives only a vertical bounce. Example with knockX and knockY of 5: velX 1280
	 * scaled by 3/4 is 960, and velY is -960 (type 4 quarters it first, to -240). It does nothing
	 * while an earlier stun is running.
	 */
	public void applyKnockback(int direction, int attackType)	// called when the object is hit
	{
		if (hitTimer == 0)
		{
			animState = 5;
			hitTimer = 10;
			if (type == 4)
			{
				hitTimer = 4;
				if (variant == 0)
				{
					hitTimer = 1;
				}
			}
			if (type == 1)
			{
				hitTimer = 1;
			}
			if (direction < 0)
			{
				velX = knockX[attackType] << 8;
			}
			if (direction > 0)
			{
				velX = -knockX[attackType] << 8;
			}
			velY = -knockY[attackType] << 8;
			if (type == 4)
			{
				velY >>= 2;
			}
			velY = (velY >> 2) * 3;
			velX = (velX >> 2) * 3;
		}
	}
	
	public void update(boolean objectIsPlayer)
	{
		int inputY = 0, inputX = 0;
		try
		{
			if (!objectIsPlayer && alive)
			{
				// Enemies act only within 150 px of the player on both axes. The player is never
				// switched off here, and inactive fighters return before moving.
				int distToPlayerX = (player.posX - posX) >> 8;
				if (distToPlayerX < 0)
				{
					distToPlayerX = -distToPlayerX;
				}
				if (distToPlayerX < 150)
				{
					int distToPlayerY = (player.posY - posY) >> 8;
					if (distToPlayerY < 0)
					{
						distToPlayerY = -distToPlayerY;
					}
					if (distToPlayerY < 150)
					{
						active = true;
					}
					else
					{
						active = false;
					}
				}
				else
				{
					active = false;
				}
			}
			if (!active)
			{
				return;
			}
			int oldVelocityX = velX;
			int oldAnimState = animState;					// dirty flag for animation
			boolean shouldFire = false;						// whether or not the object wants to fire
			// marginX shrinks both the contact footprint and the collision box.
			int marginY = 0, marginX = 2;				// collision margins (vertical, horizontal)
			if (objectIsPlayer && !inCutscene)
			{
				shouldFire = game.fireHeld;
				inputY = game.moveY;
				inputX = game.moveX;
			}
			// Stunned enemies neither think nor fight.
			if (!objectIsPlayer && hitTimer == 0)
			{
				int playerDeltaX = (player.posX - posX) >> 8;
				int distance = playerDeltaX;
				if (distance < 0)
				{
					distance = -distance;
				}
				// The overlap width at which simply touching the player hurts it. Example: widths
				// 16 and 20 give 8 + 10 - 2 = 16 px.
				int objectFootPrint = (player.sprite.width >> 1) + (sprite.width >> 1) - marginX;
				// Example: player width 16, this width 20, reachScale[0] 550: 10 + (8 * 550 >> 8)
				// = 27 px.
				int rangeToAttack_player = (sprite.width >> 1) + ((player.sprite.width >> 1) * reachScale[0] >> 8);	// all other objects vs player
				// Example: type 1 (reachScale 512) with player width 16 and this width 20: 8 + (10
				// * 512 >> 8) = 28 px.
				int rangeToAttack_object = (player.sprite.width >> 1) + ((sprite.width >> 1) * reachScale[type] >> 8);	// player vs this object
				int playerDeltaY = (player.posY - posY) >> 8;
				int dist2 = playerDeltaY;
				if (dist2 < 0)
				{
					dist2 = -dist2;
				}
				boolean objectCanAttack = true, playerCanAttack = true;
				// Facing only matters when farther apart than half the player's width, so
				// overlapping fighters can hit each other regardless of facing.
				if (distance > (player.sprite.width >> 1))
				{
					if (playerDeltaX < 0)
					{
						if (facing == 0)
						{
							objectCanAttack = false;
							// Flying fighters skip the script, so steering toward the player here
							// is the only way they turn around.
							if (flying && type != 14)
							{
								inputX = -1;
							}
						}
						if (player.facing == 1)
						{
							playerCanAttack = false;
						}
					}
					if (playerDeltaX > 0)
					{
						if (facing == 1)
						{
							objectCanAttack = false;
							if (flying && type != 14)
							{
								inputX = 1;
							}
						}
						if (player.facing == 0)
						{
							playerCanAttack = false;
						}
					}
				}
				if (!flying)
				{
					// Vertical overlap: the centres are closer than half the summed heights.
					if (dist2 < (player.sprite.height + sprite.height) >> 1) // and the player is in the right height zone?
					{
						if (distance < rangeToAttack_player && player.attacking && playerCanAttack) // and the player is facing the right way
						{
							applyKnockback(playerDeltaX, 0);
							takeDamage(player.rollAttack());
						}
						else if (player.cooldown == 0 && (distance < objectFootPrint || (distance < rangeToAttack_object && attacking && objectCanAttack)))
						{
							// The 30-tick cooldown also stops states 1 and 5 from chasing the
							// player while it recovers.
							player.cooldown = 30;
							player.applyKnockback(-playerDeltaX, type);
							int attack = rollAttack();
							player.takeDamage(attack);
						}
					}
					boolean newScriptState = false;
					if (scriptDelay > 0)
					{
						scriptDelay--;
						if (scriptDelay == 0) // a script timer just applied
						{
							// Example: type 7's 12-entry script has 6 steps, so step 5 wraps to 0.
							int scriptLength = aiScript.length >> 1;
							scriptStep++;
							scriptStep %= scriptLength;
							aiState = aiScript[scriptStep << 1];
							scriptDelay = aiScript[(scriptStep << 1) + 1];
							newScriptState = true;
						}
					}
					switch (aiState)
					{
						case 0: // stand still
							animState = 0;
							break;
						case 1:	// run toward player
						{
							if (player.cooldown == 0 && distance > 10)
							{
								if (playerDeltaX < 0)
								{
									inputX = -1;
								}
								else
								{
									inputX = 1;
								}
							}
							// At a drop, the fighter stops unless the player is more than 20 px
							// below and within half a screen (tileMode 3 always stops). If the
							// player is also over 50 px away, it retreats for 15 ticks and then
							// resumes the script at the next step.
							if (game.level.isGroundAt(posX >> 8, posY >> 8, inputX, sprite.width, sprite.height) == false) // there's a "drop" in front
							{
								if (playerDeltaY < 20 || playerDeltaY > (GameScreen.viewHeight >> 1) || game.tileMode == 3)
								{
									inputX = 0;
									if (distance > 50) // and the player is far away
									{
										aiState = 2;
										scriptDelay = 15;
									}
								}
							}
							break;
						}
						case 2:	// retreat from player
						{
							if (playerDeltaX < 0)
							{
								inputX = 1;
							}
							else
							{
								inputX = -1;
							}
							// Setting scriptDelay to 1 ends this step on the next tick instead of
							// walking off the edge.
							if (game.level.isGroundAt(posX >> 8, posY >> 8, inputX, sprite.width, sprite.height) == false) // there's a "drop" in front
							{
								inputX = 0;
								scriptDelay = 1;
							}
							break;
						}
						case 3: // walk left
							inputX = -1;
							if (grounded)
							{
								if (game.level.isGroundAt(posX >> 8, posY >> 8, inputX, sprite.width, sprite.height) == false)
								{
									scriptDelay = 1;
								}
							}
							// collisionFlags is from the previous tick; skipping the check on the
							// step's first tick lets a fighter still touching a wall walk away
							// from it.
							if ((collisionFlags & 0x1) != 0 && newScriptState == false)
							{
								scriptDelay = 1;
							}
							break;
						case 4: // walk right
							inputX = 1;
							if (grounded)
							{
								if (game.level.isGroundAt(posX >> 8, posY >> 8, inputX, sprite.width, sprite.height) == false)
								{
									scriptDelay = 1;
								}
							}
							if ((collisionFlags & 0x1) != 0 && newScriptState == false)
							{
								scriptDelay = 1;
							}
							break;
						case 5: // run toward player and jump when close
							if (player.cooldown == 0)
							{
								if (playerDeltaX < 0)
								{
									inputX = -1;
								}
								else
								{
									inputX = 1;
								}
							}
							if (distance < 45)
							{
								inputY = 1;
							}
							break;
						case 6: // jump
							inputY = 1;
							break;
						case 7: // attack
							shouldFire = true;
							break;
						default:
							System.out.println("Invalid AI state = " + aiState);
							break;
					}
					// Fighters with an attack animation and no projectile swing whenever the
					// player is within reach, whatever the script state.
					if (distance < rangeToAttack_object && animTable[type][4] != null && firesProjectile[type] == false) // attack
					{
						shouldFire = true;
					}
				}
				if (shouldFire)
				{
					if (playerDeltaX < 0)
					{
						facing = 1;
					}
					else
					{
						facing = 0;
					}
				}
			}
			// Reversing input zeroes velX at once. Airborne input adds half acceleration, and no
			// input halves velX each tick. While stunned, velX instead decays by 1/8 per tick.
			if (hitTimer == 0)
			{
				if ((velX < 0 && inputX > 0) || (velX > 0 && inputX < 0))
				{
					velX = 0;
				}
				if (inputX != 0)
				{
					animState = 1;
				}
				else
				{
					animState = 0;
				}
				if (grounded && animState != 4)
				{
					velX += inputX * walkSpeed;
				}
				else
				{
					velX += (inputX * walkSpeed) >> 1;
					if (animState != 4)
					{
						animState = 2;
					}
				}
				if (inputX == 0)
				{
					velX /= 2;
				}
				else if (inputX > 0)
				{
					facing = 0;
				}
				else
				{
					facing = 1;
				}
			}
			else
			{
				velX -= velX >> 3;
			}
			boolean ignorePassable = false;
			if (objectIsPlayer)
			{
				// Swimming starts only when the body overlaps water and there is vertical input.
				// While swimming, velY is -inputY * 1000; on leaving water without horizontal
				// input it gets a small hop of jumpSpeed/4 = 448.
				if (oldAnimState != 3) // only jump in water if the original state wasn't swimming
				{
					if (game.level.inWater(posX >> 8, (posY >> 8) - (sprite.height >> 1), (posY >> 8) + (sprite.height >> 1)) && inputY != 0)
					{
						animState = 3;
					}
				}
				else
				{
					animState = 3;
					if (game.level.inWater(posX >> 8, (posY >> 8) - (sprite.height >> 1), (posY >> 8) + (sprite.height >> 1)))
					{
						velY = -inputY * 1000;
					}
					else
					{
						if (inputX == 0)
						{
							velY = -(jumpSpeed >> 2);
						}
						animState = 2;
					}
				}
				// Diving moves the player down a quarter of its height (height << 6 in 8.8),
				// nudges the camera, and centres it on its tile. Example: tileSize 16 and x 37
				// gives 32 + 8 = 40.
				if (grounded && inputY == -1 && oldAnimState != 3) // dive in water while on block near water
				{
					if (game.level.inWater(posX >> 8, (posY >> 8) + (sprite.height >> 1) + 3, (posY >> 8) + (sprite.height >> 1) + 3))
					{
						animState = 3;
						posY += sprite.height << 6;
						game.camVelY -= ((sprite.height >> 1) + 4) << 8;
						posX = (((posX >> 8) / GameScreen.tileSize) * GameScreen.tileSize + (GameScreen.tileSize >> 1)) << 8;
					}
				}
				// pendingInput was set by the previous tick's region check.
				if (pendingInput == 0x4 && inputY == 0x1)	// jump inside the marked region to open its menu
				{
					game.shopIndex = game.level.regionFlag[game.level.currentRegion];
					game.showShop = true;
				}
			}
			if (animState != 0x3 && inputY == 1 && grounded)
			{
				// The shop may have opened on this tick, and the jump that opened it must not lift
				// the player.
				if (game.showShop == false)
				{
					velY = -jumpSpeed;
				}
			}
			// attackDelay is held at 3 while attacking and counts down afterwards. This spaces out
			// attacks, and its start value of 20 delays the first one. Clearing fireHeld stops a
			// held button from repeating.
			if (attackTimer == 0 && shouldFire && attackDelay == 0)
			{
				attackTimer = attackDurations[type];
				attacking = true;
				animState = 4;
				if (objectIsPlayer)
				{
					game.fireHeld = false;
				}
			}
			// The attack pose is held for every tick attackTimer runs.
			if (attackTimer > 0)
			{
				animState = 4;
			}
			else
			{
				attacking = false;
			}
			// A stun cancels any attack and forces the hit pose.
			if (hitTimer > 0)
			{
				attacking = false;
				attackTimer = 0;
				animState = 5;
			}
			// Example from rest: 200, 400, and so on, reaching the 1792 cap on the ninth tick.
			if (grounded == false && animState != 3 && transformed == false)
			{
				velY += gravity;
				if (velY > jumpSpeed)
				{
					velY = jumpSpeed;
				}
			}
			// maxSpeeds is in pixels per tick, converted to 8.8 and scaled by 3/4. Example: 5
			// gives 960, halved to 480 while attacking.
			int maxSpeed = (maxSpeeds[type] << 8 >> 2) * 3;
			if (animState == 4)
			{
				maxSpeed >>= 1;
			}
			if (velX > maxSpeed)
			{
				velX = maxSpeed;
			}
			if (velX < -maxSpeed)
			{
				velX = -maxSpeed;
			}
			// oldVelocityX becomes the speed magnitude when moving left. facingDirection here is
			// the movement direction, 1 right and 0 left, unlike the facing field.
			int facingDirection = 1;
			if (velX < 0)
			{
				oldVelocityX = -oldVelocityX;
				facingDirection = 0;
			}
			int oldDy = velY;
			if (oldDy < 0)
			{
				oldDy = -oldDy;
			}
			// The width is narrowed by (marginX - 1) * 2 = 2 px. Bit 0x1 reports a horizontal
			// block and 0x2 a vertical one.
			collisionFlags = game.level.checkMove((posX >> 8), (posY >> 8),
				sprite.width - ((marginX - 1) << 1), sprite.height, velX, velY);
			// Region flags 0x10 and 0x08 let the player pass walls while moving left or right.
			// Otherwise a gap of 3 px or less stops and snaps to a whole pixel, and a shorter gap
			// clips the speed. Example: offsetX 5 and speed 960 give (5 - 3) << 8 = 512, signed by
			// direction.
			if ((collisionFlags & 0x1) != 0)	// right/left bump
			{
				boolean change = false;
				if (velX < 0)
				{
					if ((pendingInput & 0x10) != 0)	// left
					{
						change = true;
					}
				}
				if (velX > 0)
				{
					if ((pendingInput & 0x08) != 0)	// right
					{
						change = true;
					}
				}
				if (change == false)
				{
					if (game.level.offsetX <= (marginX + 1))
					{
						velX = 0;
						posX &= 0xFFFFFF00;
					}
					else if (((game.level.offsetX - (marginX + 1)) << 8) <= oldVelocityX)
					{
						velX = (game.level.offsetX - (marginX + 1)) << 8;
						if (facingDirection == 0)
						{
							velX = -velX;
						}
					}
				}
			}
			if ((collisionFlags & 0x2) != 0)	// floor/ceiling bump
			{
				if (velY >= 0)
				{
					// A 0x20 region flag plus inputY -1 drops through the floor; otherwise a gap
					// of 1 px or less lands.
					if ((pendingInput & 0x20) != 0 && inputY == -1) // up
					{
						grounded = false;	// fall through
					}
					else
					{
						if (game.level.offsetY <= marginY + 1)
						{
							grounded = true;
							velY = 0;
							// Only the player gets the 40-tick cooldown after damage from a harmful tile.
							if (game.level.onHarmfulTile && cooldown == 0)
							{
								applyKnockback(0, 0);
								takeDamage(3);
								if (objectIsPlayer)
								{
									cooldown = 40;
								}
							}
							// Clearing the fraction keeps the feet on a whole pixel.
							posY &= 0xFFFFFF00;
						}
						else
						{
							grounded = false;
							if (((game.level.offsetY - (marginY + 1)) << 8) <= velY)
							{
								velY = (game.level.offsetY - (marginY + 1)) << 8;
							}
						}
					}
				}
				else
				{
					// Ceilings clip upward speed to the gap minus 1 px, or stop it when the gap is
					// 1 px or less.
					grounded = false;
					if (game.level.offsetY <= 1)
					{
						velY = 0;
						posY &= 0xFFFFFF00;
					}
					else if (((game.level.offsetY - 1) << 8) <= -velY)
					{
						velY = -(game.level.offsetY - 1) << 8;
					}
				}
			}
			else
			{
				// grounded is cleared on every tick without vertical contact, so it is true only
				// right after a floor landing.
				grounded = false;
			}
			// Frames are swapped only on a state change, so the sprite keeps its place in the
			// cycle.
			if (animState != oldAnimState)
			{
				if (animTable[type][animState] != null)
				{
					sprite.setFrames(animTable[type][animState]);
				}
				else
				{
					sprite.setFrames(animTable[type][0]);
				}
			}
			// Example: at 960 per tick the total passes 1512 after 2 ticks, so the walk frame
			// advances every second tick.
			if (animState == 1) // walking
			{
				stepDistance += oldVelocityX;
				if (stepDistance > 1512)
				{
					stepDistance = 0;
					sprite.nextFrame();
				}
			}
			if (animState == 3) // swimming
			{
				stepDistance += oldDy;
				if (stepDistance > 900)
				{
					stepDistance = 0;
					sprite.nextFrame();
				}
			}
			if (attackTimer > 0)
			{
				attackTimer--;
				// The projectile leaves on the attack's final tick at 768 (3 px per tick) in the
				// facing direction.
				if (attackTimer == 0 && firesProjectile[type]) // spawn bullet from enemy
				{
					int bulletVelX = 768;
					if (facing != 0)
					{
						bulletVelX = -bulletVelX;
					}
					GameObject.spawn(posX >> 8, posY >> 8, bulletVelX, 0, 2, 25, -1);
				}
			}
			if (animState != 4)
			{
				if (attackDelay > 0)
				{
					attackDelay--;
				}
			}
			else
			{
				attackDelay = 3;
			}
			if (hitTimer > 0)
			{
				hitTimer--;
				if (hitTimer == 0)
				{
					// Death is handled only when the stun ends, after the blink.
					if (health <= 0)	// dead
					{
						active = false;
						if (objectIsPlayer) // lose level
						{
							hitTimer = 0;
							cooldown = 0;
							game.finishLevel(false, false);
						}
						else
                        {
							// Kill count and variant 0 dialog apply before the type-specific
							// branches.
							game.killsThisLevel++;
                            if (variant == 0)
                            {
                                game.pendingLevelUp = true;
                                game.cutscene = true;
                                game.dialogOffset = 0;
                                game.dialogIndex = GameMap.dialogStarts[27] - 1;
                                game.advanceDialog();
                            }
                            if (type == 1)
                            {
								// A first death of type 1 revives it as flying, gravity-free type
								// 12, launched up and stunned for 15 ticks. When that stun ends,
								// health is still non-positive, so it dies again into the type 12
								// branch.
								if (inCutscene == false)
								{
									inCutscene = true;
									active = true;
									alive = true;
									flying = true;
									transformed = true;
									grounded = false;
									animState = 0;
									type = 12;
                                    sprite = new AnimSprite(AnimSprite.characters[11]);
                                    int[] animation = {0};
                                    sprite.setFrames(animation);
                                    game.cutscene = true;
                                    game.dialogOffset = 0;
                                    game.dialogIndex = GameMap.dialogStarts[21] - 1;
                                    game.advanceDialog();
                                    hitTimer = 15;
									velY = -jumpSpeed;
									// retire every type 10 fighter as an inactive type 5
									int i;
									for (i = 0; i < fighters.length; i++)
									{
										if (fighters[i].type == 10)
										{
											fighters[i].alive = false;
											fighters[i].active = false;
											fighters[i].type = 5;
										}
									}
								}
                            }
							else if (type == 12)
							{
								active = true;
								transformed = false;
								alive = true;
								health = 1;
								velY = 0;
								animState = 0;
								type = 10;
                            	sprite = AnimSprite.characters[9];
                             	int[] animation = {0};
                              	sprite.setFrames(animation);
							}
                            else if (type == 2)
                            {
                                inCutscene = true;
                                fighters[0] = new Combatant(new AnimSprite(AnimSprite.characters[12]),
									posX >> 8, (player.posY >> 8) - 150 + 40, 13);
                            }
							else if (type == 3) // spawn one bullet
							{
								// Death drops: type 3 gives one projectile, type 4 three spread by
								// ±196, any other type two.
								GameObject.spawn(posX >> 8, posY >> 8, velX, -jumpSpeed, 0, 45, -1);
							}
							else if (type == 4) // spawn 3 bullets
							{
								GameObject.spawn(posX >> 8, posY >> 8, velX+196, -jumpSpeed, 0, 45, -1);
								GameObject.spawn(posX >> 8, posY >> 8, velX, -jumpSpeed, 0, 45, -1);
								GameObject.spawn(posX >> 8, posY >> 8, velX-196, -jumpSpeed, 0, 45, -1);
							}
                            else
							{
                                GameObject.spawn(posX >> 8, posY >> 8, velX+196, -jumpSpeed, 0, 45, -1);
                                GameObject.spawn(posX >> 8, posY >> 8, velX-196, -jumpSpeed, 0, 45, -1);
							}
                        }
					}
				}
			}
			if (cooldown > 0)
			{
				cooldown--;
			}
			// Velocities are applied only after collision clipping, so the move stops short of
			// what checkMove reported.
			posX += velX;
			posY += velY;
			// Scripted landing: type 13 touching ground starts dialog 7 with a level-up and ends
			// the cutscene.
			if (type == 13 && inCutscene && grounded)
			{
				game.pendingLevelUp = true;
				game.cutscene = true;
				game.dialogOffset = 0;
				game.dialogIndex = GameMap.dialogStarts[7] - 1;
				game.advanceDialog();
				inCutscene = false;
			}
			// On map type 5, type 10 and type 1 fighters vanish in the tick the shared
			// messageTimer reads 1.
			if ((type == 10 || type == 1) && inCutscene && messageTimer == 1 && game.level.mapType == 5)
			{
				alive = false;
				active = false;
				if (type == 1)
				{
					inCutscene = false;
				}
			}
			if (type == 10 && inCutscene && grounded && game.level.mapType == 10)
			{
				game.pendingLevelUp = true;
				game.cutscene = true;
				game.dialogOffset = 0;
				game.dialogIndex = GameMap.dialogStarts[22] - 1;
				game.advanceDialog();
				inCutscene = false;
			}
			if (objectIsPlayer)
			{
				int lastInput = pendingInput;
				pendingInput = 0;
				// Bit 0x80 marks a dialog region. Its low 6 bits index dialogStarts, and 0x40 adds a
				// level-up. Without 0x80, 0x40 finishes the level. pendingInput is cleared every
				// tick, so direction flags last only while inside the region.
				int regionResult = game.level.findRegion((posX >> 8), (posY >> 8));
				// Example: 0xC5 sets a level-up and starts dialog dialogStarts[5] - 1.
				if (regionResult != -1)
				{
					if ((regionResult & 0x80) != 0)
					{
						if ((regionResult & 0x40) != 0)
						{
							game.pendingLevelUp = true;
						}
						// Removing the region makes its dialog fire only once.
						game.level.removeRegion();
						game.cutscene = true;
						game.dialogOffset = 0;
						game.dialogIndex = GameMap.dialogStarts[regionResult & 0x3F] - 1;
						game.advanceDialog();
						// Dialogs 6, 0xE and 0x14 ground type 2, variant 0 and type 1 fighters so
						// their AI begins.
						if ((regionResult & 0x3F) == 0x6)
						{
							int i;
							for (i = 0; i < fighters.length; i++)
							{
								if (fighters[i].type == 2)
								{
									fighters[i].flying = false;
								}
							}
						}
						if ((regionResult & 0x3F) == 0xE)
						{
							int i;
							for (i = 0; i < fighters.length; i++)
							{
								if (fighters[i].variant == 0)
								{
									fighters[i].flying = false;
								}
							}
						}
						if ((regionResult & 0x3F) == 0x14)
						{
							int i;
							for (i = 0; i < fighters.length; i++)
							{
								if (fighters[i].type == 1)
								{
									fighters[i].flying = false;
								}
							}
						}
						// Up to four fighters, alternating types 5 and 6, reuse dead slots. They
						// appear 115 px above the player at (2i - 5) widths across. Example: width
						// 16 gives -80, -48, -16 and 16 px. The local type shadows the field.
						if ((game.level.regionFlag[game.level.currentRegion] & 0x01) != 0)	// spawn extra fighters
						{
							messageTimer = 20;
							inCutscene = true;
							int i;
							for (i = 0; i < 4; i++)
							{
								int j = 0;
								while (j < fighters.length)	// look for a dead fighter slot to reuse
								{
									if (fighters[j].alive == false)
									{
										break;
									}
									j++;
								}
								if (j != fighters.length)
								{
									int type = 5 + (i % 2);
									fighters[j] = new Combatant(new AnimSprite(AnimSprite.characters[type - 1]),
										(posX >> 8) + (sprite.width * ((i << 1) - 5)), (posY >> 8) - 150 + 35, type);
								}
							}
						}
					}
					else
					{
						if ((regionResult & 0x40) != 0)
						{
							boolean changeLevel = true;
							// The level changes only when the current region's flag is 0.
							if (game.level.regionFlag[game.level.currentRegion] != 0)
							{
								changeLevel = false;
							}
							game.finishLevel(true, changeLevel);
						}
						// Each match overwrites the last, so only one direction survives, with
						// priority down, right, left, up. Example: 0x30 keeps 0x10.
						if ((regionResult & 0x20) != 0)
						{
							pendingInput = regionResult & 0x20;	// up
						}
						if ((regionResult & 0x10) != 0)
						{
							pendingInput = regionResult & 0x10;	// left
						}
						if ((regionResult & 0x08) != 0)
						{
							pendingInput = regionResult & 0x08;	// right
						}
						if ((regionResult & 0x04) != 0)
						{
							pendingInput = regionResult & 0x04;	// down
						}
					}
				}
				if (messageTimer > 0)
				{
					messageTimer--;
					if (messageTimer == 0)
					{
						inCutscene = false;
					}
				}
			}
		}
		catch (Exception e)
		{
			alive = false;
			active = false;
		}
	}
	
	/**
	 * Nothing is drawn when inactive. On odd cooldown ticks the sprite is skipped, so it flickers;
	 * dead fighters flicker on hitTimer instead. Attacking types with showsNextFrame also draw
	 * frame + 1 one sprite width ahead, to the left when flags are nonzero.
	 */
	public void render(Graphics g, int cameraX, int cameraY)
	{
		if (active == false)
		{
			return;
		}
		int flags = facing << 2;
		int frame = sprite.getFrame();
		boolean drawMain = true;
		if ((cooldown & 1) == 0)
		{
			drawMain = true;
		}
		else
		{
			drawMain = false;
		}
		try
		{
			if (alive == false)
			{
				if ((hitTimer & 1) == 0)
				{
					drawMain = true;
				}
				else
				{
					drawMain = false;
				}
			}
			if (drawMain)
			{
				sprite.drawFrameTransformed(g, frame, (posX >> 8) - cameraX, (posY >> 8) - cameraY + 1, flags);
			}
			if (animState == 4 && showsNextFrame[type] && drawMain)	// draw the next frame beside the sprite
			{
				int offsetX = sprite.width;
				if (flags != 0)
				{
					offsetX = -offsetX;
				}
				sprite.drawFrameTransformed(g, frame + 1, offsetX + (posX >> 8) - cameraX, (posY >> 8) - cameraY + 1, flags);
			}
		}
		catch (Exception e)	{}
	}
	
}
