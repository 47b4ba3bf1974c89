/*
 * Checks single rules of the game's classes by calling their methods directly through GameHarness
 * reflection, with one game shared by the whole class. startGame reaches the main menu with sound
 * on, turns painting off and waits, so the game thread stops advancing and each test is the only
 * caller. Before every test, freshPool rebuilds the entity pool and the effect, bullet and spawner
 * tables. It also puts pool slot 0 back as the player at (100, 300) and zeroes the counters the
 * tests assert on, so no result carries over from an earlier test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Array;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, run in the game's own classes. The game loop is held (GameScreen
 * paintEnabled off) in the main menu, so each test drives the code alone on this thread.
 */
public class RulesTest {
    static final String GC = "GameController", E = "Entity", GS = "GameScreen", GR = "GameResources";
    static final int PX = 4096;

    @BeforeClass
    public static void startGame() {
        GameHarness.start();
        GameHarness.toMainMenu(0, true);
        GameHarness.set(GS, "paintEnabled", false);
        // The condition never holds, so waitFor waits out its whole limit, which gives the loop
        // time to stop.
        GameHarness.waitFor(() -> false, 300);
    }

    @AfterClass
    public static void stopGame() {
        GameHarness.stop();
    }

    @Before
    public void freshPool() {
        // Rebuilding these each test means actors and spawners left by earlier tests can't be
        // found by searches or counted into a wave.
        GameHarness.call(E, "resetPool");
        GameHarness.call(GC, "allocEffects");
        GameHarness.call(GC, "allocBullets");
        GameHarness.call(GC, "initSpawners");
        // Pool slot 0 is the player. It is reactivated with flags 0x400 only, at x 100 and y 300.
        Object player = pool(0);
        GameHarness.set(GC, "player", player);
        GameHarness.set(player, "active", true);
        GameHarness.set(player, "flags", 0x400);
        GameHarness.set(player, "x", 100 * PX);
        GameHarness.set(player, "y", 300 * PX);
        GameHarness.set(GC, "mapPixelWidth", 288 * PX);
        GameHarness.set(GC, "scrollVel", 0);
        // These are the counters the tests read, so each test starts them from 0.
        for (String f : new String[] { "score", "killsDone", "shotsFired", "triggerState", "bonusCount" }) {
            GameHarness.set(GC, f, 0);
        }
    }

    static Object pool(int i) {
        return Array.get(GameHarness.get(E, "pool"), i);
    }

    static Object spawn(int type, int x, int y) {
        // Unlike the raw calls, this helper takes whole units and scales them by PX.
        return GameHarness.call(E, "spawnTyped", type, x * PX, y * PX);
    }

    static int i(Object e, String f) {
        return GameHarness.getInt(e, f);
    }

    static void tick() {
        // One call advances every pooled entity by one update.
        GameHarness.call(E, "updateAll");
    }

    @Test
    public void velocityMovesTowardItsTargetAndStopsThere() {
        Object e = GameHarness.call(E, "spawn", 37, 50 * PX, 100 * PX);
        GameHarness.set(e, "velY", 0);
        GameHarness.set(e, "targetVelY", 0);
        GameHarness.set(e, "targetVelX", 3 * PX);
        GameHarness.set(e, "accelX", -2 * PX);
        tick();
        // The step is the size of accelX, applied toward targetVelX whatever the sign of accelX.
        // From 0, velX goes to 2 and then to 3, clamped at the target rather than 4.
        assertEquals(2 * PX, i(e, "velX"));
        tick();
        assertEquals(3 * PX, i(e, "velX"));
        // x adds each new velocity: 50 + 2 + 3 = 55.
        assertEquals(55 * PX, i(e, "x"));
    }

