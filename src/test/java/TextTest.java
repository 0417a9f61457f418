/*
 * Answers one script's dialogs with key presses: a paged text box, a portrait dialog, a built
 * string, two yes/no questions and a status message. The tests share one running MIDlet, and each
 * waits for the dialog that the previous test's answer led to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One script shows each dialog in turn; the tests answer them in name order.
 *
 * text/scripts.bin: text box of "PAGE ONE~PAGE TWO" (var 100 = 1), the same again (var 101),
 * portrait dialog with ACT.bin entry 0, a 16x16 red square, kept (var 102), ^A = "WORLD" and
 * "HI ^A :1:" with :1: = 42 kept by 149 (id in var 103), two yes/no questions (vars 104, 105),
 * a status message then a text box (var 106).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TextTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start("text");
    }

    /**
     * Takes the whole screen in row-major order, so index i maps to x = i % width and y = i /
     * width; on a 240-wide screen, index 485 is (5, 2).
     */
    private static int[] screen() {
        int[] s = new int[Phone.width() * Phone.height()];
        for (int i = 0; i < s.length; i++) {
            s[i] = Phone.pixel(i % Phone.width(), i / Phone.width());
        }
        return s;
    }

    /**
     * Counts the pixels that are not pure black; a count above zero means something is drawn.
     */
    private static int lit() {
        return Phone.width() * Phone.height() - Phone.count(0, 0, 0, Phone.width(), Phone.height());
    }

    @Test
    public void a_twoPageTextBoxIsPagedWithKeys() throws Exception {
        Phone.waitFor("the text box", () -> Phone.get("boxText") != null && lit() > 0);
        Thread.sleep(200);
        int[] first = screen();
        Phone.press(53);
        Thread.sleep(200);
        assertTrue(!java.util.Arrays.equals(first, screen()));
        // Key 53 on the first page turns the page instead of closing the box, so var 100 is still
        // 0.
        assertEquals(0, Phone.var(100));
        Phone.press(53);
        Phone.waitFor("the box to close", () -> Phone.var(100) == 1);
    }

    @Test
    public void b_dismissKeyEndsTheTextBoxAtOnce() throws Exception {
        Phone.waitFor("the second text box", () -> Phone.get("boxText") != null);
        // Key 35 (#) closes the box at once, without paging through it.
        Phone.press(35);
        Phone.waitFor("the box to close", () -> Phone.var(101) == 1);
    }

    @Test
    public void c_portraitDialogShowsItsPortrait() throws Exception {
        Phone.waitFor("the portrait", () -> Phone.count(0xFF0000, 0, 0, Phone.width(), Phone.height()) == 16 * 16);
        Phone.press(53);
        Phone.waitFor("the dialog to close", () -> Phone.var(102) == 1);
    }

    @Test
    public void d_builtStringKeepsExpansionAndPlaceholder() throws Exception {
        Phone.waitFor("the built string", () -> Phone.var(103) != 0);
        char[] kept = (char[]) Phone.call("getStringChars", Phone.var(103));
        // expandCodes turns the kept "HI ^A :1:" into its final text, replacing ^A and :1:.
        assertEquals("HI WORLD 42", new String((char[]) Phone.call("expandCodes", kept)));
    }

    @Test
    public void e_yesNoQuestionAnsweredEachWay() throws Exception {
        Phone.waitFor("the question", () -> Phone.get("itemIds") != null && (Integer) Phone.get("itemCount") == 2);
        Phone.press(53);
        Phone.waitFor("yes", () -> Phone.var(104) == -1);
        Phone.waitFor("the question again", () -> Phone.get("itemIds") != null && (Integer) Phone.get("itemCount") == 2);
        // The right soft key (-7) answers no, which leaves var 105 at 0; a status message
        // appearing shows that the script went on.
        Phone.press(-7);
        Phone.waitFor("the next step", () -> Phone.get("messageRight") != null);
        assertEquals(0, Phone.var(105));
    }

    @Test
    public void f_statusMessageOutlivesATextBox() throws Exception {
        Phone.waitFor("the last text box", () -> Phone.get("boxText") != null && Phone.get("messageRight") != null);
        Phone.press(53);
        Phone.waitFor("the box to close", () -> Phone.var(106) == 1);
        // A message timer still above zero shows that the status message outlived the box.
        assertTrue((Integer) Phone.get("messageTimer") > 0);
    }
}
