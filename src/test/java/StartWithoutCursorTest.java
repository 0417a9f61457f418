/*
 * Starts a world that has no cursor image and checks that script 0 still runs while cursorImage
 * stays null.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartWithoutCursorTest {
    @Test
    public void missingCursorImageLoadsAsNoImageAndTheStartGoesOn() throws Exception {
        Phone.start("nocursor");
        Phone.waitFor("script 0's mark", () -> Phone.var(100) == 7);
        assertNull(Phone.get("cursorImage"));
    }
}
