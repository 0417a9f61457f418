/*
 * Starts the sound world with cheat.jad as its properties and waits for var 16 to reach 97.
 */
import org.junit.Test;

public class CheatTest {
    @Test
    public void cheatPropertyRaisesTheCap() throws Exception {
        Phone.start("sound", "--propertiesjad", "target/test-classes/sound/cheat.jad");
        Phone.waitFor("the cap", () -> Phone.var(16) == 97);
    }
}
