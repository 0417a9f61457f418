/*
 * Checks three ways of pausing scene 0 of the scene world: key 0, the canvas's hideNotify, and a
 * pauseApp then startApp from the emulator. The tests share one running MIDlet, and each ends with
 * the scene shown again, so any order works.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Pausing in scene 0 of the scene test's world. */
public class PauseTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start("scene");
        Phone.waitFor("scene 0", PauseTest::sceneShown);
    }

    /**
     * The scene counts as shown when more than half the screen is green; on a 100x100 screen that
     * takes over 5000 green pixels.
     */
    private static boolean sceneShown() {
        return Phone.count(0x00FF00, 0, 0, Phone.width(), Phone.height()) > Phone.width() * Phone.height() / 2;
    }

    private static void pausedThenResumedByAKey() throws Exception {
        // The pause screen is gameState 7, with the green scene gone and at least one white pixel
        // drawn.
        Phone.waitFor("the pause screen", () -> (Integer) Phone.get("gameState") == 7 && !sceneShown()
                && Phone.count(0xFFFFFF, 0, 0, Phone.width(), Phone.height()) > 0);
        // Key 49 (1) stands for any key; leaving the pause must land in gameState 2 with the scene
        // redrawn.
        Phone.press(49);
        Phone.waitFor("the scene again", () -> (Integer) Phone.get("gameState") == 2 && sceneShown());
    }

    @Test
    public void keyZeroPausesUntilAKey() throws Exception {
        Phone.press(48);
        pausedThenResumedByAKey();
    }

    @Test
    public void hideNotifyPausesUntilAKey() throws Exception {
        Object canvas = Phone.get("activeCanvas");
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        pausedThenResumedByAKey();
    }

    @Test
    public void pauseAppThenStartAppGoesOnInTheGame() throws Exception {
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        // start takes state 1, which the run loop leaves for state 2 once no script runs
        Phone.waitFor("the game again", () -> (Integer) Phone.get("gameState") == 2
                && (Integer) Phone.get("previousMode") == 1 && sceneShown());
        assertEquals(0, Phone.var(69));
    }
}