    @Test
    public void animationWrapsInItsRangeAndAOneShotStopsOnItsEnd() {
        Object e = GameHarness.call(E, "spawn", 37, 50 * PX, 100 * PX);
        GameHarness.set(e, "velY", 0);
        GameHarness.set(e, "targetVelY", 0);
        GameHarness.callOn(e, "playAnimation", 7, 7, 4, 1, 1, 12);
        tick();
        // The first animation is a one-shot. It settles on frame 4 with flag bits 0xc clear and
        // stays there on later ticks.
        assertEquals(4, i(e, "frame"));
        assertEquals(0, i(e, "flags") & 0xc);
        tick();
        assertEquals(4, i(e, "frame"));
        GameHarness.callOn(e, "playAnimation", 1, 2, 3, 1, 2, 4);
        tick();
        assertEquals(2, i(e, "frame"));
        tick();
        tick();
        tick();
        // The second animation keeps cycling, so four ticks after it starts the frame has wrapped
        // back to 1.
        assertEquals(1, i(e, "frame"));
    }

    @Test
    public void destroyedActorsPayAndCountByKindAndTakeTheirChildAlong() {
        Object mig = spawn(1, 50, 100);
        // The type 1 actor survives 10 damage and is destroyed by 6 more, so its health is 16. Its
        // kill pays 16 * 16 and counts one kill.
        GameHarness.callOn(mig, "damage", -10);
        assertTrue(GameHarness.getBool(mig, "active"));
        GameHarness.callOn(mig, "damage", -6);
        assertFalse(GameHarness.getBool(mig, "active"));
        assertEquals(16 * 16, GameHarness.getInt(GC, "score"));
        assertEquals(1, GameHarness.getInt(GC, "killsDone"));
        Object tank = GameHarness.call(E, "spawn", 10, 80 * PX, 100 * PX);
        GameHarness.callOn(tank, "setHealth", 20);
        GameHarness.set(tank, "flags", 0x920);
        // The tank's first child is the turret, type 11. Destroying the tank deactivates the
        // turret, and the tank's kind is counted in shotsFired and triggerState instead of
        // killsDone.
        Object turret = pool((Integer) GameHarness.callOn(tank, "firstChildIndex"));
        assertEquals(11, i(turret, "type"));
        GameHarness.callOn(tank, "damage", -20);
        assertFalse(GameHarness.getBool(turret, "active"));
        assertEquals(1, GameHarness.getInt(GC, "shotsFired"));
        assertEquals(2, GameHarness.getInt(GC, "triggerState"));
    }

    @Test
    public void thePlayerDoesNotDieButStartsItsCountdown() {
        Object player = pool(0);
        GameHarness.callOn(player, "setHealth", 5);
        GameHarness.callOn(player, "damage", -13);
        assertTrue(GameHarness.getBool(player, "active"));
        // A lethal hit leaves the player active in state 5, with a timer of 64.
        assertEquals(5, i(player, "state"));
        assertEquals(64, i(player, "timer"));
        GameHarness.callOn(player, "damage", 32);
        // A positive damage value doesn't restart the countdown.
        assertEquals(64, i(player, "timer"));
    }

    @Test
    public void searchesKeepToTheirMasksAndHitBoxes() {
        Object mig = spawn(1, 50, 100);
        Object pickup = spawn(6, 52, 100);
        Object dump = spawn(8, 50, 104);
        // The same search box finds the type 1 actor under masks 0x20 and 0x300 and the type 8
        // actor under 0x100 and 0. Moving the box 20 units right finds nothing.
        assertSame(mig, GameHarness.call(E, "findFirstAt", 0x20, 0x300, 40 * PX, 90 * PX, 60 * PX, 110 * PX));
        assertSame(dump, GameHarness.call(E, "findFirstAt", 0x100, 0, 40 * PX, 90 * PX, 60 * PX, 110 * PX));
        assertNull(GameHarness.call(E, "findFirstAt", 0x20, 0x300, 60 * PX, 90 * PX, 80 * PX, 110 * PX));
        Object player = pool(0);
        GameHarness.set(player, "x", 52 * PX);
        GameHarness.set(player, "y", 118 * PX);
        // The player sits at (52, 118) with a hit box 10 units each way. findBlocker picks the
        // pickup or the type 1 actor depending on the mask.
        GameHarness.callOn(player, "setHitBox", -10, -10, 10, 10);
        assertSame(pickup, GameHarness.callOn(player, "findBlocker", 0x80, 0x300));
        assertSame(mig, GameHarness.callOn(player, "findBlocker", 0x20, 0x300));
        assertTrue((Boolean) GameHarness.callOn(player, "collidesWith", 0, 0, dump));
        // Offsetting the player by 40 units in y takes it clear of the type 8 actor.
        assertFalse((Boolean) GameHarness.callOn(player, "collidesWith", 0, 40 * PX, dump));
    }

