/**
 * The actor pool: the player (pool[0]), escorts, enemies, ground and sea targets, pickups, the
 * bosses, the carrier and the player's missiles, bombs and shells. Positions are 20.12 fixed
 * point like the rest of the game: x is map space, y is screen space.
 */
public final class Entity {

	public static Entity[] pool;

	/**
	 * One row per actor kind: type, frameStart, frameEnd, frameDelay, flags, dx tiles, dy tiles,
	 * hitLeft, hitTop, hitRight, hitBottom (pixels), health. Flags: 0x4 animates, 0x20 hostile,
	 * 0x80 pickup, 0x100 ground, 0x200 sea, 0x800 missile target.
	 */
	public static int[][] entityDefs = {
	    { 1, 35, 35, 4, 0x820, 0, 0, -10, -10, 10, 10, 16 }, // 0 mig
	    { 2, 73, 73, 4, 0x820, 0, 0, -10, -10, 10, 10, 24 }, // 1 helicopter, maps 1-7
	    { 3, 74, 74, 4, 0x820, 0, 0, -16, -14, 16, 14, 48 }, // 2 bomber
	    { 4, 171, 171, 4, 0x820, 0, 0, -20, -20, 20, 20, 64 }, // 3 big jet, map 5
	    { 5, 132, 134, 6, 0x924, 0, 0, -10, -10, 10, 10, 24 }, // 4 missile launcher
	    { 6, 122, 122, 4, 0x80, 0, 0, -8, -8, 8, 8, 0 }, // 5 repair pickup
	    { 7, 118, 118, 4, 0x920, 0, 0, -12, -12, 12, 12, 32 }, // 6 hangar, maps 0, 2, 3, 4, 6, 7
	    { 8, 126, 127, 8, 0x924, 0, 0, -10, -10, 10, 10, 24 }, // 7 oil dump
	    { 9, 109, 109, 4, 0x220, 0, 0, -10, -20, 10, 20, 40 }, // 8 gunboat, maps 2 and 6
	    { 10, 120, 120, 4, 0x920, 0, 0, -10, -10, 10, 10, 32 }, // 9 tank, maps 0-7
	    { 11, 121, 121, 4, 0x100, 0, 0, 0, 0, 0, 0, 0 }, // 10 tank turret
	    { 12, 50, 50, 4, 0, 0, 0, 0, 0, 0, 0, 0 }, // 11 shell
	    { 13, 130, 130, 4, 0x920, 0, 0, -10, -10, 10, 10, 24 }, // 12 parked mig, map 3
	    { 14, 153, 157, 4, 0x924, 0, 0, -8, -10, 8, 10, 16 }, // 13 truck, maps 3, 4 and 7
	    { 19, 128, 129, 2, 0x4, 0, 0, 0, 0, 0, 0, 0 }, // 14 missile and bomb
	    { 24, 123, 123, 4, 0x80, 0, 0, -8, -8, 8, 8, 0 }, // 15 gun pickup
	    { 25, 124, 124, 4, 0x80, 0, 0, -8, -8, 8, 8, 0 }, // 16 fuel pickup
	    { 26, 125, 125, 4, 0x80, 0, 0, -8, -8, 8, 8, 0 }, // 17 shells pickup
	    { 27, 163, 163, 4, 0x80, 0, 0, -8, -8, 8, 8, 0 }, // 18 missiles pickup
	    { 28, 164, 164, 4, 0x80, 0, 0, -8, -8, 8, 8, 0 }, // 19 bomb pickup
	    { 29, 165, 165, 4, 0x80, 0, 0, -8, -8, 8, 8, 0 }, // 20 extra life
	    { 32, 108, 108, 4, 0x200, 0, 0, -10, -60, 10, 60, 0 }, // 21 carrier, maps 2 and 6
	    { 33, 172, 172, 4, 0x820, 0, 0, -24, -20, 24, 20, 320 }, // 22 boss of map 5
	    { 34, 189, 189, 4, 0x820, 0, 0, -24, -20, 24, 20, 320 }, // 23 boss of map 7
	    { 35, 190, 190, 4, 0, 0, 0, 0, 0, 0, 0, 0 } // 24 turret of the boss of map 7
	};

