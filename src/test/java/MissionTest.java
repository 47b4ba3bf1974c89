/*
 * Flies missions in the running game, starting each test at the main menu. GameHarness.startLevel
 * begins a level, and skipTo moves the map's object cursor to a behaviorTable row, so a test
 * reaches the end, a boss or the carrier without flying the whole map. Tests then spawn actors
 * through Entity.spawnTyped, press keys for counted frames, and wait on scene and controller
 * fields. Afterwards they check what the game keeps: unlock bytes, score, kill counts, ammo and
 * fuel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The jobs of a mission, flown in the running game from the main menu. */
public class MissionTest {
    static final String GC = "GameController";
    /** behaviorTable rows, as tools/levels.py names them. */
    static final int CARRIER = 20, BOSS5 = 21, END = 29, CHECK0 = 31, MSG_THREE = 39;
    /**
     * Positions and speeds are fixed-point, and PX is one whole unit, so 80 * PX is 80 units.
     */
    static final int PX = 4096;

    @Before
    public void start() {
        GameHarness.start();
        GameHarness.toMainMenu(0, false);
    }

    @After
    public void stop() {
        GameHarness.stop();
    }

    static int gc(String field) {
        return GameHarness.getInt(GC, field);
    }

    static Object player() {
        return GameHarness.get(GC, "player");
    }

    static int unlock(int level) {
        // After a win, the flown level's byte becomes 2 and the levels it opens become 1.
        return Array.getByte(GameHarness.get("GameResources", "unlocks"), level);
    }

    static Object spawn(int type, int x, int y) {
        // The coordinates are passed raw, so callers scale them by PX themselves.
        return GameHarness.call("Entity", "spawnTyped", type, x, y);
    }

    static void awaitReport() {
        // The report is scene 7 at step -1.
        GameHarness.need("the report", () -> GameHarness.scene() == 7 && GameHarness.step() == -1, 30000);
    }

    @Test
    public void missionFlownToItsEndIsWonUnlocksAndReports() {
        GameHarness.startLevel(1);
        GameHarness.skipTo(GameHarness.objectIndex(END));
        // Scene 10 is shared by win and loss, and levelCleared tells them apart.
        GameHarness.need("the win", () -> GameHarness.scene() == 10 && GameHarness.getBool(GC, "levelCleared"), 10000);
        awaitReport();
        assertEquals(2, unlock(1));
        assertEquals(1, unlock(2));
        assertEquals(1, unlock(5));
        String report = (String) Array.get(GameHarness.get("GameResources", "texts"), 116);
        // The report text must show the kills as done/total, taken from the same controller
        // fields.
        assertTrue(report, report.contains(gc("killsDone") + "/" + gc("killsTotal")));
    }

    @Test
    public void declinedReviveLosesTheMissionAndRestoresTheMoneyOfItsStart() {
        GameHarness.startLevel(1);
        GameHarness.set(GC, "score", 8000);
        GameHarness.set(GC, "lives", 1);
        // A hit of -1000 takes the player down at once. With one life left, the revive offer
        // appears instead of a further try.
        GameHarness.callOn(player(), "damage", -1000);
        GameHarness.need("the revive offer", () -> GameHarness.getBool(GC, "confirmOpen"), 10000);
        GameHarness.frames(4);
        // Each cool-down clears the key on its tenth painted frame; from 0 neither does within the hold.
        GameHarness.set(GC, "panelTimer1", 0);
        GameHarness.set(GC, "panelTimer2", 0);
        // The key is held for five frames and then released. The shop must stay closed and the
        // offer must end in a loss.
        GameHarness.press(22);
        GameHarness.frames(5);
        GameHarness.release(22);
        GameHarness.frames(2);
        assertFalse("the shop opened", GameHarness.getBool(GC, "purchaseOpen"));
        GameHarness.need("the loss", () -> GameHarness.scene() == 10 && !GameHarness.getBool(GC, "levelCleared"), 10000);
        GameHarness.need("level select", () -> GameHarness.scene() == 6, 20000);
        // The score goes back to 0, the money the mission started with, even though it was 8000
        // when the player was lost.
        assertEquals(0, gc("score"));
    }