    @Test
    public void aWavePaysItsValueOnlyWhenEveryMemberIsDestroyed() {
        Object[] wave = new Object[3];
        // This sets up a wave of three type 1 actors worth 1000. Spawning with spawnTypedFull
        // joins each actor to the open spawner.
        GameHarness.call(GC, "addSpawner", 1, 0, 0, 3, 10, 0, 1, 1000);
        for (int k = 0; k < 3; k++) {
            wave[k] = GameHarness.call(E, "spawnTypedFull", 1, (40 + 30 * k) * PX, 100 * PX, 0);
            GameHarness.callOn(wave[k], "damage", -20);
        }
        // Three kills at 256 each plus the wave's 1000 gives 1768. The spawner's slot is then
        // marked -1.
        assertEquals(3 * 16 * 16 + 1000, GameHarness.getInt(GC, "score"));
        assertEquals(1, GameHarness.getInt(GC, "bonusCount"));
        assertEquals(-1, Array.getByte(GameHarness.get(GC, "spawnerState"), 0));
        GameHarness.call(GC, "addSpawner", 1, 0, 0, 3, 10, 0, 1, 1000);
        for (int k = 0; k < 3; k++) {
            wave[k] = GameHarness.call(E, "spawnTypedFull", 1, (40 + 30 * k) * PX, 100 * PX, 0);
        }
        // Moved to y 420, the first member is lost on the next tick. Killing the other two then
        // pays no bonus, bonusCount stays 1, and the slot still ends at -1.
        GameHarness.set(wave[0], "y", 420 * PX);
        tick();
        GameHarness.callOn(wave[1], "damage", -20);
        GameHarness.callOn(wave[2], "damage", -20);
        assertEquals(1, GameHarness.getInt(GC, "bonusCount"));
        assertEquals(-1, Array.getByte(GameHarness.get(GC, "spawnerState"), 0));
    }

    @Test
    public void playerBulletsHitHostileAirActorsOnly() {
        Object mig = spawn(1, 50, 100);
        Object dump = spawn(8, 90, 100);
        GameHarness.call(GC, "spawnBulletAt", 1, 50 * PX, 100 * PX, 0, 0, 10);
        GameHarness.call(GC, "spawnBulletAt", 1, 90 * PX, 100 * PX, 0, 0, 10);
        GameHarness.set(GS, "tickCount", 0);
        tick();
        assertEquals(8, i(mig, "health"));
        // The type 1 actor loses 8 of its 16 health, while the ground actor under the second
        // bullet keeps its 24.
        assertEquals(24, i(dump, "health"));
    }

    @Test
    public void theMissileHitsWhatTheReticleShowedAndTheShellWhatLiesUnderIt() {
        Object dump = spawn(8, 100, 228);
        GameHarness.set(dump, "health", 100);
        Object missile = spawn(19, 100, 300);
        // The missile starts 72 units below its target, moving up at 3 units per tick and slowing
        // by 192 each tick, and is gone within 70 ticks.
        GameHarness.set(missile, "velY", -12288);
        GameHarness.set(missile, "accelY", 192);
        for (int k = 0; k < 70; k++) {
            tick();
        }
        assertFalse(GameHarness.getBool(missile, "active"));
        // The missile takes 100 down to 36, a hit of 64. The shell dropped 2 units below then
        // takes 36 down to -4, a hit of 40.
        assertEquals(36, i(dump, "health"));
        Object shell = spawn(12, 100, 230);
        for (int k = 0; k < 24; k++) {
            tick();
        }
        assertFalse(GameHarness.getBool(shell, "active"));
        assertEquals(-4, i(dump, "health"));
    }