	/**
	 * The action row of each map object type: 0 spawn (def, column offset, screen row, pattern,
	 * param), 1 spawner (type, column offset, row, count, interval, delay, pattern, value), 5/6
	 * camera jump while a stateFlags bit is set/clear (mask, tiles), 7 message (text), 8 hook, 9
	 * tutorial check (check, tiles back), 10 level end, 16 boss phase (phase). Patterns: 0 none,
	 * 1 straight down, 2 swerve toward the player, 3 boss.
	 */
	public static short[][] behaviorTable = {
	    { 0, 0, 0, 0, 1, 0 }, // 0 mig
	    { 0, 0, 0, 0, 2, 0 }, // 1 swerving mig
	    { 0, 0, 0, 0, 1, 48 }, // 2 firing mig
	    { 0, 1, 0, 0, 2, 40 }, // 3 helicopter
	    { 0, 2, 0, 0, 1, 32 }, // 4 bomber
	    { 0, 3, 0, 0, 1, 0 }, // 5 big jet
	    { 0, 4, 0, 0, 0, 64 }, // 6 launcher
	    { 0, 6, 0, 0, 0, 0 }, // 7 hangar
	    { 0, 7, 0, 0, 0, 0 }, // 8 oil dump
	    { 0, 8, 0, 0, 0, 56 }, // 9 gunboat
	    { 0, 9, 0, 0, 0, 48 }, // 10 tank, the param goes to its turret
	    { 0, 12, 0, 0, 0, 0 }, // 11 parked mig
	    { 0, 13, 0, 0, 0, 0 }, // 12 truck
	    { 0, 5, 0, 0, 0, 0 }, // 13 repair
	    { 0, 15, 0, 0, 0, 0 }, // 14 gun
	    { 0, 16, 0, 0, 0, 0 }, // 15 fuel
	    { 0, 17, 0, 0, 0, 0 }, // 16 shells
	    { 0, 18, 0, 0, 0, 0 }, // 17 missiles
	    { 0, 19, 0, 0, 0, 0 }, // 18 bomb
	    { 0, 20, 0, 0, 0, 0 }, // 19 extra life
	    { 0, 21, 0, 0, 0, 0 }, // 20 carrier
	    { 0, 22, 0, 0, 3, 24 }, // 21 boss of map 5
	    { 0, 23, 0, 0, 3, 24 }, // 22 boss of map 7
	    { 1, 1, 0, 0, 3, 12, 0, 1, 1000 }, // 23 wave of three migs
	    { 1, 1, 0, 0, 5, 10, 0, 2, 2500 }, // 24 wave of five swerving migs
	    { 1, 2, 0, 0, 3, 20, 0, 2, 2000 }, // 25 wave of three helicopters
	    { 5, 1, 3 }, // 26 hold the map while the hook is out
	    { 6, 8, 8 }, // 27 jump back, always (no stateFlags bit 8)
	    { 8 }, // 28 hook
	    { 10 }, // 29 level end
	    { 16, 1 }, // 30 boss attacks
	    { 9, 0, 18 }, // 31 tutorial: three kills
	    { 9, 1, 16 }, // 32 tutorial: a whole wave
	    { 9, 2, 25 }, // 33 tutorial: two kills and the shells
	    { 9, 3, 20 }, // 34 tutorial: a kill with a shell
	    { 9, 4, 10 }, // 35 tutorial: a roll
	    { 9, 5, 10 }, // 36 tutorial: a loop
	    { 7, 29 }, { 7, 30 }, { 7, 31 }, { 7, 32 }, { 7, 33 }, { 7, 34 }, { 7, 35 }, { 7, 36 }, { 7, 37 }, { 7, 67 }, // 37-46 tutorial
	    { 7, 68 }, { 7, 69 }, { 7, 70 }, { 7, 110 } // 47 done, 48 hook ahead, 49 carrier ahead, 50 boss ahead
	};

	public int x;
	public int y;
	public int velX;
	public int velY;
	public int targetVelX;
	public int targetVelY;
	public int accelX;
	public int accelY;
	public int flags;
	public int state;
	public int timer;
	public int hitLeft;
	public int hitTop;
	public int hitRight;
	public int hitBottom;
	public short type;
	public short health;
	public short frame;
	public short frameStart;
	public short frameEnd;
	public short param;
	public byte frameDir;
	public byte frameDelay;
	public boolean active;
	public boolean visible;

