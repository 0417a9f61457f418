import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game in a world of two scenes; the tests walk it in name order.
 *
 * scene/objects.bin: scene 0 (enter script 1, leave script 2) with object 0 at (40,88) leading to
 * scene 1 and object 1 at (140,88) with action script 3 (cell 0 = 1, cell 1 = text "ACTION");
 * scene 1 (enter script 4) with one object. Scripts 1, 2, 4 count in vars 100, 101, 103. Script 0
 * starts a new game and writes var 69 = 0. 0.png is green, 1.png blue.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneTest {
    /**
     * Key codes of the digit keys 4, 6 and 5.
     */
    private static final int LEFT = 52, RIGHT = 54, FIRE = 53;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("scene");
    }

    private static int pixels(int rgb) {
        return Phone.count(rgb, 0, 0, Phone.width(), Phone.height());
    }

    @Test
    public void a_newGameEntersSceneZeroAndDrawsItsPicture() throws Exception {
        Phone.waitFor("scene 0's enter script", () -> Phone.var(100) == 1);
        // Var 69 is the scene and var 70 the object under the cursor, and both start at 0.
        assertEquals(0, Phone.var(69));
        assertEquals(0, Phone.var(70));
        // More than half the screen green is scene 0's picture, 0.png.
        Phone.waitFor("scene 0's picture", () -> pixels(0x00FF00) > Phone.width() * Phone.height() / 2);
    }

    @Test
    public void b_arrowMovesTheCursorToTheObjectThatWay() throws Exception {
        // Object 1 at x 140 lies to the right of object 0 at x 40.
        Phone.press(RIGHT);
        Phone.waitFor("object 1", () -> Phone.var(70) == 1);
    }

    @Test
    public void c_fireOnAnObjectRunsItsActionAndShowsItsText() throws Exception {
        Phone.press(FIRE);
        Phone.waitFor("the action's text", () -> Phone.get("boxText") != null
                && "ACTION".equals(new String((char[]) Phone.get("boxText"))));
        // A second FIRE closes the text box.
        Phone.press(FIRE);
        Phone.waitFor("the text box to close", () -> Phone.get("boxText") == null);
    }

    @Test
    public void d_fireOnAnObjectWithATargetEntersThatScene() throws Exception {
        Phone.press(LEFT);
        Phone.waitFor("object 0", () -> Phone.var(70) == 0);
        Phone.press(FIRE);
        Phone.waitFor("scene 1's enter script", () -> Phone.var(103) == 1);
        // Leaving scene 0 ran its leave script exactly once.
        assertEquals(1, Phone.var(101));
        assertEquals(1, Phone.var(69));
        Phone.waitFor("scene 1's picture", () -> pixels(0x0000FF) > Phone.width() * Phone.height() / 2);
        // No green from scene 0 may remain once scene 1's picture is drawn.
        assertTrue(pixels(0x00FF00) == 0);
    }
}