    @Test
    public void keyStatesSeeANewPressForOneUpdateAndAHoldUntilRelease() {
        Object canvas = GameHarness.get("GameMidlet", "canvas");
        GameHarness.call(GS, "resetKeys");
        GameHarness.callOn(canvas, "keyPressed", -3);
        GameHarness.call(GS, "updateKeys");
        // A new press shows in isJustPressed for one updateKeys only. isHeld lasts until release.
        assertTrue((Boolean) GameHarness.call(GS, "isJustPressed", 17));
        assertTrue((Boolean) GameHarness.call(GS, "isHeld", 17));
        GameHarness.call(GS, "updateKeys");
        assertFalse((Boolean) GameHarness.call(GS, "isJustPressed", 17));
        assertTrue((Boolean) GameHarness.call(GS, "anyHeld", GameHarness.get(GS, "leftKeys")));
        GameHarness.callOn(canvas, "keyPressed", -4);
        GameHarness.call(GS, "updateKeys");
        assertFalse("a new press clears the other side", (Boolean) GameHarness.call(GS, "isHeld", 17));
        GameHarness.callOn(canvas, "keyReleased", -4);
        GameHarness.callOn(canvas, "keyPressed", 35);
        GameHarness.callOn(canvas, "keyReleased", 35);
        GameHarness.call(GS, "updateKeys");
        assertFalse((Boolean) GameHarness.call(GS, "isHeld", 18));
        // Pressing and releasing code 35 between two updates leaves nothing held.
        assertFalse("a tap within one update is lost", (Boolean) GameHarness.call(GS, "isHeld", 11));
        int scene = GameHarness.scene();
        GameHarness.set(GC, "sceneId", 9);
        // A touch at (10, 310), above leftSoftY 330 in scene 9, counts as key 13.
        GameHarness.set(GC, "leftSoftY", 330);
        GameHarness.callOn(canvas, "pointerPressed", 10, 310);
        GameHarness.call(GS, "updateKeys");
        assertTrue("the bottom-left box of a mission is the left soft key", (Boolean) GameHarness.call(GS, "isJustPressed", 13));
        GameHarness.callOn(canvas, "pointerReleased", 10, 310);
        GameHarness.call(GS, "updateKeys");
        // sceneId is restored before the last assert, so a failure doesn't leave the shared game
        // in scene 9.
        GameHarness.set(GC, "sceneId", scene);
        assertFalse("and lifting the touch releases it", (Boolean) GameHarness.call(GS, "isHeld", 13));
    }

    @Test
    public void turretsTurnToTheNearestRotationTowardThePlayer() {
        // Same x with a smaller target y gives angle 0.
        assertEquals("straight up", 0, GameHarness.call(GR, "angleBetween", 50 * PX, 100 * PX, 50 * PX, 40 * PX));
        // The frame data must be loaded before findNearestFrame can search the rows.
        GameHarness.call(GR, "loadFrameData");
        // The tank turret's rows turn by 16: 250 lies 6 from row 0 and 10 from row 15 (240).
        assertEquals(0, GameHarness.call(GR, "findNearestFrame", 121, 250));
    }

    @Test
    public void remapTilesReplacesListedTilesAndClosesTheGaps() {
        GameHarness.set(GC, "mapTiles", new byte[] { 40, 42, 0, 4, (byte) 128 });
        GameHarness.call(GC, "remapTiles", GameHarness.get(GC, "remapSea"));
        // The expected bytes show 40 becoming 4, 42 becoming 5, 0 kept, 4 becoming 0 and (byte)
        // 128 becoming 8.
        assertArrayEquals(new byte[] { 4, 5, 0, 0, 8 }, (byte[]) GameHarness.get(GC, "mapTiles"));
    }

    @Test
    public void loadMapReadsTilesAndObjectsFromThePack() {
        GameHarness.set(GC, "mapId", 3);
        GameHarness.call(GC, "loadMap", 3);
        assertEquals(12, GameHarness.getInt(GC, "mapWidthTiles"));
        assertEquals(90, GameHarness.getInt(GC, "mapHeightTiles"));
        // With 24-unit tiles, the camera starts 4 tiles above the bottom minus 320: (86 * 24 -
        // 320) * PX, which is 1744 units.
        assertEquals(((90 - 4) * 24 - 320) * PX, GameHarness.getInt(GC, "cameraY"));
        int[] ys = (int[]) GameHarness.get(GC, "mapObjY");
        // The first object lies at (90 - 18 - 3 + 1) * 24 = 1680 units.
        assertEquals((90 - 18 - 3 + 1) * 24 * PX, ys[0]);
        assertEquals(11, ((byte[]) GameHarness.get(GC, "mapObjType"))[0]);
        // Object y values never increase, so the map's cursor meets objects in order as the camera
        // moves up.
        for (int k = 1; k < ys.length; k++) {
            assertTrue(ys[k] <= ys[k - 1]);
        }
    }

