import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Only checks that the harness starts the game and its loop runs. */
public class HarnessSmokeTest {
    @BeforeClass
    public static void startGame() {
        GameHarness.start();
    }

    @AfterClass
    public static void stopGame() {
        GameHarness.stop();
    }

    @Test
    public void gameLoopRuns() {
        assertTrue(GameHarness.waitFor(() -> GameHarness.getBool("GameController", "running"), 10000));
    }
}