	private byte frameTimer;
	private short pattern;
	private short maxHealth;
	private int child = -1;
	private int spawner = -1;
	private Entity target;

	/**
	 * Makes the 32 slots, all inactive. The boss of the last level is dropped with them.
	 */
	public static final void resetPool() {
		pool = new Entity[32];
		for (int idx = 0; idx < 32; idx++) {
			pool[idx] = new Entity();
		}
		GameController.boss = null;
	}

	public static final void releasePool() {
		pool = null;
	}

	/**
	 * Takes the first inactive slot from 1 up with a fresh actor, so references to the actor that
	 * had the slot see it stay inactive. With no free slot the actor lives outside the pool.
	 */
	public static final Entity spawn(short type, int x, int y) {
		Entity e = new Entity();
		int slot = 1;
		while (slot < 32 && pool[slot].active) {
			slot++;
		}
		if (slot < 32) {
			pool[slot] = e;
		}
		e.type = type;
		e.x = x;
		e.y = y;
		e.active = true;
		e.visible = true;
		if (type == 37) {
			// escorts climb with the player
			e.velY = e.targetVelY = -16384;
		}
		if (type >= 32 && type <= 34) {
			GameController.boss = e;
		}
		// the tank and the boss of map 7 carry their turret, the type after theirs
		if (type == 10 || type == 34) {
			e.child = indexOf(spawnTyped((short) (type + 1), x, y));
		}
		return e;
	}

	/**
	 * Spawns with the defaults of the entityDefs row of that type. A type 19 launched while
	 * bombTimer is 1 is the bomb; otherwise it is a missile locked on what the reticle shows.
	 */
	public static final Entity spawnTyped(short type, int x, int y) {
		Entity e = spawn(type, x, y);
		for (int idx = 0; idx < entityDefs.length; idx++) {
			int[] def = entityDefs[idx];
			if (def[0] == type) {
				e.frameStart = (short) def[1];
				e.frame = e.frameStart;
				e.frameEnd = (short) def[2];
				e.frameDir = 1;
				e.frameDelay = (byte) def[3];
				e.flags = def[4];
				e.x += def[5] * 98304;
				e.y += def[6] * 98304;
				e.setHitBox(def[7], def[8], def[9], def[10]);
				e.setHealth((short) def[11]);
				break;
			}
		}
		if (type == 19) {
			if (GameController.bombTimer == 1) {
				e.state = 1;
			} else {
				e.target = findFirstAt(0xA00, 0, x - 61440, y - 294912 - 61440, x + 61440, y - 294912 + 61440);
			}
		}
		return e;
	}

	public static final Entity spawnTypedFull(byte type, int x, int y, byte spawner) {
		Entity e = spawnTyped(type, x, y);
		e.spawner = spawner;
		return e;
	}

	public static final boolean findAt(int include, int exclude, int x1, int y1, int x2, int y2, Entity e) {
		return e.active && (e.flags & include) != 0 && (e.flags & exclude) == 0 && e.x >= x1 && e.x <= x2 && e.y >= y1 && e.y <= y2;
	}

	public static final Entity findFirstAt(int include, int exclude, int x1, int y1, int x2, int y2) {
		for (int idx = 1; idx < 32; idx++) {
			if (findAt(include, exclude, x1, y1, x2, y2, pool[idx])) {
				return pool[idx];
			}
		}
		return null;
	}

	public static final int indexOf(Entity e) {
		for (int idx = 0; idx < 32; idx++) {
			if (pool[idx] == e) {
				return idx;
			}
		}
		return -1;
	}

	public static final void updateAll() {
		for (int idx = 0; idx < 32; idx++) {
			if (pool[idx].active) {
				pool[idx].update(idx);
			}
		}
	}

	/**
	 * Draws effect layer 0, the ground and sea actors, then effect layer 1.
	 */
	public static final void updateFlagged() {
		GameController.drawEffects(0);
		for (int idx = 1; idx < 32; idx++) {
			if ((pool[idx].flags & 0x300) != 0) {
				pool[idx].draw(true);
			}
		}
		GameController.drawEffects(1);
	}

	/**
	 * Draws the air actors and pickups, then the player on top.
	 */
	public static final void updateWorld() {
		for (int idx = 1; idx < 32; idx++) {
			if ((pool[idx].flags & 0x300) == 0) {
				pool[idx].draw(true);
			}
		}
		pool[0].draw(true);
	}

