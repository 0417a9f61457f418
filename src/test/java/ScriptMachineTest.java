import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * vm/scripts.bin (functions.bin gives natives 141, 142, 192, 196, 201-203 their arguments):
 * script 0 with var 29 != 0 copies it to var 110; at start it stores 7+5*3-2 in var 100, a taken
 * compare in 101 and 102, f(4,2) = 4*10+2 (two arguments, one local) in 103, the cell-15 and the
 * native-203 unwind values in 104 and 105, spawns script 4, adds triggers var 120 -> script 2 and
 * flag 300 -> script 3 and sets both. Script 4 spawns script 1 (sleep 600 ms, var 107 = 1) into
 * var 106, joins it, stores var 107 + 1 in 108 and the stopwatch in 109. Scripts 2 and 3 copy
 * cell 3 to vars 111 and 112.
 */
public class ScriptMachineTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start("vm");
        // Waits for the last trigger and for the joined thread's stopwatch, so every test below
        // reads settled values.
        Phone.waitFor("the last steps", () -> Phone.var(112) == 300 && Phone.var(109) != 0);
    }

    @Test
    public void arithmeticComparesCallsAndLandingPoints() throws Exception {
        // 7+5*3-2 = 20 only if multiplication binds tighter.
        assertEquals(20, Phone.var(100));
        assertEquals(11, Phone.var(101));
        assertEquals(22, Phone.var(102));
        // f(4,2) = 4*10+2 = 42.
        assertEquals(42, Phone.var(103));
        assertEquals(42, Phone.var(104));
        assertEquals(43, Phone.var(105));
    }

    @Test
    public void spawnedThreadSleepsOnceAFrameAndIsJoined() throws Exception {
        // A spawned script gets a positive id.
        assertTrue(Phone.var(106) > 0);
        // Script 1 sets var 107 = 1 before the join returns, so var 108 = 1 + 1 = 2.
        assertEquals(2, Phone.var(108));
        // Script 1 sleeps 600 ms before the join returns. A value under 450 means the sleep did
        // not happen.
        assertTrue("slept " + Phone.var(109), Phone.var(109) >= 450);
    }

    @Test
    public void variableAndFlagTriggersStartTheirScripts() throws Exception {
        // Each trigger script copies cell 3, which holds the number of the variable or flag that
        // fired it.
        assertEquals(120, Phone.var(111));
        assertEquals(300, Phone.var(112));
    }

    @Test
    public void softKeysAndTheExitFlagRunScriptZeroAgain() throws Exception {
        // -6 and -7 are the left and right soft keys. Script 0 copies var 29, 2 or 3, into var
        // 110.
        Phone.press(-6);
        Phone.waitFor("left soft key", () -> Phone.var(110) == 2);
        Phone.press(-7);
        Phone.waitFor("right soft key", () -> Phone.var(110) == 3);
        // Setting flag 18 also runs script 0 again, with var 29 = 2.
        Phone.call("setFlag", 18, true, true);
        Phone.waitFor("flag 18", () -> Phone.var(110) == 2);
    }

    @Test
    public void negativeScriptNumberStartsNothing() throws Exception {
        int running = (Integer) Phone.get("activeCount");
        // A negative script number returns -1 and takes no slot.
        assertEquals(-1, Phone.call("scheduleTask", -1, true, -1, false));
        assertEquals(running, Phone.get("activeCount"));
    }

    @Test
    public void fireWithNoSceneLeavesTheGameRunning() throws Exception {
        // Key 53 is FIRE. With no scene loaded, it must not end the game thread.
        Phone.press(53);
        Thread.sleep(300);
        assertTrue(((Thread) Phone.get("gameThread")).isAlive());
    }
}
