/*
 * Runs the whole game as static state driven by one loop: run polls keys, calls updateScene for
 * the current sceneId and asks mainTask to render. Scenes go from splash (3) to language choice
 * (0), loading (2), sound prompt (1), title menu (4, 5), level select and results (6, 7), upgrade
 * shop (8) and play (9, 10); each advances through sceneStep, is timed by sceneTime, and is drawn
 * by paint according to screenMode, which setScene sets together with sceneId. During play,
 * updatePlayer, updateMap, the Entity, bullet, effect and spawner pools and the hook all share the
 * public static fields, using fixed-point positions where 4096 is one pixel and 98304 is one
 * 24-pixel tile. Setup order matters: loadMap sets the camera that initPlayer uses, and the pools
 * must be allocated before anything spawns. paint also hosts an in-game purchase panel whose
 * confirmed offers start a send through SmsSender on its own thread, and it polls the result each
 * frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameController {

	/**
	 * Set whenever something was drawn over the 32-pixel side borders; the next play-scene paint
	 * fills both black columns again and clears it.
	 */
	public static boolean redrawBorders = false;
	/**
	 * Canvas taken from GameMidlet in run; it renders each frame and, in scene 2, runs on its own
	 * thread to draw the loading screen.
	 */
	public static GameScreen mainTask;
	public static boolean running;
	/**
	 * paint returns without drawing while this is false; setScene sets it from its dirty argument,
	 * and most scene steps set it once their assets are ready.
	 */
	public static boolean frameDirty;
	/**
	 * True while a menu, message or closing sequence covers play. It halts battleTime, hook
	 * movement, catch counting, hook refuelling and gauge timers, and openPauseMenu does nothing
	 * while it is set.
	 */
	public static boolean busy;
	public static boolean showAim;
	public static boolean redTint;
	public static boolean canFire;
	/**
	 * Bit flags. Bit 1 is set while the hook is active (startHook sets it, the release in drawHook
	 * clears it) and blocks bombs, shells and missiles. Bit 2 is set by a sideways roll and bit 4
	 * by a dive; map action 9 tests and clears both. Map actions 5 and 6 test any mask taken from
	 * behaviorTable.
	 */
	public static short stateFlags;
	public static int sceneId;
	public static int screenMode;
	public static int sceneStep;
	/**
	 * Milliseconds since the current scene step began, built from frame deltas; steps compare it
	 * with limits such as 700, 900 and 3000 and reset it to 0 when they advance.
	 */
	public static long sceneTime;
	/**
	 * Like sceneTime but counted only in scenes 9 and 10 while not busy; map action 16 resets it
	 * and updatePhase waits on it.
	 */
	public static long battleTime;
	/**
	 * Boss phase. Map action 16 sets it; updatePhase shows message 111 or 112 at 2 and starts
	 * scene 10 at 4; dismissing that message in sceneStep 4 moves it from 3 to 4.
	 */
	public static byte phaseState;
	/**
	 * score is the money balance. lastScore is the balance at level start or after a purchase and
	 * is restored when a level is failed or quit. displayedScore is the figure the shop shows
	 * while it counts down to score.
	 */
	public static int score;
	public static int lastScore;
	public static int displayedScore;
	/**
	 * Counter compared by the tutorial checks of map action 9 against fixed values or
	 * spawnerCount, then reset to 0 there.
	 */
	public static short triggerState;
	/**
	 * Set to 1 by a shell pickup and checked, together with triggerState, by map action 9 case 2.
	 */
	public static short triggerFlag;
	/**
	 * Ammo for the three weapons; pickups clamp shells and missiles at 49, and bombs have no cap
	 * here.
	 */
	public static short ammoShell;
	public static short ammoMissile;
	public static short ammoBomb;
	/**
	 * Set to 16 on each tick that key 0 is held under the conditions at the end of updatePlayer,
	 * and counted down every tick. While it is above 0 in state 0 with no hook, a just-pressed
	 * direction or down starts a roll or a dive.
	 */
	public static short invulnTimer;
	public static Image splashImage;
	public static Image splashCurrent;
	public static Image logoImage;
	public static Image blueprintImage;
	public static Image flagsImage;
	public static int blueprintHeight;
	public static int blueprintWidth;
	public static int flagFrameWidth;
	public static int flagFrameHeight;
	/**
	 * Each gauge value is a slide offset for a HUD icon. The show methods set value 12 and target
	 * -12 with a 64-tick timer, and when the timer runs out the target goes back to 12. paint
	 * draws the health icon at x 176 + value and its number at 176 + 2 * value, so -12 puts them
	 * at 164 and 152.
	 */
	public static short gaugeHealth;
	public static short gaugeHealthTarget;
	public static short gaugeHealthTimer;
	public static short gaugeMissile;
	public static short gaugeMissileTarget;
	public static short gaugeMissileTimer;
	public static short gaugeShell;
	public static short gaugeShellTarget;
	public static short gaugeShellTimer;
	public static short gaugeBomb;
	public static short gaugeBombTarget;
	public static short gaugeBombTimer;
	/**
	 * Camera scroll speed, added to cameraY each play tick and stepped by 128 toward
	 * scrollVelTarget. Negative values move the view up the map; -4096 is one pixel per tick.
	 */
	public static int scrollVel;
	public static int scrollVelTarget;
	/**
	 * Used once scrolling has stopped with the player idle: it is added to player.y each tick and
	 * lowered by 384, so the ship leaves at rising speed (0, -384, -768, ...).
	 */
	public static int fallSpeed;
	/**
	 * Set when the level is won, by map action 10, the boss landing or a bought level skip; scene
	 * 10 then takes the success path.
	 */
	public static boolean levelCleared;
	/**
	 * Selected entry 0..8 in the level list. lastLevel remembers the last level started, and
	 * pickupLevel (1..3) picks 5, 7 or 10 ammo per shell or missile pickup.
	 */
	public static byte levelCursor;
	public static byte lastLevel;
	public static byte pickupLevel;
	/**
	 * Counters for the results page: killsDone/killsTotal and shotsFired/shotsTotal are the
	 * done/total pairs that scene 7 turns into a percentage.
	 */
	public static short bulletsFired;
	public static short bonusCount;
	public static short killsDone;
	public static short shotsFired;
	public static short killsTotal;
	public static short shotsTotal;
	public static int lastMessageId;
	public static int shipStrafe;
	/**
	 * Bomb ring counter: 0 when idle and 1 right after a bomb is launched. From 2 upward
	 * updatePlayer advances it each tick, starting a dive at 3 and damaging a growing square every
	 * 16 ticks until the ring passes 7.
	 */
	public static int bombTimer;
	/**
	 * Centre of the bomb rings, in fixed point.
	 */
	public static int targetX;
	public static int targetY;
	/**
	 * Ticks of camera shake left; updateMap counts it down and offsets cameraX by
	 * cameraShakeTable.
	 */
	public static int shakeTimer;
	/**
	 * Number of levels whose unlock value is 1, counted at the start of scenes 6 and 7; above 1,
	 * the level name gets brackets to show it can be cycled.
	 */
	public static byte unlockedCount;
	/**
	 * Levels opened when the indexed level is cleared: clearing level 1 sets unlocks 2 and 5 to 1
	 * if they were still 0. It must have one entry per level id 0..8.
	 */
	public static final byte[][] upgradeTable = { { 1 }, { 2, 5 }, { 3, 6 }, { 4, 7 }, {}, {}, {}, {}, {} };
	/**
	 * Level id 0..8, used for the map file, the tileset, the remap table and many special cases; 8
	 * is the final level, and level 0 earns no money and starts without ammo.
	 */
	public static int mapId = 2;
	/**
	 * Selects the offer text in drawOfferText and the message in sendSms; 1..8 come from the
	 * purchase list and 9 from the revive prompt.
	 */
	public static int dialogType = 0;
	/**
	 * While true, the play-scene paint shows a tip screen instead of the game until key code 21
	 * closes it; it also forces busy and shutterOpen to false at the start of every paint.
	 */
	public static boolean inMenu = true;
	/**
	 * purchaseOpen shows the purchase list. purchaseDone and buyPending block reopening it for up
	 * to 10 frames after the tip or a revive send. submenuOpen shows one offer, and confirmOpen
	 * shows the revive offer after the last life.
	 */
	public static boolean purchaseOpen = false;
	public static boolean purchaseDone = false;
	public static boolean buyPending = false;
	public static boolean submenuOpen = false;
	/**
	 * Cleared when an offer send starts, so repeated key codes do not send again; reset when the
	 * result has been shown.
	 */
	public static boolean submenuSelectable = true;
	/**
	 * Set right after a send starts; the status screen is drawn until SmsSender reports sent or
	 * failed.
	 */
	public static boolean dialogShown = false;
	public static boolean confirmOpen = false;
	/**
	 * Blocks both soft keys of the revive offer once one of them has been acted on; cleared when
	 * the result screen times out or a life is lost.
	 */
	public static boolean confirmLocked = false;
	/**
	 * Offer text scroll: textFrame counts paints, and every third one moves textY up 2 pixels;
	 * past -100 it restarts at 150.
	 */
	public static int textFrame = 0;
	/**
	 * Frames the sent or failed screen has been shown; at 20 the result is applied and the counter
	 * resets.
	 */
	public static int dialogTimer = 0;
	public static int textY = 75;
	/**
	 * False while an offer page is open, so fire on the list cannot pick another row.
	 */
	public static boolean menuInputReady = true;
	/**
	 * Drawing target used by drawShutter, drawHook, drawTitle, drawPanel, drawMap and drawEffects;
	 * it must be set before any of them run.
	 */
	public static Graphics gfx;
	/**
	 * Frame counters that, every 10 frames, clear purchaseDone and buyPending and drop lastKeyCode
	 * while the tip and revive offer are closed.
	 */
	public static int panelTimer1 = 0;
	public static int panelTimer2 = 0;
	/**
	 * Cursor offset on the purchase list in 18-pixel rows, kept between 0 and 126 for eight rows.
	 */
	public static int menuCursorY = 0;
	/**
	 * drawShutter moves shutterStep one per frame toward shutterTarget while shutterOpen is set;
	 * scene steps compare the two to know when the white columns have finished.
	 */
	public static short shutterStep;
	public static short shutterTarget;
	public static boolean shutterOpen;
	/**
	 * hookState uses these values: descending, hanging (lowered), rising (going away) and none
	 * (not on screen).
	 */
	public static byte hookState;
	public static byte hookStateDescending = 0;
	public static byte hookStateHanging = 1;
	public static byte hookStateRising = 3;
	public static byte hookStateNone = -1;
	/**
	 * Hook anchor position in fixed point: 614400 is 150 pixels, and startHook moves it to 144
	 * pixels.
	 */
	public static int hookX = 614400;
	/**
	 * Hook velocities ease toward their targets by 64 (x) and 48 (y) per update; updateHook picks
	 * new random targets.
	 */
	public static int hookTargetVelX;
	public static int hookVelX;
	public static int hookY;
	public static int hookTargetVelY;
	public static int hookVelY;
	/**
	 * Ring buffers of the last 32 hook positions. trailIndex is the next slot to write and wraps
	 * at 32.
	 */
	public static int[] trailX = new int[32];
	public static int[] trailY = new int[32];
	public static int trailIndex;
	/**
	 * Pixel offset of the claw below its trail point, eased toward hookHeightTarget: -20 while
	 * entering, 96 while hanging and 0 while rising.
	 */
	public static int hookHeight = 0;
	public static int hookHeightTarget = 100;
	/**
	 * Length in pixels of the line drawn above the catch point, stepped by one per update toward
	 * trailStretchTarget (hookRadius while hanging).
	 */
	public static int trailStretch;
	public static int trailStretchTarget;
	/**
	 * Sets the entry height -(hookRadius + 4) and the hanging trailStretchTarget.
	 */
	public static int hookRadius = 16;
	/**
	 * catchX and catchY are the point on the player tested against the claw, in fixed point with
	 * cameraX removed. catchTimer counts the updates the point stayed inside, locking at 20 and
	 * holding at 21.
	 */
	public static int catchX;
	public static int catchY;
	public static int catchTimer = 0;
	/**
	 * Pixel offset from the player point to the claw tip at the moment of locking; it is kept
	 * while the player is carried.
	 */
	public static int impactDx;
	public static int impactDy;
	/**
	 * Shared scratch value written by many methods, including checkHookCatch called from drawHook,
	 * so its value must not be relied on after calling another method of this class.
	 */
	public static int tmp;
	/** Menu rows: label text, left neighbour, right neighbour, panel kind, soft keys, body text. */
	public static final byte[][] menuTable = { { 8, 6, 1, 0, 1, -1 }, { 7, 0, 2, 0, 1, -1 }, { 9, 1, 3, 1, -1, -1, 16 }, { 10, 2, 5, 2, 23, -1 }, { 11, 3, 5, 2, 23, -1 },
	    { 12, 3, 6, 1, -1, -1, 6 }, { 13, 5, 0, 0, 1, -1 }, {}, { 8, 11, 11, 0, 1, -1 }, { 10, 8, 11, 2, 23, -1 }, { 11, 9, 11, 2, 23, -1 }, { 13, 8, 8, 0, 1, -1 },
	    { -1, -1, -1, 1, -1, -1, 117 }, { 72, 20, 14, 1, 89, 2, 116 }, { 73, 13, 15, 1, 89, 2, 116 }, { 74, 14, 16, 1, 89, 2, 116 }, { 75, 15, 17, 1, 89, 2, 116 },
	    { 76, 16, 19, 1, 89, 2, 116 }, { 76, 17, 19, 1, 89, 2, 116 }, { 78, 17, 20, 1, 89, 2, 116 }, { 79, 19, 13, 1, 89, 2, 116 }, { 93, 22, 22, 1, 1, 2, 96 },
	    { 94, 21, 21, 1, 1, 2, 97 }, { 98, -1, -1, 0, 91, 92 }, { 99, -1, -1, 0, 91, 92 }, { 95, -1, -1, 1, 91, 92, 116 }, { 100, -1, -1, 1, 1, -1, 116 },
	    { 109, -1, -1, 0, 91, 92 } };
	/**
	 * Row that setMenuItem opens once the current row panel has slid out; set by setMenuAction.
	 */
	public static byte pendingMenu = 0;
	/**
	 * Current index into menuTable. previousMenuItem keeps the row from before the last
	 * setMenuAction, which the shop uses to know which item is being confirmed.
	 */
	public static byte menuItem = 0;
	public static byte previousMenuItem = 0;
	/**
	 * Text scrolling in lines. maxScroll is the number of '|' separators in the text, and
	 * drawWrappedText draws lines scrollOffset to scrollOffset + scrollPage. A key moves
	 * scrollOffset by scrollPage + 1 while scrollOffset + scrollPage < maxScroll - 2.
	 */
	public static byte scrollOffset = 0;
	public static byte maxScroll = 0;
	public static byte scrollPage = 0;
	/**
	 * True while a row transition runs; handleMenuInput ignores keys then and instead finishes the
	 * transition.
	 */
	public static boolean menuBusy = true;
	/**
	 * Prices of the eight shop items, indexed by menu row minus 13 and compared with score.
	 */
	public static final int[] prices = { 9990, 49990, 19990, 99990, 4990, 7990, 14990, 79990 };
	/**
	 * Title animation: bannerX slides the logo 24 pixels per frame toward bannerTarget, and
	 * camX/camY move the blueprint image by camVelX/camVelY in fixed point until it reaches its
	 * target.
	 */
	public static int bannerX;
	public static int bannerTarget;
	public static int camX;
	public static int camTargetX;
	public static int camVelX;
	public static int camY;
	public static int camTargetY;
	public static int camVelY;
	/**
	 * drawPanel grows every panel by padding on each side; margin sets the hidden positions below.
	 */
	public static int margin = 4;
	public static int padding = 6;
	/**
	 * Panel x positions and their targets; drawMenu eases each position toward its target every
	 * frame and draws a panel's text only once the panel has arrived.
	 */
	public static int levelPanelX;
	public static int levelPanelTargetX;
	public static int infoPanelX;
	public static int infoPanelTargetX;
	public static int menuRowX;
	public static int menuRowTargetX;
	public static int textPanelX;
	public static int textPanelTargetX;
	public static int textPanelHeight;
	public static int moneyPanelX;
	public static int moneyPanelTargetX;
	/**
	 * Hidden positions: menuRowHidden is -244 and textPanelHidden is 272, both fully off the
	 * 240-pixel screen.
	 */
	public static final int menuRowHidden = -(216 + margin + 24);
	public static final int moneyPanelHidden = -(216 + margin + 24);
	public static final int textPanelHidden = 240 + margin * 2 + 24;
	/**
	 * Derived from GameScreen.fontHeight when this class is initialised, so the font height must
	 * be known by then.
	 */
	public static final int textPanelTallHeight = GameScreen.fontHeight * 6 + 8;
	public static final int textPanelShortHeight = GameScreen.fontHeight * 1 + 3;
	/**
	 * Top of the text panel, centring the tall panel on the 320-pixel screen (the subtraction
	 * binds before the shift).
	 */
	public static final int textPanelY = 320 - textPanelTallHeight >> 1;
	public static final int levelPanelHidden = 240 + margin * 2 + 24;
	public static final int infoPanelHeight = GameScreen.fontHeight * 4 + 5;
	public static final int infoPanelHidden = -(216 + margin + 24);
	/**
	 * Fixed y of the info panel: 13 + 16 + 73 + 30 = 132.
	 */
	public static final int infoPanelY = 13 + margin * 4 + 73 + 30;
	/**
	 * Soft key bar y positions, their targets and the text index each bar shows; the label is kept
	 * while a bar slides out, so it leaves with its text.
	 */
	public static int rightSoftY;
	public static int leftSoftY;
	public static int rightSoftTargetY;
	public static int leftSoftTargetY;
	public static int rightSoftLabel;
	public static int leftSoftLabel;
	/**
	 * Text index for each soft key, taken from the menu row, where -1 hides the bar; paint passes
	 * them to drawSoftKeys.
	 */
	public static byte softKeyLeftCmd;
	public static byte softKeyRightCmd;
	/**
	 * player is Entity.pool[0] after initPlayer. boss is read for the boss bar, the phase checks
	 * and the landing, and is set outside this class.
	 */
	public static Entity player;
	public static Entity boss;
	/**
	 * ramDamage is dealt to an entity flagged 0x20 on contact; hitDamage is taken from each enemy
	 * bullet and is 13, or 19 on level 8.
	 */
	public static short ramDamage;
	public static short hitDamage;
	/**
	 * gunLevel 0..6 picks the bullet pattern; fireCooldown counts ticks until the next volley and
	 * restarts at fireRate (13, 10 or 8).
	 */
	public static short gunLevel;
	public static short fireCooldown;
	public static short fireRate;
	/**
	 * Ticks of protection after a hit; it drops only on even ticks, so 16 lasts about 32 ticks.
	 */
	public static byte hurtCooldown;
	public static byte lives;
	/**
	 * Fuel in fixed point: 4194304 is full and shows 16 bar segments (fuel >> 18). Play drains 512
	 * per tick, so a full tank lasts 8192 ticks.
	 */
	public static int fuel;
	/**
	 * Animation frame that ends the current roll: 17 when rolling right and 9 when rolling left.
	 */
	public static int rollEndFrame;
	public static final short[] swayTable = { 192, 128, 64, 0, 0, -64, -128, -192, -256, -192, -128, -64, 0, 64, 128, 192, 256 };
	/**
	 * Bullet pool of 48 slots in parallel arrays; a slot is free when its bulletLife is 0, and
	 * bulletHidden counts draws to skip.
	 */
	public static int[] bulletX;
	public static int[] bulletY;
	public static int[] bulletVx;
	public static int[] bulletVy;
	public static byte[] bulletType;
	public static short[] bulletLife;
	public static byte[] bulletHidden;
	public static int bulletSprite;
	/**
	 * Effect pool. The arrays hold 25 entries but every loop uses 24, so slot 24 is a spare that
	 * addEffectFull returns when the pool is full and that callers can write to. effectFrame -1
	 * marks a free slot, and effectOwner -1 means world coordinates.
	 */
	public static int[] effectX;
	public static int[] effectY;
	public static int[] effectVx;
	public static int[] effectVy;
	public static byte[] effectType;
	public static byte[] effectFrame;
	public static byte[] effectDelay;
	public static byte[] effectDelayReset;
	public static byte[] effectOwner;
	/** Sprite frames per effect type; -1 ends, -2 loops, -3 draws a line, -4 skips a frame. */
	public static final short[][] animFrames = { { 44, 45, 46, 47, 48, 49, -1 }, { 54, 55, 56, 57, 58, 59, -1 }, { 78, 78, 79, 79, -2 }, { 63, 64, 65, -2 },
	    { 66, 67, 68, 69, 70, 71, 72, -1 }, { -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -1 }, { 84, 85, 86, 87, 88, 89, 90, 91, -1 }, { 92, 93, 94, 95, 96, -1 },
	    { 97, 98, 99, 100, 101, -1 }, { 102, 103, 104, 105, 106, 107, -1 }, { 110, 111, 112, -2 }, { 113, 114, 115, 116, 117, -2 }, { 139, 140, 141, 142, -1 },
	    { 43, 42, 41, -1 }, { 60, 61, -2 }, { -4, 139, 140, 141, 142, -1 }, { -4, -4, 139, 140, 141, 142, -1 }, { 122, 123, 124, 125, -2 }, { 173, 173, 173, 173, -1 },
	    { 174, 174, 174, 174, -1 }, { 175, 175, 175, 175, -1 }, { 176, 176, 176, 176, -1 }, { 177, 177, 177, 177, -1 }, { 178, 178, 178, 178, -1 } };
	/**
	 * Up to six spawners in parallel arrays; spawnerState -1 marks a free slot, and addSpawner
	 * stores the count there when it takes a slot.
	 */
	public static int[] spawnerX;
	public static int[] spawnerY;
	public static byte[] spawnerInterval;
	public static byte[] spawnerTimer;
	public static byte[] spawnerKind;
	public static byte[] spawnerRemain;
	public static byte[] spawnerState;
	public static byte[] spawnerParam;
	public static short[] spawnerValue;
	/**
	 * Count given to the last addSpawner call, compared by map action 9 case 1.
	 */
	public static byte spawnerCount;
	/**
	 * Top-left of the view in fixed map coordinates. Drawing subtracts cameraX, but player, bullet
	 * and effect y values are measured from the top of the view, without cameraY.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Tile ids, one byte per tile, row by row, read as unsigned.
	 */
	public static byte[] mapTiles;
	/**
	 * Scripted map objects in file order; mapObjIndex is the next one to fire as the camera rises,
	 * and updateMap expects them ordered by falling y.
	 */
	public static int[] mapObjY;
	public static byte[] mapObjColumn;
	public static byte[] mapObjType;
	public static int mapObjIndex;
	/**
	 * Map size in tiles; mapPixelWidth is the width in fixed point, mapWidthTiles * 24 << 12.
	 */
	public static int mapWidthTiles;
	public static int mapHeightTiles;
	public static int mapPixelWidth;
	/**
	 * tileset holds 24-pixel tiles, tilesPerRow of them per image row.
	 */
	public static Image tileset;
	public static int tilesPerRow;
	/** Tile remapping tables as (tile, replacement) pairs. */
	public static final short[] remapSea = { 4, 0, 5, 1, 6, 2, 7, 3, 8, 0, 9, 1, 10, 2, 11, 3, 12, 0, 13, 1, 14, 0, 15, 3, 16, 0, 17, 1, 18, 2, 19, 3, 20, 0, 21, 1, 22,
	    2, 23, 3, 24, 0, 25, 1, 26, 2, 27, 3, 28, 0, 29, 1, 30, 2, 31, 3, 32, 0, 33, 1, 34, 2, 35, 3, 36, 0, 37, 1, 38, 2, 39, 3, 42, 41, 43, 40, 44, 42, 46, 41, 47, 45,
	    48, 45, 49, 42, 50, 42, 51, 40, 53, 45, 54, 0, 55, 0, 59, 58, 60, 58, 62, 58, 63, 58, 65, 64, 66, 64, 67, 64, 70, 69, 71, 69, 87, 0, 92, 0, 93, 0, 94, 0, 95, 0,
	    109, 56, 110, 0, 116, 0, 122, 64, 124, 56, 128, 56 };
	/**
	 * Pairs must be sorted by their first value, since remapTiles stops scanning at the first key
	 * above the tile it is looking for.
	 */
	public static final short[] remapCity = { 27, 18, 28, 19, 29, 20, 30, 21, 31, 22, 32, 23, 33, 24, 34, 25, 35, 26, 36, 9, 37, 10, 38, 11, 39, 12, 40, 13, 41, 14, 42,
	    15, 43, 16, 44, 17, 63, 54, 64, 55, 65, 56, 66, 57, 67, 58, 68, 59, 69, 60, 70, 61, 71, 62, 72, 9, 73, 10, 74, 11, 75, 12, 76, 13, 77, 14, 78, 15, 79, 16, 80, 17,
	    107, 105, 108, 106, 109, 105, 110, 106, 111, 0, 113, 0, 114, 0, 115, 0, 116, 164, 117, 164, 118, 106, 119, 0, 120, 0, 121, 112, 122, 106, 123, 165, 124, 106,
	    125, 112, 126, 106, 127, 106, 128, 105, 129, 106, 130, 0, 131, 0, 132, 164, 133, 0, 134, 164, 135, 164, 136, 165, 137, 165, 138, 165, 139, 112, 140, 164, 141,
	    105, 142, 106, 143, 106, 144, 0, 145, 0, 146, 0, 148, 147, 151, 150, 152, 0, 153, 0, 154, 0, 155, 0, 156, 0, 157, 0, 158, 0, 159, 0, 160, 0, 161, 0, 162, 0, 166,
	    150, 168, 0, 169, 150, 172, 0, 173, 105, 174, 0, 175, 0, 176, 0, 177, 0, 178, 0, 179, 0, 180, 0, 181, 0, 182, 0, 183, 0, 184, 0, 185, 0, 186, 0, 187, 0, 188, 0,
	    189, 0, 190, 0, 191, 0, 192, 147, 193, 149, 195, 0, 197, 0, 202, 0, 205, 204, 207, 147, 208, 147, 209, 150, 210, 0, 211, 150, 212, 150, 213, 147, 214, 147, 215,
	    0, 216, 0, 217, 194, 220, 0, 221, 0, 222, 0, 223, 0, 225, 0, 226, 0, 227, 0, 228, 0, 229, 0, 230, 0, 231, 0, 232, 0, 235, 0, 236, 234, 237, 194, 238, 0 };
	public static final short[] remapSand = { 9, 0, 13, 0, 14, 1, 15, 0, 16, 0, 33, 0, 37, 0, 44, 38, 45, 39, 46, 40, 47, 41, 48, 42, 49, 43, 50, 0, 51, 1, 52, 2, 53,
	    0, 54, 0, 55, 0, 56, 1, 57, 0, 58, 2, 59, 0, 60, 1, 61, 0, 62, 0, 63, 0, 64, 0, 65, 2, 66, 0, 67, 1, 68, 0, 69, 96, 70, 97, 71, 98, 72, 0, 73, 99, 74, 100, 75,
	    101, 76, 102, 77, 103, 78, 38, 79, 39, 80, 40, 81, 41, 82, 42, 83, 43, 84, 0, 85, 1, 86, 0, 87, 1, 88, 0, 89, 0, 90, 0, 91, 0, 92, 2, 93, 0, 94, 0, 95, 1, 104,
	    0, 105, 1, 108, 0, 109, 0, 110, 0, 111, 0, 124, 0, 125, 0, 130, 0, 132, 0, 134, 0, 137, 0, 139, 0, 140, 0, 141, 0, 142, 0, 143, 0, 144, 0, 145, 0, 146, 0, 147,
	    0, 148, 0, 154, 0, 158, 0, 159, 0, 160, 0, 161, 0, 179, 171, 180, 169 };
	public static final short[] remapMountain = { 2, 0, 3, 1, 4, 0, 5, 1, 11, 10, 12, 10, 14, 13, 15, 13, 16, 13, 17, 0, 18, 0, 19, 1, 20, 0, 21, 0, 22, 0, 23, 1, 24,
	    0, 25, 53, 26, 54, 29, 55, 30, 56, 33, 57, 34, 58, 37, 59, 38, 60, 41, 59, 42, 62, 45, 59, 46, 64, 49, 59, 50, 66, 61, 59, 63, 59, 65, 59, 88, 0, 89, 0, 90, 0,
	    91, 0, 92, 0, 94, 0, 95, 0, 96, 0, 97, 0, 98, 0, 99, 0, 100, 0, 101, 0, 102, 59, 103, 0, 104, 59, 105, 59, 106, 0, 107, 0, 110, 59, 111, 59, 112, 0, 113, 0, 114,
	    0, 115, 0, 116, 0, 117, 0, 118, 0, 119, 59, 120, 59, 121, 59, 124, 122, 125, 123, 126, 0, 127, 0, 128, 0, 129, 0, 130, 0, 131, 1, 132, 1, 138, 0, 140, 0, 141,
	    0, 143, 142, 145, 144, 147, 0, 149, 148, 150, 0, 156, 155, 157, 0, 158, 0, 169, 0, 170, 0, 174, 0, 175, 0, 185, 0, 186, 0 };
	/**
	 * Offsets in pixels for the camera shake, read backward as shakeTimer counts down.
	 */
	public static final byte[] cameraShakeTable = { 0, 3, 5, 6, 5, 3, 0, -3, -5, -6, -5, -3, 0 };
	/**
	 * Drawing state for drawMap: the first visible tile index and the negative pixel offsets of
	 * the first tile.
	 */
	public static int tileIndex;
	public static int tileOffsetX;
	public static int tileOffsetY;
	public static int subPixelX;
	public static int subPixelY;
	private static int tileId;
	private static int tileSrcX;
	private static int tileSrcY;
	private static int tmpX;
	private static int tmpY;
	private static int cellColumn;
	private static int cellIndex;

	public static final void run() {
		// The canvas is taken before the first scene, because scene 2 starts it on a thread and
		// run renders through it.
		mainTask = GameMidlet.canvas;
		running = true;
		GameResources.initState();
		// The first scene is the splash, with screen mode 3.
		setScene(3, 3, false);
		while (running) {
			// While painting is disabled, the loop only sleeps 100 ms per turn.
			if (GameScreen.paintEnabled) {
				GameScreen.limitFrameRate();
				GameScreen.updateKeys();
				if (sceneId >= 4) {
					// Sound is updated only from the title scene onward, once assets are loaded.
					GameResources.updateSound();
				}
				// Checked again, so the update is skipped if painting was turned off during key or
				// sound handling.
				if (GameScreen.paintEnabled) {
					updateScene(sceneId);
					// Key states 12 and 13 are cleared after every update, so isHeld on them sees
					// a press for a single tick.
					GameScreen.keyStates[12] = 0;
					GameScreen.keyStates[13] = 0;
					// in game scenes only every second tick is rendered
					if ((sceneId != 9 && sceneId != 10 || (GameScreen.tickCount & 1) == 0) && GameScreen.paintEnabled) {
						mainTask.renderFrame();
					}
				}
				continue;
			}
			try {
				Thread.sleep(100L);
			} catch (Exception ex) {
			}
		}
	}

	public static final void updateScene(int scene) {
		// Frame delta in ms; every scene timer depends on GameScreen.currentTime and lastFrameTime
		// being set before this call.
		sceneTime += GameScreen.currentTime - GameScreen.lastFrameTime;
		if ((sceneId == 9 || sceneId == 10) && !busy) {
			battleTime += GameScreen.currentTime - GameScreen.lastFrameTime;
		}
		switch (scene) {
		// Language picker. A left key steps languageIndex down and a right key steps it up,
		// both wrapping over GameResources.languages.length. Fire confirms.
		case 0:
			if (sceneStep == 0) {
				resetSoftKeys();
				try {
					// One flag image holds one equal-width frame per language; if it fails to
					// load, flagsImage stays null and paint draws only the frame and the arrows.
					flagsImage = Image.createImage("/flags.png");
					flagFrameWidth = flagsImage.getWidth() / GameResources.languages.length;
					flagFrameHeight = flagsImage.getHeight();
				} catch (Exception ex) {
				}
				frameDirty = true;
				sceneStep++;
				// paint passes this as the left soft key in screen mode 0, where -2 draws a
				// literal OK label.
				softKeyRightCmd = -2;
				return;
			}
			if (sceneStep == 1) {
				if (GameScreen.anyJustPressed(GameScreen.menuLeftKeys)) {
					if (--GameResources.languageIndex == -1) {
						GameResources.languageIndex = (byte) (GameResources.languages.length - 1);
						return;
					}
					break;
				}
				if (GameScreen.anyJustPressed(GameScreen.menuRightKeys)) {
					if (++GameResources.languageIndex == GameResources.languages.length) {
						GameResources.languageIndex = 0;
						return;
					}
					break;
				}
				if (GameScreen.anyJustPressed(GameScreen.fireKeys)) {
					sceneStep++;
					sceneTime = 0L;
					// -1 hides the bar, and the next step waits until it has slid away.
					softKeyRightCmd = -1;
					return;
				}
				break;
			}
			// After confirming, the scene waits until the left soft key bar has finished sliding
			// before it moves to scene 2, which loads the chosen table.
			if (leftSoftTargetY == leftSoftY) {
				setScene(2, 2, false);
				flagsImage = null;
				return;
			}
			break;
		case 1:
			// Sound prompt: row 27 is shown, fire starts with sound on and the back key (state 13)
			// with sound off, and 700 ms later the title loads.
			if (sceneStep == 0) {
				resetMenu();
				setMenuAction((byte) 27);
				sceneTime = 0L;
				sceneStep++;
				// Screen mode 1 draws only the menu and the soft keys on white.
				screenMode = 1;
				frameDirty = true;
				return;
			}
			if (sceneStep == 1) {
				if (GameScreen.anyJustPressed(GameScreen.fireKeys)) {
					GameResources.soundEnabled = true;
					sceneStep++;
					sceneTime = 0L;
					setMenuAction((byte) -1);
				} else if (GameScreen.isHeld(13)) {
					GameResources.soundEnabled = false;
					sceneStep++;
					sceneTime = 0L;
					setMenuAction((byte) -1);
				}
				handleMenuInput();
				return;
			}
			if (sceneStep == 2 && sceneTime > 700L) {
				setScene(4, 4, false);
				return;
			}
			break;
		// Loading step. mainTask runs on a second thread at maximum priority and keeps rendering
		// the loading screen (screenMode 2) while saveRecord and loadAssets run here.
		// GameScreen.running must be true before the thread starts and false once the work is
		// done. The empty loop then spins until that thread has ended, so the two never render at
		// once.
		case 2: {
			GameResources.initTexts();
			frameDirty = true;
			Thread thread = new Thread(mainTask);
			GameScreen.running = true;
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
			GameResources.saveRecord();
			GameResources.loadAssets();
			setScene(1, 1, false);
			GameScreen.running = false;
			while (thread.isAlive()) {
			}
			return;
		}
		// Splash sequence. Step 0 loads the resource index first, because readData depends on it.
		// Steps 1 and 2 each last 900 ms, and step 3 moves to scene 0, about 2.7 s in all.
		case 3:
			if (sceneStep == 0) {
				System.out.println("read head");
				GameResources.loadIndex("/res-head.bin");
				System.out.println("resReadDirectory");
				byte[] pubData = GameResources.readData("pub.png");
				System.out.println("pub.png");
				Image.createImage(pubData, 0, pubData.length);
				byte[] licData = GameResources.readData("lic.png");
				Image.createImage(licData, 0, licData.length);
				System.out.println("imgSplashLicensor");
				byte[] dmData = GameResources.readData("dm.png");
				splashImage = Image.createImage(dmData, 0, dmData.length);
				System.out.println("png_data");
				splashCurrent = splashImage;
				sceneStep++;
				sceneTime = 0L;
				frameDirty = true;
				return;
			}
			// Steps 1 and 2 only restart the 900 ms timer with the same image; step 3 frees the
			// splash and moves on.
			if (sceneTime > 900L) {
				if (sceneStep == 1) {
					splashCurrent = splashImage;
				} else {
					if (sceneStep != 2) {
						setScene(0, 0, false);
						splashImage = null;
						splashCurrent = null;
						System.gc();
						return;
					}
					splashCurrent = splashImage;
				}
				sceneStep++;
				sceneTime = 0L;
				return;
			}
			break;
		// Title intro: loads the logo and blueprint, starts their slide-in with initTitle, and
		// after 900 ms opens the menu in scene 5.
		case 4:
			if (sceneStep == 0) {
				byte[] logoData = GameResources.readData("logo.png");
				logoImage = Image.createImage(logoData, 0, logoData.length);
				byte[] blueprintData = GameResources.readData("blueprint.png");
				blueprintImage = Image.createImage(blueprintData, 0, blueprintData.length);
				blueprintWidth = blueprintImage.getWidth();
				blueprintHeight = blueprintImage.getHeight();
				initTitle();
				System.out.println("init title");
				sceneTime = 0L;
				sceneStep++;
				frameDirty = true;
				return;
			}
			if (sceneStep == 1 && sceneTime > 900L) {
				setScene(5, 5, false);
				return;
			}
			break;
		// Main menu. Row 0 goes on with the saved progress, row 1 starts over (asking on row 23 if
		// a save exists), and row 6 asks to exit on row 24. Steps 2 and 3 go to level select;
		// steps 4 and 5 play the leaving animation and stop the loop.
		case 5:
			if (sceneStep == 0) {
				shutterOpen = false;
				// The images may have been dropped by a level, so they are loaded again when
				// missing.
				if (logoImage == null || blueprintImage == null) {
					byte[] logoData = GameResources.readData("logo.png");
					logoImage = Image.createImage(logoData, 0, logoData.length);
					byte[] blueprintData = GameResources.readData("blueprint.png");
					blueprintImage = Image.createImage(blueprintData, 0, blueprintData.length);
				}
				resetMenu();
				GameResources.playSound(0);
				sceneTime = 0L;
				sceneStep++;
				frameDirty = true;
				return;
			}
			if (sceneStep == 1) {
				if (menuItem == 0 && GameScreen.anyJustPressed(GameScreen.fireKeys)) {
					sceneStep++;
					sceneTime = 0L;
					setMenuAction((byte) -1);
					return;
				}
				if (menuItem == 1 && GameScreen.anyJustPressed(GameScreen.fireKeys)) {
					// With a save, starting over first asks on row 23; without one, progress is
					// reset and saved at once.
					if (GameResources.hasSave) {
						setMenuAction((byte) 23);
						return;
					}
					GameResources.resetProgress();
					GameResources.hasSave = true;
					GameResources.saveRecord();
					sceneStep++;
					sceneTime = 0L;
					setMenuAction((byte) -1);
					return;
				}
				if (menuItem == 6 && GameScreen.anyJustPressed(GameScreen.fireKeys)) {
					setMenuAction((byte) 24);
					return;
				}
				// Exit confirmation: fire leads to the leaving animation, and the back key returns
				// to row 0, which setMenuAction turns into row 1 or 6 when there is no save.
				if (menuItem == 24 && (GameScreen.anyJustPressed(GameScreen.fireKeys) || GameScreen.isHeld(13))) {
					if (GameScreen.anyJustPressed(GameScreen.fireKeys)) {
						sceneStep = 4;
						sceneTime = 0L;
						setMenuAction((byte) -1);
						return;
					}
					if (GameScreen.isHeld(13)) {
						setMenuAction((byte) 0);
						return;
					}
					break;
				}
				if (menuItem == 23 && (GameScreen.anyJustPressed(GameScreen.fireKeys) || GameScreen.isHeld(13))) {
					if (GameScreen.anyJustPressed(GameScreen.fireKeys)) {
						GameResources.resetProgress();
						GameResources.hasSave = true;
						GameResources.saveRecord();
						sceneStep++;
						sceneTime = 0L;
						setMenuAction((byte) -1);
						return;
					}
					if (GameScreen.isHeld(13)) {
						setMenuAction((byte) 0);
						return;
					}
					break;
				}
				handleMenuInput();
				return;
			}
			if (sceneStep == 2) {
				if (sceneTime > 700L) {
					sceneStep++;
					sceneTime = 0L;
					return;
				}
				break;
			}
			if (sceneStep == 3) {
				setScene(6, 6, false);
				GameResources.stopSounds();
				return;
			}
			// Leaving animation: the logo slides off to -240 and the blueprint is given a target
			// 12 velocity steps past its current place.
			if (sceneStep == 4 && sceneTime > 700L) {
				bannerTarget = -240;
				camVelX = GameResources.sinScaled(21, 98304);
				camVelY = GameResources.cosScaled(21, 98304);
				camTargetX = camX + 12 * GameResources.sinScaled(21, 98304);
				camTargetY = camY + 12 * GameResources.cosScaled(21, 98304);
				sceneStep++;
				sceneTime = 0L;
				return;
			}
			// Clearing running ends the loop in run.
			if (sceneStep == 5 && sceneTime > 700L) {
				running = false;
				return;
			}
			break;
		// Scene 6 is level select and scene 7 the results page; they share the step 0 setup and
		// the scrolling of the info panel.
		case 6:
		case 7:
			if (sceneStep == 0) {
				shutterOpen = false;
				resetMenu();
				if (logoImage == null || blueprintImage == null) {
					byte[] logoData = GameResources.readData("logo.png");
					logoImage = Image.createImage(logoData, 0, logoData.length);
					byte[] blueprintData = GameResources.readData("blueprint.png");
					blueprintImage = Image.createImage(blueprintData, 0, blueprintData.length);
				}
				sceneTime = 0L;
				sceneStep++;
				frameDirty = true;
				scrollOffset = 0;
				softKeyRightCmd = 1;
				unlockedCount = 0;
				// Unlock values: 0 locked, 1 available, 2 cleared (set when a level is won).
				for (int idx = 0; idx < GameResources.unlocks.length; idx++) {
					if (GameResources.unlocks[idx] == 1) {
						unlockedCount++;
					}
				}
				if (sceneId == 6) {
					softKeyLeftCmd = 2;
					// If the current cursor entry is available, the cursor returns to lastLevel;
					// if it is locked or cleared, lastLevel is dropped and the first available
					// level is searched for instead.
					if (lastLevel != 0) {
						if (GameResources.unlocks[levelCursor] != 0 && GameResources.unlocks[levelCursor] != 2) {
							levelCursor = lastLevel;
						} else {
							lastLevel = 0;
						}
					}
					if (lastLevel == 0) {
						levelCursor = 0;
						// The search stops at 8 even if level 8 is not available.
						while (levelCursor < 8 && GameResources.unlocks[levelCursor] != 1) {
							levelCursor++;
						}
					}
					// The description of level n is texts[58 + n] and its name is texts[40 + n].
					maxScroll = countFields(GameResources.texts[58 + levelCursor]);
					return;
				}
				// Results use step -1 and show no left soft key.
				sceneStep = -1;
				softKeyLeftCmd = -1;
				// Raising a zero shot total to 1 keeps the percentage below from dividing by zero.
				if (shotsTotal == 0) {
					shotsTotal++;
				}
				// Fields are separated by '|' for countFields and drawWrappedText. The percentage
				// is (killsDone + shotsFired) * 100 / (killsTotal + shotsTotal): 8 of 10 and 30 of
				// 40 give 38 * 100 / 50 = 76%. The last field is the money earned in the level,
				// score minus lastScore.
				GameResources.texts[116] = GameResources.texts[103] + "|" + killsDone + "/" + killsTotal + "|" + GameResources.texts[104] + "|" + shotsFired + "/" + shotsTotal
				    + "|" + GameResources.texts[107] + "|" + (killsDone + shotsFired) * 100 / (killsTotal + shotsTotal) + "%|" + GameResources.texts[108] + "|$"
				    + (score - lastScore) + "||";
				// Wrapped to the 216-pixel width of the info panel before its separators are
				// counted.
				GameResources.wrapText(GameResources.texts[116], 216);
				maxScroll = countFields(GameResources.texts[116]);
				return;
			}
			// Up and down scroll the info panel in both the results step and the select step.
			if (sceneStep == -1 || sceneStep == 1) {
				if (GameScreen.anyJustPressed(GameScreen.menuUpKeys)) {
					if (scrollOffset > 0) {
						scrollOffset -= scrollPage + 1;
						if (scrollOffset < 0) {
							scrollOffset = 0;
						}
					}
				} else if (GameScreen.anyJustPressed(GameScreen.menuDownKeys) && scrollOffset + scrollPage < maxScroll - 2) {
					scrollOffset += scrollPage + 1;
				}
			}
			if (sceneStep == -1) {
				if (GameScreen.anyJustPressed(GameScreen.fireKeys)) {
					// Finishing the final level wipes the save and returns to the title; any other
					// results page reopens level select.
					if (mapId == 8 && levelCleared) {
						sceneTime = 0L;
						sceneStep = 3;
						setMenuAction((byte) -1);
						levelPanelTargetX = levelPanelHidden;
						infoPanelTargetX = infoPanelHidden;
						GameResources.hasSave = false;
						GameResources.resetProgress();
						GameResources.saveRecord();
						return;
					}
					sceneTime = 0L;
					sceneStep = -2;
					infoPanelTargetX = infoPanelHidden;
					return;
				}
				break;
			}
			if (sceneStep == 1) {
				if (GameScreen.anyJustPressed(GameScreen.menuLeftKeys)) {
					// Cycles backward, wrapping from 0 to 8, until it lands on an available level
					// (unlock value 1).
					do {
						levelCursor--;
						if (levelCursor == -1) {
							levelCursor = 8;
						}
					} while (GameResources.unlocks[levelCursor] != 1);
					scrollOffset = 0;
					maxScroll = countFields(GameResources.texts[58 + levelCursor]);
				}
				if (GameScreen.anyJustPressed(GameScreen.menuRightKeys)) {
					do {
						levelCursor++;
						if (levelCursor == 9) {
							levelCursor = 0;
						}
					} while (GameResources.unlocks[levelCursor] != 1);
					scrollOffset = 0;
					maxScroll = countFields(GameResources.texts[58 + levelCursor]);
				}
				// Choosing a level hides both panels and waits 700 ms in step 2.
				if (GameScreen.anyJustPressed(GameScreen.fireKeys)) {
					sceneTime = 0L;
					sceneStep++;
					setMenuAction((byte) -1);
					levelPanelTargetX = levelPanelHidden;
					infoPanelTargetX = infoPanelHidden;
					return;
				}
				if (GameScreen.isHeld(13)) {
					sceneTime = 0L;
					sceneStep = 3;
					setMenuAction((byte) -1);
					levelPanelTargetX = levelPanelHidden;
					infoPanelTargetX = infoPanelHidden;
					return;
				}
				break;
			}
			if (sceneStep == 2 && sceneTime > 700L) {
				// Level 0 goes straight to play through the leaving animation (steps 4 and 5);
				// every other level goes to the shop first.
				mapId = levelCursor;
				lastLevel = levelCursor;
				if (mapId != 0) {
					setScene(8, 8, false);
					return;
				}
				setMenuAction((byte) -1);
				sceneStep = 4;
				sceneTime = 0L;
				bannerTarget = -240;
				camVelX = GameResources.sinScaled(21, 98304);
				camVelY = GameResources.cosScaled(21, 98304);
				camTargetX = camX + 12 * GameResources.sinScaled(21, 98304);
				camTargetY = camY + 12 * GameResources.cosScaled(21, 98304);
				return;
			}
			if (sceneStep == 3 && sceneTime > 700L) {
				setScene(5, 5, false);
				return;
			}
			// Step -2 reopens level select from the results page with a dirty frame.
			if (sceneStep == -2 && sceneTime > 700L) {
				setScene(6, 6, true);
				return;
			}
			// Starts the 30-step shutter, and play begins 700 ms later.
			if (sceneStep == 4 && sceneTime > 700L) {
				shutterStep = 0;
				shutterTarget = 30;
				shutterOpen = true;
				sceneStep++;
				sceneTime = 0L;
				return;
			}
			if (sceneStep == 5) {
				if (sceneTime > 700L) {
					setScene(9, 9, false);
				}
				// inMenu is set so that play starts behind the tip screen.
				inMenu = true;
				return;
			}
			break;
		// Upgrade shop. Step 1 holds rows 21 and 22, and step 2 the item rows 13..20 and the
		// confirm row 25. Steps 3, 4 and 6 lead into play through the shutter, and step 5 goes
		// back to level select.
		case 8:
			if (sceneStep == 0) {
				displayedScore = score;
				sceneTime = 0L;
				sceneStep++;
				frameDirty = true;
				resetMenu();
				// The shop opens on row 21.
				setMenuItem((byte) 21);
			} else if (sceneStep == 1) {
				handleMenuInput();
				if (GameScreen.anyJustPressed(GameScreen.fireKeys)) {
					// Row 22 leaves for play; row 21 opens the first item row 13, whose text is
					// texts[80].
					if (menuItem == 22) {
						sceneStep = 3;
						sceneTime = 0L;
						setMenuAction((byte) -1);
						moneyPanelTargetX = moneyPanelHidden;
					} else if (menuItem == 21) {
						sceneStep++;
						setMenuAction((byte) 13);
						GameResources.texts[116] = GameResources.texts[80];
					}
				} else if (GameScreen.isHeld(13)) {
					sceneStep = 5;
					setMenuAction((byte) -1);
					sceneTime = 0L;
					moneyPanelTargetX = moneyPanelHidden;
				}
			} else if (sceneStep == 2) {
				handleMenuInput();
				// setMenuItem sets the right soft key to -1 for items that are blocked or too
				// expensive, so fire does nothing on them.
				if (GameScreen.anyJustPressed(GameScreen.fireKeys) && softKeyRightCmd != -1) {
					if (menuItem == 25) {
						// previousMenuItem is the item row the confirm row was opened from, so tmp
						// is the item index 0..7.
						tmp = previousMenuItem - 13;
						score -= prices[tmp];
						// Stat values -1 and 1 both block buying and replace the price text (see
						// updateShopText); 0 means buyable. Buying item 0, 2 or 6 also sets the
						// next item to 0; item 4 and the odd items only mark themselves as 1.
						if (tmp == 0 || tmp == 2 || tmp == 4 || tmp == 6) {
							GameResources.stats[tmp] = 1;
							if (tmp != 4) {
								GameResources.stats[tmp + 1] = 0;
							}
						}
						if (tmp == 1 || tmp == 3 || tmp == 7 || tmp == 5) {
							GameResources.stats[tmp] = 1;
						}
						// lastScore moves to the new balance, so a failed level does not give the
						// price back.
						setMenuAction(previousMenuItem, true);
						lastScore = score;
						GameResources.saveRecord();
					} else {
						// Fire on an item row opens confirm row 25 and keeps the item text on
						// screen.
						setMenuAction((byte) 25, true);
					}
				}
				// The back key waits until no transition runs; from the confirm row it returns to
				// the item, and from an item it returns to row 22.
				if (GameScreen.isHeld(13) && !menuBusy) {
					if (menuItem != 25) {
						sceneStep = 1;
						setMenuAction((byte) 22);
					} else {
						setMenuAction(previousMenuItem, true);
					}
				}
			} else if (sceneStep == 3) {
				// Same leaving animation as the title, before the shutter.
				if (sceneTime > 700L) {
					sceneStep++;
					sceneTime = 0L;
					bannerTarget = -240;
					camVelX = GameResources.sinScaled(21, 98304);
					camVelY = GameResources.cosScaled(21, 98304);
					camTargetX = camX + 12 * GameResources.sinScaled(21, 98304);
					camTargetY = camY + 12 * GameResources.cosScaled(21, 98304);
				}
			} else if (sceneStep == 4 && sceneTime > 700L) {
				// The title images are dropped before play loads its own.
				blueprintImage = null;
				logoImage = null;
				sceneStep = 6;
				sceneTime = 0L;
				shutterStep = 0;
				shutterTarget = 30;
				shutterOpen = true;
				levelCleared = false;
			} else if (sceneStep == 5 && sceneTime > 700L) {
				setScene(6, 6, false);
			} else if (sceneStep == 6 && sceneTime > 700L) {
				setScene(9, 9, false);
				inMenu = true;
			}
			// the shown money counts down towards the real score
			if (score != displayedScore) {
				// Each tick removes the largest power of ten up to 100000 that fits in the gap.
				// From 12345 down to 10000 that is 1000 twice, then 100 three times, 10 four times
				// and 1 five times: 14 ticks. Only a shown value above score is counted down.
				tmp = displayedScore - score;
				if (tmp >= 100000) {
					displayedScore -= 100000;
					return;
				}
				if (tmp >= 10000) {
					displayedScore -= 10000;
					return;
				}
				if (tmp >= 1000) {
					displayedScore -= 1000;
					return;
				}
				if (tmp >= 100) {
					displayedScore -= 100;
					return;
				}
				if (tmp >= 10) {
					displayedScore -= 10;
					return;
				}
				if (tmp >= 1) {
					displayedScore--;
					return;
				}
			}
			break;
		// Play. Scene 10 is the end of a level, won or lost, and runs the same steps. Step 1 is
		// live play, 2 the pause menu, 3 closing it, 4 a message and 5 closing the message.
		case 9:
		case 10:
			// Level setup, where order matters: loadMap sets cameraX, which initPlayer uses to
			// place the ship; the entity pool must be reset before initPlayer takes slot 0; and
			// bullets and effects must exist before anything spawns.
			if (sceneStep == 0) {
				System.out.println("pre game init");
				logoImage = null;
				blueprintImage = null;
				System.gc();
				GameResources.initImages();
				shutterStep = 0;
				shutterTarget = 30;
				shutterOpen = true;
				System.out.println("pre map init");
				loadMap(mapId);
				System.gc();
				System.out.println("pre actor init");
				Entity.resetPool();
				System.gc();
				allocEffects();
				System.gc();
				allocBullets();
				System.gc();
				resetHook();
				System.gc();
				resetMenu();
				System.gc();
				initPlayer();
				sceneStep++;
				sceneTime = 0L;
				busy = false;
				menuBusy = false;
			} else if (sceneStep == 1) {
				// The camera scrolls first, so this tick's player, map objects and entities all
				// see the new camera position.
				cameraY += scrollVel;
				if (scrollVel < scrollVelTarget) {
					scrollVel += 128;
				} else if (scrollVel > scrollVelTarget) {
					scrollVel -= 128;
				}
				// Once scrolling has been stopped by the level end, an idle ship accelerates
				// upward off the screen.
				if (scrollVelTarget == 0 && player.state == 0) {
					player.targetVelY = 0;
					player.accelY = -player.velY >> 3;
					player.y += fallSpeed;
					fallSpeed -= 384;
				}
				// Update order: the player first (input, hits, pickups), then map objects and
				// spawners, entities, bullets, effects and the boss phase.
				updatePlayer();
				updateMap();
				Entity.updateAll();
				updateBullets();
				updateEffects();
				updatePhase();
				if ((mapId == 0 || mapId == 2) && GameResources.randomInRange(0, 32) == 0) {
					tmpX = cameraX + GameResources.randomInRange(0, 720896);
					tmpY = GameResources.randomInRange(0, 1310720);
					cellIndex = (tmpY + cameraY) / 98304;
					cellColumn = tmpX / 98304;
					cellIndex *= mapWidthTiles;
					cellIndex += cellColumn;
				}
				// The back key opens the pause menu; openPauseMenu ignores it while busy or during
				// the shutter.
				if (GameScreen.isHeld(13)) {
					openPauseMenu();
				}
			} else if (sceneStep == 2) {
				// Only fire on row 8 or 11 leaves the pause menu; any other input goes to normal
				// row handling.
				if (menuItem != 8 && menuItem != 11 || !GameScreen.anyJustPressed(GameScreen.fireKeys)) {
					handleMenuInput();
				} else {
					sceneStep++;
					sceneTime = 0L;
					setMenuAction((byte) -1);
				}
			} else if (sceneStep == 3) {
				// Acts once the row panel has finished sliding out.
				if (menuRowX == menuRowTargetX) {
					// Row 11 leaves the level. The shutter closes from 30 to 0, and sceneTime
					// starts at 500, so the exit comes 2500 ms later once the shutter is done;
					// money earned in the level is dropped.
					if (menuItem == 11) {
						if (!shutterOpen) {
							sceneTime = 500L;
							shutterOpen = true;
							shutterTarget = 0;
							shutterStep = 30;
							return;
						}
						if (sceneTime > 3000L && shutterStep == shutterTarget) {
							score = lastScore;
							setScene(6, 6, false);
							shutterOpen = false;
							unloadLevel();
							initTitle();
						}
						return;
					}
					sceneStep = 1;
					busy = false;
				}
			} else if (sceneStep == 4) {
				// The right soft key label appears after one second.
				if (sceneTime > 1000L) {
					softKeyRightCmd = 1;
				}
				if (GameScreen.anyJustPressed(GameScreen.fireKeys)) {
					setMenuAction((byte) -1);
					sceneStep++;
					sceneTime = 0L;
					textPanelTargetX = textPanelHidden;
					softKeyRightCmd = -1;
					// Dismissing message 111 or 112 on row 12 moves phaseState from 3 to 4.
					// updatePhase then starts scene 10 on its next tick, because battleTime had
					// already passed 2000 ms before the message.
					if (menuItem == 12 && (lastMessageId == 111 || lastMessageId == 112)) {
						phaseState++;
					}
				} else {
					handleMenuInput();
				}
			} else if (sceneStep == 5 && textPanelX >= textPanelHidden - 5) {
				sceneStep = 1;
				busy = false;
			}
			// Gauge slide. Moving toward -12, each step covers a quarter of the gap (12, 6, 1, -3,
			// -6, ...). Moving back toward 12, the step is (24 - gap) / 4 + 1, which grows as the
			// gap closes and overshoots to 17 before easing back to 12.
			if (gaugeHealth >= gaugeHealthTarget) {
				gaugeHealth += gaugeHealthTarget - gaugeHealth >> 2;
			} else {
				gaugeHealth += (24 - (gaugeHealthTarget - gaugeHealth) >> 2) + 1;
			}
			if (gaugeShell >= gaugeShellTarget) {
				gaugeShell += gaugeShellTarget - gaugeShell >> 2;
			} else {
				gaugeShell += (24 - (gaugeShellTarget - gaugeShell) >> 2) + 1;
			}
			if (gaugeMissile >= gaugeMissileTarget) {
				gaugeMissile += gaugeMissileTarget - gaugeMissile >> 2;
			} else {
				gaugeMissile += (24 - (gaugeMissileTarget - gaugeMissile) >> 2) + 1;
			}
			if (gaugeBomb >= gaugeBombTarget) {
				gaugeBomb += gaugeBombTarget - gaugeBomb >> 2;
			} else {
				gaugeBomb += (24 - (gaugeBombTarget - gaugeBomb) >> 2) + 1;
			}
			// Gauge timers run only while not busy, so the pause menu keeps all gauges shown.
			if (!busy) {
				if (gaugeHealthTimer > 0 && --gaugeHealthTimer == 0) {
					gaugeHealthTarget = 12;
				}
				if (gaugeShellTimer > 0 && --gaugeShellTimer == 0) {
					gaugeShellTarget = 12;
				}
				if (gaugeMissileTimer > 0 && --gaugeMissileTimer == 0) {
					gaugeMissileTarget = 12;
				}
				if (gaugeBombTimer > 0 && --gaugeBombTimer == 0) {
					gaugeBombTarget = 12;
				}
			}
			// Level end: the shutter closes 3 s after a win or 1 s after a loss; on the won final
			// level it waits for fire instead, holding sceneTime at 0.
			if (sceneId == 10) {
				if (!shutterOpen) {
					if (mapId == 8 && levelCleared) {
						if (GameScreen.anyJustPressed(GameScreen.fireKeys)) {
							sceneTime = 0L;
							shutterOpen = true;
							shutterTarget = 0;
							shutterStep = 30;
						} else {
							sceneTime = 0L;
						}
					} else if ((levelCleared && sceneTime > 3000L || !levelCleared && sceneTime > 1000L) && (mapId != 8 || !levelCleared)) {
						shutterOpen = true;
						shutterTarget = 0;
						shutterStep = 30;
					}
				}
				// The next scene follows 5 s after a win or 3 s after a loss, counted from the
				// same sceneTime, once the shutter has closed.
				if ((!levelCleared && sceneTime > 3000L || levelCleared && sceneTime > 5000L) && shutterStep == shutterTarget) {
					bombTimer = 0;
					if (levelCleared) {
						if (killsDone > killsTotal) {
							killsDone = killsTotal;
						}
						if (mapId == 0) {
							score = 0;
						}
						if (mapId != 8) {
							GameResources.unlocks[mapId] = 2;
							// The cleared level id is stored in the first -1 entry of
							// GameResources.scores, which must hold one.
							int idx = 0;
							while (GameResources.scores[idx++] != -1) {
							}
							idx--;
							GameResources.scores[idx] = (byte) mapId;
							if (upgradeTable[mapId].length != 0) {
								for (int next = 0; next < upgradeTable[mapId].length; next++) {
									tmp = upgradeTable[mapId][next];
									if (GameResources.unlocks[tmp] == 0) {
										GameResources.unlocks[tmp] = 1;
									}
								}
							}
							// Level 8 becomes available only when every other level is cleared.
							tmp = 0;
							for (int level = 0; level < GameResources.unlocks.length - 1; level++) {
								if (GameResources.unlocks[level] != 2) {
									tmp = 1;
								}
							}
							if (tmp == 0) {
								GameResources.unlocks[GameResources.unlocks.length - 1] = 1;
							}
							GameResources.saveRecord();
						}
						// Level 0 skips the results page.
						if (mapId == 0) {
							setScene(6, 6, false);
						} else {
							setScene(7, 7, false);
						}
					} else {
						// A lost level restores the balance it started with.
						score = lastScore;
						setScene(6, 6, false);
					}
					// Level resources are freed and the title animation reset; the next scene's
					// first step reloads the title images.
					unloadLevel();
					initTitle();
					return;
				}
			}
			frameDirty = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Frees everything that loadMap, the pools and initPlayer created, then reloads the sounds;
	 * garbage is collected between freeing and loading, so the freed memory is reclaimed before
	 * the sounds load.
	 */
	public static final void unloadLevel() {
		GameResources.unloadImages(GameResources.imageNames);
		freeMap();
		freeBullets();
		freeEffects();
		Entity.releasePool();
		boss = null;
		player = null;
		System.gc();
		GameResources.freeSounds();
		System.gc();
		GameResources.loadSounds();
	}

	/**
	 * Fills the screen black and draws a fixed two-line status text in white; paint calls it while
	 * a send is in progress and after it succeeded.
	 */
	public static final void drawSmsSending(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(255, 255, 255);
		graphics.drawString("\u77ed\u4fe1\u53d1\u9001\u4e2d", 70, 130, 0);
		graphics.drawString("\u8bf7\u7b49\u5f85...", 70, 150, 0);
	}

	/**
	 * Same layout with a single line; paint shows it for 20 frames after SmsSender reports a
	 * failure.
	 */
	public static final void drawSmsFailed(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(255, 255, 255);
		graphics.drawString("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25", 70, 130, 0);
	}

	/**
	 * Sets the message for the current dialogType on the shared SmsSender, then starts that sender
	 * on a new thread so paint keeps running. The outcome arrives through SmsSender.sent and
	 * SmsSender.failed, which paint polls.
	 */
	public static final void sendSms() {
		SmsSender smsSender = SmsSender.getInstance();
		switch (dialogType) {
		// Types 1 to 8 build the same message from GameMidlet settings, and type 9 differs only in
		// its final suffix; any other value sets no message.
		case 1:
			smsSender.send(GameMidlet.serviceNumber, new StringBuffer(String.valueOf(GameMidlet.commandCode)).append("BY").append(GameMidlet.priceCode).append(" ").append(GameMidlet.smsChannel)
			    .append(GameMidlet.smsGameId).append(" IF12").toString());
			break;
		case 2:
			smsSender.send(GameMidlet.serviceNumber, new StringBuffer(String.valueOf(GameMidlet.commandCode)).append("BY").append(GameMidlet.priceCode).append(" ").append(GameMidlet.smsChannel)
			    .append(GameMidlet.smsGameId).append(" IF12").toString());
			break;
		case 3:
			smsSender.send(GameMidlet.serviceNumber, new StringBuffer(String.valueOf(GameMidlet.commandCode)).append("BY").append(GameMidlet.priceCode).append(" ").append(GameMidlet.smsChannel)
			    .append(GameMidlet.smsGameId).append(" IF12").toString());
			break;
		case 4:
			smsSender.send(GameMidlet.serviceNumber, new StringBuffer(String.valueOf(GameMidlet.commandCode)).append("BY").append(GameMidlet.priceCode).append(" ").append(GameMidlet.smsChannel)
			    .append(GameMidlet.smsGameId).append(" IF12").toString());
			break;
		case 5:
			smsSender.send(GameMidlet.serviceNumber, new StringBuffer(String.valueOf(GameMidlet.commandCode)).append("BY").append(GameMidlet.priceCode).append(" ").append(GameMidlet.smsChannel)
			    .append(GameMidlet.smsGameId).append(" IF12").toString());
			break;
		case 6:
			smsSender.send(GameMidlet.serviceNumber, new StringBuffer(String.valueOf(GameMidlet.commandCode)).append("BY").append(GameMidlet.priceCode).append(" ").append(GameMidlet.smsChannel)
			    .append(GameMidlet.smsGameId).append(" IF12").toString());
			break;
		case 7:
			smsSender.send(GameMidlet.serviceNumber, new StringBuffer(String.valueOf(GameMidlet.commandCode)).append("BY").append(GameMidlet.priceCode).append(" ").append(GameMidlet.smsChannel)
			    .append(GameMidlet.smsGameId).append(" IF12").toString());
			break;
		case 8:
			smsSender.send(GameMidlet.serviceNumber, new StringBuffer(String.valueOf(GameMidlet.commandCode)).append("BY").append(GameMidlet.priceCode).append(" ").append(GameMidlet.smsChannel)
			    .append(GameMidlet.smsGameId).append(" IF12").toString());
			break;
		case 9:
			smsSender.send(GameMidlet.serviceNumber, new StringBuffer(String.valueOf(GameMidlet.commandCode)).append("BY").append(GameMidlet.priceCode).append(" ").append(GameMidlet.smsChannel)
			    .append(GameMidlet.smsGameId).append(" IF5").toString());
			break;
		default:
			break;
		}
		Thread smsThread = new Thread(smsSender);
		smsThread.start();
	}

	/**
	 * Draws the offer text for dialogType, with GameMidlet.priceText appended, wrapped to 160
	 * pixels and scrolled upward with textY; each call is one frame of the scroll.
	 */
	public static final void drawOfferText(Graphics graphics) {
		graphics.setColor(0);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(255, 255, 255);
		String gameText = "";
		switch (dialogType) {
		case 1:
			gameText = new StringBuffer(
			    "\u5bfc\u5f39\u548c\u70b8\u5f39\u53c8\u6ca1\u4e86\uff1f\u60a8\u53ef\u4ee5\u9009\u62e9\u76f4\u63a5\u8d2d\u4e70\u5bfc\u5f39\u548c\u70b8\u5f39\u54e6\uff0c\u8ba9\u60a8\u8f7b\u677e\u7684\u6d88\u706d\u654c\u4eba\uff0c\u8bd5\u8bd5\u5427\uff01\u5bfc\u5f39\u548c\u70b8\u5f39\u6570\u91cf\u54045\u4e2a\uff0c\u53ea\u5728\u672c\u5173\u6709\u6548\uff0c")
			    .append(GameMidlet.priceText).append("\uff01").toString();
			break;
		case 2:
			gameText = new StringBuffer(
			    "\u654c\u4eba\u592a\u96be\u6253\u4e86\uff1f\u6b66\u5668\u5f39\u836f\u53c8\u4e0d\u591f\u4e86\uff1f\u8d2d\u4e70\u8d85\u7ea7\u70b8\u5f39\u5427\uff0c\u5a01\u529b\u65e0\u7a77\uff0c\u77ac\u95f4\u6d88\u706d\u654c\u4eba\uff0c\u8bd5\u8bd5\u5427\uff01\u8d85\u7ea7\u70b8\u5f39\u6570\u91cf\u589e\u52a03\uff0c\u53ea\u5728\u672c\u5173\u6709\u6548\uff0c")
			    .append(GameMidlet.priceText).append("\uff01").toString();
			break;
		case 3:
			gameText = new StringBuffer(
			    "\u6ca1\u6cb9\u4e86\uff0c\u98de\u4e0d\u52a8\u4e86\uff0c\u8bd5\u8bd5\u8d2d\u4e70\u71c3\u6599\u54e6\uff0c\u8ba9\u60a8\u77ac\u95f4\u56de\u590d\u751f\u673a\uff0c\u7ee7\u7eed\u5728\u84dd\u5929\u7ff1\u7fd4\uff0c\u594b\u52c7\u6b7c\u654c\uff0c\u71c3\u6599\u56de\u590d\u6ee1\uff0c")
			    .append(GameMidlet.priceText).append("\u3002").toString();
			break;
		case 4:
			gameText = new StringBuffer(
			    "\u6bd4\u4e00\u7ea7\u62e5\u6709\u66f4\u5feb\u7684\u5c04\u901f\uff0c\u6781\u5927\u7684\u63d0\u9ad8\u6b7c\u654c\u7684\u6548\u7387\uff0c\u8bd5\u8bd5\u54e6\uff0c")
			    .append(GameMidlet.priceText).append("\u3002").toString();
			break;
		case 5:
			gameText = new StringBuffer(
			    "\u8fdb\u4e00\u6b65\u7684\u63d0\u9ad8\u5b50\u5f39\u7684\u5a01\u529b\uff0c\u8fc5\u901f\u800c\u6709\u6548\u7684\u6d88\u706d\u654c\u4eba\uff0c\u8bd5\u8bd5\u54e6\uff0c")
			    .append(GameMidlet.priceText).append("\u3002").toString();
			break;
		case 6:
			gameText = new StringBuffer(
			    "\u8fdb\u4e00\u6b65\u7684\u589e\u52a0\u6bcf\u6b21\u6536\u96c6\u5956\u52b1\u65f6\u83b7\u5f97\u7684\u70b8\u5f39\u548c\u5bfc\u5f39\u7684\u6570\u91cf\uff0c\u8bd5\u8bd5\u54e6\uff0c")
			    .append(GameMidlet.priceText).append("\u3002").toString();
			break;
		case 7:
			gameText = new StringBuffer(
			    "\u6e38\u620f\u592a\u96be\u4e86\uff1f\u60a8\u53ef\u4ee5\u9009\u62e9\u76f4\u63a5\u8fc7\u5173\u54e6\uff0c\u66f4\u591a\u7684\u4e50\u8da3\u90fd\u9690\u85cf\u5728\u540e\u9762\u7684\u5173\u5361\u4e2d\u54e6\uff0c\u8bd5\u8bd5\u5427\uff01")
			    .append(GameMidlet.priceText).append("\uff01").toString();
			break;
		case 8:
			gameText = new StringBuffer(
			    "\u751f\u547d\u6570\u7528\u5149\u4e86\uff1f\u4e0d\u80fd\u7ee7\u7eed\u6e38\u620f\u4e86\uff1f\u8bd5\u8bd5\u589e\u52a0\u751f\u547d\u5427\uff0c\u8ba9\u60a8\u77ac\u95f4\u589e\u52a03\u4e2a\u751f\u547d\u6570\u91cf\uff0c\u7ee7\u7eed\u6d41\u7545\u7684\u8fdb\u884c\u6e38\u620f\uff0c\u589e\u52a0\u751f\u547d\u6570\u91cf3\uff0c")
			    .append(GameMidlet.priceText).append("\uff01").toString();
			break;
		case 9:
			gameText = new StringBuffer(
			    "\u771f\u53ef\u60dc\uff0c\u60a8\u6b7b\u4ea1\u4e86\uff0c\u4f46\u6ca1\u5173\u7cfb\uff0c\u60a8\u53ef\u4ee5\u9009\u62e9\u590d\u6d3b\u7ee7\u7eed\u6e38\u620f\uff0c\u590d\u6d3b")
			    .append(GameMidlet.priceText).append("\u3002").toString();
			break;
		default:
			break;
		}
		graphics.setColor(2224896);
		String[] splitStr = splitLines(gameText, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 160);
		textFrame++;
		if (textFrame % 3 == 0) {
			textY -= 2;
		}
		if (textY <= -100) {
			textY = 150;
		}
		for (int idx = 0; idx < splitStr.length; idx++) {
			// Lines are 25 pixels apart, starting at textY.
			graphics.drawString(splitStr[idx], 52, textY + idx * 25, 0);
		}
	}

	/**
	 * Splits text into lines no wider than width pixels in the given font and returns them, or
	 * null for null text. A line breaks at a newline, before the first word after a run of spaces
	 * that would overflow or, if no space was seen, at the overflowing character.
	 */
	public static final String[] splitLines(String gameText, Font font, int width) {
		String[] lines = null;
		if (gameText != null) {
			Vector lineList = new Vector();
			int next;
			// Each pass measures one line from start and sets end (exclusive) and next, where the
			// following line starts.
			for (int start = 0; start < gameText.length(); start = next) {
				boolean spaceFound = false;
				int allWidth = 0;
				int end = 0;
				next = 0;
				int pos = start;
				while (pos < gameText.length()) {
					char charAt = gameText.charAt(pos);
					// A newline ends the line before it (or at the last word break when spaces
					// came before it), and the next line starts after it.
					if (charAt == '\n') {
						if (!spaceFound) {
							end = pos;
						}
						next = pos + 1;
						break;
					}
					// A space, and the first character after a run of spaces, both mark a break at
					// that position, so trailing spaces stay on the line and the next line starts
					// at the word.
					if (charAt == ' ') {
						end = pos;
						next = pos;
						spaceFound = true;
					} else {
						if (spaceFound) {
							end = pos;
							next = pos;
						}
						spaceFound = false;
					}
					allWidth += font.charWidth(charAt);
					// Spaces never cause a break, so a run of spaces can pass the width.
					if (allWidth <= width || charAt == ' ') {
						pos++;
						continue;
					}
					// 0 means no break point was found. With 16-pixel characters and width 160,
					// the eleventh character reaches 176, so a text without spaces is cut after
					// ten characters.
					if (end == 0) {
						end = pos;
					}
					if (next == 0) {
						next = pos;
					}
					break;
				}
				// Reaching the end puts the rest of the text on the last line.
				if (pos == gameText.length()) {
					end = pos;
					next = pos;
				}
				lineList.addElement(gameText.substring(start, end));
			}
			lines = new String[lineList.size()];
			for (int idx = 0; idx < lineList.size(); idx++) {
				lines[idx] = (String) lineList.elementAt(idx);
			}
			return lines;
		}
		return lines;
	}

	/**
	 * Draws one frame for screenMode after a few flag resets. Play modes 9 and 10 also handle the
	 * tip screen, the purchase list, the offers and the revive prompt here, reading
	 * GameScreen.lastKeyCode directly instead of the key states.
	 */
	public static final void paint(Graphics graphics) {
		// The tip screen must show with play paused and no shutter, so both are cleared on every
		// frame while it is up.
		if (inMenu) {
			busy = false;
			shutterOpen = false;
		}
		// The right soft key is hidden on shop rows 14, 16, 17 and 20.
		if (menuItem == 14 || menuItem == 16 || menuItem == 17 || menuItem == 20) {
			softKeyRightCmd = -1;
		}
		if (!frameDirty) {
			return;
		}
		GameScreen.setGraphics(graphics);
		GameScreen.resetClipToFullScreen();
		switch (screenMode) {
		case 0:
			graphics.setColor(-1);
			graphics.fillRect(0, 0, 240, 320);
			if (sceneStep != 2) {
				graphics.setColor(-16777216);
				// Centres one flag frame; the arrows beside it disappear while their direction is
				// held, which shows the key press.
				tmpX = 240 - flagFrameWidth >> 1;
				tmpY = 320 - flagFrameHeight >> 1;
				graphics.fillRect(tmpX - 1, tmpY - 1, flagFrameWidth + 2, flagFrameHeight + 2);
				int arrowX = tmpX - 4;
				int arrowSize = flagFrameHeight / 3;
				int arrowY = tmpY + arrowSize;
				if (!GameScreen.anyHeld(GameScreen.menuLeftKeys)) {
					graphics.drawLine(arrowX, arrowY, arrowX, arrowY + (arrowSize - 1));
					graphics.drawLine(arrowX, arrowY, arrowX - arrowSize, tmpY + (flagFrameHeight >> 1));
					graphics.drawLine(arrowX, arrowY + (arrowSize - 1), arrowX - arrowSize, tmpY + (flagFrameHeight >> 1));
				}
				if (!GameScreen.anyHeld(GameScreen.menuRightKeys)) {
					int rightX = tmpX + 3 + flagFrameWidth;
					graphics.drawLine(rightX, arrowY, rightX, arrowY + (arrowSize - 1));
					graphics.drawLine(rightX, arrowY, rightX + arrowSize, tmpY + (flagFrameHeight >> 1));
					graphics.drawLine(rightX, arrowY + (arrowSize - 1), rightX + arrowSize, tmpY + (flagFrameHeight >> 1));
				}
				graphics.setClip(tmpX, tmpY, flagFrameWidth, flagFrameHeight);
				if (flagsImage != null) {
					// The flag strip is shifted left by one frame width per language index and
					// clipped to one frame.
					graphics.drawImage(flagsImage, tmpX - flagFrameWidth * GameResources.languageIndex, tmpY, Graphics.TOP | Graphics.LEFT);
				}
			}
			drawSoftKeys(softKeyRightCmd, -1);
			return;
		case 1:
			graphics.setColor(-1);
			graphics.fillRect(0, 0, 240, 320);
			drawMenu();
			drawSoftKeys(softKeyLeftCmd, softKeyRightCmd);
			return;
		case 2:
			graphics.setColor(268435455);
			graphics.fillRect(0, 0, 240, 320);
			// Loading screen; the text blinks, shown for 250 ms of every 500 ms.
			GameScreen.tickCount++;
			drawPanel(0, 320 - GameScreen.getFontHeight() >> 1, 240, GameScreen.getFontHeight());
			if (GameResources.texts != null && GameResources.texts[0] != null && System.currentTimeMillis() % 500L < 250L) {
				GameScreen.drawAlignedText(GameResources.texts[0], 120, 320 - GameScreen.getFontHeight() >> 1, 2);
				return;
			}
			break;
		case 3:
			graphics.setColor(-1);
			graphics.fillRect(0, 0, 240, 320);
			if (splashCurrent != null) {
				graphics.drawImage(splashCurrent, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
				return;
			}
			break;
		case 4:
			graphics.setColor(-1);
			graphics.fillRect(0, 0, 240, 320);
			drawTitle();
			return;
		case 5:
			graphics.setColor(-1);
			graphics.fillRect(0, 0, 240, 320);
			drawTitle();
			drawMenu();
			drawSoftKeys(softKeyLeftCmd, softKeyRightCmd);
			return;
		case 6:
			graphics.setColor(-1);
			graphics.fillRect(0, 0, 240, 320);
			drawTitle();
			drawMenu();
			drawSoftKeys(softKeyLeftCmd, softKeyRightCmd);
			drawShutter();
			return;
		case 7:
			graphics.setColor(-1);
			graphics.fillRect(0, 0, 240, 320);
			drawTitle();
			drawMenu();
			drawSoftKeys(softKeyLeftCmd, softKeyRightCmd);
			drawShutter();
			return;
		case 8:
			graphics.setColor(-1);
			graphics.fillRect(0, 0, 240, 320);
			drawTitle();
			drawMenu();
			drawSoftKeys(softKeyLeftCmd, softKeyRightCmd);
			drawShutter();
			return;
		case 9:
		case 10: {
			if (!purchaseOpen) {
				// Before play, the tip screen covers the game; key code 21 closes it, and
				// purchaseDone then blocks the purchase list for a few frames.
				if (inMenu) {
					openPauseMenu();
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 320);
					graphics.setClip(0, 0, 240, 320);
					String tipText = "\u6e38\u620f\u4e2d\u70b9\u51fb\u53f3\u4e0b\u89d2\u8d2d\u4e70\u76f8\u5e94\u7684\u529f\u80fd\uff0c\u98de\u673a\u5c06\u83b7\u5f97\u5f3a\u5927\u7684\u706b\u529b\uff0c\u53ef\u4ee5\u8bd5\u8bd5\u54e6\uff5e\uff01";
					graphics.setColor(2224896);
					String[] splitStr = splitLines(tipText, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 200);
					for (int idx = 0; idx < splitStr.length; idx++) {
						graphics.drawString(splitStr[idx], 30, 135 + idx * 20, 0);
					}
					graphics.setColor(255, 255, 255);
					graphics.drawString("\u53d6\u6d88", 0, 300, 0);
					if (GameScreen.lastKeyCode == 21) {
						inMenu = false;
						purchaseOpen = false;
						GameScreen.lastKeyCode = 0;
						purchaseDone = true;
						return;
					}
					break;
				}
				// During level setup only the shutter is drawn.
				if (sceneStep == 0) {
					GameScreen.resetClipToFullScreen();
					drawShutter();
					return;
				}
				if (redrawBorders) {
					redrawBorders = false;
					GameScreen.resetClipToFullScreen();
					graphics.setColor(-16777216);
					graphics.fillRect(0, 0, 32, 320);
					graphics.fillRect(208, 0, 32, 320);
					graphics.fillRect(0, 0, 240, 0);
					graphics.fillRect(0, 319, 240, 1);
				}
				// Key hint panels sit in the side borders.
				drawKeyHints(graphics);
				// The game area starts 32 pixels from the left, so everything up to the matching
				// translate below is drawn in game-area coordinates.
				graphics.translate(32, 0);
				// The map is drawn at the camera position in whole pixels.
				drawMap(cameraX >> 12, cameraY >> 12);
				Entity.updateFlagged();
				if (showAim) {
					GameScreen.resetClipToGameArea();
					int alpha = -16777216;
					// Aim pulse: tickCount << 4 masked to 0..511 rises in steps of 16 and is
					// folded back above 255, so brightness runs from 0 to 255 and down again every
					// 32 ticks; redTint uses only the red channel.
					int pulse = GameScreen.tickCount << 4 & 0x1ff;
					if (pulse > 255) {
						pulse = 511 - pulse;
					}
					int color;
					if (!redTint) {
						color = alpha | (pulse | pulse << 8 | pulse << 16);
					} else {
						color = alpha | pulse << 16;
					}
					graphics.setColor(color);
					int aimX = player.x - cameraX >> 12;
					int aimY = player.y >> 12;
					// The crosshair is 72 pixels above the ship, the same offset updatePlayer uses
					// when looking for a target.
					aimY -= 72;
					graphics.drawRect(aimX - 8, aimY - 1, 5, 2);
					graphics.drawRect(aimX + 3, aimY - 1, 5, 2);
					graphics.drawRect(aimX - 1, aimY - 8, 2, 5);
					graphics.drawRect(aimX - 1, aimY + 3, 2, 5);
				}
				drawBullets();
				Entity.updateWorld();
				drawEffects(2);
				drawHook();
				GameScreen.resetClipToGameArea();
				if (mapId != 0) {
					GameScreen.drawNumberRight(175, 2, score, true);
				}
				// Gauge rows start at twice the digit height and are 24 pixels apart; each one is
				// skipped while its slide value is 24.
				tmp = GameScreen.digitHeight << 1;
				if (gaugeHealth != 24) {
					GameResources.drawFrameAt(170, 176 + gaugeHealth, tmp - 4);
					GameScreen.drawNumberCentered(176 + (gaugeHealth << 1), tmp, lives, false);
				}
				tmp += 24;
				if (gaugeShell != 24) {
					GameResources.drawFrameAt(166, 176 + gaugeShell + 5, tmp - 4 + 6);
					GameScreen.drawNumberCentered(176 + (gaugeShell << 1), tmp, ammoShell, false);
				}
				tmp += 24;
				if (gaugeMissile != 24) {
					GameResources.drawFrameAt(167, 176 + gaugeMissile + 5, tmp - 4 + 6);
					GameScreen.drawNumberCentered(176 + (gaugeMissile << 1), tmp, ammoMissile, false);
				}
				tmp += 24;
				if (gaugeBomb != 24) {
					GameResources.drawFrameAt(168, 176 + gaugeBomb + 5, tmp - 4 + 6);
					GameScreen.drawNumberCentered(176 + (gaugeBomb << 1), tmp, ammoBomb, false);
				}
				GameScreen.resetClipToGameArea();
				// health pips; the last one blinks when almost empty
				int pips = (player.health + 1) / 8;
				// Health 127 gives 16 pips; below 7 there are none, and one pip then blinks for 8
				// of every 16 ticks.
				if (pips == 0 & (GameScreen.tickCount & 0xf) > 7) {
					pips = 1;
				}
				int pipX = 1;
				for (int idx = 0; idx < pips; idx++) {
					graphics.setColor(-256);
					graphics.fillRect(pipX, 3, 3, 3);
					graphics.setColor(-16777216);
					graphics.drawLine(pipX + 3, 3, pipX + 3, 6);
					pipX += 5;
				}
				GameScreen.resetClipToGameArea();
				int fuelX = 2;
				// One 3-pixel segment per 262144 of fuel (fuel >> 18), 16 segments when full.
				for (int idx = 0; idx < fuel >> 18; idx++) {
					graphics.setColor(-16711936);
					graphics.fillRect(fuelX, 10, 2, 2);
					graphics.setColor(-16777216);
					graphics.drawLine(fuelX + 2, 10, fuelX + 2, 12);
					fuelX += 3;
				}
				graphics.drawRect(1, 10, (fuel >> 18) * 3, 2);
				// Boss bar on levels 5 and 7: one segment per 16 health points.
				if ((mapId == 5 || mapId == 7) && boss != null && boss.health > 0) {
					int bossX = 2;
					for (int idx = 0; idx < boss.health >> 4; idx++) {
						graphics.setColor(-65536);
						graphics.fillRect(bossX, 312, 2, 2);
						graphics.setColor(-16777216);
						graphics.drawLine(bossX + 2, 312, bossX + 2, 313);
						bossX += 3;
					}
					graphics.drawRect(1, 311, (boss.health >> 4) * 3, 2);
				}
				graphics.translate(-32, 0);
				GameScreen.resetClipToFullScreen();
				if (sceneId == 10) {
					redrawBorders = true;
				}
				drawShutter();
				// Warnings blink, shown while (tickCount >> 1) % 32 is 17..31.
				if ((GameScreen.tickCount >> 1) % 32 > 16) {
					graphics.setColor(-13619152);
					if (screenMode == 10) {
						if (mapId == 8 && levelCleared) {
							graphics.fillRect(0, 158, 240, (GameScreen.getFontHeight() << 1) + 5);
							GameScreen.drawAlignedText(GameResources.texts[114], 120, 160, 2);
							GameScreen.drawAlignedText(GameResources.texts[115], 120, 160 + GameScreen.getFontHeight(), 2);
						} else {
							graphics.fillRect(0, 158, 240, GameScreen.getFontHeight() + 5);
							GameScreen.drawAlignedText(GameResources.texts[levelCleared ? 105 : 106], 120, 160, 2);
						}
						redrawBorders = true;
					} else if (fuel < 60000) {
						GameScreen.drawAlignedText(GameResources.texts[113], 120, 160 - (GameScreen.getFontHeight() << 1), 2);
						redrawBorders = true;
					}
				}
				// Every 10 frames with the tip closed, purchaseDone is cleared and lastKeyCode
				// reset; panelTimer2 does the same for buyPending while the revive offer is
				// closed.
				if (!inMenu) {
					panelTimer1++;
					if (panelTimer1 >= 10) {
						purchaseDone = false;
						panelTimer1 = 0;
						GameScreen.lastKeyCode = 0;
					}
				}
				if (!confirmOpen) {
					panelTimer2++;
					if (panelTimer2 >= 10) {
						buyPending = false;
						panelTimer2 = 0;
						GameScreen.lastKeyCode = 0;
					}
				}
				// Key code 22 opens the purchase list only when no blocking flag is set and play
				// is not paused.
				if (!buyPending && !purchaseDone && !inMenu && !purchaseOpen && GameScreen.lastKeyCode == 22 && !busy && !confirmOpen) {
					purchaseOpen = true;
					GameScreen.lastKeyCode = 0;
					panelTimer1 = 0;
					openPauseMenu();
				}
				// Revive offer after the last life: key 21 starts the send, and key 22 declines
				// and sends the level to its end in scene 10.
				if (confirmOpen) {
					purchaseOpen = false;
					busy = false;
					dialogType = 9;
					drawOfferText(graphics);
					graphics.setColor(0);
					graphics.fillRect(0, 300, 240, 20);
					graphics.setColor(255, 255, 255);
					graphics.drawString("\u786e\u5b9a", 0, 300, 0);
					graphics.drawString("\u53d6\u6d88", 205, 300, 0);
					if (GameScreen.lastKeyCode == 21 && !confirmLocked) {
						sendSms();
						dialogShown = true;
						confirmLocked = true;
						buyPending = true;
					}
					if (GameScreen.lastKeyCode == 22 && !confirmLocked) {
						confirmLocked = true;
						setScene(10, 10, true);
						sceneStep = 1;
						sceneTime = 0L;
						confirmOpen = false;
						GameScreen.lastKeyCode = 0;
					}
					if (dialogShown) {
						drawSmsSending(graphics);
						GameScreen.lastKeyCode = 0;
					}
					// After a successful send, the status stays for 20 frames; then three lives
					// and full health are granted and the pause menu opens.
					if (SmsSender.sent) {
						dialogShown = false;
						dialogTimer++;
						drawSmsSending(graphics);
						if (dialogTimer >= 20) {
							dialogTimer = 0;
							lives += 3;
							player.setHealth((short) 127);
							confirmLocked = false;
							SmsSender.sent = false;
							confirmOpen = false;
							purchaseOpen = false;
							openPauseMenu();
						}
					}
					// A failed send shows the failure for 20 frames and then sends the level to
					// its end in scene 10.
					if (SmsSender.failed) {
						dialogShown = false;
						dialogTimer++;
						drawSmsFailed(graphics);
						if (dialogTimer >= 20) {
							setScene(10, 10, true);
							sceneStep = 1;
							sceneTime = 0L;
							dialogTimer = 0;
							confirmLocked = false;
							SmsSender.failed = false;
							confirmOpen = false;
							purchaseOpen = false;
							openPauseMenu();
						}
					}
				}
				if (!confirmOpen) {
					graphics.setColor(255, 255, 255);
					graphics.drawString("\u8d2d\u4e70", 210, 300, 0);
				}
				// While paused, the borders are cleared and the menu and soft keys are drawn over
				// the game.
				if (busy && !shutterOpen) {
					GameScreen.resetClipToFullScreen();
					graphics.setColor(-16777216);
					graphics.fillRect(0, 320, 240, 0);
					graphics.fillRect(208, 0, 32, 320);
					graphics.fillRect(0, 0, 32, 320);
					drawMenu();
					drawSoftKeys(softKeyLeftCmd, softKeyRightCmd);
					return;
				}
				if (sceneId != 10 && !confirmOpen) {
					GameResources.drawFrameAt(162, 10, 320);
					return;
				}
				break;
			}
			// Purchase list: eight offers in 18-pixel rows with a cursor box. Key codes -1 and -2
			// move the cursor, -5 opens the offer for dialogType cursor / 18 + 1, and 21 closes
			// the list.
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setClip(0, 0, 240, 320);
			String shopText = "1 \u8d2d\u4e70\u5bfc\u5f39\u548c\u70b8\u5f39\n2 \u8d2d\u4e70\u8d85\u7ea7\u70b8\u5f39\n3 \u8d2d\u4e70\u71c3\u6599\n4 \u88c5\u586b\u52a0\u901f2\u7ea7\n5 \u67aa\u819b\u589e\u5bb92\u7ea7\n6 \u8f7d\u5f39\u91cf\u589e\u5bb92\u7ea7\n7 \u4e00\u952e\u8fc7\u5173\n8 \u589e\u52a0\u751f\u547d\n\u5bfc\u822a\u952e\u8d77\u9009\u62e9\u4e0e\u786e\u5b9a\u6548\u679c\uff0c\n\u8fdb\u5165\u5177\u4f53\u7684\u83dc\u5355\u9879\u770b\u8be6\u60c5\u3002";
			graphics.setColor(2224896);
			String[] splitStr = splitLines(shopText, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 200);
			for (int idx = 0; idx < splitStr.length; idx++) {
				graphics.drawString(splitStr[idx], 50, 50 + idx * 18, 0);
			}
			graphics.setColor(2224896);
			graphics.drawRect(40, 50 + menuCursorY, 150, 18);
			if (GameScreen.lastKeyCode == -2) {
				menuCursorY += 18;
				if (menuCursorY >= 126) {
					menuCursorY = 126;
				}
			}
			if (GameScreen.lastKeyCode == -1) {
				menuCursorY -= 18;
				if (menuCursorY <= 0) {
					menuCursorY = 0;
				}
			}
			graphics.setColor(255, 255, 255);
			graphics.drawString("\u8fd4\u56de\u6e38\u620f", 0, 300, 0);
			if (GameScreen.lastKeyCode == 21 && !submenuOpen) {
				GameScreen.lastKeyCode = 0;
				purchaseOpen = false;
			}
			if (GameScreen.lastKeyCode == -5 && menuCursorY == 0 && menuInputReady) {
				submenuOpen = true;
				menuInputReady = false;
				dialogType = 1;
			}
			if (GameScreen.lastKeyCode == -5 && menuCursorY == 18 && menuInputReady) {
				submenuOpen = true;
				menuInputReady = false;
				dialogType = 2;
			}
			if (GameScreen.lastKeyCode == -5 && menuCursorY == 36 && menuInputReady) {
				submenuOpen = true;
				menuInputReady = false;
				dialogType = 3;
			}
			if (GameScreen.lastKeyCode == -5 && menuCursorY == 54 && menuInputReady) {
				submenuOpen = true;
				menuInputReady = false;
				dialogType = 4;
			}
			if (GameScreen.lastKeyCode == -5 && menuCursorY == 72 && menuInputReady) {
				submenuOpen = true;
				menuInputReady = false;
				dialogType = 5;
			}
			if (GameScreen.lastKeyCode == -5 && menuCursorY == 90 && menuInputReady) {
				submenuOpen = true;
				menuInputReady = false;
				dialogType = 6;
			}
			if (GameScreen.lastKeyCode == -5 && menuCursorY == 108 && menuInputReady) {
				submenuOpen = true;
				menuInputReady = false;
				dialogType = 7;
			}
			if (GameScreen.lastKeyCode == -5 && menuCursorY == 126 && menuInputReady) {
				submenuOpen = true;
				menuInputReady = false;
				dialogType = 8;
			}
			// Offer page: key 22 starts the send and 21 cancels, the opposite places from the
			// revive offer.
			if (submenuOpen) {
				drawOfferText(graphics);
				graphics.setColor(255, 255, 255);
				graphics.drawString("\u53d6\u6d88", 0, 300, 0);
				graphics.drawString("\u786e\u5b9a", 205, 300, 0);
				if (GameScreen.lastKeyCode == 22 && submenuSelectable) {
					sendSms();
					dialogShown = true;
					submenuSelectable = false;
				}
				if (GameScreen.lastKeyCode == 21 && submenuSelectable) {
					submenuOpen = false;
					menuInputReady = true;
					submenuSelectable = true;
				}
				if (dialogShown) {
					drawSmsSending(graphics);
					GameScreen.lastKeyCode = 0;
				}
				if (SmsSender.sent) {
					dialogShown = false;
					dialogTimer++;
					drawSmsSending(graphics);
					// After 20 frames the bought effect is applied. initPlayer recomputes
					// fireRate, ramDamage and pickupLevel from GameResources.stats, so those three
					// last only until the next level starts.
					if (dialogTimer >= 20) {
						submenuOpen = false;
						menuInputReady = true;
						purchaseOpen = false;
						dialogTimer = 0;
						submenuSelectable = true;
						SmsSender.sent = false;
						if (dialogType == 1) {
							ammoShell += 5;
							ammoMissile += 5;
						}
						if (dialogType == 2) {
							ammoBomb += 3;
						}
						if (dialogType == 3) {
							fuel = 4194304;
						}
						if (dialogType == 4) {
							fireRate = 8;
						}
						if (dialogType == 5) {
							ramDamage = 30;
						}
						if (dialogType == 6) {
							pickupLevel = 3;
						}
						// The level skip jumps to the won end in scene 10 with sceneTime 2500, so
						// the shutter closes 500 ms later.
						if (dialogType == 7) {
							setScene(10, 10, false);
							sceneStep = 1;
							sceneTime = 2500L;
							levelCleared = true;
						}
						if (dialogType == 8) {
							lives += 3;
						}
					}
				}
				if (SmsSender.failed) {
					dialogShown = false;
					dialogTimer++;
					drawSmsFailed(graphics);
					if (dialogTimer >= 20) {
						submenuOpen = false;
						menuInputReady = true;
						purchaseOpen = false;
						dialogTimer = 0;
						submenuSelectable = true;
						SmsSender.failed = false;
					}
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Draws the shutter of eight 30-pixel columns for one frame and moves shutterStep one step
	 * toward shutterTarget. Opening (step below target) shrinks the white columns from full width
	 * to none and shows the loading bar. Closing (step above target) grows them until the screen
	 * is white, and keeps it white at step 0.
	 */
	public static final void drawShutter() {
		if (!shutterOpen) {
			return;
		}
		redrawBorders = true;
		GameScreen.resetClipToFullScreen();
		gfx.setColor(-1);
		if (shutterStep < shutterTarget) {
			shutterStep++;
			for (int x = 0; x < 240; x += 30) {
				gfx.fillRect(x, 0, shutterTarget - shutterStep, 320);
			}
			// In scenes 6 and 8 the step is held one short of the target, so the loading bar stays
			// up until the next scene starts; in other scenes the shutter finishes and turns
			// itself off.
			if (shutterStep == shutterTarget) {
				if (sceneId != 6 && sceneId != 8) {
					shutterOpen = false;
				} else {
					shutterStep--;
				}
			}
			gfx.setColor(-13619152);
			// The loading bar spans the full width, except during play, where it fits the
			// 176-pixel game area between the borders.
			if (sceneId != 9 && (sceneId != 10 || sceneStep == 1)) {
				gfx.fillRect(0, 158, 240, GameScreen.getFontHeight() + 5);
			} else {
				gfx.fillRect(32, 158, 176, GameScreen.getFontHeight() + 5);
			}
			GameScreen.drawAlignedText(GameResources.texts[0], 120, 160, 2);
			return;
		}
		if (shutterStep > shutterTarget || shutterStep == 0) {
			if (shutterStep > 0) {
				shutterStep--;
			}
			for (int x = 0; x < 240; x += 30) {
				gfx.fillRect(x, 0, 30 - shutterStep, 320);
			}
		}
	}

	/**
	 * Opens message row 12 with texts[messageId] as its body and switches play to sceneStep 4, so
	 * it is meant for scenes 9 and 10; message 34 also turns shooting off.
	 */
	public static final void showMessage(int messageId) {
		if (messageId == 34) {
			canFire = false;
		}
		// Row 12 reads its body from texts[117].
		GameResources.texts[117] = GameResources.texts[messageId];
		setMenuItem((byte) 12);
		busy = true;
		menuBusy = true;
		sceneStep = 4;
		sceneTime = 0L;
		lastMessageId = messageId;
	}

	/**
	 * Fresh trails with the hook hidden; called during level setup.
	 */
	public static final void resetHook() {
		trailX = new int[32];
		trailY = new int[32];
		hookState = hookStateNone;
	}

	/**
	 * Brings the hook in from above the view at 144 pixels. Every trail slot is filled with the
	 * start position so the claw does not draw from old positions, stateFlags bit 1 blocks
	 * weapons, and the hook sinks at 2 pixels per tick.
	 */
	public static final void startHook() {
		hookX = 589824;
		hookY = -122880;
		trailIndex = 0;
		stateFlags |= 1;
		for (int idx = 0; idx < 32; idx++) {
			trailX[idx] = hookX;
			trailY[idx] = hookY;
		}
		hookHeight = hookHeightTarget = -(hookRadius + 4);
		catchTimer = 0;
		trailStretch = 0;
		trailStretchTarget = 0;
		hookState = hookStateDescending;
		hookTargetVelY = 8192;
	}

	/**
	 * Advances the hook (unless busy), then draws the cable from the anchor to the claw, tests the
	 * claw against the player and, once the player is caught, carries the ship and refuels it.
	 */
	public static final void drawHook() {
		if (hookState == hookStateNone) {
			return;
		}
		if (!busy) {
			updateHook();
		}
		int anchorX = hookX - cameraX >> 12;
		int anchorY = hookY >> 12;
		tmp = trailIndex;
		// While descending, the hook is drawn at the newest trail entry and not the slot about to
		// be overwritten.
		if (hookState == hookStateDescending) {
			tmp--;
			if (tmp == -1) {
				tmp = 31;
			}
		}
		// After updateHook, trailIndex points at the oldest slot, so the claw shows where the
		// anchor was 32 updates ago.
		int tx = trailX[tmp] - cameraX >> 12;
		int ty = (trailY[tmp] >> 12) + hookHeight;
		// The catch point is one pixel right of the ship and 24 pixels above it.
		catchX = player.x - cameraX + 4096;
		catchY = player.y - 98304;
		GameScreen.resetClipToGameArea();
		boolean hookOverPlayer = false;
		if (hookState != hookStateRising) {
			// A rising hook never catches.
			hookOverPlayer = checkHookCatch(tx, ty, catchX >> 12, catchY >> 12);
		}
		int colorDim = -1;
		// The claw flashes green on every fourth tick while the player is under it.
		if (hookOverPlayer && (GameScreen.tickCount & 3) == 0) {
			colorDim = -16711936;
		}
		gfx.setColor(~0x3f3f3f & colorDim);
		gfx.drawLine(tx, ty, tx - 6, ty + 12);
		gfx.setColor(~0x5f3f5f & colorDim);
		gfx.drawLine(tx, ty, tx - 3, ty + 12);
		gfx.setColor(~0x7f7f7f & colorDim);
		gfx.drawLine(tx, ty, tx, ty + 12);
		gfx.setColor(~0x9f9f9f & colorDim);
		gfx.drawLine(tx, ty, tx + 3, ty + 12);
		gfx.setColor(~0xbfbfbf & colorDim);
		gfx.drawLine(tx, ty, tx + 6, ty + 12);
		gfx.setColor(~0x7f7f7f & colorDim);
		gfx.drawLine(tx + 6, ty + 12, tx - 6, ty + 12);
		if (hookOverPlayer) {
			// Closing jaws: 20 - catchTimer starts at 20 and shrinks to 0 as the catch completes.
			tmp = 20 - catchTimer;
			gfx.drawLine(tx, ty - tmp, tx - 6 - (tmp * 5 >> 2), ty + 12 + tmp);
			gfx.drawLine(tx, ty - tmp, tx + 6 + (tmp * 5 >> 2), ty + 12 + tmp);
			gfx.drawLine(tx + 6 + (tmp * 5 >> 2), ty + 12 + tmp, tx - 6 - (tmp * 5 >> 2), ty + 12 + tmp);
		}
		gfx.setColor(-4144960);
		gfx.drawLine(anchorX - 1, anchorY, tx - 1, ty);
		gfx.setColor(-12566464);
		gfx.drawLine(anchorX + 1, anchorY, tx + 1, ty);
		gfx.setColor(-8355712);
		gfx.drawLine(anchorX, anchorY, tx, ty);
		if (hookOverPlayer && (GameScreen.tickCount & 3) == 0) {
			gfx.setColor(-2039584);
		}
		gfx.drawRect(catchX >> 12, (catchY >> 12) + hookRadius - trailStretch, 1, trailStretch);
		GameScreen.resetClipToGameArea();
		GameResources.drawFrameAt(143, hookX - cameraX >> 12, hookY >> 12);
		player.draw(false);
		// once caught, the player is carried along by the hook
		if (catchTimer > 20) {
			int tipX = tx << 12;
			int tipY = ty << 12;
			player.x = tipX + (-impactDx << 12) + cameraX + 4096;
			player.y = tipY + (-impactDy << 12) + 106496;
			if (!busy) {
				// Adds 16384 per update, so an empty tank fills in 256 updates.
				fuel += 16384;
			}
			// Fuel above full releases the hook. It rises (hookState rising) and clears stateFlags
			// bit 1.
			if (fuel > 4194304) {
				catchTimer = 0;
				hookHeightTarget = 0;
				trailStretchTarget = 0;
				hookState = hookStateRising;
				hookTargetVelY = -2048;
				stateFlags &= ~1;
			}
		}
	}

	/**
	 * Moves the hook one step: records the anchor in the trail ring, eases height, stretch and
	 * velocities, picks random drift targets and keeps the anchor within bounds; a rising hook is
	 * switched off once it is out of view.
	 */
	public static final void updateHook() {
		if (hookState == hookStateNone) {
			return;
		}
		trailX[trailIndex] = hookX;
		trailY[trailIndex] = hookY;
		if (++trailIndex == 32) {
			trailIndex = 0;
		}
		if (trailStretch < trailStretchTarget) {
			trailStretch++;
		} else if (trailStretch > trailStretchTarget) {
			trailStretch--;
		}
		if (hookHeight < hookHeightTarget) {
			// Rises by a 32nd of the gap, clamped to 1..3 pixels: from -20 toward 96 that is 3 per
			// update until the gap drops below 96, then 2, then 1 below 64.
			tmp = hookHeightTarget - hookHeight >> 5;
			if (tmp > 3) {
				tmp = 3;
			}
			if (tmp == 0) {
				tmp = 1;
			}
			hookHeight += tmp;
		} else if (hookHeight > hookHeightTarget) {
			hookHeight--;
		}
		if (hookVelX > hookTargetVelX) {
			hookVelX -= 64;
		} else if (hookVelX < hookTargetVelX) {
			hookVelX += 64;
		}
		hookX += hookVelX;
		// With an 8% chance per update, the sideways drift target changes to anywhere within 3
		// pixels per update.
		if (GameResources.randomInRange(0, 100) < 8) {
			hookTargetVelX = GameResources.randomInRange(-12288, 12288);
		}
		// Drifting out of the 100..170 pixel band reverses the target and quarters the speed.
		if (hookX < 409600 && hookTargetVelX < 0) {
			hookTargetVelX = -hookTargetVelX;
			hookVelX >>= 2;
		}
		if (hookX > 696320 && hookTargetVelX > 0) {
			hookTargetVelX = -hookTargetVelX;
			hookVelX >>= 2;
		}
		if (hookVelY > hookTargetVelY) {
			hookVelY -= 48;
		} else if (hookVelY < hookTargetVelY) {
			hookVelY += 48;
		}
		hookY += hookVelY;
		if (hookState != hookStateRising) {
			if (hookState == hookStateDescending) {
				// A descending hook sinks an extra 0.5 pixel per tick. Past 10 pixels it lowers to
				// height 96 and starts hanging.
				hookY += 2048;
				if (hookY > 40960) {
					hookHeightTarget = 96;
					trailStretchTarget = hookRadius;
					hookState = hookStateHanging;
				}
			}
			// Vertical drift of up to one pixel per update, reversed at 0 and 24 pixels with half
			// the speed.
			if (GameResources.randomInRange(0, 100) < 16) {
				hookTargetVelY = GameResources.randomInRange(-4096, 4096);
			}
			if (hookY < 0 && hookTargetVelY < 0) {
				hookTargetVelY = -hookTargetVelY;
				hookVelY >>= 1;
			}
			if (hookY > 98304 && hookTargetVelY > 0) {
				hookTargetVelY = -hookTargetVelY;
				hookVelY >>= 1;
				return;
			}
		} else if (hookHeight < 50 && hookY < -163840) {
			hookState = hookStateNone;
		}
	}

	/**
	 * Tests whether the point (sx, sy) is inside the claw whose tip is at (tx, ty), all in pixels.
	 * The point must be within 12 pixels below the tip and 6 to either side, and inside the cone
	 * where half the depth exceeds the sideways gap: 8 pixels down allows up to 3 sideways.
	 * Returns true while inside; once the count reaches 20 the catch locks and every later call
	 * returns true.
	 */
	public static final boolean checkHookCatch(int tx, int ty, int sx, int sy) {
		if (catchTimer >= 20) {
			catchTimer = 21;
			return true;
		}
		if (ty < sy && ty + 12 > sy && tx >= sx - 6 && tx <= sx + 6) {
			tmp = Math.abs(tx - sx);
			if (sy - ty >> 1 > tmp) {
				if (!busy) {
					catchTimer++;
				}
				// The offset is recorded once, at the locking update.
				if (catchTimer == 20) {
					impactDx = tx - sx;
					impactDy = ty - sy;
				}
				return true;
			}
		}
		// Leaving the claw before the lock starts the count again.
		catchTimer = 0;
		return false;
	}

	/**
	 * Handles keys for the current menu row or, while a transition runs, completes it: once the
	 * row panel is fully out it opens pendingMenu, and once the panel is back at 0 input is
	 * accepted again.
	 */
	public static final void handleMenuInput() {
		if (!menuBusy) {
			// Left and right go to the row's neighbours in menuTable columns 1 and 2; rows without
			// neighbours hold -1 in both.
			if (GameScreen.anyJustPressed(GameScreen.menuLeftKeys) && menuTable[menuItem][1] != -1) {
				setMenuAction(menuTable[menuItem][1]);
			} else if (GameScreen.anyJustPressed(GameScreen.menuRightKeys) && menuTable[menuItem][1] != -1) {
				setMenuAction(menuTable[menuItem][2]);
			}
			// Rows of panel kind 1 show scrollable text.
			if (menuTable[menuItem][3] == 1) {
				if (GameScreen.anyJustPressed(GameScreen.menuUpKeys)) {
					if (scrollOffset > 0) {
						scrollOffset -= scrollPage + 1;
						if (scrollOffset < 0) {
							scrollOffset = 0;
						}
					}
				} else if (GameScreen.anyJustPressed(GameScreen.menuDownKeys) && scrollOffset + scrollPage < maxScroll - 2) {
					scrollOffset += scrollPage + 1;
				}
			}
			if (GameScreen.anyJustPressed(GameScreen.fireKeys)) {
				// Rows 3 and 9 toggle sound and rows 4 and 10 toggle newGame; both save at once.
				if (menuItem == 3 || menuItem == 9) {
					GameResources.soundEnabled = !GameResources.soundEnabled;
					if (!GameResources.soundEnabled) {
						GameResources.stopSounds();
					}
					System.out.println("bSound = " + GameResources.soundEnabled);
					GameResources.saveRecord();
				}
				if (menuItem == 4 || menuItem == 10) {
					GameResources.newGame = !GameResources.newGame;
					GameResources.saveRecord();
					return;
				}
			}
		} else {
			if (menuRowX <= menuRowHidden && menuRowTargetX == menuRowHidden) {
				setMenuItem(pendingMenu);
				return;
			}
			if (menuRowTargetX == menuRowX && menuRowX == 0) {
				menuBusy = false;
			}
		}
	}

	/**
	 * For an item whose stat is 1 or -1, replaces the price part of texts[116], from '$' through
	 * the next '|', with a status text; buyable items keep their price. texts[116] must contain a
	 * '$' followed later by '|'.
	 */
	public static final void updateShopText() {
		tmp = menuItem - 13;
		tmpX = GameResources.stats[tmp];
		if (tmpX == -1 || tmpX == 1) {
			StringBuffer tmpBuf = new StringBuffer(GameResources.texts[116]);
			int dollarIndex = GameResources.texts[116].indexOf('$');
			while (tmpBuf.charAt(dollarIndex) != '|') {
				tmpBuf.deleteCharAt(dollarIndex);
			}
			tmpBuf.deleteCharAt(dollarIndex);
			if (tmpX == -1) {
				tmpBuf.insert(dollarIndex, "|" + GameResources.texts[88]);
			} else if (tmpX == 1) {
				tmpBuf.insert(dollarIndex, "|" + GameResources.texts[101] + "||");
			}
			GameResources.texts[116] = tmpBuf.toString();
		}
	}

	public static final void setMenuAction(byte action) {
		setMenuAction(action, false);
	}

	/**
	 * Starts a change of menu row: the row panel slides out, and handleMenuInput opens action once
	 * it is gone; -1 only closes the menu. Without a save, row 0 is skipped: coming from row 1 it
	 * becomes row 6, and from 6 or 24 it becomes 1.
	 */
	public static final void setMenuAction(byte action, boolean keepTextPanel) {
		if (!GameResources.hasSave && action == 0) {
			if (menuItem == 1) {
				action = 6;
			} else if (menuItem == 6 || menuItem == 24) {
				action = 1;
			}
		}
		previousMenuItem = menuItem;
		pendingMenu = action;
		menuBusy = true;
		menuRowTargetX = menuRowHidden;
		// keepTextPanel leaves the text panel in place; it is used when moving between a shop item
		// and its confirm row.
		if (!keepTextPanel) {
			textPanelTargetX = textPanelHidden;
		}
		scrollOffset = 0;
		softKeyRightCmd = -1;
		softKeyLeftCmd = -1;
	}

	/**
	 * Makes row the current row at once and sets the panel targets, soft keys and scroll range
	 * from menuTable; in the play scenes -1 is ignored, so a closed menu stays closed.
	 */
	public static final void setMenuItem(byte row) {
		if (sceneId != 9 && sceneId != 10 || row != -1) {
			menuItem = row;
			menuRowTargetX = 0;
			// Panel kind 1 uses the tall text panel, kind 2 the short one, and kind 0 no text
			// panel.
			if (menuTable[menuItem][3] != 0) {
				textPanelTargetX = 60;
			}
			if (menuTable[menuItem][3] == 1) {
				textPanelHeight = textPanelTallHeight;
			} else if (menuTable[menuItem][3] == 2) {
				textPanelHeight = textPanelShortHeight;
			}
			// Number of text lines that fit, used as the scroll span.
			scrollPage = (byte) ((textPanelHeight - 5 - GameScreen.getCharSpacing() * 2) / GameScreen.getFontHeight());
			softKeyRightCmd = menuTable[row][4];
			softKeyLeftCmd = menuTable[row][5];
			// Shop rows 13..20 take their text from texts[80..87]; for example, row 15 uses
			// texts[82] and prices[2] = 19990.
			if (menuItem >= 13 && menuItem <= 20) {
				GameResources.texts[116] = GameResources.texts[80 + (menuItem - 13)];
				updateShopText();
				tmp = menuItem - 13;
				tmpX = GameResources.stats[tmp];
				if (tmpX == -1 || tmpX == 1 || score < prices[tmp]) {
					softKeyRightCmd = -1;
				}
			}
			if (menuTable[menuItem][3] == 1) {
				// Column 6 holds the body text index of scrollable rows.
				maxScroll = countFields(GameResources.texts[menuTable[row][6]]);
			}
			scrollOffset = 0;
		}
	}

	/**
	 * Counts the '|' separators in text, which is how scrollable texts mark their lines.
	 */
	public static final byte countFields(String text) {
		byte fieldCount = 0;
		for (int charPos = 0; charPos < text.length(); charPos++) {
			if (text.charAt(charPos) == '|') {
				fieldCount++;
			}
		}
		return fieldCount;
	}

	/**
	 * Draws key hint boxes in both side borders, labelled 1, 7 and * on the left and 3, 9 and # on
	 * the right.
	 */
	public static final void drawKeyHints(Graphics graphics) {
		graphics.setColor(65280);
		graphics.setFont(GameScreen.font);
		drawPanel(5, 60, 22, 30);
		drawPanel(5, 60, 22, 30);
		drawPanel(5, 220, 22, 30);
		drawPanel(5, 140, 22, 30);
		drawPanel(212, 60, 22, 30);
		drawPanel(212, 220, 22, 30);
		drawPanel(212, 140, 22, 30);
		graphics.setColor(16777215);
		graphics.drawString("1", 15, 70, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("*", 15, 230, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("7", 15, 150, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("3", 222, 70, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("#", 222, 230, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("9", 222, 150, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Puts the title animation at its start: the logo enters from x 240 toward 6, and the
	 * blueprint is placed 8 velocity steps back from a target that centres it, since it is drawn
	 * anchored at its bottom-right corner.
	 */
	public static final void initTitle() {
		bannerX = 240;
		bannerTarget = 6;
		// A bottom-right corner at (120 + width / 2, 160 + height / 2) centres the image on the
		// 240x320 screen.
		camTargetX = 120 + (blueprintWidth >> 1) << 12;
		camTargetY = 160 + (blueprintHeight >> 1) << 12;
		camX = camTargetX - 8 * GameResources.sinScaled(21, 98304);
		camY = camTargetY - 8 * GameResources.cosScaled(21, 98304);
		camVelX = GameResources.sinScaled(21, 98304);
		camVelY = GameResources.cosScaled(21, 98304);
	}

	/**
	 * Draws the blueprint and logo and advances both by one animation step; the blueprint stops
	 * when x passes its target from below or y passes it from above.
	 */
	public static final void drawTitle() {
		if (blueprintImage == null) {
			return;
		}
		int x = camX >> 12;
		int y = camY >> 12;
		gfx.drawImage(blueprintImage, x, y, Graphics.BOTTOM | Graphics.RIGHT);
		if (camVelX != 0) {
			camX += camVelX;
			if (camX > camTargetX) {
				camVelX = 0;
				camX = camTargetX;
			}
		}
		if (camVelY != 0) {
			camY += camVelY;
			if (camY < camTargetY) {
				camVelY = 0;
				camY = camTargetY;
			}
		}
		GameScreen.resetClipToFullScreen();
		if (logoImage != null) {
			gfx.drawImage(logoImage, bannerX, 6, Graphics.TOP | Graphics.LEFT);
		}
		if (bannerX > bannerTarget) {
			// Moves 24 pixels per frame and snaps to the target.
			bannerX -= 24;
			if (bannerX < bannerTarget) {
				bannerX = bannerTarget;
				return;
			}
		} else if (bannerX < bannerTarget) {
			bannerX += 24;
			if (bannerX > bannerTarget) {
				bannerX = bannerTarget;
			}
		}
	}

	/**
	 * Fills a dark box with three outline rings around the given area, widened by padding:
	 * drawPanel(0, 100, 90, 13) fills from (-6, 94) with size 102 x 25.
	 */
	public static final void drawPanel(int px, int py, int pw, int ph) {
		GameScreen.resetClipToFullScreen();
		px -= padding;
		py -= padding;
		pw += padding << 1;
		ph += padding << 1;
		gfx.setColor(-15198184);
		gfx.fillRect(px, py, pw, ph);
		gfx.setColor(-12566464);
		gfx.drawRect(px, py, pw - 1, ph - 1);
		gfx.drawRect(px + 2, py + 2, pw - 5, ph - 5);
		gfx.setColor(-8355712);
		gfx.drawRect(px + 1, py + 1, pw - 3, ph - 3);
	}

	/**
	 * Snaps every panel to its hidden place, then sets the targets of the panels this scene shows
	 * so they slide in: the row panel everywhere, money in scene 8, and the info and level panels
	 * in 6 and 7. Starts at row 0 with a save, otherwise at row 1, with a transition pending.
	 */
	public static final void resetMenu() {
		menuRowX = menuRowTargetX = menuRowHidden;
		textPanelX = textPanelTargetX = textPanelHidden;
		moneyPanelX = moneyPanelTargetX = moneyPanelHidden;
		// A level panel already at its shown place 79 stays there, so it does not slide in again.
		if (levelPanelX != 79) {
			levelPanelX = levelPanelTargetX = levelPanelHidden;
		}
		infoPanelX = infoPanelTargetX = infoPanelHidden;
		resetSoftKeys();
		menuRowTargetX = 0;
		if (sceneId == 8) {
			moneyPanelTargetX = 0;
		} else if (sceneId == 6 || sceneId == 7) {
			infoPanelTargetX = 0;
			levelPanelTargetX = 79;
		}
		scrollPage = 0;
		maxScroll = 0;
		scrollOffset = 0;
		if (GameResources.hasSave) {
			menuItem = 0;
			pendingMenu = 0;
		} else {
			menuItem = 1;
			pendingMenu = 1;
		}
		menuBusy = true;
	}

	/**
	 * Eases every panel toward its target and draws the panels for the scene: the level name and
	 * description in 6, the results in 7, and otherwise the row label, the shop money and the text
	 * panel.
	 */
	public static final void drawMenu() {
		if (menuRowX < menuRowTargetX || menuRowX > menuRowTargetX) {
			// Row, money and info panels move a quarter of the gap plus one pixel and snap when
			// within 4.
			menuRowX += menuRowTargetX - menuRowX >> 2;
			if (menuRowX < menuRowTargetX) {
				menuRowX++;
			} else if (menuRowX > menuRowTargetX) {
				menuRowX--;
			}
			if (Math.abs(menuRowX - menuRowTargetX) < 4) {
				menuRowX = menuRowTargetX;
			}
		}
		if (moneyPanelX < moneyPanelTargetX || moneyPanelX > moneyPanelTargetX) {
			moneyPanelX += moneyPanelTargetX - moneyPanelX >> 2;
			if (moneyPanelX < moneyPanelTargetX) {
				moneyPanelX++;
			} else if (moneyPanelX > moneyPanelTargetX) {
				moneyPanelX--;
			}
			if (Math.abs(moneyPanelX - moneyPanelTargetX) < 4) {
				moneyPanelX = moneyPanelTargetX;
			}
		}
		if (infoPanelX < infoPanelTargetX || infoPanelX > infoPanelTargetX) {
			infoPanelX += infoPanelTargetX - infoPanelX >> 2;
			if (infoPanelX < infoPanelTargetX) {
				infoPanelX++;
			} else if (infoPanelX > infoPanelTargetX) {
				infoPanelX--;
			}
			if (Math.abs(infoPanelX - infoPanelTargetX) < 4) {
				infoPanelX = infoPanelTargetX;
			}
		}
		// Text and level panels move only a quarter of the gap. A gap of 1 to 3 toward larger x
		// gives a step of 0, so when sliding out they stop a few pixels short; when sliding in,
		// the arithmetic shift still gives -1 and they arrive exactly.
		if (textPanelX < textPanelTargetX || textPanelX > textPanelTargetX) {
			textPanelX += textPanelTargetX - textPanelX >> 2;
		}
		if (levelPanelX < levelPanelTargetX || levelPanelX > levelPanelTargetX) {
			levelPanelX += levelPanelTargetX - levelPanelX >> 2;
		}
		if (sceneId == 6) {
			drawPanel(levelPanelX, 73, 161, 13);
			if (unlockedCount > 1) {
				// With more than one available level, the name is drawn in brackets, since the
				// left and right keys can cycle levels.
				GameScreen.drawAlignedText("{ " + GameResources.texts[40 + levelCursor] + " }", levelPanelX + 80, 73, 2);
			} else {
				GameScreen.drawAlignedText(GameResources.texts[40 + levelCursor], levelPanelX + 80, 71, 2);
			}
			drawPanel(infoPanelX, infoPanelY, 216, infoPanelHeight);
			if (infoPanelX == infoPanelTargetX) {
				GameScreen.drawAlignedText(GameResources.texts[40 + levelCursor], infoPanelX + 108, infoPanelY, 2);
				// The scroll span is the info panel's height in lines minus 3.
				scrollPage = (byte) (infoPanelHeight / GameScreen.getFontHeight() - 3);
				GameScreen.drawWrappedText(GameResources.texts[58 + levelCursor], infoPanelX + 108, infoPanelY + GameScreen.getFontHeight() + GameScreen.getCharSpacing() + 2,
				    scrollOffset, scrollOffset + scrollPage, 2);
				if (scrollOffset > 0) {
					GameScreen.drawAlignedText("[", infoPanelX + 108, infoPanelY + GameScreen.getFontHeight(), 2);
				}
				if (scrollOffset + scrollPage < maxScroll - 2) {
					GameScreen.drawAlignedText("]", infoPanelX + 108, infoPanelY + infoPanelHeight - 5, 2);
					return;
				}
			}
		} else if (sceneId == 7) {
			drawPanel(infoPanelX, infoPanelY, 216, infoPanelHeight);
			if (infoPanelX == infoPanelTargetX) {
				GameScreen.drawAlignedText(GameResources.texts[102], infoPanelX + 108, infoPanelY, 2);
				scrollPage = (byte) (infoPanelHeight / GameScreen.getFontHeight() - 3);
				GameScreen.drawWrappedText(GameResources.texts[116], infoPanelX + 108, infoPanelY + GameScreen.getFontHeight() + GameScreen.getCharSpacing() + 2, scrollOffset,
				    scrollOffset + scrollPage, 2);
				if (scrollOffset > 0) {
					GameScreen.drawAlignedText("[", infoPanelX + 108, infoPanelY + GameScreen.getFontHeight() + 4, 2);
				}
				if (scrollOffset + scrollPage < maxScroll - 2) {
					GameScreen.drawAlignedText("]", infoPanelX + 108, infoPanelY + infoPanelHeight - GameScreen.getCharSpacing(), 2);
					return;
				}
			}
		} else {
			if (menuTable[menuItem][0] != -1) {
				drawPanel(menuRowX, 268, 216, 13);
				if (menuRowX == menuRowTargetX) {
					// Rows with neighbours show their label in braces, hinting that left and right
					// move between rows.
					GameScreen.drawAlignedText((menuTable[menuItem][1] != -1 ? "{ " : "") + GameResources.texts[menuTable[menuItem][0]]
					    + (menuTable[menuItem][1] != -1 ? " }" : ""), menuRowX + 108, 268 - (padding >> 1), 2);
				}
			}
			if (sceneId == 8) {
				drawPanel(moneyPanelX, 10, 216, 13);
				if (moneyPanelX == moneyPanelTargetX) {
					GameScreen.drawAlignedText(GameResources.texts[71] + " :             ", moneyPanelX + 108, 10, 2);
					GameScreen.drawAlignedText("$ " + displayedScore, moneyPanelX + 216 - padding, 10, 1);
				}
			}
			drawPanel(textPanelX, textPanelY, 180, textPanelHeight);
			if (textPanelX == textPanelTargetX) {
				if (menuTable[menuItem][3] == 1) {
					GameScreen.drawWrappedText(GameResources.texts[menuTable[menuItem][6]], textPanelX + 90, textPanelY - (padding >> 1) + GameScreen.getCharSpacing(), scrollOffset,
					    scrollOffset + scrollPage, 2);
					if (scrollOffset > 0) {
						GameScreen.drawAlignedText("[", textPanelX + 90, textPanelY - (padding >> 1), 2);
					}
					if (scrollOffset + scrollPage < maxScroll - 2) {
						GameScreen.drawAlignedText("]", textPanelX + 90, textPanelY + textPanelHeight - GameScreen.getCharSpacing(), 2);
						return;
					}
				} else {
					if (menuItem == 3 || menuItem == 9) {
						// The sound state text is texts[24] when on and texts[25] when off;
						// newGame uses 26 and 27 the same way.
						GameScreen.drawAlignedText(GameResources.texts[24 + (GameResources.soundEnabled ? 0 : 1)], textPanelX + 90, textPanelY, 2);
						return;
					}
					if (menuItem == 4 || menuItem == 10) {
						GameScreen.drawAlignedText(GameResources.texts[26 + (GameResources.newGame ? 0 : 1)], textPanelX + 90, textPanelY, 2);
					}
				}
			}
		}
	}

	/**
	 * Hides both bars below the screen at once and clears their labels.
	 */
	public static final void resetSoftKeys() {
		int hiddenY = 320 + margin;
		leftSoftY = hiddenY;
		leftSoftTargetY = hiddenY;
		rightSoftY = hiddenY;
		rightSoftTargetY = hiddenY;
		leftSoftLabel = -1;
		rightSoftLabel = -1;
		softKeyRightCmd = 1;
		softKeyLeftCmd = -1;
	}

	/**
	 * Sets each bar's target from its command, with -1 sending the bar below the screen, eases
	 * both by a quarter of the gap with a snap within 4, and draws them; a left label of -2 draws
	 * OK.
	 */
	public static final void drawSoftKeys(int leftCmd, int rightCmd) {
		int barHeight = GameScreen.getFontHeight() + 3;
		if (leftCmd != -1) {
			leftSoftTargetY = 320 - barHeight;
			leftSoftLabel = leftCmd;
		} else {
			leftSoftTargetY = 320 + (margin << 1);
		}
		if (rightCmd != -1) {
			rightSoftTargetY = 320 - barHeight;
			rightSoftLabel = rightCmd;
		} else {
			rightSoftTargetY = 320 + (margin << 1);
		}
		if (leftSoftY < leftSoftTargetY || leftSoftY > leftSoftTargetY) {
			leftSoftY += leftSoftTargetY - leftSoftY >> 2;
			if (Math.abs(leftSoftY - leftSoftTargetY) < 4) {
				leftSoftY = leftSoftTargetY;
			}
		}
		if (rightSoftY < rightSoftTargetY || rightSoftY > rightSoftTargetY) {
			rightSoftY += rightSoftTargetY - rightSoftY >> 2;
			if (Math.abs(rightSoftY - rightSoftTargetY) < 4) {
				rightSoftY = rightSoftTargetY;
			}
		}
		int leftY = leftSoftY;
		drawPanel(0, leftY, 90, barHeight);
		// The last label stays while the bar slides away.
		if (leftSoftLabel >= 0) {
			GameScreen.drawAlignedText(GameResources.texts[leftSoftLabel], 45, leftY, 2);
		} else if (leftSoftLabel == -2) {
			GameScreen.drawAlignedText("OK", 45, leftY, 2);
		}
		int rightY = rightSoftY;
		drawPanel(150, rightY, 90, barHeight);
		if (rightSoftLabel != -1) {
			GameScreen.drawAlignedText(GameResources.texts[rightSoftLabel], 195, rightY, 2);
		}
	}

	/**
	 * Pauses play on menu row 8 in sceneStep 2 and slides all four gauges in; does nothing while
	 * already busy or during the shutter.
	 */
	public static final void openPauseMenu() {
		if (!busy && !shutterOpen) {
			busy = true;
			setMenuItem((byte) 8);
			// menuItem and pendingMenu are both set, so a transition still running cannot swap in
			// another row.
			menuItem = 8;
			pendingMenu = 8;
			menuBusy = true;
			sceneStep = 2;
			showHealthGauge();
			showMissileGauge();
			showBombGauge();
			showShellGauge();
		}
	}

	/**
	 * Switches scene and screen mode (-1 keeps the current value) and restarts the scene at step 0
	 * with sceneTime 0.
	 */
	public static final void setScene(int scene, int mode, boolean dirty) {
		if (mode != -1) {
			screenMode = mode;
		}
		if (scene != -1) {
			sceneId = scene;
		}
		frameDirty = dirty;
		sceneStep = 0;
		sceneTime = 0L;
	}

	/**
	 * Sets up the ship and all per-level player state for mapId, reads upgrades from
	 * GameResources.stats, and spawns four escorts except on level 0. The ship starts below the
	 * screen and flies in at 4 pixels per tick in state -1 until updatePlayer levels it off.
	 */
	public static final void initPlayer() {
		GameScreen.tickCount = 0;
		fallSpeed = 0;
		bombTimer = 0;
		shipStrafe = 0;
		phaseState = 0;
		stateFlags &= ~1;
		player = Entity.pool[0];
		player.flags |= 0x400;
		player.active = true;
		player.visible = true;
		player.frame = 0;
		// x is 88 pixels right of cameraX, the middle of the 176-pixel view; y at 368 pixels is
		// below the 320-pixel screen.
		player.x = cameraX + 360448;
		player.y = 1507328;
		player.type = 0;
		player.setHealth((short) 127);
		player.setHitBox(-10, -10, 10, 10);
		player.state = -1;
		player.velY = -16384;
		player.targetVelY = -16384;
		bulletsFired = 0;
		bonusCount = 0;
		shotsFired = 0;
		shotsTotal = 0;
		killsDone = 0;
		killsTotal = 0;
		hitDamage = 13;
		if (mapId == 8) {
			hitDamage = 19;
		}
		gunLevel = 0;
		fireCooldown = 0;
		hurtCooldown = 0;
		// The balance at level start, restored if the level is lost or quit.
		lastScore = score;
		fuel = 4194304;
		lives = 3;
		triggerState = 0;
		invulnTimer = 0;
		if (mapId != 0) {
			ammoMissile = 2;
			ammoShell = 2;
			ammoBomb = 0;
		} else {
			ammoBomb = 0;
			ammoMissile = 0;
			ammoShell = 0;
		}
		showHealthGauge();
		showMissileGauge();
		showShellGauge();
		showBombGauge();
		initSpawners();
		showAim = false;
		busy = false;
		canFire = true;
		levelCleared = false;
		if (mapId != 8) {
			// The view climbs one pixel per tick, or three on level 8.
			scrollVelTarget = -4096;
			scrollVel = -4096;
		} else {
			scrollVelTarget = -12288;
			scrollVel = -12288;
		}
		// Upgrades: stats 6 and 7 raise pickups to 7 and 10, stats 0 and 1 shorten the reload to
		// 10 and 8 ticks, and stats 2 and 3 raise ramming damage to 20 and 30; the higher item
		// wins.
		if (GameResources.stats[7] == 1) {
			pickupLevel = 3;
		} else if (GameResources.stats[6] == 1) {
			pickupLevel = 2;
		} else {
			pickupLevel = 1;
		}
		if (GameResources.stats[1] == 1) {
			fireRate = 8;
		} else if (GameResources.stats[0] == 1) {
			fireRate = 10;
		} else {
			fireRate = 13;
		}
		if (GameResources.stats[3] == 1) {
			ramDamage = 30;
		} else if (GameResources.stats[2] == 1) {
			ramDamage = 20;
		} else {
			ramDamage = 10;
		}
		// Stats 4 and 5 add 2 and 4 bombs for this level only.
		if (GameResources.stats[5] == 1) {
			ammoBomb += 4;
		}
		if (GameResources.stats[4] == 1) {
			ammoBomb += 2;
		}
		// one-shot purchases are used up when the level starts
		GameResources.stats[4] = 0;
		GameResources.stats[5] = 0;
		if (mapId != 0) {
			// Escorts are placed 24 and 48 pixels to each side and below; updatePlayer pushes pool
			// entries 1 to 4 outward when the ship levels off.
			Entity.spawn((short) 37, player.x + 98304, player.y + 98304);
			Entity.spawn((short) 37, player.x - 98304, player.y + 98304);
			Entity.spawn((short) 37, player.x + 196608, player.y + 196608);
			Entity.spawn((short) 37, player.x - 196608, player.y + 196608);
		}
	}

	/**
	 * Slides the lives icon in for 64 ticks; the other show methods do the same for their gauges.
	 */
	public static final void showHealthGauge() {
		gaugeHealth = 12;
		gaugeHealthTarget = -12;
		gaugeHealthTimer = 64;
	}

	public static final void showShellGauge() {
		gaugeShell = 12;
		gaugeShellTarget = -12;
		gaugeShellTimer = 64;
	}

	public static final void showMissileGauge() {
		gaugeMissile = 12;
		gaugeMissileTarget = -12;
		gaugeMissileTimer = 64;
	}

	public static final void showBombGauge() {
		gaugeBomb = 12;
		gaugeBombTarget = -12;
		gaugeBombTimer = 64;
	}

	/**
	 * Boss phases driven by battleTime: at 2 a message follows after 2 s, and at 4 scene 10
	 * starts. Other values wait for map action 16 or for the message.
	 */
	public static final void updatePhase() {
		switch (phaseState) {
		case 2:
			if (battleTime > 2000L) {
				int messageId = 111;
				if (mapId == 7) {
					messageId = 112;
				}
				showMessage(messageId);
				phaseState++;
				return;
			}
			break;
		case 4:
			if (battleTime > 2000L) {
				setScene(10, 10, true);
				sceneStep = 1;
				sceneTime = 0L;
				phaseState++;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs the ship for one tick: bomb rings, fuel drain, enemy bullet and contact checks, screen
	 * bounds, the state machine (-1 entering, 0 idle, 1 and 2 moving left and right, 3 roll, 4
	 * dive, 5 dying, 6 boss landing), vertical control and the gun.
	 */
	public static final void updatePlayer() {
		// Bomb rings: ring is bombTimer / 16 + 1. Every 16 ticks the ring damages each live entity
		// in pool slots 1..31 that Entity.findAt places inside a square reaching ring tiles out
		// from targetX, targetY; past ring 7 it stops.
		if (bombTimer > 1) {
			bombTimer++;
			if (bombTimer == 3) {
				player.state = 4;
				player.playAnimation((short) 18, (short) 18, (short) 33, (byte) 1, (byte) 4, 12);
				player.velY = -8192;
				player.targetVelY = -12288;
				player.accelY = -1024;
			}
			int ring = (bombTimer >> 4) + 1;
			if (ring > 7) {
				bombTimer = 0;
			} else {
				int radius = ring * 98304;
				if ((bombTimer & 0xf) == 0) {
					for (int idx = 1; idx < 32; idx++) {
						if (Entity.findAt(32, 0, targetX - radius, targetY - radius, targetX + radius, targetY + radius, Entity.pool[idx]) && Entity.pool[idx].health > 0) {
							Entity.pool[idx].damage((short) -100);
						}
					}
				}
			}
		}
		// No fuel drain in the level-end scene.
		if (sceneId != 10) {
			fuel -= 512;
		}
		// With an empty tank, the ship loses one health every fourth tick.
		if (fuel < 0) {
			fuel = 0;
			if ((GameScreen.tickCount & 3) == 0 && player.state != 5) {
				player.damage((short) -1);
			}
		}
		int hitIndex;
		// Enemy bullets (type bit 4) hurt only outside rolls, dives and the hurt cooldown, and the
		// bullet is removed.
		if (hurtCooldown == 0 && player.state != 4 && player.state != 3 && (hitIndex = findBulletHit(player, (byte) 4)) != -1) {
			removeBullet(hitIndex);
			player.damage((short) -hitDamage);
			hurtCooldown = 16;
		}
		// Entry ends once the ship rises above y 296: the climb is braked and the escorts are
		// pushed apart, the outer pair faster.
		if (player.state == -1 && player.y < 1212416) {
			player.targetVelY = 0;
			player.accelY = -player.velY / 50;
			player.state = 0;
			if (mapId != 0) {
				Entity.pool[1].targetVelX = 2048;
				Entity.pool[1].accelX = 128;
				Entity.pool[2].targetVelX = -2048;
				Entity.pool[2].accelX = -128;
				Entity.pool[3].targetVelX = 3072;
				Entity.pool[3].accelX = 192;
				Entity.pool[4].targetVelX = -3072;
				Entity.pool[4].accelX = -192;
			}
		}
		Entity touched;
		if (player.state != 3 && player.state != 4 && player.state != -1 && (touched = player.findBlocker(160, 768)) != null) {
			// Entities flagged 0x20 are rammed, so both sides take damage and the cooldown starts.
			// Anything else is a pickup, collected unless the ship is dying, and removed together
			// with its attached effects.
			if ((touched.flags & 0x20) != 0) {
				if (hurtCooldown == 0) {
					touched.damage((short) -ramDamage);
					player.damage((short) -10);
					hurtCooldown = 16;
				}
			} else if (player.state != 5) {
				switch (touched.type) {
				case 6:
					// A positive amount heals here, capped at 127.
					player.damage((short) 32);
					if (player.health > 127) {
						player.health = 127;
					}
					GameResources.playSound(3);
					break;
				case 24:
					GameResources.playSound(3);
					if (gunLevel < 6) {
						gunLevel++;
					}
					break;
				case 25:
					GameResources.playSound(3);
					// Adds about 35% of a full tank with no cap; while the player is caught,
					// values above full release the hook.
					fuel += 1474560;
					break;
				case 26:
					GameResources.playSound(3);
					tmp = 5;
					if (pickupLevel == 2) {
						tmp = 7;
					} else if (pickupLevel == 3) {
						tmp = 10;
					}
					ammoShell += tmp;
					if (ammoShell > 49) {
						ammoShell = 49;
					}
					triggerFlag = 1;
					showShellGauge();
					break;
				case 27:
					GameResources.playSound(3);
					showMissileGauge();
					tmp = 5;
					if (pickupLevel == 2) {
						tmp = 7;
					} else if (pickupLevel == 3) {
						tmp = 10;
					}
					if (mapId == 0) {
						tmp = 1;
					}
					ammoMissile += tmp;
					if (ammoMissile > 49) {
						ammoMissile = 49;
					}
					break;
				case 28:
					GameResources.playSound(3);
					showBombGauge();
					ammoBomb++;
					break;
				case 29:
					lives++;
					showHealthGauge();
					GameResources.playSound(3);
					break;
				default:
					break;
				}
				removeEffectsOf(Entity.indexOf(touched));
				touched.active = false;
			}
		}
		if (hurtCooldown != 0 && (GameScreen.tickCount & 1) == 0) {
			hurtCooldown--;
		}
		// x is clamped to the map width and y to 24..320 pixels from the top of the view; hitting
		// a bound stops motion on that axis.
		if (player.x < 0) {
			player.x = 0;
			player.accelX = 0;
			player.velX = 0;
			player.targetVelX = 0;
		} else if (player.x > mapPixelWidth) {
			player.x = mapPixelWidth;
			player.accelX = 0;
			player.velX = 0;
			player.targetVelX = 0;
		}
		// The y clamp is off during entry, and also in the level-end scene except in the landing
		// state.
		if ((sceneId != 10 || player.state == 6) && player.state != -1) {
			if (player.y < 98304) {
				player.y = 98304;
				player.accelY = 0;
				player.velY = 0;
				player.targetVelY = 0;
			} else if (player.y > 1310720) {
				player.y = 1310720;
				player.accelY = 0;
				player.velY = 0;
				player.targetVelY = 0;
			}
		}
		if (invulnTimer > 0) {
			invulnTimer--;
		}
		switch (player.state) {
		case 0:
			if (sceneId == 10) {
				break;
			}
			// Rolls and dives need invulnTimer, set by holding key 0, no hook, and a just-pressed
			// key: right or left rolls, down dives. Each sets a stateFlags bit that the map checks
			// look for.
			if (invulnTimer > 0 && (stateFlags & 1) == 0) {
				if (GameScreen.anyJustPressed(GameScreen.rightKeys)) {
					rollEndFrame = 17;
					player.state = 3;
					player.playAnimation((short) 9, (short) 9, (short) 17, (byte) 1, (byte) 4, 12);
					player.velX = 2048;
					player.targetVelX = 4096;
					player.accelX = 512;
					stateFlags |= 2;
					break;
				}
				if (GameScreen.anyJustPressed(GameScreen.leftKeys)) {
					rollEndFrame = 9;
					player.state = 3;
					player.playAnimation((short) 17, (short) 17, (short) 9, (byte) -1, (byte) 4, 12);
					player.velX = -2048;
					player.targetVelX = -4096;
					player.accelX = -512;
					stateFlags |= 2;
					break;
				}
				if (GameScreen.anyJustPressed(GameScreen.downKeys)) {
					player.state = 4;
					player.playAnimation((short) 18, (short) 18, (short) 33, (byte) 1, (byte) 4, 12);
					player.velY = -8192;
					player.targetVelY = -12288;
					player.accelY = -1024;
					stateFlags |= 4;
					break;
				}
			}
			// Key 19 launches a bomb entity of type 19 upward, decelerating it (accelY 192) to a
			// stop; bombTimer 1 marks the launch.
			if (GameScreen.isHeld(19) && ammoBomb > 0 && (stateFlags & 1) == 0) {
				ammoBomb--;
				showBombGauge();
				bombTimer = 1;
				Entity bomb = Entity.spawnTyped((short) 19, player.x, player.y);
				bomb.velY = -12288;
				bomb.targetVelY = 0;
				bomb.accelY = -(bomb.velY >> 6);
				break;
			}
			// Holding a direction starts a move at up to 2.5 pixels per tick.
			if (GameScreen.anyHeld(GameScreen.leftKeys)) {
				player.state = 1;
				player.playAnimation((short) 1, (short) 1, (short) 3, (byte) 1, (byte) 2, 12);
				player.targetVelX = -10240;
				player.accelX = -2048;
			} else if (GameScreen.anyHeld(GameScreen.rightKeys)) {
				player.state = 2;
				player.playAnimation((short) 5, (short) 5, (short) 7, (byte) 1, (byte) 2, 12);
				player.targetVelX = 10240;
				player.accelX = 2048;
			} else if (GameScreen.isHeld(10) && ammoShell > 0 && (stateFlags & 1) == 0) {
				ammoShell--;
				Entity.spawnTyped((short) 12, player.x, player.y);
				showShellGauge();
			}
			if ((stateFlags & 1) == 0) {
				if (!showAim) {
					// Holding key 11 with missiles left shows the aim; releasing it fires.
					if (ammoMissile > 0 && GameScreen.isHeld(11)) {
						showAim = true;
					}
					break;
				}
				// the missile is launched when the aim key is released
				if (!GameScreen.isHeld(11)) {
					showMissileGauge();
					ammoMissile--;
					showAim = false;
					Entity missile = Entity.spawnTyped((short) 19, player.x, player.y);
					missile.velY = -12288;
					missile.targetVelY = 0;
					missile.accelY = -(missile.velY >> 6);
					break;
				}
				redTint = false;
				// Target check: a 30-pixel square centred 72 pixels above the ship turns the aim
				// red when Entity.findFirstAt finds an entity there.
				int aimX = player.x;
				int aimY = player.y - 294912;
				if (Entity.findFirstAt(2560, 0, aimX - 61440, aimY - 61440, aimX + 61440, aimY + 61440) != null) {
					redTint = true;
				}
				break;
			}
			showAim = false;
			break;
		case 1:
			if (GameScreen.anyHeld(GameScreen.leftKeys) && sceneId != 10) {
				break;
			}
			// Releasing the key brakes to a stop and drops any velocity away from the move
			// direction.
			player.state = 0;
			player.playAnimation((short) 3, (short) 3, (short) 0, (byte) 1, (byte) 2, 12);
			player.targetVelX = 0;
			player.accelX = 2560;
			if (player.velX > 0) {
				player.velX = 0;
			}
			break;
		case 2:
			if (GameScreen.anyHeld(GameScreen.rightKeys) && sceneId != 10) {
				break;
			}
			player.state = 0;
			player.playAnimation((short) 7, (short) 7, (short) 4, (byte) 1, (byte) 2, 12);
			player.targetVelX = 0;
			player.accelX = -2560;
			if (player.velX < 0) {
				player.velX = 0;
			}
			break;
		case 3:
			// Rolling costs 8192 fuel per tick, 16 times the normal drain.
			fuel -= 8192;
			if (player.frame == rollEndFrame) {
				player.state = 0;
			}
			// Braking starts one frame before the roll ends: at frame 16 when rolling right, at 10
			// when rolling left.
			if (player.targetVelX > 0 && player.frame == 16 || player.targetVelX < 0 && player.frame == 10) {
				player.targetVelX = 0;
				player.accelX = -player.velX >> 3;
			}
			break;
		case 4:
			if (mapId != 8 || sceneId != 10) {
				fuel -= 8192;
			}
			// Dive by animation frame: at 21 down at up to 4 pixels per tick, at 25 stop, at 29
			// up, and at 33 back to idle; on the final level's end scene the dive repeats.
			switch (player.frame) {
			case 21:
				player.targetVelY = 16384;
				player.accelY = 2048;
				break;
			case 25:
				player.targetVelY = 0;
				player.accelY = -1024;
				break;
			case 29:
				player.targetVelY = -8192;
				player.accelY = -512;
				break;
			case 33:
				if (mapId == 8 && sceneId == 10) {
					player.state = 4;
					player.playAnimation((short) 18, (short) 18, (short) 33, (byte) 1, (byte) 4, 12);
					player.velY = -8192;
					player.targetVelY = -12288;
					player.accelY = -1024;
					break;
				}
				player.state = 0;
				player.targetVelY = 0;
				player.accelY = 2048;
				break;
			default:
				break;
			}
			break;
		case 5:
			invulnTimer = 0;
			// The dying timer counts down with a small explosion every 16 ticks. At 0 a life is
			// used: below zero the level ends in scene 10, at zero the revive offer opens with a
			// 96-tick cooldown, and otherwise the ship respawns with a 64-tick cooldown. An empty
			// tank is refilled to 1474560.
			if (--player.timer == 0) {
				lives--;
				if (lives < 0) {
					setScene(10, 10, true);
					sceneStep = 1;
					sceneTime = 0L;
					confirmLocked = false;
					break;
				}
				if (lives == 0) {
					openPauseMenu();
					confirmOpen = true;
					confirmLocked = false;
					showHealthGauge();
					player.state = 0;
					hurtCooldown = 96;
					player.setHealth((short) 127);
					player.playAnimation((short) 0, (short) 0, (short) 0, (byte) 1, (byte) 1, 12);
					showAim = false;
					if (fuel <= 0) {
						fuel = 1474560;
					}
					break;
				}
				showHealthGauge();
				player.state = 0;
				hurtCooldown = 64;
				player.setHealth((short) 127);
				player.playAnimation((short) 0, (short) 0, (short) 0, (byte) 1, (byte) 1, 12);
				showAim = false;
				if (fuel <= 0) {
					fuel = 1474560;
				}
				break;
			}
			if ((player.timer & 0xf) == 0) {
				spawnEffect(6, player.x + GameResources.randomInRange(-24, 24), player.y + GameResources.randomInRange(-24, 24));
			}
			break;
		case 6: {
			showAim = false;
			// distance band to the boss decides frame and steering speed
			int band = (player.y - boss.y) / 49152;
			if (++band < 0) {
				band = 0;
			}
			if (band > 5) {
				band = 5;
			}
			player.frame = (short) (180 + (5 - band) & 0xff);
			player.flags &= ~0xc;
			if (band != 0) {
				if (GameScreen.anyHeld(GameScreen.rightKeys)) {
					player.targetVelX = 14336 / (6 - band);
					player.velX = player.targetVelX >> 2;
					player.accelX = player.targetVelX >> 3;
					break;
				}
				if (GameScreen.anyHeld(GameScreen.leftKeys)) {
					player.targetVelX = -14336 / (6 - band);
					player.velX = player.targetVelX >> 2;
					player.accelX = player.targetVelX >> 3;
					break;
				}
				// Without steering, the ship is pushed sideways by shipStrafe, which eases toward
				// 8192 / (6 - band).
				player.x -= shipStrafe;
				tmp = 8192 / (6 - band);
				if (shipStrafe < tmp || shipStrafe > tmp) {
					shipStrafe += tmp - shipStrafe >> 3;
				}
				player.targetVelX = 0;
				player.accelX = -player.velX >> 4;
				break;
			}
			// At band 0 the ship must overlap the boss, or all lives are lost; while touching,
			// effects appear at timer 10, and at 64 the level ends as won.
			if (!player.collidesWith(0, 0, boss)) {
				lives = 0;
				player.damage((short) -1000);
				break;
			}
			if (++player.timer == 10) {
				addEffectOn((byte) 12, player, 0, 1024, (byte) 4);
				addEffect((byte) 12, player.x + 4096, player.y, 0, 1024, (byte) 4);
			} else if (player.timer == 64) {
				GameResources.playSound(1);
				setScene(10, 10, true);
				sceneStep = 1;
				sceneTime = 0L;
				levelCleared = true;
			}
			player.targetVelY = 2048;
			player.accelY = 16;
			player.velX = 0;
			player.accelX = 0;
			player.targetVelX = 0;
			break;
		}
		default:
			break;
		}
		// Vertical control and shooting work during play, and in the level-end scene only while
		// landing.
		if (sceneId != 10 || player.state == 6) {
			switch (player.state) {
			case 0:
			case 1:
			case 2:
				// upKeys and downKeys drive vertical speed, while leftKeys and rightKeys (states 1
				// and 2) drive horizontal speed.
				if (GameScreen.anyHeld(GameScreen.upKeys)) {
					// Up targets 2 pixels per tick upward; releasing it lets the target return to
					// 0.
					player.targetVelY = -8192;
					if (player.targetVelY < player.velY) {
						player.accelY = -2048;
					} else {
						player.accelY = 2048;
					}
				} else if (player.targetVelY < 0) {
					player.targetVelY = 0;
					player.accelY = 2560;
				}
				if (GameScreen.anyHeld(GameScreen.downKeys)) {
					player.targetVelY = 8192;
					player.accelY = 2048;
					break;
				}
				if (player.targetVelY > 0) {
					player.targetVelY = 0;
					player.accelY = -2560;
				}
				break;
			default:
				break;
			}
			// The gun fires automatically every fireRate ticks while shooting is allowed, the ship
			// is not dying and no hook is on screen; each bullet flies at 7 pixels per tick for
			// 128 ticks.
			if (canFire && player.state != 5 && hookState == hookStateNone) {
				if (fireCooldown == 0) {
					switch (gunLevel) {
					case 0:
						fireCooldown = fireRate;
						spawnBullet((byte) 1, player.x + 0, player.y - 57344, 0, 28672, (short) 64);
						bulletsFired++;
						break;
					case 1:
						fireCooldown = fireRate;
						spawnBullet((byte) 1, player.x - 12288, player.y - 20480, 0, 28672, (short) 64);
						spawnBullet((byte) 1, player.x + 12288, player.y - 20480, 0, 28672, (short) 64);
						bulletsFired += 2;
						break;
					case 2:
						fireCooldown = fireRate;
						spawnBullet((byte) 1, player.x - 32768, player.y - 4096, 0, 28672, (short) 64);
						spawnBullet((byte) 1, player.x + 32768, player.y - 4096, 0, 28672, (short) 64);
						bulletsFired += 2;
						break;
					case 3:
						fireCooldown = fireRate;
						spawnBullet((byte) 1, player.x + 0, player.y - 57344, 0, 28672, (short) 64);
						spawnBullet((byte) 1, player.x - 32768, player.y - 4096, 235, 28672, (short) 64);
						spawnBullet((byte) 1, player.x + 32768, player.y - 4096, 20, 28672, (short) 64);
						bulletsFired += 3;
						break;
					case 4:
						fireCooldown = fireRate;
						spawnBullet((byte) 1, player.x + 0, player.y - 57344, 0, 28672, (short) 64);
						spawnBullet((byte) 1, player.x - 32768, player.y - 4096, 0, 28672, (short) 64);
						spawnBullet((byte) 1, player.x + 32768, player.y - 4096, 0, 28672, (short) 64);
						bulletsFired += 3;
						break;
					case 5:
						fireCooldown = fireRate;
						spawnBullet((byte) 1, player.x - 12288, player.y - 20480, 0, 28672, (short) 64);
						spawnBullet((byte) 1, player.x + 12288, player.y - 20480, 0, 28672, (short) 64);
						spawnBullet((byte) 1, player.x - 32768, player.y - 4096, 235, 28672, (short) 64);
						spawnBullet((byte) 1, player.x + 32768, player.y - 4096, 20, 28672, (short) 64);
						bulletsFired++;
						break;
					case 6:
						fireCooldown = fireRate;
						spawnBullet((byte) 1, player.x + 0, player.y - 57344, 0, 28672, (short) 64);
						spawnBullet((byte) 1, player.x - 32768, player.y - 4096, 0, 28672, (short) 64);
						spawnBullet((byte) 1, player.x + 32768, player.y - 4096, 0, 28672, (short) 64);
						spawnBullet((byte) 1, player.x - 32768, player.y - 4096, 235, 28672, (short) 64);
						spawnBullet((byte) 1, player.x + 32768, player.y - 4096, 20, 28672, (short) 64);
						bulletsFired += 2;
						break;
					default:
						break;
					}
				} else {
					fireCooldown--;
				}
			}
		}
		// Holding key 0 keeps invulnTimer at 16 when fuel is above 60000, no bomb ring is running,
		// the boss is not type 32 and cameraY is above 504 pixels; this enables rolls and dives.
		if (GameScreen.isHeld(0) && fuel > 60000 && bombTimer == 0 && (boss == null || boss.type != 32) && cameraY > 2064384) {
			invulnTimer = 16;
		}
	}

	public static final void spawnEffect(int kind, int x, int y) {
		spawnEffectDirected(kind, x, y, 0);
	}

	/**
	 * Maps an effect kind to an effect type, speed and random delay; angle matters only for moving
	 * kinds. Kinds 2, 3 and 12 take x as an Entity.pool index and ignore y, and kind 8 adds
	 * nothing.
	 */
	public static final void spawnEffectDirected(int kind, int x, int y, int angle) {
		switch (kind) {
		case 0:
			addEffect((byte) 0, x, y, 0, 0, (byte) GameResources.randomInRange(1, 3));
			return;
		case 1:
			addEffect((byte) 1, x, y, 0, 0, (byte) GameResources.randomInRange(1, 3));
			return;
		case 2:
			addEffect((byte) 0, Entity.pool[x].x, Entity.pool[x].y, 0, 0, (byte) GameResources.randomInRange(1, 3));
			return;
		case 3:
			addEffect((byte) 1, Entity.pool[x].x, Entity.pool[x].y, 0, 0, (byte) GameResources.randomInRange(1, 3));
			return;
		case 4: {
			int slot = addEffect((byte) 4, x, y, GameResources.sinScaled(angle, 12288), GameResources.cosScaled(angle, 12288), (byte) GameResources.randomInRange(1, 3));
			// The extra delay makes effectDelay exceed its reset value, which keeps the effect
			// still and undrawn until it counts down; this relies on addEffect returning the spare
			// slot 24 when the pool is full.
			effectDelay[slot] += GameResources.randomInRange(5, 15);
			return;
		}
		case 5:
			addEffect((byte) 5, x, y, GameResources.sinScaled(angle, 8192), GameResources.cosScaled(angle, 8192), (byte) 0);
			return;
		case 6:
			spawnEffect(0, x, y);
			return;
		case 7:
			spawnEffect(0, x, y);
			return;
		case 8:
			return;
		case 9:
			addEffect((byte) 7, x, y, GameResources.sinScaled(angle, 12288), GameResources.cosScaled(angle, 12288), (byte) GameResources.randomInRange(1, 3));
			return;
		case 10:
			addEffect((byte) 8, x, y, GameResources.sinScaled(angle, 12288), GameResources.cosScaled(angle, 12288), (byte) GameResources.randomInRange(1, 3));
			return;
		case 11:
			addEffect((byte) 9, x, y, 0, 0, (byte) GameResources.randomInRange(1, 3));
			return;
		case 12:
			addEffect((byte) 9, Entity.pool[x].x, Entity.pool[x].y, 0, 0, (byte) GameResources.randomInRange(1, 3));
			return;
		case 13:
			addEffect((byte) 6, x, y, 0, 0, (byte) GameResources.randomInRange(1, 3));
			break;
		case 14:
			addEffect((byte) 7, x, y, GameResources.sinScaled(angle, 4096), GameResources.cosScaled(angle, 4096), (byte) GameResources.randomInRange(1, 3));
			return;
		case 15: {
			int slot = addEffect((byte) 4, x, y, GameResources.sinScaled(angle, 2048), GameResources.cosScaled(angle, 2048), (byte) GameResources.randomInRange(0, 2));
			effectDelay[slot] += GameResources.randomInRange(2, 6);
			return;
		}
		case 16:
			addEffect((byte) 5, x, y, GameResources.sinScaled(angle, 2048), GameResources.cosScaled(angle, 2048), (byte) 0);
			return;
		default:
			break;
		}
	}

	/**
	 * Allocates the 48-slot bullet arrays once; they stay until freeBullets.
	 */
	public static final void allocBullets() {
		if (bulletX == null) {
			bulletX = new int[48];
			bulletY = new int[48];
			bulletVx = new int[48];
			bulletVy = new int[48];
			bulletType = new byte[48];
			bulletLife = new short[48];
			bulletHidden = new byte[48];
		}
	}

	public static final void freeBullets() {
		bulletX = null;
		bulletY = null;
		bulletVx = null;
		bulletVy = null;
		bulletType = null;
		bulletLife = null;
		bulletHidden = null;
	}

	/**
	 * Moves live bullets and frees those that run out of life or leave 0..216 pixels across or
	 * 0..344 pixels down.
	 */
	public static final void updateBullets() {
		for (int idx = 0; idx < 48; idx++) {
			if (bulletLife[idx] != 0) {
				bulletLife[idx]--;
				bulletX[idx] += bulletVx[idx];
				bulletY[idx] += bulletVy[idx];
				if (bulletX[idx] < 0 || bulletX[idx] > 884736 || bulletY[idx] < 0 || bulletY[idx] > 1409024) {
					bulletLife[idx] = 0;
				}
			}
		}
	}

	/**
	 * Returns the index of a bullet matching typeMask inside the probe's hit box, or -1.
	 */
	public static final int findBulletHit(Entity probe, byte typeMask) {
		tmpX = probe.x;
		tmpY = probe.y;
		return findBulletIn(tmpX + probe.hitLeft, tmpY + probe.hitTop, tmpX + probe.hitRight, tmpY + probe.hitBottom, typeMask);
	}

	/**
	 * A typeMask of -1 matches every type. Since only one parity of slots is checked per tick, a
	 * bullet can take two ticks to register.
	 */
	public static final int findBulletIn(int x1, int y1, int x2, int y2, byte typeMask) {
		// only half of the bullets are checked per tick, alternating
		for (int idx = GameScreen.tickCount & 1; idx < 48; idx += 2) {
			if (bulletLife[idx] != 0 && bulletX[idx] >= x1 && bulletX[idx] <= x2 && bulletY[idx] >= y1 && bulletY[idx] <= y2
			    && (typeMask == -1 || (bulletType[idx] & typeMask) != 0)) {
				return idx;
			}
		}
		return -1;
	}

	public static final void spawnBullet(byte type, int x, int y, int angle, int velocity, short lifetime) {
		spawnBulletAt(type, x, y, GameResources.sinScaled(angle, velocity), GameResources.cosScaled(angle, velocity), lifetime);
	}

	/**
	 * Puts a bullet in the first free slot with its life doubled; when all 48 slots are busy, the
	 * bullet is dropped. Type 4 bullets skip their first draw.
	 */
	public static final void spawnBulletAt(byte type, int x, int y, int vx, int vy, short lifetime) {
		// Player bullets fired during dive frames 22..28 fly with their vertical speed reversed.
		if (type == 1 && player.state == 4 && player.frame > 21 && player.frame < 29) {
			vy = -vy;
		}
		for (int idx = 0; idx < 48; idx++) {
			if (bulletLife[idx] == 0) {
				bulletLife[idx] = (short) (lifetime << 1);
				bulletType[idx] = type;
				bulletX[idx] = x;
				bulletY[idx] = y;
				bulletVx[idx] = vx;
				bulletVy[idx] = vy;
				if (type == 4) {
					bulletHidden[idx] = 1;
				}
				return;
			}
		}
	}

	public static final void removeBullet(int idx) {
		bulletLife[idx] = 0;
	}

	/**
	 * Player bullets pick a straight, left or right sprite by vx, with left and right swapped when
	 * moving down; type 4 alternates between two frames by life parity.
	 */
	public static final void drawBullets() {
		for (int idx = 0; idx < 48; idx++) {
			if (bulletLife[idx] != 0) {
				bulletSprite = 0;
				switch (bulletType[idx]) {
				case 1:
				case 2:
					if (bulletVx[idx] == 0) {
						bulletSprite = 76;
					} else if (bulletVx[idx] < 0) {
						bulletSprite = 75;
					} else {
						bulletSprite = 77;
					}
					if (bulletVy[idx] > 0) {
						if (bulletSprite == 75) {
							bulletSprite = 77;
							break;
						}
						if (bulletSprite == 77) {
							bulletSprite = 75;
						}
					}
					break;
				case 4:
					bulletSprite = 37 + (bulletLife[idx] & 1);
					break;
				default:
					break;
				}
				if (bulletHidden[idx] > 0) {
					bulletHidden[idx]--;
				} else {
					GameResources.drawFrame(bulletSprite, 0, bulletX[idx] - cameraX >> 12, bulletY[idx] >> 12);
				}
			}
		}
	}

	/**
	 * Allocates the effect arrays once and marks the 24 used slots free.
	 */
	public static final void allocEffects() {
		if (effectX == null) {
			effectX = new int[25];
			effectY = new int[25];
			effectVx = new int[25];
			effectVy = new int[25];
			effectType = new byte[25];
			effectFrame = new byte[25];
			effectDelayReset = new byte[25];
			effectDelay = new byte[25];
			effectOwner = new byte[25];
		}
		for (int idx = 0; idx < 24; idx++) {
			effectFrame[idx] = -1;
		}
	}

	public static final void freeEffects() {
		effectX = null;
		effectY = null;
		effectVx = null;
		effectVy = null;
		effectFrame = null;
		effectType = null;
		effectDelay = null;
		effectDelayReset = null;
		effectOwner = null;
	}

	/**
	 * World effects move with the scrolling ground by subtracting scrollVel. Each frame lasts
	 * delay + 1 ticks (delay 2 shows it for 3), then animFrames decides: -1 frees the slot and -2
	 * loops to the start.
	 */
	public static final void updateEffects() {
		for (int idx = 0; idx < 24; idx++) {
			if (effectFrame[idx] != -1) {
				if (effectOwner[idx] == -1) {
					effectY[idx] -= scrollVel;
				}
				if (effectDelay[idx] <= effectDelayReset[idx]) {
					effectX[idx] += effectVx[idx];
					effectY[idx] += effectVy[idx];
				}
				if (effectDelay[idx] == 0) {
					effectDelay[idx] = effectDelayReset[idx];
					effectFrame[idx]++;
					short frame = animFrames[effectType[idx]][effectFrame[idx]];
					if (frame == -1) {
						effectFrame[idx] = -1;
					} else if (frame == -2) {
						effectFrame[idx] = 0;
					} else if (frame != -3 && frame != -4 && (frame & ~0x7fff) != 0) {
						effectFrame[idx]++;
					}
				} else {
					effectDelay[idx]--;
				}
			}
		}
	}

	/**
	 * Frees every effect attached to pool entry owner.
	 */
	public static final void removeEffectsOf(int owner) {
		for (int idx = 0; idx < 24; idx++) {
			if (effectOwner[idx] == owner) {
				effectFrame[idx] = -1;
			}
		}
	}

	public static final int addEffect(byte type, int x, int y, int vx, int vy, byte delay) {
		return addEffectFull(type, x, y, vx, vy, delay, -1);
	}

	public static final int addEffectOn(byte type, Entity target, int vx, int vy, byte delay) {
		return addEffectFull(type, target.x, target.y, vx, vy, delay, -1);
	}

	/**
	 * Takes the first free slot; owned effects store their position shifted to pixels and are
	 * drawn relative to the owner. Returns the slot, or the spare 24 when the pool is full.
	 */
	public static final int addEffectFull(byte type, int x, int y, int vx, int vy, byte delay, int owner) {
		for (int slot = 0; slot < 24; slot++) {
			if (effectFrame[slot] == -1) {
				effectOwner[slot] = (byte) owner;
				if (owner != -1) {
					effectX[slot] = x >> 12;
					effectY[slot] = y >> 12;
				} else {
					effectX[slot] = x;
					effectY[slot] = y;
				}
				effectVx[slot] = vx;
				effectVy[slot] = vy;
				effectFrame[slot] = 0;
				effectType[slot] = type;
				effectDelay[slot] = delay;
				effectDelayReset[slot] = delay;
				return slot;
			}
		}
		return 24;
	}

	/**
	 * Draws the effects of one layer: layer 0 for types 6, 10 and 11, layer 1 for 13, 14, 16 and
	 * 18..23, and layer 2 for the rest. Effects still in an extra delay are not drawn.
	 */
	public static final void drawEffects(int layer) {
		for (int idx = 0; idx < 24; idx++) {
			if (effectFrame[idx] != -1 && effectDelay[idx] <= effectDelayReset[idx]) {
				switch (effectType[idx]) {
				case 6:
				case 10:
				case 11:
					if (layer != 0) {
						continue;
					}
					break;
				case 13:
				case 14:
				case 16:
				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
					if (layer != 1) {
						continue;
					}
					break;
				default:
					if (layer != 2) {
						continue;
					}
					break;
				}
				if (animFrames[effectType[idx]][effectFrame[idx]] == -3) {
					GameScreen.resetClipToGameArea();
					// Line effects take a colour from the slot index: red plus 0x1010 per step of
					// the low 4 bits of idx.
					gfx.setColor(-65536 + (idx & 0xf) * 4112);
					int x = effectX[idx] - cameraX >> 12;
					int y = effectY[idx] >> 12;
					gfx.drawLine(x, y, x + (effectVx[idx] >> 10), y + (effectVy[idx] >> 10));
				} else if (animFrames[effectType[idx]][effectFrame[idx]] != -4) {
					if (effectOwner[idx] == -1) {
						GameResources.drawFrameAt(animFrames[effectType[idx]][effectFrame[idx]], effectX[idx] - cameraX >> 12, effectY[idx] >> 12);
					} else {
						GameResources.drawFrameAt(animFrames[effectType[idx]][effectFrame[idx]], (Entity.pool[effectOwner[idx]].x - cameraX >> 12) + effectX[idx],
						    (Entity.pool[effectOwner[idx]].y >> 12) + effectY[idx]);
					}
				}
			}
		}
	}

	/**
	 * Fresh spawner arrays with every slot free, created by initPlayer for each level.
	 */
	public static final void initSpawners() {
		spawnerX = new int[6];
		spawnerY = new int[6];
		spawnerInterval = new byte[6];
		spawnerTimer = new byte[6];
		spawnerKind = new byte[6];
		spawnerRemain = new byte[6];
		spawnerState = new byte[6];
		spawnerParam = new byte[6];
		spawnerValue = new short[6];
		for (int idx = 0; idx < 6; idx++) {
			spawnerState[idx] = -1;
		}
	}

	/**
	 * Each spawner with spawns left counts its timer down, spawns at 0, then waits interval again:
	 * delay 0, interval 5 and count 3 spawn on the 1st, 7th and 13th tick.
	 */
	public static final void updateSpawners() {
		for (int idx = 0; idx < 6; idx++) {
			if (spawnerRemain[idx] > 0) {
				if (spawnerTimer[idx] == 0) {
					spawnerTimer[idx] = spawnerInterval[idx];
					spawnerRemain[idx]--;
					Entity spawned = Entity.spawnTypedFull(spawnerKind[idx], spawnerX[idx], spawnerY[idx], (byte) idx);
					spawned.setAnimation(spawnerParam[idx], 0);
				} else {
					spawnerTimer[idx]--;
				}
			}
		}
	}

	/**
	 * Claims a free slot, with counts of 6 and 4 reduced to 4 and 2; when all six slots are taken,
	 * the spawner is dropped.
	 */
	public static final void addSpawner(byte kind, int x, int y, byte count, byte interval, byte delay, byte param, short value) {
		if (count == 6) {
			count = 4;
		} else if (count == 4) {
			count = 2;
		}
		for (int slot = 0; slot < 6; slot++) {
			if (spawnerState[slot] == -1) {
				spawnerTimer[slot] = delay;
				spawnerInterval[slot] = interval;
				spawnerRemain[slot] = count;
				spawnerCount = count;
				spawnerState[slot] = count;
				spawnerX[slot] = x;
				spawnerY[slot] = y;
				spawnerKind[slot] = kind;
				spawnerParam[slot] = param;
				spawnerValue[slot] = value;
				return;
			}
		}
	}

	/**
	 * Loads the tileset and the level file l<level> and sets up the map and camera. The file holds
	 * the width and height (16-bit little endian), one byte per tile, an object count and 4 bytes
	 * per object: column, 16-bit y in tiles and type.
	 */
	public static final void loadMap(int level) {
		tileset = null;
		System.gc();
		String tilesName = "city.png";
		if (level == 2 || level == 0 || level == 6) {
			tilesName = "sea.png";
		} else if (level == 3 || level == 7) {
			tilesName = "sand.png";
		} else if (level == 4 || level == 8) {
			tilesName = "mountain.png";
		}
		byte[] tileData = GameResources.readData(tilesName);
		tileset = Image.createImage(tileData, 0, tileData.length);
		tilesPerRow = tileset.getWidth() / 24;
		byte[] stream = GameResources.readData("l" + level);
		int dataPtr = 0;
		mapWidthTiles = stream[dataPtr++] & 0xff | stream[dataPtr++] << 8;
		mapHeightTiles = stream[dataPtr++] & 0xff | stream[dataPtr++] << 8;
		mapTiles = new byte[mapWidthTiles * mapHeightTiles];
		mapPixelWidth = mapWidthTiles * 24 << 12;
		for (int idx = 0; idx < mapTiles.length; idx++) {
			mapTiles[idx] = stream[dataPtr++];
		}
		// The view starts with its bottom 4 tiles above the map's end and is centred horizontally:
		// a width of 12 tiles gives (288 - 176) / 2 = 56 pixels.
		cameraY = (mapHeightTiles - 4) * 24 - 320 << 12;
		cameraX = mapWidthTiles * 24 - 176 >> 1 << 12;
		int mapObjCount = stream[dataPtr++] & 0xff | stream[dataPtr++] << 8 & 0xff00;
		mapObjY = new int[mapObjCount];
		mapObjColumn = new byte[mapObjCount];
		mapObjType = new byte[mapObjCount];
		mapObjIndex = 0;
		for (int idx = 0; idx < mapObjCount; idx++) {
			mapObjColumn[idx] = stream[dataPtr++];
			mapObjY[idx] = stream[dataPtr++] & 0xff;
			mapObjY[idx] |= stream[dataPtr++] << 8 & 0xff00;
			// Object y is stored in fixed point, one tile lower than in the file.
			mapObjY[idx]++;
			mapObjY[idx] *= 98304;
			mapObjType[idx] = stream[dataPtr++];
		}
		// Uses mapId, which equals level at the call in updateScene.
		switch (mapId) {
		case 0:
		case 2:
		case 6:
			remapTiles(remapSea);
			break;
		case 1:
		case 5:
			remapTiles(remapCity);
			break;
		case 3:
		case 7:
			remapTiles(remapSand);
			break;
		case 4:
		case 8:
			remapTiles(remapMountain);
			break;
		default:
			break;
		}
		initMapView(cameraX >> 12, cameraY >> 12);
	}

	/**
	 * Builds a 256-entry table: listed tiles take their replacement, then every id is lowered by
	 * the number of listed tiles below it, so the ids close up. With remapSea, tile 40 becomes 4
	 * (36 listed keys lie below it), and tile 42 becomes 41 and then 5.
	 */
	public static final void remapTiles(short[] dictionary) {
		short[] converted = new short[256];
		for (short n = 0; n < 256; n++) {
			converted[n] = n;
		}
		for (int idx = 0; idx < 256; idx++) {
			tmp = 0;
			while (tmp < dictionary.length && dictionary[tmp] < idx) {
				tmp += 2;
			}
			if (tmp < dictionary.length && dictionary[tmp] == idx) {
				converted[idx] = dictionary[tmp + 1];
			}
		}
		// close the gaps left by the removed tiles
		for (int idx = 0; idx < 256; idx++) {
			tmp = 0;
			while (tmp < dictionary.length && dictionary[tmp] < converted[idx]) {
				tmp += 2;
			}
			converted[idx] -= tmp >> 1;
		}
		for (int idx = 0; idx < mapTiles.length; idx++) {
			mapTiles[idx] = (byte) converted[mapTiles[idx] & 0xff];
		}
	}

	public static final void freeMap() {
		tileset = null;
		mapObjY = null;
		mapObjColumn = null;
		mapTiles = null;
		mapObjType = null;
	}

	/**
	 * Follows the player horizontally, fires every map object that has come within one tile above
	 * the view, then runs the spawners.
	 */
	public static final void updateMap() {
		// cameraX scales the scroll range by the player's share of the map width: a 288-pixel map
		// has a range of 112, and a player at 144 pixels gives 589824 / 288 = 2048, so 112 * 2048
		// is 56 pixels.
		cameraX = (mapPixelWidth - 720896 >> 12) * (player.x / (mapWidthTiles * 24));
		if (shakeTimer-- > 0) {
			cameraX += cameraShakeTable[shakeTimer % cameraShakeTable.length] << 12;
			if (cameraX < 0) {
				cameraX = 0;
			} else if (cameraX > mapPixelWidth - 720896) {
				cameraX = mapPixelWidth - 720896;
			}
		}
		while (mapObjIndex < mapObjY.length && mapObjY[mapObjIndex] > cameraY - 98304) {
			tmp = mapObjType[mapObjIndex] & 0xff;
			// In a behaviorTable row, action[0] is the action kind and the rest are its arguments.
			short[] action = Entity.behaviorTable[tmp];
			switch (action[0]) {
			case 0: {
				int[] def = Entity.entityDefs[action[1]];
				// Kind 0 spawns an entity from entityDefs with frames, flags, offset, hit box and
				// health; entity type 10 passes the parameter to its first child instead.
				Entity ent = Entity.spawn((short) def[0], (mapObjColumn[mapObjIndex] + action[2]) * 98304, action[3] * 98304 - 98304);
				ent.setAnimation(action[4], 0);
				ent.frameStart = (short) def[1];
				ent.frameEnd = (short) def[2];
				ent.frameDir = 1;
				ent.frame = ent.frameStart;
				ent.frameDelay = (byte) def[3];
				ent.flags = def[4];
				ent.x += def[5] * 98304;
				ent.y += def[6] * 98304;
				ent.setHitBox(def[7], def[8], def[9], def[10]);
				ent.setHealth((short) def[11]);
				if (ent.type == 10) {
					Entity.pool[ent.firstChildIndex()].param = action[5];
					break;
				}
				ent.param = action[5];
				break;
			}
			case 1:
				addSpawner((byte) action[1], (mapObjColumn[mapObjIndex] + action[2]) * 24 << 12, action[3] * 98304 - 98304, (byte) action[4],
				    (byte) action[5], (byte) action[6], (byte) action[7], action[8]);
				break;
			case 5:
				// Kinds 5 and 6 jump the camera by action[2] tiles when the stateFlags mask is set
				// (5) or clear (6), then rewind mapObjIndex so every object from the new view top
				// onward fires again. Both return early, which skips the spawners this tick.
				if ((stateFlags & action[1]) != 0) {
					cameraY += action[2] * 98304;
					while (mapObjIndex >= 0 && mapObjY[mapObjIndex] < cameraY) {
						mapObjIndex--;
					}
					mapObjIndex++;
					return;
				}
				mapObjIndex++;
				return;
			case 6:
				if ((stateFlags & action[1]) == 0) {
					cameraY += action[2] * 98304;
					while (mapObjIndex >= 0 && mapObjY[mapObjIndex] < cameraY) {
						mapObjIndex--;
					}
					mapObjIndex++;
					return;
				}
				mapObjIndex++;
				return;
			case 7:
				showMessage(action[1]);
				break;
			case 8:
				startHook();
				break;
			case 9: {
				// tutorial checks: on failure the map jumps back
				short jump = 0;
				// Each case compares a tutorial counter or flag; on failure it shows message 38
				// and jumps by action[2] tiles, topping up the ammo the check needs.
				switch (action[1]) {
				case 0:
					if (triggerState != 3) {
						jump = action[2];
						showMessage(38);
					}
					triggerState = 0;
					break;
				case 1:
					if (triggerState != spawnerCount) {
						jump = action[2];
						showMessage(38);
					}
					triggerState = 0;
					triggerFlag = 0;
					break;
				case 2:
					if (triggerState != 2 || triggerFlag != 1) {
						jump = action[2];
						showMessage(38);
						if (ammoMissile == 0) {
							ammoMissile++;
						}
					}
					triggerState = 0;
					break;
				case 3:
					if (triggerState < 1) {
						jump = action[2];
						showMessage(38);
						ammoShell = 1;
					}
					stateFlags &= ~6;
					triggerState = 0;
					break;
				case 4:
					if ((stateFlags & 2) == 0) {
						jump = action[2];
						showMessage(38);
						break;
					}
					stateFlags &= ~6;
					break;
				case 5:
					if ((stateFlags & 4) == 0) {
						jump = action[2];
						showMessage(38);
					}
					break;
				default:
					break;
				}
				if (jump != 0) {
					cameraY += jump * 98304;
					while (mapObjIndex >= 0 && mapObjY[mapObjIndex] < cameraY) {
						mapObjIndex--;
					}
					mapObjIndex++;
					return;
				}
				break;
			}
			case 10:
				// Kind 10 ends the level as won: scrolling stops (except on level 8, which dives
				// instead) and the ship brakes.
				GameResources.playSound(1);
				if (mapId != 8) {
					scrollVelTarget = 0;
				}
				player.targetVelY = 0;
				player.targetVelX = 0;
				player.accelX = -player.velX >> 3;
				player.accelY = -player.velY >> 3;
				setScene(10, 10, true);
				if (mapId == 8) {
					player.state = 4;
					player.playAnimation((short) 18, (short) 18, (short) 33, (byte) 1, (byte) 4, 12);
					player.velY = -8192;
					player.targetVelY = -12288;
					player.accelY = -1024;
				}
				sceneStep = 1;
				sceneTime = 0L;
				levelCleared = true;
				break;
			case 16:
				// Kind 16 starts a boss phase unless the boss is dead, or unless phase 5 arrives
				// in the end scene; boss must be set.
				if (action[1] == 5 && sceneId == 10 || boss.health <= 0) {
					break;
				}
				phaseState = (byte) action[1];
				battleTime = 0L;
				break;
			default:
				break;
			}
			mapObjIndex++;
		}
		updateSpawners();
	}

	/**
	 * Sets only the first visible tile row; drawMap recomputes both offsets every frame.
	 */
	public static final void initMapView(int offsetX, int offsetY) {
		tileOffsetX = 0;
		tileOffsetY = offsetY / 24;
	}

	/**
	 * Splits the camera's pixel position into a tile and a negative offset inside it: 50 gives
	 * tile 2 and offset -2.
	 */
	public static final void drawMap(int offsetX, int offsetY) {
		tileOffsetX = offsetX / 24;
		tileOffsetY = offsetY / 24;
		subPixelX = -(offsetX % 24);
		subPixelY = -(offsetY % 24);
		drawMapTiles(gfx, subPixelX, subPixelY);
	}

	/**
	 * Draws 9 columns by 15 rows of tiles (216 x 360 pixels) from the first visible tile, enough
	 * to cover the view with a partial tile on each edge; stops early when a row start passes the
	 * end of mapTiles.
	 */
	public static final void drawMapTiles(Graphics graphics, int startX, int startY) {
		int originX = startX;
		graphics.setColor(-16777216);
		tileIndex = tileOffsetX + tileOffsetY * mapWidthTiles;
		tmpX = 9;
		tmpY = 15;
		if (mapTiles == null) {
			return;
		}
		int row = 0;
		while (row < tmpY) {
			GameScreen.resetClipToGameArea();
			int tileRowStart = tileIndex;
			if (tileIndex > mapTiles.length) {
				return;
			}
			int col = 0;
			while (col < tmpX) {
				tileId = mapTiles[tileIndex] & 0xff;
				tileSrcY = tileId / tilesPerRow * 24;
				tileSrcX = tileId % tilesPerRow * 24;
				graphics.drawRegion(tileset, tileSrcX, tileSrcY, 24, 24, Sprite.TRANS_NONE, startX, startY, Graphics.TOP | Graphics.LEFT);
				col++;
				tileIndex++;
				startX += 24;
			}
			startX = originX;
			tileIndex = tileRowStart;
			row++;
			tileIndex += mapWidthTiles;
			startY += 24;
		}
	}
}
