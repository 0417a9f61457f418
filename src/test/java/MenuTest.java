import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One script runs each menu and text entry in turn; the tests answer them in name order.
 *
 * menu/scripts.bin: list ONE/TWO/THREE/BACK (ids 1, 2, 3, 9) with highlight script 1 copying the
 * id to var 110, choice in var 100; list ONE/BACK, choice in 101; checkbox on flag 200, slider
 * 0..100 at 50 on var 120, BACK, choice in 102; ONE (disabled) and TWO, choice in 103; two text
 * entries with charset "ABC" and initial "A", kept by 149 (ids in vars 104, 105); a grid (mode 1)
 * of ten items "ITEM" (ids 1-10, the third chosen), choice in 106; a text entry with an empty
 * initial text, kept in 107.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Key codes of the digit keys 2, 4, 6, 5 and 8 ('0' is 48).
     */
    private static final int UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56, FIRE = 53;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("menu");
    }

    /**
     * A menu counts as open only when the dialog is open, it has exactly this many items and its
     * itemDisabled table is set.
     */
    private static void waitForMenu(int items) throws Exception {
        Phone.waitFor("a menu of " + items, () -> (Boolean) Phone.get("dialogOpen")
                && (Integer) Phone.get("itemCount") == items && Phone.get("itemDisabled") != null);
    }

    private static String kept(int var) throws Exception {
        // Turns the string id held in the variable into its characters through the engine.
        return new String((char[]) Phone.call("getStringChars", Phone.var(var)));
    }

    @Test
    public void a_listMenuDownDownFireChoosesTheThirdAndRunsTheHighlightScript() throws Exception {
        waitForMenu(4);
        Phone.press(DOWN);
        Phone.press(DOWN);
        // Two steps down from ONE land on THREE, id 3, which the highlight script copies to var
        // 110.
        Phone.waitFor("the highlight script", () -> Phone.var(110) == 3);
        Phone.press(FIRE);
        Phone.waitFor("the choice", () -> Phone.var(100) == 3);
    }

    @Test
    public void b_rightSoftKeyChoosesTheBackItem() throws Exception {
        waitForMenu(2);
        // -7 is the right soft key, which picks the BACK item, id 9.
        Phone.press(-7);
        Phone.waitFor("the back item", () -> Phone.var(101) == 9);
    }

    @Test
    public void c_checkboxSetsItsFlagAndSliderItsVariable() throws Exception {
        waitForMenu(3);
        // FIRE on the first item toggles the checkbox.
        Phone.press(FIRE);
        Phone.waitFor("the checkbox flag", () -> Phone.flag(200));
        Phone.press(DOWN);
        // RIGHT is held until the slider has moved above its start value of 50.
        Phone.hold(RIGHT, "the slider variable", () -> Phone.var(120) > 50);
        Phone.press(-7);
        Phone.waitFor("the menu to end", () -> Phone.var(102) == 9);
    }

    @Test
    public void d_disabledItemIsSkippedAndCannotBeChosen() throws Exception {
        waitForMenu(2);
        // The menu opens on index 1, because the disabled ONE at index 0 is skipped.
        assertEquals(1, Phone.get("choiceIndex"));
        // UP reaches the disabled ONE, and FIRE on it must leave var 103 at 0.
        Phone.press(UP);
        Phone.press(FIRE);
        // There is nothing to wait for here, so the test uses a fixed pause before checking that
        // nothing happened.
        Thread.sleep(300);
        assertEquals(0, Phone.var(103));
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.waitFor("the enabled item", () -> Phone.var(103) == 2);
    }

    @Test
    public void e_textEntryTypedAndConfirmed() throws Exception {
        Phone.waitFor("the text entry", () -> (Integer) Phone.get("activeLayer") == 2);
        char[] text = ((char[][]) Phone.get("itemLabels"))[0];
        // Holding UP cycles the first character through the charset ABC, from A to C.
        Phone.hold(UP, "C", () -> text[0] == 'C');
        // RIGHT moves the cursor to the second character, which UP then cycles to B.
        Phone.hold(RIGHT, "the cursor", () -> (Integer) Phone.get("cursorPos") == 1);
        Phone.hold(UP, "B", () -> text[1] == 'B');
        Phone.press(FIRE);
        Phone.waitFor("the kept text", () -> Phone.var(104) != 0);
        assertEquals("CB", kept(104));
    }

    @Test
    public void f_textEntryCancelledKeepsTheInitialText() throws Exception {
        Phone.waitFor("the text entry", () -> (Integer) Phone.get("activeLayer") == 2);
        char[] text = ((char[][]) Phone.get("itemLabels"))[0];
        Phone.hold(UP, "C", () -> text[0] == 'C');
        Phone.press(-7);
        Phone.waitFor("the kept text", () -> Phone.var(105) != 0);
        assertEquals("A", kept(105));
        // Each kept text gets its own string id.
        assertTrue(Phone.var(105) != Phone.var(104));
    }

    @Test
    public void g_gridStepsBackToTheLastRowHoldingTheCursorsColumn() throws Exception {
        waitForMenu(10);
        // The ten items lie in four rows. From the third item (index 2), LEFT must land on id 9.
        assertEquals(4, Phone.get("rows"));
        assertEquals(2, Phone.get("choiceIndex"));
        Phone.press(LEFT);
        Phone.press(FIRE);
        Phone.waitFor("the grid choice", () -> Phone.var(106) != 0);
        assertEquals(9, Phone.var(106));
    }

    @Test
    public void h_textEntryWithAnEmptyInitialText() throws Exception {
        Phone.waitFor("the text entry", () -> (Integer) Phone.get("activeLayer") == 2);
        char[] text = ((char[][]) Phone.get("itemLabels"))[0];
        // Even with an empty initial text, UP brings up a first character and cycles it to C.
        Phone.hold(UP, "C", () -> text[0] == 'C');
        Phone.press(FIRE);
        Phone.waitFor("the kept text", () -> Phone.var(107) != 0);
        assertEquals("C", kept(107));
    }
}