	public final void setHealth(short health) {
		this.health = health;
		maxHealth = health;
	}

	public final void setHitBox(int left, int top, int right, int bottom) {
		hitLeft = left << 12;
		hitTop = top << 12;
		hitRight = right << 12;
		hitBottom = bottom << 12;
	}

	public final void playAnimation(short start, short frame, short end, byte dir, byte delay, int animFlags) {
		frameStart = start;
		this.frame = frame;
		frameEnd = end;
		frameDir = dir;
		frameDelay = delay;
		frameTimer = delay;
		flags = flags & ~0xc | animFlags;
	}

	/**
	 * Selects the movement program that update runs, from its first step.
	 */
	public final void setAnimation(short pattern, int step) {
		this.pattern = pattern;
		state = step;
	}

	public final int firstChildIndex() {
		return child;
	}

	public final boolean collidesWith(int dx, int dy, Entity other) {
		return x + dx + hitLeft <= other.x + other.hitRight && x + dx + hitRight >= other.x + other.hitLeft && y + dy + hitTop <= other.y + other.hitBottom
		    && y + dy + hitBottom >= other.y + other.hitTop;
	}

	public final Entity findBlocker(int include, int exclude) {
		for (int idx = 0; idx < 32; idx++) {
			Entity e = pool[idx];
			if (e != this && e.active && (e.flags & include) != 0 && (e.flags & exclude) == 0 && collidesWith(0, 0, e)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * A positive amount heals. At 0 or below the player starts its death countdown and any other
	 * actor is destroyed.
	 */
	public final void damage(short amount) {
		health += amount;
		if (health > 0 || !active) {
			return;
		}
		if ((flags & 0x400) != 0) {
			if (state != 5) {
				state = 5;
				timer = 64;
				flags &= ~0xc;
				GameController.spawnEffect(0, x, y);
			}
			return;
		}
		destroy();
	}

	/**
	 * Explosions, money, the kill counters and the tutorial's count; the child goes along, a wave
	 * member counts for its spawner and the boss ends the fight.
	 */
	private final void destroy() {
		GameController.spawnEffect((flags & 0x300) != 0 ? 13 : 0, x, y);
		for (int angle = 0; angle < 256; angle += 64) {
			GameController.spawnEffectDirected(4, x, y, angle + GameResources.randomInRange(0, 64));
		}
		if (maxHealth >= 64) {
			GameController.shakeTimer = 26;
		}
		GameController.score += maxHealth << 4;
		GameController.triggerState++;
		if ((flags & 0x300) != 0) {
			GameController.shotsFired++;
		} else {
			GameController.killsDone++;
		}
		remove(true);
		if (this == GameController.boss) {
			GameController.levelCleared = true;
			GameController.phaseState = 2;
			GameController.battleTime = 0L;
		}
	}

	/**
	 * Takes the actor, its owned effects and its child off the field. The last member of a wave
	 * frees the spawner slot, and pays its value only when every member was destroyed.
	 */
	private final void remove(boolean destroyed) {
		active = false;
		GameController.removeEffectsOf(indexOf(this));
		if (child != -1) {
			pool[child].active = false;
		}
		if (spawner != -1) {
			if (!destroyed) {
				GameController.spawnerValue[spawner] = 0;
			}
			if (--GameController.spawnerState[spawner] == 0) {
				GameController.spawnerState[spawner] = -1;
				if (GameController.spawnerValue[spawner] > 0) {
					GameController.score += GameController.spawnerValue[spawner];
					GameController.bonusCount++;
				}
			}
		}
	}

	/**
	 * Draws the current frame at the field position; turrets turn toward the player. With blink
	 * the player flickers while hurt.
	 */
	public final void draw(boolean blink) {
		if (!active || !visible) {
			return;
		}
		if (blink && (flags & 0x400) != 0 && GameController.hurtCooldown > 0 && (GameScreen.tickCount & 2) != 0) {
			return;
		}
		int grid = 0;
		if (type == 11 || type == 35) {
			grid = GameResources.findNearestFrame(frame, GameResources.angleBetween(x, y, GameController.player.x, GameController.player.y));
		}
		GameResources.drawFrame(frame, grid, x - GameController.cameraX >> 12, y >> 12);
	}

	private static int approach(int vel, int target, int accel) {
		if (vel < target) {
			vel += Math.abs(accel);
			return vel > target ? target : vel;
		}
		vel -= Math.abs(accel);
		return vel < target ? target : vel;
	}

	private final void update(int index) {
		velX = approach(velX, targetVelX, accelX);
		velY = approach(velY, targetVelY, accelY);
		x += velX;
		y += velY;
		// ground, sea and pickups lie on the map and scroll with it
		if ((flags & 0x380) != 0) {
			y -= GameController.scrollVel;
		}
		if ((flags & 0x4) != 0 && --frameTimer <= 0) {
			frameTimer = frameDelay;
			frame += frameDir;
			int low = Math.min(frameStart, frameEnd);
			int high = Math.max(frameStart, frameEnd);
			if (frame > high) {
				frame = (short) low;
			} else if (frame < low) {
				frame = (short) high;
			}
			if ((flags & 0x8) != 0 && frame == frameEnd) {
				flags &= ~0xc;
			}
		}
		if (index == 0) {
			return;
		}
		Entity player = GameController.player;
		if (timer++ == 0 && (flags & 0x20) != 0) {
			if ((flags & 0x300) != 0) {
				GameController.shotsTotal++;
			} else {
				GameController.killsTotal++;
			}
		}
		switch (type) {
		case 12:
			// the shell falls for a short while, then hits the ground targets under it
			if (timer == 24) {
				explode(0x300, 98304, (short) -40);
			}
			return;
		case 19:
			if (velY < targetVelY) {
				return;
			}
			if (state == 1) {
				GameController.targetX = x;
				GameController.targetY = y;
				GameController.bombTimer = 2;
				GameController.shakeTimer = 13;
				explode(0, 0, (short) 0);
			} else {
				if (target != null && target.active && target.health > 0) {
					x = target.x;
					y = target.y;
					target.damage((short) -64);
				}
				explode(0, 0, (short) 0);
			}
			return;
		case 32:
			// once the carrier shows, the player starts the approach
			if (y > 0 && player.state == 0 && GameController.sceneId == 9) {
				player.state = 6;
				player.timer = 0;
			}
			break;
		default:
			break;
		}
		switch (pattern) {
		case 1:
		case 2:
			// down the field; the swerve turns toward the player's side 80 pixels in
			if (state == 0) {
				velY = targetVelY = 6144;
				state = 1;
			} else if (pattern == 2 && state == 1 && y > 327680) {
				targetVelX = player.x < x ? -8192 : 8192;
				accelX = 256;
				state = 2;
			}
			break;
		case 3:
			if (state == 0) {
				velY = targetVelY = 4096;
				state = 1;
			} else if (state == 1 && y > 294912) {
				velY = targetVelY = 0;
				targetVelX = 4096;
				accelX = 256;
				state = 2;
			} else if (state == 2 && (x < 163840 && targetVelX < 0 || x > GameController.mapPixelWidth - 163840 && targetVelX > 0)) {
				targetVelX = -targetVelX;
			}
			break;
		default:
			break;
		}
		if (child != -1) {
			pool[child].x = x;
			pool[child].y = y;
		}
		// actors with a param fire at the player every param ticks; bosses from phase 1 only
		if (param > 0 && timer % param == 0 && y > 0 && y < 1146880 && player.state != 5 && (type < 33 || GameController.phaseState == 1)) {
			GameController.spawnBullet((byte) 4, x, y, GameResources.angleBetween(x, y, player.x, player.y), 10240, (short) 64);
		}
		int hit;
		if ((flags & 0x20) != 0 && (flags & 0x300) == 0 && (hit = GameController.findBulletHit(this, (byte) 1)) != -1) {
			GameController.removeBullet(hit);
			damage((short) -8);
		}
		if (active && (y > 1638400 || y < -393216 || x < -196608 || x > GameController.mapPixelWidth + 196608)) {
			remove(false);
		}
	}

	/**
	 * Ends a shell, missile or bomb: with a mask it damages the targets with health within range.
	 */
	private final void explode(int mask, int range, short amount) {
		GameController.spawnEffect(11, x, y);
		remove(true);
		for (int idx = 1; mask != 0 && idx < 32; idx++) {
			if (findAt(mask, 0, x - range, y - range, x + range, y + range, pool[idx]) && pool[idx].health > 0) {
				pool[idx].damage(amount);
			}
		}
	}
}
