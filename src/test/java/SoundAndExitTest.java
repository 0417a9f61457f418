import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One script plays with sound on and off, then exits; the tests follow it in name order.
 *
 * sound/scripts.bin: var 16 = -1 (the cap), flag 3 on, native 194 plays SFX.bin entry 0 (a MIDI
 * file), var 100 = 1; on key 1 flag 3 off and 194 again, var 101 = 1; on key 3 native 183.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundAndExitTest {
    private static MIDlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("sound");
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** The media players MicroEmulator created. */
    private static int players() throws Exception {
        // Counts the entries of MicroEmulator's private static players list in MIDletBridge.
        Field f = MIDletBridge.class.getDeclaredField("players");
        f.setAccessible(true);
        return ((List<?>) f.get(null)).size();
    }

    @Test
    public void a_soundOnPlaysTheSfxEntry() throws Exception {
        Phone.waitFor("the first sound", () -> Phone.var(100) == 1);
        DataInputStream in = new DataInputStream(new FileInputStream("target/test-classes/sound/SFX.bin"));
        // The bytes from offset 11 to the end of SFX.bin must equal track 0.
        byte[] entry = new byte[in.available() - 11];
        in.skipBytes(11);
        in.readFully(entry);
        in.close();
        assertArrayEquals(entry, ((byte[][]) Phone.get("midiTracks"))[0]);
        assertEquals(1, players());
    }

    @Test
    public void b_soundOffPlaysNothing() throws Exception {
        Phone.press(49);
        Phone.waitFor("the second sound", () -> Phone.var(101) == 1);
        // Still one player, since with flag 3 off native 194 creates none.
        assertEquals(1, players());
    }

    @Test
    public void c_cheatCapIsThirtyThreeWithoutTheProperty() throws Exception {
        // The script wrote -1 to var 16, yet without the cheat property it reads 33.
        assertEquals(33, Phone.var(16));
    }

    @Test
    public void d_exitEndsTheMidlet() throws Exception {
        Phone.press(51);
        // Key 3 runs native 183. The MIDlet's context is gone once it is destroyed.
        Phone.waitFor("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext(midlet) == null);
    }
}
