/*
 * Drives the game's menus end to end through GameHarness. A fresh game is started before each test
 * and stopped after it. Each test taps key codes into the running game and reads the controller's
 * and resources' fields by name to see the effect. The row helper and the other need-based waits
 * poll until the menu has settled, so each tap is sent only after the previous move has come to
 * rest. Sound is checked in memory and also in byte 1 of record 1 of the RMS store the game saves
 * to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The jobs of the menus, driven by keys in the running game from its start. */
public class MenuTest {
    static final String GC = "GameController", GR = "GameResources";
    /**
     * NO is the code the tests tap to decline a question or to back out of level select.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, NO = -21;

    @Before
    public void start() {
        GameHarness.start();
    }

    @After
    public void stop() {
        GameHarness.stop();
    }

    static int gc(String field) {
        return GameHarness.getInt(GC, field);
    }

    static int at(String cls, String array, int i) {
        // Both byte and int arrays work here, because Array.get boxes each element as a Number.
        return ((Number) Array.get(GameHarness.get(cls, array), i)).intValue();
    }

    static String text(int i) {
        return (String) Array.get(GameHarness.get(GR, "texts"), i);
    }

    static boolean sound() {
        return GameHarness.getBool(GR, "soundEnabled");
    }

    static void tap(int key) {
        GameHarness.tap(key);
    }

    /** Waits for menu row r to be shown and at rest. */
    static void row(int r) {
        // need fails with the label "row r" if the menu hasn't reached that row, and stopped
        // moving, within the limit.
        GameHarness.need("row " + r, () -> gc("menuItem") == r && !GameHarness.getBool(GC, "menuBusy"), 10000);
    }

    /** Byte 1 (0 sound on, 1 off) of the game's saved record, read through the emulator's RMS. */
    static int soundByte() throws Exception {
        // With false, openRecordStore throws instead of creating an empty store, so a missing save
        // fails the test. Record IDs start at 1.
        RecordStore rs = RecordStore.openRecordStore("DMF16", false);
        try {
            return rs.getRecord(1)[1];
        } finally {
            // Closing in finally releases this open even when getRecord throws.
            rs.closeRecordStore();
        }
    }

    /** From the main menu: FIRE at New game, then level select. */
    static void toLevelSelect() {
        GameHarness.toMainMenu(0, false);
        tap(FIRE);
        // Level select shows as scene 6 at step 1.
        GameHarness.need("level select", () -> GameHarness.scene() == 6 && GameHarness.step() == 1, 20000);
    }

    @Test
    public void startReachesMainMenuOnNewGame() {
        GameHarness.toMainMenu(0, false);
        assertEquals(1, gc("menuItem"));
        assertTrue(GameHarness.alive());
    }

    @Test
    public void chosenLanguageIsLoadedAndSaved() throws Exception {
        // The first argument is the language index and the second is the sound answer. Here 2 must
        // come back as languageIndex after a reload.
        GameHarness.toMainMenu(2, false);
        String de = new String(Files.readAllBytes(Paths.get("src/main/resources/de")), StandardCharsets.UTF_8);
        // substring(1) drops the file's first character before splitting on CRLF. The -1 limit
        // keeps empty lines, so index 7 lines up with texts[7].
        assertEquals(de.substring(1).split("\r\n", -1)[7], text(7));
        // Clobbering languageIndex and then reloading the record proves that 2 came from the save,
        // not from memory.
        GameHarness.set(GR, "languageIndex", 0);
        GameHarness.call(GR, "loadRecord");
        assertEquals(2, GameHarness.getInt(GR, "languageIndex"));
    }

    @Test
    public void soundAnswerAndToggleAreKept() throws Exception {
        GameHarness.toMainMenu(0, true);
        assertTrue(sound());
        // Two RIGHT taps walk rows 1, 2 and 3. Row 3 is the sound toggle, and each FIRE on it
        // flips soundEnabled and rewrites the saved byte.
        tap(RIGHT);
        row(2);
        tap(RIGHT);
        row(3);
        tap(FIRE);
        GameHarness.need("sound off", () -> !sound(), 2000);
        assertEquals(1, soundByte());
        tap(FIRE);
        GameHarness.need("sound on", MenuTest::sound, 2000);
        assertEquals(0, soundByte());
    }

    @Test
    public void helpAndAboutShowTextThatScrolls() {
        GameHarness.toMainMenu(0, false);
        tap(RIGHT);
        scrolls(2);
        tap(RIGHT);
        row(3);
        // One RIGHT from row 3 lands on row 5, the about text, so row 4 is passed over here.
        tap(RIGHT);
        scrolls(5);
    }