    @Test
    public void quittingFromThePauseMenuRestoresTheMoney() {
        GameHarness.startLevel(1);
        GameHarness.set(GC, "score", 5000);
        // This code opens the pause menu, scene 9 at step 2. One RIGHT moves to the quit row, 11.
        GameHarness.tap(-21);
        GameHarness.awaitMenu(9, 2);
        GameHarness.tap(GameHarness.RIGHT);
        GameHarness.need("the quit row", () -> gc("menuItem") == 11 && !GameHarness.getBool(GC, "menuBusy"), 5000);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.need("level select", () -> GameHarness.scene() == 6, 20000);
        assertEquals(0, gc("score"));
    }

    @Test
    public void failedTutorialCheckJumpsBackToItsStep() {
        GameHarness.startLevel(0);
        int check = GameHarness.objectIndex(CHECK0);
        GameHarness.skipTo(check);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.need("the failed check", () -> gc("lastMessageId") == 38, 10000);
        // After the failed check, the object cursor is at most one past the MSG_THREE row, so the
        // map has been wound back to that step.
        assertTrue(gc("mapObjIndex") <= GameHarness.objectIndex(MSG_THREE) + 1);
        GameHarness.tap(GameHarness.FIRE);
        // Dismissing the failure replays the step, which brings its message 31 back.
        GameHarness.need("the step again", () -> gc("lastMessageId") == 31, 30000);
    }

    @Test
    public void enemyShotDownPaysMoneyAndCountsAKill() {
        GameHarness.startLevel(1);
        int x = GameHarness.getInt(player(), "x"), y = GameHarness.getInt(player(), "y");
        // The type 1 actor is placed 80 units above the player, in the line of the player's fire.
        Object mig = spawn(1, x, y - 80 * PX);
        GameHarness.need("the kill", () -> !GameHarness.getBool(mig, "active"), 10000);
        // One type 1 kill pays 16 * 16 = 256. Health at or below 0 shows the actor was shot down,
        // not just deactivated.
        assertTrue(gc("score") >= 16 * 16);
        assertTrue(gc("killsDone") >= 1);
        assertTrue(GameHarness.getInt(mig, "health") <= 0);
    }

    @Test
    public void bombRingsDestroyTheHostileActorsAroundIt() {
        GameHarness.startLevel(1);
        GameHarness.set(GC, "ammoBomb", 1);
        int x = GameHarness.getInt(player(), "x"), y = GameHarness.getInt(player(), "y");
        // Two hostile ground actors and a type 25 actor are placed around the player before the
        // single bomb is dropped.
        Object dump = spawn(8, x - 40 * PX, y - 90 * PX);
        Object launcher = spawn(5, x + 40 * PX, y - 100 * PX);
        Object fuel = spawn(25, x + 60 * PX, y - 200 * PX);
        GameHarness.tap(GameHarness.FIRE);
        // bombTimer above 1 shows the rings have started.
        GameHarness.need("the rings", () -> gc("bombTimer") > 1, 5000);
        GameHarness.need("the blast", () -> !GameHarness.getBool(dump, "active") && !GameHarness.getBool(launcher, "active"), 10000);
        assertEquals(0, gc("ammoBomb"));
        // The type 25 actor ends with health exactly 0.
        assertTrue(GameHarness.getInt(fuel, "health") == 0);
    }

    @Test
    public void carrierLandingClearsMap2() {
        GameHarness.startLevel(2);
        GameHarness.skipTo(GameHarness.objectIndex(CARRIER));
        // State 6 is the landing approach. The loop below steers while it lasts and the scene is
        // still 9.
        GameHarness.need("the approach", () -> GameHarness.getInt(player(), "state") == 6, 20000);
        Object carrier = GameHarness.get(GC, "boss");
        int key = 0;
        while (GameHarness.scene() == 9 && GameHarness.getInt(player(), "state") == 6) {
            int dx = GameHarness.getInt(carrier, "x") - GameHarness.getInt(player(), "x");
            // There is a 3-unit dead band: for example, dx of 5 * PX wants RIGHT, while dx of 2 *
            // PX wants no key.
            int want = dx > 3 * PX ? GameHarness.RIGHT : dx < -3 * PX ? GameHarness.LEFT : 0;
            // Keys are changed only when the wanted key changes, and the old key is released
            // before the new one is pressed, so opposite keys are never held together.
            if (want != key) {
                if (key != 0) GameHarness.release(key);
                if (want != 0) GameHarness.press(want);
                key = want;
            }
            GameHarness.frames(1);
        }
        // Any key still held is released so that it doesn't carry into the win screens.
        if (key != 0) GameHarness.release(key);
        GameHarness.need("the landing", () -> GameHarness.scene() == 10 && GameHarness.getBool(GC, "levelCleared"), 10000);
        awaitReport();
        assertEquals(2, unlock(2));
    }

