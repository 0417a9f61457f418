/*
 * Starts the start world and checks that script 0 ran, saw the screen size in vars 26 and 27, and
 * that a cursor image loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void startRunsScriptZeroOnTheScreenSizeAndShowsTheGameScreen() throws Exception {
        Phone.start("start");
        Phone.waitFor("script 0's mark", () -> Phone.var(100) == 7);
        assertEquals(0, Phone.var(29));
        assertEquals(Phone.width(), Phone.var(26));
        assertEquals(Phone.height(), Phone.var(27));
        assertNotNull(Phone.get("cursorImage"));
        // Idle means gameState 2 with every pixel black (0x000000).
        Phone.waitFor("the idle game screen", () -> ((Number) Phone.get("gameState")).intValue() == 2
                && Phone.count(0, 0, 0, Phone.width(), Phone.height()) == Phone.width() * Phone.height());
    }
}