    static void scrolls(int r) {
        row(r);
        assertEquals(60, gc("textPanelTargetX"));
        int page = gc("scrollPage"), last = -1;
        // last starts at -1, so DOWN is always tapped at least once. The loop stops when a tap no
        // longer moves scrollOffset.
        while (gc("scrollOffset") != last) {
            last = gc("scrollOffset");
            tap(DOWN);
        }
        // The bottom must be reached: for example, page 10 with maxScroll 37 needs last to be at
        // least 25.
        assertTrue("scrolled " + last, last > 0 && last + page >= gc("maxScroll") - 2);
        tap(UP);
        // UP goes back by page plus one, clamped at 0. With page 10 and last 25 the offset becomes
        // 14.
        assertEquals(Math.max(0, last - page - 1), gc("scrollOffset"));
    }

    @Test
    public void newGameOverSaveAsksAndContinueShows() {
        GameHarness.toMainMenu(0, false);
        // Unlocking level 1 and then saving and reloading is what sets hasSave, which brings back
        // the Continue row 0.
        GameHarness.setByte("unlocks", 1, 1);
        GameHarness.call(GR, "saveRecord");
        GameHarness.call(GR, "loadRecord");
        assertTrue(GameHarness.getBool(GR, "hasSave"));
        tap(LEFT); // without a save this skips Continue and lands on Exit
        row(0);
        tap(RIGHT);
        row(1);
        tap(FIRE);
        // FIRE on New game over a save opens the question on row 23. NO returns to Continue on the
        // title scene and leaves the unlocks untouched.
        row(23);
        tap(NO);
        row(0);
        assertEquals(5, GameHarness.scene());
        assertEquals(1, at(GR, "unlocks", 1));
    }

    @Test
    public void exitAsksThenEndsTheMidlet() {
        GameHarness.toMainMenu(0, false);
        tap(LEFT);
        // Without a save, LEFT from New game wraps past Continue to Exit on row 6. FIRE there
        // opens the question on row 24.
        row(6);
        tap(FIRE);
        row(24);
        assertTrue(GameHarness.alive());
        tap(FIRE);
        GameHarness.need("the game thread's end", () -> !GameHarness.alive(), 10000);
        // running is checked so that a thread which died from an exception isn't mistaken for an
        // exit.
        assertFalse("still running (a crash, not an exit)", GameHarness.getBool(GC, "running"));
    }

    @Test
    public void levelSelectCyclesUnlockedLevelsAndGoesBack() {
        toLevelSelect();
        GameHarness.setByte("unlocks", 1, 1);
        GameHarness.setByte("unlocks", 4, 1);
        assertEquals(0, gc("levelCursor"));
        // Only levels 0, 1 and 4 are unlocked, so RIGHT skips the locked ones and wraps to 0, and
        // LEFT from 0 wraps back to 4.
        for (int level : new int[] { 1, 4, 0 }) {
            tap(RIGHT);
            assertEquals(level, gc("levelCursor"));
        }
        tap(LEFT);
        assertEquals(4, gc("levelCursor"));
        tap(NO);
        GameHarness.awaitMenu(5, 1);
    }

    @Test
    public void shopRefusesWhatMoneyCannotBuyAndSellsWhatItCan() {
        toLevelSelect();
        for (int i = 0; i < 9; i++) {
            // Only level 1 is unlocked, so the flight that starts from it is known.
            GameHarness.setByte("unlocks", i, i == 1 ? 1 : 0);
        }
        GameHarness.set(GC, "levelCursor", 1);
        tap(FIRE);
        GameHarness.awaitMenu(8, 1);
        row(21);
        tap(FIRE);
        row(13);
        // With no money, the shop row offers no buy command, and FIRE leaves row 13 and stats[0]
        // unchanged.
        assertEquals(-1, gc("softKeyRightCmd"));
        tap(FIRE);
        row(13);
        assertEquals(0, at(GR, "stats", 0));
        GameHarness.set(GC, "score", 20000);
        // Moving off the row and back re-evaluates it after the score is raised, so the buy
        // command appears.
        tap(RIGHT);
        row(14);
        tap(LEFT);
        row(13);
        assertNotEquals(-1, gc("softKeyRightCmd"));
        tap(FIRE);
        row(25);
        tap(FIRE);
        row(13);
        assertEquals(1, at(GR, "stats", 0));
        // The item costs 9990, so 20000 drops to 10010. Text 101 then appears in the shop text,
        // standing where the price was.
        assertEquals(10010, gc("score"));
        assertTrue(text(116).contains(text(101)));
    }
}