    @Test
    public void bossDeathShowsItsMessageAndClearsTheLevel() {
        GameHarness.startLevel(5);
        GameHarness.skipTo(GameHarness.objectIndex(BOSS5));
        // The test waits until the boss exists and phaseState is 1 before hitting it.
        GameHarness.need("the boss", () -> GameHarness.get(GC, "boss") != null && gc("phaseState") == 1, 20000);
        GameHarness.callOn(GameHarness.get(GC, "boss"), "damage", -1000);
        // The death must show message 111, and FIRE dismisses it before the win.
        GameHarness.need("its message", () -> gc("lastMessageId") == 111, 10000);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.need("the win", () -> GameHarness.scene() == 10 && GameHarness.getBool(GC, "levelCleared"), 10000);
        awaitReport();
        assertEquals(2, unlock(5));
    }

    static void openSmsOffer() {
        // Thirty frames let the level settle before the shop is opened.
        GameHarness.frames(30);
        // The cool-down clears the key on its tenth painted frame; from 0 it does not within the tap.
        GameHarness.set(GC, "panelTimer1", 0);
        GameHarness.tap(22);
        GameHarness.need("the shop", () -> GameHarness.getBool(GC, "purchaseOpen"), 5000);
        // FIRE in the shop opens the offer in a submenu.
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.need("the offer", () -> GameHarness.getBool(GC, "submenuOpen"), 5000);
    }

    @Test
    public void smsPurchaseFailsHereAndGrantsNothingButASentOneGrants() {
        GameHarness.startLevel(1);
        int missiles = gc("ammoMissile");
        openSmsOffer();
        // Answering with no message sent, the purchase fails. The submenu closes and the missile
        // count stays as it was.
        GameHarness.tap(22);
        GameHarness.need("the failure shown and cleared", () -> !GameHarness.getBool(GC, "submenuOpen"), 10000);
        assertEquals(missiles, gc("ammoMissile"));
        openSmsOffer();
        // Marking SmsSender as sent lets the reopened offer complete, which grants 5 missiles.
        GameHarness.set("SmsSender", "sent", true);
        GameHarness.need("the grant", () -> gc("ammoMissile") == missiles + 5, 10000);
    }

    @Test
    public void endOfLevel8ClearsTheSave() {
        GameHarness.startLevel(8);
        // Marking level 1 as done gives the save progress that the campaign's end must wipe.
        GameHarness.setByte("unlocks", 1, 2);
        GameHarness.skipTo(GameHarness.objectIndex(END));
        GameHarness.need("the campaign's end", () -> GameHarness.scene() == 10 && GameHarness.getBool(GC, "levelCleared"), 10000);
        // Ten frames pass before FIRE, then FIRE again on the report, and the game goes back to
        // the title scene 5.
        GameHarness.frames(10);
        GameHarness.tap(GameHarness.FIRE);
        awaitReport();
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.need("the title", () -> GameHarness.scene() == 5, 20000);
        assertFalse(GameHarness.getBool("GameResources", "hasSave"));
        // After the wipe, only level 0 is unlocked and no save remains.
        assertEquals(1, unlock(0));
        assertEquals(0, unlock(1));
    }

    @Test
    public void fuelDrainsEveryTickAndAFuelPickupRefills() {
        GameHarness.startLevel(1);
        // With painting off, the game loop stops advancing. waitFor never succeeds, so it just
        // waits out its limit, leaving this thread as the only caller of updatePlayer.
        GameHarness.set("GameScreen", "paintEnabled", false);
        GameHarness.waitFor(() -> false, 300);
        int fuel = gc("fuel");
        GameHarness.call(GC, "updatePlayer");
        // Each updatePlayer drains 512 from fuel.
        assertEquals(fuel - 512, gc("fuel"));
        Object pickup = spawn(25, GameHarness.getInt(player(), "x"), GameHarness.getInt(player(), "y"));
        GameHarness.set(GC, "hurtCooldown", 0);
        GameHarness.call(GC, "updatePlayer");
        // The second update drains another 512 and the pickup adds 1474560, which is why 1024 is
        // taken off and the refill added.
        assertEquals(fuel - 1024 + 1474560, gc("fuel"));
        assertFalse(GameHarness.getBool(pickup, "active"));
    }
}
