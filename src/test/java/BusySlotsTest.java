import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * slots/scripts.bin: script 0 resets the stopwatch, sleeps 500 ms at boot and stores the stopwatch
 * in var 115, binds flag 300 to script 3 and var 121 to script 4, spawns fourteen sleepers
 * (script 1, 2 s) and then script 2, which sets flag 300 and var 121 while slots 1-15 are all in
 * use. Scripts 3 and 4 set vars 113 and 114 to -1.
 */
public class BusySlotsTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start("slots");
    }

    @Test
    public void bootScriptSleepsBeforeItGoesOn() throws Exception {
        Phone.waitFor("the stopwatch", () -> Phone.var(115) != 0);
        // The boot script sleeps 500 ms, and this bound sits 50 ms below that, so a stopwatch that
        // ticks coarsely still passes.
        assertTrue("slept " + Phone.var(115), Phone.var(115) >= 450);
    }

    @Test
    public void triggersWhileEverySlotIsBusyAreQueuedAndRun() throws Exception {
        // Script 2 sets flag 300 and var 121 while slots 1-15 are all taken, so both trigger
        // scripts can only run later.
        Phone.waitFor("both queued trigger scripts", () -> Phone.var(113) == -1 && Phone.var(114) == -1);
    }
}
