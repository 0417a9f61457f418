import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One script draws, loads a bank, moves the clock and a counter and shows an intro picture.
 *
 * draw/scripts.bin: new game, bank 0 (RSP.bin: an 8x4 image, left half red, right half blue), a
 * draw area at 0,0, yellow, a filled 20x20 rectangle at 10,10 and the bank image flipped at
 * 60,10 (raw pixels), var 100 = 1; on key 1 the banks are dropped (var 101); clock to 12:30,
 * counter 1 up by 5, wait for both, status message (var 102); on key 3 intro step 0 (n.jpg).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DrawTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start("draw");
    }

    @Test
    public void a_drawListPutsAFilledRectangleAndAFlippedBankImage() throws Exception {
        Phone.waitFor("the draw list", () -> Phone.var(100) == 1);
        // The draw area is at 0,0 relative to the engine's origin, so every screen coordinate
        // below is offset by it.
        int x = (Integer) Phone.get("originX");
        int y = (Integer) Phone.get("originY");
        Phone.waitFor("the rectangle", () -> Phone.count(0xFFFF00, x + 10, y + 10, 20, 20) == 400);
        // Columns 30-39 of the same rows must stay empty, which proves the rectangle ends at
        // column 29.
        assertEquals(0, Phone.count(0xFFFF00, x + 30, y + 10, 10, 20));
        // The flipped 8x4 image puts its blue right half at 60-63 and its red left half at 64-67,
        // 4x4 = 16 pixels each.
        assertEquals(16, Phone.count(0x0000FF, x + 60, y + 10, 4, 4));
        assertEquals(16, Phone.count(0xFF0000, x + 64, y + 10, 4, 4));
        assertNotNull(((Object[][]) Phone.get("imageBanks"))[0][0]);
    }

    @Test
    public void b_bankIsDropped() throws Exception {
        // Key code 49 is '1', the key that drops the banks.
        Phone.press(49);
        Phone.waitFor("the bank dropped", () -> Phone.var(101) == 1);
        assertNull(Phone.get("imageBanks"));
    }

    @Test
    public void c_clockAndCounterMoveToTheirNewValues() throws Exception {
        Phone.waitFor("the status message", () -> Phone.var(102) == 1);
        assertEquals(12, Phone.var(67));
        assertEquals(30, Phone.var(68));
        // Status text row 1 holds the clock as hours, a space and minutes.
        assertEquals("12 30", new String(((char[][]) Phone.get("statusTexts"))[1]));
        assertEquals(5, Phone.var(37));
    }

    @Test
    public void d_statusMessageGoesAfterItsTime() throws Exception {
        // This relies on c_ having just waited for the message, since the tests run in name order.
        assertNotNull(Phone.get("messageRight"));
        Phone.waitFor("the message to go", () -> Phone.get("messageRight") == null);
    }

    @Test
    public void e_introPictureIsShown() throws Exception {
        // Key code 51 is '3', the key that starts intro step 0.
        Phone.press(51);
        // JPEG decoding may miss the exact colour by a step
        Phone.waitFor("the intro picture", () -> Phone.count(0xFF00FF, 0, 0, Phone.width(), Phone.height())
                + Phone.count(0xFF00FE, 0, 0, Phone.width(), Phone.height()) > 1000);
    }
}