    @Test
    public void theRecordRoundTrips() {
        GameHarness.setByte("stats", 2, 1);
        GameHarness.setByte("unlocks", 4, 2);
        GameHarness.set(GC, "score", 123456);
        GameHarness.set(GR, "languageIndex", 3);
        GameHarness.set(GR, "newGame", false);
        GameHarness.call(GR, "saveRecord");
        // resetDefaults clears memory, so loadRecord must restore each value from the record.
        GameHarness.call(GR, "resetDefaults");
        assertTrue((Boolean) GameHarness.call(GR, "loadRecord"));
        assertEquals(1, Array.getByte(GameHarness.get(GR, "stats"), 2));
        assertEquals(2, Array.getByte(GameHarness.get(GR, "unlocks"), 4));
        assertEquals(123456, GameHarness.getInt(GC, "score"));
        assertEquals(3, GameHarness.getInt(GR, "languageIndex"));
        assertFalse(GameHarness.getBool(GR, "newGame"));
    }

    @Test
    public void thePackGivesEachEntryItsOwnBytes() {
        byte[] level = (byte[]) GameHarness.call(GR, "readData", "l0");
        // Each entry starts with its own bytes, not bytes from a neighbouring entry.
        assertArrayEquals(new byte[] { 12, 0, (byte) 160, 0 }, java.util.Arrays.copyOf(level, 4));
        byte[] png = (byte[]) GameHarness.call(GR, "readData", "numbers.png");
        assertEquals((byte) 0x89, png[0]);
        // PNG files begin with 0x89 and hold the big-endian image width in bytes 16 to 19, which
        // here must be 89.
        assertEquals(89, ((png[16] & 0xff) << 24) | ((png[17] & 0xff) << 16) | ((png[18] & 0xff) << 8) | (png[19] & 0xff));
        assertNull(GameHarness.call(GR, "readData", "nothing"));
    }

    @Test
    public void fieldReadersAndWrapTextSplitWhereTheyShould() {
        ByteArrayInputStream in = new ByteArrayInputStream("name, 12,7\r\nEND".getBytes());
        // readField stops at the comma. readInt skips the space and stops at the comma or the
        // CRLF.
        assertEquals("name", GameHarness.call(GR, "readField", in));
        assertEquals(12, GameHarness.call(GR, "readInt", in));
        assertEquals(7, GameHarness.call(GR, "readInt", in));
        // wrapText puts a separator at each end, and keeps the existing break when the text fits
        // the width.
        assertEquals("|ab|cd|", GameHarness.call(GR, "wrapText", "ab|cd", 178));
        String wrapped = (String) GameHarness.call(GR, "wrapText", "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx", 60);
        // Sixty-eight letters at width 60 must get a break before the closing separator.
        assertTrue(wrapped, wrapped.indexOf('|', 1) < wrapped.length() - 1);
    }

    @Test
    public void shopTextReplacesThePriceWithOwnedOrLocked() {
        Object texts = GameHarness.get(GR, "texts");
        GameHarness.set(GC, "menuItem", 13);
        for (int stat : new int[] { 1, -1, 0 }) {
            GameHarness.setByte("stats", 0, stat);
            // The text is reset each pass because updateShopText rewrites texts[116] in place.
            Array.set(texts, 116, "Guns|$9990|more");
            GameHarness.call(GC, "updateShopText");
            String shown = (String) Array.get(texts, 116);
            // Stat 1 puts text 101 between doubled separators in place of the price. Stat -1 puts
            // text 88 in its place and drops the separator before "more". Stat 0 leaves the price.
            String want = stat == 1 ? "Guns||" + Array.get(texts, 101) + "||more" : stat == -1 ? "Guns||" + Array.get(texts, 88) + "more" : "Guns|$9990|more";
            assertEquals(want, shown);
        }
    }
}
